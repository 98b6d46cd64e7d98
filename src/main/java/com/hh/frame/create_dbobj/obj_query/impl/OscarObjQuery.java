/*
 * Turns the schema name, keyword and list of object kinds held by the base class into one
 * name-listing SELECT per kind, returned in a map keyed by kind. getSqlMap first doubles single
 * quotes in each value it embeds. For each kind it picks the catalog table and name column, adds
 * the schema filter, and appends a LIKE name filter. That filter is one pattern or three ORed
 * patterns depending on ignoreCase, and the query ends with an ORDER BY. No database is contacted
 * here; callers run the returned strings, and kinds without a case are absent from the map.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OscarObjQuery extends AbsObjQuery {

    /**
     * Hands every argument to the base class unchanged; no query text exists until getSqlMap is
     * called.
     */
    public OscarObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean, querySchemaName, queryTypeList, keyWord);
    }

    /**
     * Each call builds a fresh HashMap, so entry order does not follow getQueryTypeList, and a
     * kind listed twice ends up as one entry holding the same string.
     */
    @Override
    public Map<TreeMrType, String> getSqlMap() {

        Map<TreeMrType, String> resMap = new HashMap<>();
        // Escaping is done once into these locals so every branch below embeds the escaped text
        // rather than the raw fields. A schema named a'b becomes a''b and reads 'a''b' in the
        // literal. A null field stays null and is concatenated as the text null.
        String querySchemaName = quoteLiteral(this.querySchemaName);
        String keyWord = quoteLiteral(this.keyWord);
        String upKeyWord = quoteLiteral(this.upKeyWord);
        String lowerKeyWord = quoteLiteral(this.lowerKeyWord);

        for (TreeMrType treeMrType : getQueryTypeList()) {

            String sql;
            switch (treeMrType) {
                case TABLE:
                    sql = "SELECT TABLE_NAME AS NAME FROM V_SYS_TABLES WHERE TABLE_SCHEM='" + querySchemaName + "' AND TABLE_TYPE = 'TABLE'";
                    // With ignoreCase the name may match any of the three keyword forms. The ORed
                    // LIKEs are parenthesised so they stay bound together under the preceding AND.
                    // Otherwise only the keyword as given is matched. Every branch repeats this
                    // shape.
                    if (ignoreCase) {
                        sql += " AND (TABLE_NAME like '" + keyWord + "' OR TABLE_NAME like '" + upKeyWord + "' OR TABLE_NAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND TABLE_NAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY TABLE_NAME";
                    break;
                case VIEW:
                    sql = "SELECT VIEWNAME AS NAME FROM V_SYS_VIEWS WHERE SCHEMANAME='" + querySchemaName + "'";
                    if (ignoreCase) {
                        sql += " AND (VIEWNAME like '" + keyWord + "' OR VIEWNAME like '" + upKeyWord + "' OR VIEWNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND VIEWNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY VIEWNAME";
                    break;
                case FUNCTION:
                    // Routines in the c and internal languages are excluded, and PROISFUNC = 1
                    // keeps functions; the PROCEDURE branch selects 0 instead.
                    sql = "SELECT P.PRONAME AS NAME FROM SYS_PROC P LEFT JOIN SYS_LANGUAGE LNG ON LNG.OID=P.PROLANG WHERE LNG.LANNAME NOT IN ('c','internal') AND P.PRONAMESPACE IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "')  AND P.PROISFUNC = 1";
                    if (ignoreCase) {
                        sql += " AND (P.PRONAME like '" + keyWord + "' OR P.PRONAME like '" + upKeyWord + "' OR P.PRONAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND P.PRONAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY P.PRONAME";

                    break;
                case PROCEDURE:
                    // Procedures and trigger routines share SYS_PROC with PROISFUNC = 0 and are
                    // told apart only by name: this branch drops names matching 'Trig_%', and the
                    // TRIGGER branch keeps exactly those. In LIKE the underscore matches any
                    // single character, so a name such as TrigX1 is also treated as a trigger
                    // routine.
                    sql = "SELECT P.PRONAME AS NAME FROM SYS_PROC P LEFT JOIN SYS_LANGUAGE LNG ON LNG.OID=P.PROLANG WHERE LNG.LANNAME NOT IN ('c','internal') AND P.PRONAMESPACE IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "')  AND P.PRONAME NOT LIKE 'Trig_%' AND P.PROISFUNC = 0";
                    if (ignoreCase) {
                        sql += " AND (P.PRONAME like '" + keyWord + "' OR P.PRONAME like '" + upKeyWord + "' OR P.PRONAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND P.PRONAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY P.PRONAME";
                    break;
                case SEQUENCE:
                    // Sequences and synonyms both come from SYS_CLASS joined to its namespace,
                    // separated only by RELKIND S here and y in the SYNONYM branch.
                    sql = "SELECT C.RELNAME AS NAME FROM SYS_CLASS C, SYS_NAMESPACE NSP  WHERE NSP.NSPNAME='" + querySchemaName + "' AND C.RELNAMESPACE = NSP.OID AND C.RELKIND = 'S'";
                    if (ignoreCase) {
                        sql += " AND (C.RELNAME like '" + keyWord + "' OR C.RELNAME like '" + upKeyWord + "' OR C.RELNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND C.RELNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY C.RELNAME";
                    break;
                case TRIGGER:
                    // Triggers are found through their trigger routines, but the name filter and
                    // the ordering apply to T.TGNAME from the left-joined SYS_TRIGGER, not to the
                    // routine name.
                    sql = "SELECT T.TGNAME AS NAME FROM SYS_PROC P LEFT JOIN SYS_LANGUAGE LNG ON LNG.OID=P.PROLANG LEFT JOIN SYS_TRIGGER T ON T.TGFOID = P.OID WHERE LNG.LANNAME NOT IN ('c','internal') AND P.PRONAMESPACE IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "') AND P.PRONAME LIKE 'Trig_%' AND P.PROISFUNC = 0";
                    if (ignoreCase) {
                        sql += " AND (T.TGNAME like '" + keyWord + "' OR T.TGNAME like '" + upKeyWord + "' OR T.TGNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND T.TGNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY T.TGNAME";
                    break;
                case TYPE:
                    sql = "SELECT NAME AS NAME FROM SYS_PL_OBJ WHERE TYPE = 0 AND TYPNAMESPACE IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "')";
                    if (ignoreCase) {
                        sql += " AND (NAME like '" + keyWord + "' OR NAME like '" + upKeyWord + "' OR NAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND NAME LIKE '" + keyWord + "'";
                    }
                    // Unlike every other kind, types are listed newest first by CTIME instead of
                    // by name.
                    sql += " ORDER BY CTIME DESC";
                    break;
                case TYPE_BODY:
                    // Only types joined to a SYS_SOURCE row of TYPE TYPEBODY qualify, rows with
                    // TYPTYPE 'b' are dropped, and DISTINCT folds repeated names from that join
                    // into one.
                    sql = "SELECT DISTINCT D.TYPNAME AS NAME FROM SYS_TYPE D,SYS_SOURCE S WHERE D.OID = S.OID AND S.TYPE = 'TYPEBODY' AND D.TYPNAMESPACE IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "') AND D.TYPTYPE != 'b'";
                    if (ignoreCase) {
                        sql += " AND (D.TYPNAME like '" + keyWord + "' OR D.TYPNAME like '" + upKeyWord + "' OR D.TYPNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND D.TYPNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY D.TYPNAME";
                    break;
                case PACKAGE:
                    sql = "SELECT DISTINCT PACK_NAME AS NAME FROM SYS_PACKAGE WHERE SCHEMA IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "')";
                    if (ignoreCase) {
                        sql += " AND (PACK_NAME like '" + keyWord + "' OR PACK_NAME like '" + upKeyWord + "' OR PACK_NAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND PACK_NAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY PACK_NAME";
                    break;
                case PACKAGE_BODY:
                    // Only packages joined to a source row of TYPE PACKAGEBODY qualify; DISTINCT
                    // keeps one row per package name when the join repeats it.
                    sql = "SELECT DISTINCT P.PACK_NAME AS NAME FROM SYS_PACKAGE P,SYS_SOURCE S WHERE P.PACKID = S.OID AND S.TYPE = 'PACKAGEBODY' AND SCHEMA IN (SELECT OID FROM SYS_NAMESPACE WHERE NSPNAME='" + querySchemaName + "')";
                    if (ignoreCase) {
                        sql += " AND (P.PACK_NAME like '" + keyWord + "' OR P.PACK_NAME like '" + upKeyWord + "' OR P.PACK_NAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND P.PACK_NAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY P.PACK_NAME";
                    break;
                case M_VIEW:
                    sql = "SELECT MVIEWNAME AS NAME FROM SYS_MVIEWS WHERE SCHEMANAME='" + querySchemaName + "'";
                    if (ignoreCase) {
                        sql += " AND (MVIEWNAME like '" + keyWord + "' OR MVIEWNAME like '" + upKeyWord + "' OR MVIEWNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND MVIEWNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY MVIEWNAME";
                    break;
                case SYNONYM:
                    sql = "SELECT C.RELNAME AS NAME FROM SYS_CLASS C, SYS_NAMESPACE NSP WHERE NSP.NSPNAME='" + querySchemaName + "' AND C.RELNAMESPACE = NSP.OID AND C.RELKIND = 'y'";
                    if (ignoreCase) {
                        sql += " AND (C.RELNAME like '" + keyWord + "' OR C.RELNAME like '" + upKeyWord + "' OR C.RELNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND C.RELNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY C.RELNAME";
                    break;
                case M_VIEW_LOG:
                    // Materialized view logs are named by their master table from SYS_MLOGS, so
                    // the keyword is matched against MASTERNAME, not the log relation's own name.
                    sql = "SELECT M.MASTERNAME AS NAME FROM SYS_CLASS C, SYS_NAMESPACE NSP,SYS_MLOGS M WHERE NSP.NSPNAME='" + querySchemaName + "' AND C.RELNAMESPACE = NSP.OID AND M.MLOGOID = C.OID AND C.RELKIND = 'l'";
                    if (ignoreCase) {
                        sql += " AND (M.MASTERNAME like '" + keyWord + "' OR M.MASTERNAME like '" + upKeyWord + "' OR M.MASTERNAME like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND M.MASTERNAME LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY M.MASTERNAME";
                    break;
                case DBLINK:
                    // Database links ignore querySchemaName and are restricted to those owned by
                    // the connected user.
                    sql = "SELECT DB_LINK AS NAME FROM SYS_DBLINKS WHERE OWNER = CURRENT_USER";
                    if (ignoreCase) {
                        sql += " AND (DB_LINK like '" + keyWord + "' OR DB_LINK like '" + upKeyWord + "' OR DB_LINK like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND DB_LINK LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY DB_LINK";
                    break;
                case JOB:
                    // Jobs are read from the STAGENT schema and matched by comparing SCHEMA_USER
                    // with the schema name.
                    sql = "SELECT JOB AS NAME FROM STAGENT.SYS_JOBS WHERE SCHEMA_USER = '" + querySchemaName + "'";
                    if (ignoreCase) {
                        sql += " AND (JOB like '" + keyWord + "' OR JOB like '" + upKeyWord + "' OR JOB like '" + lowerKeyWord + "')";
                    } else {
                        sql += " AND JOB LIKE '" + keyWord + "'";
                    }
                    sql += " ORDER BY JOB";
                    break;
                default:
                    // unsupported types get no query
                    continue;
            }
            // Only branches ending in break reach this put; the default branch skips it, so
            // unsupported kinds never appear as keys.
            resMap.put(treeMrType, sql);
        }

        return resMap;
    }

    /**
     * Doubles every apostrophe so the value can sit inside a single-quoted SQL literal, for
     * example it's becomes it''s; null is returned unchanged.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
