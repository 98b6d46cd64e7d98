/*
 * Enumerates the schema object kinds handled by the Oracle classes, pairing each kind with a
 * tree-node type name and a data dictionary object type. getMetaType derives the DBMS_METADATA
 * spelling from the dictionary type, and fromObjectType maps a dictionary type back to a constant.
 */
package com.hh.frame.dbobj2.ora;

/**
 * Oracle 模式下对象的种类. objectType 是数据字典 (ALL_OBJECTS, ALL_DEPENDENCIES) 里的类型名,
 * DBMS_METADATA 的类型名把其中的空格换成下划线; dbType 是树节点类型 TreeMrType 的常量名.
 */
public enum OraSessionEnum {
    table("TABLE", "TABLE"),
    view("VIEW", "VIEW"),
    /**
     * The only constant whose dbType differs from objectType by more than a space/underscore swap.
     */
    mview("M_VIEW", "MATERIALIZED VIEW"),
    function("FUNCTION", "FUNCTION"),
    procedure("PROCEDURE", "PROCEDURE"),
    sequence("SEQUENCE", "SEQUENCE"),
    type("TYPE", "TYPE"),
    trigger("TRIGGER", "TRIGGER"),
    pack("PACKAGE", "PACKAGE"),
    packbody("PACKAGE_BODY", "PACKAGE BODY"),
    synonym("SYNONYM", "SYNONYM");

    private final String dbType;
    private final String objectType;

    OraSessionEnum(String dbType, String objectType) {
        this.dbType = dbType;
        this.objectType = objectType;
    }

    /** 对应的 TreeMrType 常量名 */
    public String getDbType() {
        return dbType;
    }

    /** 数据字典里的对象类型 */
    public String getObjectType() {
        return objectType;
    }

    /** DBMS_METADATA.GET_DDL 的对象类型 */
    public String getMetaType() {
        // Only spaces change: PACKAGE BODY gives PACKAGE_BODY, and MATERIALIZED VIEW gives
        // MATERIALIZED_VIEW.
        return objectType.replace(' ', '_');
    }

    /** 数据字典类型对应的种类, 没有时为 null */
    public static OraSessionEnum fromObjectType(String objectType) {
        // Scans every constant with an exact, case-sensitive match. A null argument returns null,
        // because equals(null) is false.
        for (OraSessionEnum e : values()) {
            if (e.objectType.equals(objectType)) {
                return e;
            }
        }
        return null;
    }
}
