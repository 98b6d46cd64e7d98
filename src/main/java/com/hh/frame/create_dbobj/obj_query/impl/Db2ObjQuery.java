/*
 * Builds, for each requested object type, a Db2 catalog query that lists the names of matching
 * objects in one schema, and returns those queries keyed by type. getSqlMap reads the schema, the
 * keyword, the upKeyWord and lowerKeyWord variants and the ignoreCase flag from inherited state.
 * It escapes each text value with literal, then assembles one SELECT over a SYSCAT view per type,
 * always aliasing the result column as name. Nothing is executed here; the map holds query text
 * only, and a type without a case gets no entry.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Db2ObjQuery extends  AbsObjQuery{
    public Db2ObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean, querySchemaName, queryTypeList, keyWord);
    }

    /**
     * Doubles every single quote so the value can sit inside a '...' SQL literal; for example
     * O'Brien becomes O''Brien. A null input stays null and is then concatenated as the text null.
     * The % and _ characters are not touched, so they still act as LIKE wildcards.
     */
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public Map<TreeMrType, String> getSqlMap() {
        // One entry per handled type. A type repeated in the list writes the same key again with
        // identical SQL, so duplicates collapse.
        Map<TreeMrType,String> resMap = new HashMap<>();
        // These locals shadow the inherited fields, so every concatenation below uses the escaped
        // copies rather than the raw input.
        String querySchemaName = literal(this.querySchemaName);
        String keyWord = literal(this.keyWord);
        String upKeyWord = literal(this.upKeyWord);
        String lowerKeyWord = literal(this.lowerKeyWord);

        for (TreeMrType treeMrType : getQueryTypeList()) {
            String sql;
            switch (treeMrType){
                case TABLE:
                    // Restricts SYSCAT.TABLES to TYPE T and U, which leaves views, aliases and
                    // other catalog rows out of the table list.
                    sql= "SELECT TABNAME AS name FROM SYSCAT.TABLES WHERE TYPE in('T','U')" ;
                    // With ignoreCase the name may match any of three patterns joined by OR: the
                    // keyword as given, upKeyWord or lowerKeyWord. Without it only the keyword
                    // pattern applies, so the match follows the stored case of the name.
                    sql += ignoreCase?" AND (TABNAME like '"+keyWord+"' OR TABNAME like '"+upKeyWord+"' OR TABNAME like '"+lowerKeyWord+"')":" AND TABNAME LIKE '"+keyWord+"'";
                    // The schema is compared with = rather than LIKE, so it must equal the stored
                    // schema name exactly, including case.
                    sql += " AND TABSCHEMA= '"+ querySchemaName +"' ORDER BY TABNAME";
                    break;
                case VIEW:
                    sql= "SELECT viewname AS name FROM SYSCAT.views WHERE viewschema= '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (viewname like '"+keyWord+"' OR viewname like '"+upKeyWord+"' OR viewname like '"+lowerKeyWord+"')":" AND viewname LIKE '"+keyWord+"'";
                    sql += " ORDER BY viewname";
                    break;
                case FUNCTION:
                    sql= "SELECT routinename AS name FROM syscat.routines WHERE routinetype = 'F' and routineschema = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (routinename like '"+keyWord+"' OR routinename like '"+upKeyWord+"' OR routinename like '"+lowerKeyWord+"')":" AND routinename LIKE '"+keyWord+"'";
                    sql += " ORDER BY routinename";
                    break;
                case PROCEDURE:
                    sql= "SELECT routinename AS name FROM syscat.routines WHERE routinetype = 'P' and routineschema = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (routinename like '"+keyWord+"' OR routinename like '"+upKeyWord+"' OR routinename like '"+lowerKeyWord+"')":" AND routinename LIKE '"+keyWord+"'";
                    sql += " ORDER BY routinename";
                    break;
                case SEQUENCE:
                    sql= "SELECT seqname AS name FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA= '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (seqname like '"+keyWord+"' OR seqname like '"+upKeyWord+"' OR seqname like '"+lowerKeyWord+"')":" AND seqname LIKE '"+keyWord+"'";
                    sql += " ORDER BY seqname";
                    break;
                case TRIGGER:
                    sql= "SELECT trigname AS name FROM syscat.triggers where trigschema = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (trigname like '"+keyWord+"' OR trigname like '"+upKeyWord+"' OR trigname like '"+lowerKeyWord+"')":" AND trigname LIKE '"+keyWord+"'";
                    sql += " ORDER BY trigname";
                    break;
                case TYPE:
                    sql= "SELECT TYPENAME as name FROM SYSCAT.DATATYPES WHERE TYPESCHEMA = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (TYPENAME like '"+keyWord+"' OR TYPENAME like '"+upKeyWord+"' OR TYPENAME like '"+lowerKeyWord+"')":" AND TYPENAME LIKE '"+keyWord+"'";
                    sql += " ORDER BY TYPENAME";
                    break;
                case INDEX:
                    // USER_DEFINED = 1 keeps only indexes defined by users and leaves out
                    // system-generated ones.
                    sql= "SELECT indname AS name FROM SYSCAT.INDEXES WHERE TABSCHEMA = '"+ querySchemaName +"' AND USER_DEFINED = 1" ;
                    sql += ignoreCase?" AND (indname like '"+keyWord+"' OR indname like '"+upKeyWord+"' OR indname like '"+lowerKeyWord+"')":" AND indname LIKE '"+keyWord+"'";
                    sql += " ORDER BY indname ";
                    break;

                case PRIMARY_KEY:
                    // PRIMARY_KEY, FOREIGN_KEY and CHECK_KEY share this SYSCAT.TABCONST query
                    // shape. Only the TYPE letter appended at the end differs: P, F or K.
                    sql= "select CONSTNAME as name from SYSCAT.TABCONST where TABSCHEMA = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (CONSTNAME like '"+keyWord+"' OR CONSTNAME like '"+upKeyWord+"' OR CONSTNAME like '"+lowerKeyWord+"')":" AND CONSTNAME LIKE '"+keyWord+"'";
                    sql += " AND TYPE = 'P'  ORDER BY CONSTNAME ";
                    break;
                case FOREIGN_KEY:
                    sql= "select CONSTNAME as name from SYSCAT.TABCONST where TABSCHEMA = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (CONSTNAME like '"+keyWord+"' OR CONSTNAME like '"+upKeyWord+"' OR CONSTNAME like '"+lowerKeyWord+"')":" AND CONSTNAME LIKE '"+keyWord+"'";
                    sql += " AND TYPE = 'F' ORDER BY CONSTNAME ";
                    break;
                case CHECK_KEY:
                    sql= "select CONSTNAME as name from SYSCAT.TABCONST where TABSCHEMA = '"+ querySchemaName +"'" ;
                    sql += ignoreCase?" AND (CONSTNAME like '"+keyWord+"' OR CONSTNAME like '"+upKeyWord+"' OR CONSTNAME like '"+lowerKeyWord+"')":" AND CONSTNAME LIKE '"+keyWord+"'";
                    sql += " AND TYPE = 'K' ORDER BY CONSTNAME ";
                    break;
                case UNIQUE_KEY:
                    // Unique keys are read from SYSCAT.INDEXES with UNIQUERULE 'U', so the names
                    // returned are index names, not TABCONST constraint names.
                    sql= "select INDNAME as name from SYSCAT.INDEXES where TABSCHEMA = '"+ querySchemaName +"' AND UNIQUERULE = 'U'" ;
                    sql += ignoreCase?" AND (INDNAME like '"+keyWord+"' OR INDNAME like '"+upKeyWord+"' OR INDNAME like '"+lowerKeyWord+"')":" AND INDNAME LIKE '"+keyWord+"'";
                    sql += " ORDER BY INDNAME ";
                    break;
                default:
                    // An unhandled type jumps to the next loop iteration before the put, so it
                    // leaves no key in the map.
                    continue;
            }
            resMap.put(treeMrType,sql);
        }

        return resMap;
    }
}
