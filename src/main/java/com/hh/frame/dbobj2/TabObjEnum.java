package com.hh.frame.dbobj2;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * The kinds of object that belong to a table.
 */
public enum TabObjEnum {
    CK, PK, UK, FK, COLUMN, INDEX;

    /**
     * The code the database's catalog gives the kind: SQL Server's sys.objects types (C, PK, UQ,
     * F); elsewhere the kind's own name.
     */
    public static String getDBTypeName(TabObjEnum kind, DBTypeEnum dbType) {
        if (dbType == DBTypeEnum.sqlserver) {
            switch (kind) {
                case CK:
                    return "C";
                case UK:
                    return "UQ";
                case FK:
                    return "F";
                default:
                    break;
            }
        }
        return kind.name();
    }
}
