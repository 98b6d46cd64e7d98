/*
 * Builds, per requested object type, a MySQL query over information_schema, or over mysql.proc for
 * routines on servers older than 8, that returns matching object names in one schema. getSqlMap
 * escapes the inherited schema and keyword values with literal, then appends a LIKE BINARY keyword
 * filter to each base query. With ignoreCase, three patterns are joined by OR: the keyword,
 * upKeyWord and lowerKeyWord. The result maps each handled type to its query text; unhandled types
 * are left out.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @className MysqlObjQuery
 */
public class MysqlObjQuery extends AbsObjQuery {
    /**
     * The returned queries are text only; this method opens no connection. They do rely on the
     * inherited version being set, because the routine branch reads it.
     */
    @Override
    public Map<TreeMrType, String> getSqlMap() {
        Map<TreeMrType,String> resMap = new HashMap<>();
        String querySchemaName = literal(this.querySchemaName);
        String keyWord = literal(this.keyWord);
        String upKeyWord = literal(this.upKeyWord);
        String lowerKeyWord = literal(this.lowerKeyWord);

        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            switch (treeMrType){
                case TABLE:
                    // table_type = 'BASE TABLE' excludes views and system views, which are also
                    // listed in information_schema.TABLES.
                    sql = "select table_name as name from information_schema.TABLES where table_schema = '"+ querySchemaName +"'\n" +
                            " and table_type = 'BASE TABLE'\n";
                    // LIKE BINARY compares bytes, so the match is case-sensitive. That is why
                    // ignoreCase adds the separate upKeyWord and lowerKeyWord patterns instead of
                    // relying on the collation.
                    sql += ignoreCase?"and (table_name like binary'"+keyWord+"' or table_name like binary'"+upKeyWord+"' or table_name like binary'"+lowerKeyWord+"')\n":" and table_name like binary'"+keyWord+"'\n";
                    sql += " order by table_name;";
                    break;
                case VIEW:
                    sql = "select table_name as name  from information_schema.views where table_schema = '"+ querySchemaName +"'\n";
                    sql += ignoreCase?"and (table_name like binary'"+keyWord+"' or table_name like binary'"+upKeyWord+"' or table_name like binary'"+lowerKeyWord+"')\n":" and table_name like binary'"+keyWord+"'\n";
                    sql += " order by table_name;";
                    break;
                case PROCEDURE:
                case FUNCTION:
                    // PROCEDURE and FUNCTION share this branch. This string carries the type into
                    // the mysql.proc and information_schema.routines queries.
                    String type = treeMrType==TreeMrType.PROCEDURE ?"PROCEDURE":"FUNCTION";
                    // The routine source depends on getBigVer(): a value below 8 (for example 5)
                    // queries mysql.proc by db and `type`, while 8 or above queries
                    // information_schema.routines.
                    if(version.getBigVer()<8){
                        sql="select `name` from mysql.proc where db = '"+ querySchemaName +"' and `type` = '"+type+"'\n";
                        sql += ignoreCase?" and (name like binary'"+keyWord+"' or name like binary'"+upKeyWord+"' or name like binary'"+lowerKeyWord+"')\n":" and name like binary'"+keyWord+"'\n";
                        sql += " order by name";
                    }else{
                        sql="select routine_name as name from information_schema.routines where routine_schema='"+querySchemaName+"' and routine_type = '"+type+"'\n";
                        sql += ignoreCase?" and (routine_name like binary'"+keyWord+"' or routine_name like binary'"+upKeyWord+"' or routine_name like binary'"+lowerKeyWord+"')\n":" and routine_name like binary'"+keyWord+"'\n";
                        sql += " order by routine_name";
                    }
                    break;
                case PRIMARY_KEY:
                    sql="select constraint_name as name from information_schema.`TABLE_CONSTRAINTS` \n" +
                            " WHERE CONSTRAINT_SCHEMA = '"+querySchemaName+"'\n" +
                            " AND CONSTRAINT_TYPE='PRIMARY KEY'\n";
                    sql += ignoreCase?" and (constraint_name like binary'"+keyWord+"' or constraint_name like binary'"+upKeyWord+"' or constraint_name like binary'"+lowerKeyWord+"')\n":" and constraint_name like binary'"+keyWord+"'\n";
                    sql += " order by constraint_name";
                    break;
                case UNIQUE_KEY:
                    sql="select constraint_name as name from information_schema.`TABLE_CONSTRAINTS`\n" +
                            " WHERE CONSTRAINT_SCHEMA = '"+querySchemaName+"'\n" +
                            " AND CONSTRAINT_TYPE='UNIQUE'";
                    sql += ignoreCase?" and (constraint_name like binary'"+keyWord+"' or constraint_name like binary'"+upKeyWord+"' or constraint_name like binary'"+lowerKeyWord+"')\n":" and constraint_name like binary'"+keyWord+"'\n";
                    sql += " order by constraint_name";
                    break;
                case FOREIGN_KEY:
                    sql="select constraint_name as name from information_schema.`TABLE_CONSTRAINTS`\n" +
                            " WHERE CONSTRAINT_SCHEMA = '"+querySchemaName+"'\n" +
                            " AND CONSTRAINT_TYPE='FOREIGN KEY'\n";
                    sql += ignoreCase?" and (constraint_name like binary'"+keyWord+"' or constraint_name like binary'"+upKeyWord+"' or constraint_name like binary'"+lowerKeyWord+"')\n":" and constraint_name like binary'"+keyWord+"'\n";
                    sql += " order by constraint_name";
                    break;
                case INDEX:
                    // STATISTICS has one row per indexed column, so DISTINCT on table_name and
                    // index_name reduces a multi-column index to one row. The query also returns
                    // table_name beside name. non_unique = 1 limits the list to non-unique
                    // indexes.
                    sql="select distinct table_name, index_name as name from information_schema.STATISTICS\n" +
                            " where TABLE_SCHEMA = '"+querySchemaName+"'\n" +
                            " and non_unique = 1 and index_name !='PRIMARY' \n";
                    sql += ignoreCase?" and (index_name like binary'"+keyWord+"' or index_name like binary'"+upKeyWord+"' or index_name like binary'"+lowerKeyWord+"')\n":" and index_name like binary'"+keyWord+"'\n";
                    sql += " order by index_name";
                    break;
                case TRIGGER:
                    sql="select trigger_name as name from information_schema.triggers\n" +
                            " where trigger_schema = '"+querySchemaName+"'\n";
                    sql += ignoreCase?" and (trigger_name like binary'"+keyWord+"' or trigger_name like binary'"+upKeyWord+"' or trigger_name like binary'"+lowerKeyWord+"')\n":" and trigger_name like binary'"+keyWord+"'\n";
                    sql += " order by trigger_name";
                    break;
                case JOB:
                    // JOB entries are MySQL events from information_schema.events.
                    sql = "SELECT event_name as name from information_schema.events\n" +
                            " where event_schema = '"+querySchemaName+"'\n";
                    sql += ignoreCase?" and (event_name like binary'"+keyWord+"' or event_name like binary'"+upKeyWord+"' or event_name like binary'"+lowerKeyWord+"')\n":" and event_name like binary'"+keyWord+"'\n";
                    sql += " order by event_name";
                    break;
                default:
                    // An unhandled type skips the put and leaves no key in the map.
                    continue;
            }
            resMap.put(treeMrType,sql);
        }
        return resMap;
    }

    /**
     *
     * <p>功能描述:mysql数据库对象查询的构建</p>
     * @param jdbcBean jdbc链接信息bean
     * @param querySchemaName 查询的目标schema
     * @param queryTypeList 查询的目标数据对象list
     * @param keyWord 查询关键字
     */
    public MysqlObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList,String keyWord) {
        super(jdbcBean, querySchemaName, queryTypeList,keyWord);
    }

    /**
     * Doubles backslashes, because MySQL treats a backslash in a string literal as an escape by
     * default. It also doubles single quotes; for example a\b' becomes a\\b''. A null input stays
     * null. The % and _ characters still act as LIKE wildcards.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
