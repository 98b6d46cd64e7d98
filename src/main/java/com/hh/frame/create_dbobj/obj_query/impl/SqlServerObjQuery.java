/*
 * Builds one SQL Server catalog query per requested tree object type, each finding names in one
 * schema that match the keyword with LIKE. getSqlMap escapes the keyword and schema once, walks
 * getQueryTypeList, and stores each type's SQL under that type in a new map; types without a query
 * get no entry. Both values are pasted into the SQL as quoted literals, not bound, so
 * escapeLiteral is what keeps a quote from ending the literal.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlServerObjQuery extends AbsObjQuery {


    public SqlServerObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean,querySchemaName,queryTypeList,keyWord);
    }

    @Override
    public Map<TreeMrType, String> getSqlMap() {
        // Keyed by type, so a type requested twice keeps only its last SQL, and entry order does
        // not follow the request order.
        Map<TreeMrType, String> resMap = new HashMap<>();
        // These locals shadow the fields, so every query below sees only the escaped values.
        String keyWord = escapeLiteral(this.keyWord);
        String querySchemaName = escapeLiteral(this.querySchemaName);
        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            switch (treeMrType){
                case TABLE:
                    // Restricting sysindexes to indid 0 or 1 keeps one row per table instead of
                    // one row per index.
                    sql = "SELECT obj.name FROM sys.sysobjects obj" +
                            " LEFT JOIN sys.objects o ON obj.name= o.name AND obj.id= o.object_id\n" +
                            "LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id INNER JOIN sys.sysindexes AS i on obj.id = i.id\n" +
                            "WHERE obj.name like '"+keyWord+"' and obj.xtype = 'U'"+
                            "AND(i.indid IN (0, 1)) AND s.NAME = '"+querySchemaName+"'";
                    break;
                // This and the next kinds share one shape: the schema comes from sys.schemas
                // joined on the object's uid, and only the xtype code differs.
                case VIEW:
                   sql =  "SELECT o.name FROM sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid " +
                            "where o.name like '"+keyWord+"' and s.name='"+querySchemaName+"' and xtype='V'";
                    break;
                case FUNCTION:
                    sql = "SELECT o.name FROM sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid " +
                            "where o.name like '"+keyWord+"' and s.name='"+querySchemaName+"' and xtype='FN'";
                    break;
                case PROCEDURE:
                    sql = "SELECT o.name FROM sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid " +
                            "where o.name like '"+keyWord+"' and s.name='"+querySchemaName+"' and xtype='P' ";
                    break;
                case SEQUENCE:
                    sql = "SELECT o.name FROM sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid " +
                            "where o.name like '"+keyWord+"' and s.name='"+querySchemaName+"' and xtype='SO'";
                    break;
                case TYPE:
                    // Types live in sys.types rather than sysobjects, and is_user_defined = 1
                    // drops the built-in ones.
                    sql = "SELECT t.NAME FROM sys.types t LEFT JOIN sys.SCHEMAS s ON t.schema_id = s.schema_id WHERE t.NAME LIKE '" + keyWord + "'" +
                            " and t.is_user_defined = 1 AND s.NAME = '" + querySchemaName + "'";

                    break;
                case TRIGGER:
                    sql = "select o.name from sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid where s.name = '" + querySchemaName + "' and o.name like '" + keyWord + "' and xtype = 'TR'";
                    break;
                case SYNONYM:
                    sql = "select o.name from sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid where s.name = '" + querySchemaName + "' and o.name like '" + keyWord + "' and xtype = 'SN'";
                    break;
                case RULE:
                    sql = "select o.name from sys.sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid where s.name = '" + querySchemaName + "' and o.name like '" + keyWord + "' and xtype = 'R'";
                    break;
                case INDEX:
                    // Matches index names, not table names, and only indexes on tables listed in
                    // sys.tables.
                    sql = "select b.name from sys.tables a inner join sys.indexes b on a.object_id=b.object_id " +
                            "inner JOIN sys.schemas s ON a.schema_id=s.schema_id " +
                            "where s.name='"+querySchemaName+"' and b.name like '"+keyWord+"' ";
                    break;
                case CHECK_KEY:
                case PRIMARY_KEY:
                case UNIQUE_KEY:
                case FOREIGN_KEY:
                    boolean isCk = treeMrType == TreeMrType.CHECK_KEY;
                    String type;
                    if(treeMrType==TreeMrType.FOREIGN_KEY){
                        type = TabObjEnum.getDBTypeName(TabObjEnum.FK, DBTypeEnum.sqlserver);
                    }else if(treeMrType== TreeMrType.PRIMARY_KEY){
                        type = TabObjEnum.getDBTypeName(TabObjEnum.PK, DBTypeEnum.sqlserver);
                    }else{
                        type = TabObjEnum.getDBTypeName(TabObjEnum.UK, DBTypeEnum.sqlserver);
                    }
                    // Below major version 8 there is no b.type condition, so every matching child
                    // object of a sysobjects row is returned, whatever its kind.
                    if(version.getBigVer()<8){
                        sql = "select b.name from sys.sysobjects a, sys.objects b LEFT JOIN sys.schemas s ON s.schema_id = b.schema_id" +
                                "\nwhere b.name like '" + keyWord + "' and a.ID = b.parent_object_id and b.name is not null " +
                                "and s.name = '"+ querySchemaName +"' ";
                    }else {
                        // For PRIMARY_KEY the tail reads AND b.type = '<PK name from TabObjEnum>';
                        // for CHECK_KEY it reads AND b.type in ('C','R','D').
                        sql = "select b.name from sys.sysobjects a,sys.objects b " +
                                " LEFT JOIN sys.schemas s ON s.schema_id=b.schema_id " +
                                "where b.name like '" + keyWord + "' and a.ID=b.parent_object_id AND s.name='"+querySchemaName+"' " +
                                "AND b.type " + (isCk ? "in ('C','R','D') " : " = '" + type + "'");
                    }
                    break;
                default:
                    // Skips the put, so callers can get fewer entries than requested types.
                    continue;
            }
            resMap.put(treeMrType,sql);
        }
        return resMap;
    }

    /**
     * Doubles each single quote, so it's becomes it''s; null comes back as null, which
     * concatenation then writes as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
