/*
 * Lists the object types offered for searching in each database type. The returned order is the
 * order in which ObjQueryThread queries them when the list is passed unchanged. The lists differ
 * per dialect: pgsql and hhdb share one, oracle has the longest, and oceanbase has only four
 * entries. A type listed here but missing from that dialect's getSqlMap is skipped at search time.
 * An unsupported database type gets an empty list rather than an exception, unlike
 * AbsObjQuery.getInstance, and a search started with it queries nothing.
 */
package com.hh.frame.create_dbobj.obj_query;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.Arrays;
import java.util.List;

public class ObjQueryUtil {

    public static List<TreeMrType> getFullTypeList(DBTypeEnum dbTypeEnum) {
        TreeMrType[] typeArr;
        switch (dbTypeEnum) {
            // hhdb and pgsql have no PROCEDURE entry. Both include RULE and M_VIEW.
            case hhdb:
            case pgsql:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.M_VIEW, TreeMrType.FUNCTION, TreeMrType.SEQUENCE,
                        TreeMrType.TYPE, TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY, TreeMrType.UNIQUE_KEY, TreeMrType.FOREIGN_KEY,
                        TreeMrType.INDEX, TreeMrType.RULE, TreeMrType.TRIGGER
                };
                break;
            case sqlserver:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE, TreeMrType.SEQUENCE,
                        TreeMrType.TYPE, TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY, TreeMrType.UNIQUE_KEY, TreeMrType.FOREIGN_KEY,
                        TreeMrType.INDEX, TreeMrType.RULE, TreeMrType.TRIGGER, TreeMrType.SYNONYM
                };
                break;
            case oracle:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.M_VIEW, TreeMrType.M_VIEW_LOG, TreeMrType.FUNCTION,
                        TreeMrType.PROCEDURE, TreeMrType.SEQUENCE, TreeMrType.TYPE, TreeMrType.PACKAGE,
                        TreeMrType.PACKAGE_BODY, TreeMrType.JOB, TreeMrType.TYPE_BODY, TreeMrType.DBLINK,
                        TreeMrType.SYNONYM, TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY, TreeMrType.UNIQUE_KEY,
                        TreeMrType.FOREIGN_KEY, TreeMrType.INDEX, TreeMrType.RULE, TreeMrType.TRIGGER
                };
                break;
            case dm:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.M_VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE,
                        TreeMrType.SEQUENCE, TreeMrType.TYPE, TreeMrType.PACKAGE,
                        TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY, TreeMrType.UNIQUE_KEY, TreeMrType.FOREIGN_KEY,
                        TreeMrType.INDEX, TreeMrType.RULE, TreeMrType.TRIGGER
                };
                break;
            case db2:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE, TreeMrType.SEQUENCE,
                        TreeMrType.TYPE, TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY,
                        TreeMrType.UNIQUE_KEY, TreeMrType.FOREIGN_KEY, TreeMrType.INDEX, TreeMrType.RULE,
                        TreeMrType.TRIGGER
                };
                break;
            // mysql has no SEQUENCE, TYPE or RULE entry. JOB comes last, after TRIGGER.
            case mysql:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE,
                        TreeMrType.PRIMARY_KEY, TreeMrType.CHECK_KEY, TreeMrType.UNIQUE_KEY, TreeMrType.FOREIGN_KEY,
                        TreeMrType.INDEX, TreeMrType.TRIGGER, TreeMrType.JOB
                };
                break;
            case oscar:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE, TreeMrType.SEQUENCE,
                        TreeMrType.TRIGGER, TreeMrType.TYPE, TreeMrType.TYPE_BODY, TreeMrType.PACKAGE,
                        TreeMrType.PACKAGE_BODY, TreeMrType.M_VIEW, TreeMrType.M_VIEW_LOG, TreeMrType.SYNONYM, TreeMrType.DBLINK,
                        TreeMrType.JOB
                };
                break;
            case kingbase:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE, TreeMrType.SEQUENCE,
                        TreeMrType.TRIGGER, TreeMrType.TYPE, TreeMrType.PACKAGE, TreeMrType.PACKAGE_BODY, TreeMrType.M_VIEW, TreeMrType.SYNONYM
                };
                break;
            case informix:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.FUNCTION, TreeMrType.PROCEDURE, TreeMrType.SEQUENCE,
                        TreeMrType.TRIGGER, TreeMrType.TYPE, TreeMrType.SYNONYM
                };
                break;
            // oceanbase offers only tables, views, sequences and synonyms, with no key, index or
            // trigger types.
            case oceanbase:
                typeArr = new TreeMrType[]{TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.SEQUENCE, TreeMrType.SYNONYM};
                break;
            // mariadb, cirrodata and any other unlisted type end up here.
            default:
                typeArr = new TreeMrType[0];
        }
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on it
        // throws UnsupportedOperationException. Callers that change the selection need their own
        // copy.
        return Arrays.asList(typeArr);
    }

}
