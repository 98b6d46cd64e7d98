/*
 * Builds one Kingbase catalog query per requested object type, each listing the names of that type
 * in the chosen schema. The schema name is quote-escaped once and placed in a SYS_NAMESPACE
 * subquery that every branch reuses to filter by namespace OID. Each query then gets the keyword
 * filter from likeKeyWord on its own name column and is ordered by that column. A type with no
 * branch gets no entry in the returned map, so a missing key means the type is not listed for this
 * database.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：Kingbase对象查询功能，生成查询sql. Kingbase is PostgreSQL-like and its catalogs are
 * named sys_ (sys_class, sys_namespace, sys_proc...); packages live in sys_package and synonyms in
 * sys_synonym. Each query returns the matching names in a single column NAME.
 */
public class KingbaseObjQuery extends AbsObjQuery {

    /**
     * Stores the schema, the types and the keyword in the base class for getSqlMap to read.
     */
    public KingbaseObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean, querySchemaName, queryTypeList, keyWord);
    }

    @Override
    public Map<TreeMrType, String> getSqlMap() {
        Map<TreeMrType, String> resMap = new HashMap<>();
        // Doubling quotes stops a name such as a'b from closing the literal early: it becomes
        // a''b. A null schema reaches the SQL as the text null.
        String querySchemaName = quoteLiteral(this.querySchemaName);
        // Shared by every branch; the equality on NSPNAME matches the stored schema name exactly,
        // letter case included.
        String nsp = "(SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME = '" + querySchemaName + "')";
        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            String column;
            switch (treeMrType) {
                case TABLE:
                case VIEW:
                case M_VIEW:
                case SEQUENCE:
                    // relkind: r/p 表(分区只列主表), v 视图, m 物化视图, S 序列
                    String kind = treeMrType == TreeMrType.TABLE ? "'r','p'" : treeMrType == TreeMrType.VIEW ? "'v'"
                            : treeMrType == TreeMrType.M_VIEW ? "'m'" : "'S'";
                    column = "C.RELNAME";
                    // The chained conditional picks the letters, e.g. SEQUENCE falls through to
                    // 'S', giving C.RELKIND IN ('S') with no partition filter, which only TABLE
                    // gets.
                    sql = "SELECT C.RELNAME AS NAME FROM SYS_CLASS C WHERE C.RELNAMESPACE IN " + nsp + " AND C.RELKIND IN (" + kind + ")"
                            + (treeMrType == TreeMrType.TABLE ? " AND NOT C.RELISPARTITION" : "");
                    break;
                case FUNCTION:
                case PROCEDURE:
                    // prokind: f 函数, p 存储过程
                    column = "P.PRONAME";
                    // The letter goes into the literal, e.g. PROCEDURE gives P.PROKIND = 'p'.
                    sql = "SELECT P.PRONAME AS NAME FROM SYS_PROC P WHERE P.PRONAMESPACE IN " + nsp
                            + " AND P.PROKIND = '" + (treeMrType == TreeMrType.FUNCTION ? "f" : "p") + "'";
                    break;
                case TRIGGER:
                    column = "T.TGNAME";
                    // Triggers hang off tables, so the join to SYS_CLASS is what ties each trigger
                    // to the schema; TGISINTERNAL drops triggers the system creates itself.
                    sql = "SELECT T.TGNAME AS NAME FROM SYS_TRIGGER T, SYS_CLASS C WHERE T.TGRELID = C.OID AND NOT T.TGISINTERNAL"
                            + " AND C.RELNAMESPACE IN " + nsp;
                    break;
                case TYPE:
                    // 独立的复合类型(关系种类 c)以及基本、域、枚举、范围类型; TYPELEM = 0 去掉数组类型
                    column = "T.TYPNAME";
                    // The LEFT JOIN keeps types with no relation, whose C columns are null; only
                    // the composite case reads C.RELKIND.
                    sql = "SELECT T.TYPNAME AS NAME FROM SYS_TYPE T LEFT JOIN SYS_CLASS C ON C.OID = T.TYPRELID WHERE T.TYPNAMESPACE IN " + nsp
                            + " AND T.TYPELEM = 0 AND (T.TYPTYPE IN ('b', 'd', 'e', 'r') OR (T.TYPTYPE = 'c' AND C.RELKIND = 'c'))";
                    break;
                case PACKAGE:
                case PACKAGE_BODY:
                    // 包体只列出已有包体源码的包
                    column = "P.PKGNAME";
                    // Packages and package bodies come from the same catalog table and differ only
                    // in the body-source filter.
                    sql = "SELECT P.PKGNAME AS NAME FROM SYS_PACKAGE P WHERE P.PKGNAMESPACE IN " + nsp
                            + (treeMrType == TreeMrType.PACKAGE_BODY ? " AND P.PKGBODYSRC IS NOT NULL" : "");
                    break;
                case SYNONYM:
                    column = "S.SYNNAME";
                    sql = "SELECT S.SYNNAME AS NAME FROM SYS_SYNONYM S WHERE S.SYNNAMESPACE IN " + nsp;
                    break;
                default:
                    // unsupported types get no query
                    continue;
            }
            // The filter goes after all WHERE conditions and before ORDER BY, e.g. a TRIGGER query
            // ends with its keyword filter on T.TGNAME then ORDER BY T.TGNAME.
            resMap.put(treeMrType, sql + likeKeyWord(column) + " ORDER BY " + column);
        }
        return resMap;
    }

    /**
     * Doubles single quotes for use inside a SQL string literal; null is returned unchanged.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
