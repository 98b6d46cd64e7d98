/*
 * Builds, per requested object type, a query against DM's Oracle-style dictionary views that
 * returns matching object names in one schema, aliased as name. getSqlMap escapes the inherited
 * schema and keyword values with literal, then appends the keyword filter to a per-type base
 * query. With ignoreCase, the keyword, upKeyWord and lowerKeyWord patterns are joined by OR. Views
 * and materialized views are kept apart by checking user_mviews. Most object kinds are read from
 * all_objects by object_type, and constraints are read from all_constraints by constraint_type.
 * Each built query is printed to standard output before it is stored.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmObjQuery extends AbsObjQuery{
    /**
     * 多类型对象查询构造函数
     *
     * @param jdbcBean jdbc链接信息bean
     * @param querySchemaName 查询的目标schema
     * @param queryTypeList 需要查询哪些类型 可以传多个类型组成的list
     * @param keyWord 查询关键字
     */
    public DmObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList,String keyWord) {
        super(jdbcBean,querySchemaName,queryTypeList,keyWord);
    }

    /**
     * Doubles single quotes so the value fits inside a '...' literal; for example a'b becomes
     * a''b. A null input stays null. The % and _ characters still act as LIKE wildcards.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public Map<TreeMrType, String> getSqlMap() {
        Map<TreeMrType,String> resMap = new HashMap<>();
        // Shadowing locals ensure every query below is built from the escaped text rather than the
        // raw fields.
        String querySchemaName = literal(this.querySchemaName);
        String keyWord = literal(this.keyWord);
        String upKeyWord = literal(this.upKeyWord);
        String lowerKeyWord = literal(this.lowerKeyWord);
        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            switch (treeMrType){
                case TABLE:
                    // Tables are filtered by owner with =, so the schema name must match the
                    // stored owner exactly, including case.
                    sql="select table_name name from all_tables where owner='" + querySchemaName + "'";
                    sql+= ignoreCase?" AND (table_name like '"+keyWord+"' OR table_name like '"+upKeyWord+"' OR table_name like '"+lowerKeyWord+"')":" and table_name like '" + keyWord + "'";
                    sql+=" order by table_name ";
                    break;
                case VIEW:
                    // Views are joined to all_objects with object_type VIEW. Any view whose name
                    // matches an entry in user_mviews of the same schema is excluded, so
                    // materialized views are listed under M_VIEW rather than here.
                    sql="select a.view_name name from all_views a,all_objects c where a.owner='" + querySchemaName + "'";
                    sql+= ignoreCase?" AND (a.view_name like '"+keyWord+"' OR a.view_name like '"+upKeyWord+"' OR a.view_name like '"+lowerKeyWord+"')":" and a.view_name like '" + keyWord + "'";
                    // The schema's id is looked up in all_objects, where object_type is SCH and
                    // object_name is the schema. That id ties user_mviews rows (schid) to the
                    // view's schema, because user_mviews has no owner column that this query uses.
                    sql+=" and a.owner=c.owner and c.object_name=a.view_name and c.object_type='VIEW' and not exists( select 1 from user_mviews b where b.schid in(select object_id from all_objects where object_type='SCH'";
                    sql+= " and object_name='" + querySchemaName + "') and b.mview_name= a.view_name) order by a.view_name ";
                    break;
                case M_VIEW:
                    // Materialized views use the same schema-id lookup as the VIEW exclusion
                    // above. A name is therefore listed here exactly when the VIEW query leaves it
                    // out.
                    sql="select mview_name as name from user_mviews where schid in(select object_id from all_objects where object_name='"+ querySchemaName+"' and object_type='SCH')";
                    sql+= ignoreCase?" AND (mview_name like '"+keyWord+"' OR mview_name like '"+upKeyWord+"' OR mview_name like '"+lowerKeyWord+"')":" and mview_name like '" + keyWord + "'";
                    sql+=" order by mview_name";
                    break;
                case M_VIEW_LOG:
                    sql="";
                    break;
                case FUNCTION:
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type = 'FUNCTION'";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name ";
                    break;
                case PROCEDURE:
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type = 'PROCEDURE'";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name ";
                    break;
                case SEQUENCE:
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type='SEQUENCE'";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name";
                    break;
                case TRIGGER:
                    // GENERATED = 'N' restricts the list to triggers that are not
                    // system-generated.
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type='TRIGGER' and GENERATED = 'N'";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name";
                    break;
                case TYPE:
                    // Objects of type CLASS and of type TYPE are both reported under TYPE.
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type in('CLASS','TYPE')";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name";
                    break;
                case INDEX:
                    // Filters on TABLE_OWNER, so an index is found by the schema of the table it
                    // belongs to.
                    sql="SELECT index_name as name FROM ALL_INDEXES WHERE TABLE_OWNER = '" + querySchemaName+"'";
                    sql+= ignoreCase?" AND (index_name like '"+keyWord+"' OR index_name like '"+upKeyWord+"' OR index_name like '"+lowerKeyWord+"')":" and index_name like '" + keyWord + "'";
                    sql+=" order by index_name";
                    break;
                case CHECK_KEY:
                    // The four constraint cases differ only in constraint_type: C for check, P for
                    // primary, U for unique and R for foreign key.
                    sql="SELECT constraint_name as name FROM all_constraints ac WHERE ac.OWNER = '"+querySchemaName+"' and constraint_type='C'";
                    sql+= ignoreCase?" AND (constraint_name like '"+keyWord+"' OR constraint_name like '"+upKeyWord+"' OR constraint_name like '"+lowerKeyWord+"')":" and constraint_name like '" + keyWord + "'";
                    sql+=" order by constraint_name";
                    break;
                case PRIMARY_KEY:
                    sql="SELECT constraint_name as name FROM all_constraints ac WHERE ac.OWNER = '"+querySchemaName+"' and constraint_type='P'";
                    sql+= ignoreCase?" AND (constraint_name like '"+keyWord+"' OR constraint_name like '"+upKeyWord+"' OR constraint_name like '"+lowerKeyWord+"')":" and constraint_name like '" + keyWord + "'";
                    sql+=" order by constraint_name";
                    break;
                case UNIQUE_KEY:
                    sql="SELECT constraint_name as name FROM all_constraints ac WHERE ac.OWNER = '"+querySchemaName+"' and constraint_type='U'";
                    sql+= ignoreCase?" AND (constraint_name like '"+keyWord+"' OR constraint_name like '"+upKeyWord+"' OR constraint_name like '"+lowerKeyWord+"')":" and constraint_name like '" + keyWord + "'";
                    sql+=" order by constraint_name";
                    break;
                case FOREIGN_KEY:
                    sql="SELECT constraint_name as name FROM all_constraints ac WHERE ac.OWNER = '"+querySchemaName+"' and constraint_type='R'";
                    sql+= ignoreCase?" AND (constraint_name like '"+keyWord+"' OR constraint_name like '"+upKeyWord+"' OR constraint_name like '"+lowerKeyWord+"')":" and constraint_name like '" + keyWord + "'";
                    sql+=" order by constraint_name";
                    break;
                case PACKAGE:
                    sql="select object_name as name from all_objects where owner='"+ querySchemaName+"' and object_type='PACKAGE'";
                    sql+= ignoreCase?" AND (object_name like '"+keyWord+"' OR object_name like '"+upKeyWord+"' OR object_name like '"+lowerKeyWord+"')":" and object_name like '" + keyWord + "'";
                    sql+=" order by object_name";
                    break;
                default:
                    // Unhandled types skip both the print and the put, so they get no map entry.
                    continue;

            }
            System.out.println(sql);
            resMap.put(treeMrType,sql);
        }
        return resMap;
    }
}
