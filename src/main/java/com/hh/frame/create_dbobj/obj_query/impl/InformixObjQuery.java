package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：Informix对象查询功能，生成查询sql. Informix's schema is the owner of an object; the
 * system catalog tables are systables (tabtype T 表, V 视图, P/S 私有/公共同义词),
 * syssequences, sysprocedures (isproc t 存储过程, f 函数), systriggers and sysxtdtypes. Objects
 * with tabid below 100 are the catalog's own. Each query returns the names in a single column name.
 */
public class InformixObjQuery extends AbsObjQuery {

    public InformixObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean, querySchemaName, queryTypeList, keyWord);
    }

    @Override
    public Map<TreeMrType, String> getSqlMap() {
        Map<TreeMrType, String> resMap = new HashMap<>();
        String querySchemaName = quoteLiteral(this.querySchemaName);
        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            String column;
            switch (treeMrType) {
                case TABLE:
                case VIEW:
                case SYNONYM:
                    String kind = treeMrType == TreeMrType.TABLE ? "'T'" : treeMrType == TreeMrType.VIEW ? "'V'" : "'P', 'S'";
                    column = "t.tabname";
                    sql = "SELECT t.tabname AS name FROM systables t WHERE t.owner = '" + querySchemaName + "' AND t.tabid >= 100"
                            + " AND t.tabtype IN (" + kind + ")";
                    break;
                case SEQUENCE:
                    column = "t.tabname";
                    sql = "SELECT t.tabname AS name FROM syssequences s, systables t WHERE s.tabid = t.tabid AND t.owner = '" + querySchemaName + "'";
                    break;
                case FUNCTION:
                case PROCEDURE:
                    column = "p.procname";
                    sql = "SELECT p.procname AS name FROM sysprocedures p WHERE p.owner = '" + querySchemaName + "' AND p.internal = 'f'"
                            + " AND p.isproc = '" + (treeMrType == TreeMrType.PROCEDURE ? "t" : "f") + "'";
                    break;
                case TRIGGER:
                    column = "g.trigname";
                    sql = "SELECT g.trigname AS name FROM systriggers g WHERE g.owner = '" + querySchemaName + "'";
                    break;
                case TYPE:
                    // 用户定义的类型; 无名的行类型 name 为空, 由 LIKE 过滤掉
                    column = "x.name";
                    sql = "SELECT x.name AS name FROM sysxtdtypes x WHERE x.owner = '" + querySchemaName + "'";
                    break;
                default:
                    // unsupported types get no query
                    continue;
            }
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
