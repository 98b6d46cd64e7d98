/*
 * Builds catalog queries in the PostgreSQL style that list the names of one schema's objects for
 * each requested kind. The catalog table prefix comes from an enum constant's name. The
 * constructor opens a connection once to fetch the schema's oid into schemaOid, and getSqlMap then
 * builds every query without touching the database. Relation, function and type kinds filter by
 * schema name, while constraint, index, rule and trigger kinds filter by that oid. Single quotes
 * in embedded names are doubled first, and ignoreCase switches each name filter between one LIKE
 * and three ORed LIKEs.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.hhdb.HHdbObjSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：Pgsql对象查询功能，生成查询sql
 *
 */
public class PgObjQuery extends AbsObjQuery {

    /**
     * The enum constant's name used to form catalog table names; with the default pg, queries read
     * pg_class, pg_namespace and so on.
     */
    private final String prefix;
    /**
     * Schema oid as text, set once in the constructor; if the lookup throws it stays null, and the
     * queries that use it then contain the literal 'null'.
     */
    private String schemaOid;
    public PgObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord, HHdbPgsqlPrefixEnum prefixEnum) {
        super(jdbcBean, querySchemaName, queryTypeList, keyWord);
        prefix = prefixEnum.name();
        // Try-with-resources closes the connection right after the lookup. SQL and driver-loading
        // failures are only printed, so construction still completes with schemaOid unset.
        try (Connection conn = ConnUtil.getConn(jdbcBean)) {
            schemaOid = HHdbObjSqlUtil.getSchemaId(conn, querySchemaName, prefixEnum);
        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the pg prefix when the caller gives none.
     */
    public PgObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        this(jdbcBean, querySchemaName, queryTypeList, keyWord, HHdbPgsqlPrefixEnum.pg);
    }

    /**
     * Each call returns a new HashMap, so entry order does not follow getQueryTypeList, and kinds
     * without a case are left out.
     */
    @Override
    public Map<TreeMrType, String> getSqlMap() {

        Map<TreeMrType, String> resMap = new HashMap<>();
        // Only names are escaped here; schemaOid is embedded as fetched. A schema named a'b is
        // written as 'a''b'.
        String querySchemaName = quoteLiteral(this.querySchemaName);
        String keyWord = quoteLiteral(this.keyWord);
        String upKeyWord = quoteLiteral(this.upKeyWord);
        String lowerKeyWord = quoteLiteral(this.lowerKeyWord);

        for (TreeMrType treeMrType : getQueryTypeList()) {

            String sql;
            switch (treeMrType) {
                case TABLE:
                    // relkind r and p keep ordinary and partitioned tables, and NOT relispartition
                    // drops the partitions themselves, so a partitioned table is listed once
                    // without its children. The joins to the description and partitioned-table
                    // catalogs add no output column. Because all conditions are ANDed, adding the
                    // name filter before the namespace join condition does not change the rows.
                    sql = "SELECT c.relname AS name FROM " + prefix + "_class c\n" +
                            "         LEFT JOIN " + prefix + "_description d ON c.oid = d.objoid AND d.objsubid = 0\n" +
                            "         left join " + prefix + "_partitioned_table p on c.oid = p.partrelid," + "\n" +
                            prefix + "_namespace nsp\n" +
                            " WHERE nsp.nspname = '" + querySchemaName + "'";
                    if (ignoreCase) {
                        sql += "AND (c.relname like '" + keyWord + "' OR c.relname like '" + upKeyWord + "' OR c.relname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND c.relname like '" + keyWord + "'";
                    }

                    sql += " AND c.relnamespace = nsp.oid\n" +
                            " AND c.relkind in ('r', 'p')\n" +
                            " AND NOT c.relispartition\n" +
                            " ORDER BY c.relname";
                    break;
                case VIEW:
                    // Views are relations with relkind v in the requested schema; the description
                    // join adds no column to the output.
                    sql = "SELECT c.relname AS name FROM " + prefix + "_class c LEFT JOIN " + prefix + "_description d ON " +
                            "c.oid = d.objoid AND d.objsubid = 0," +
                            prefix + "_namespace nsp " +
                            "WHERE nsp.nspname = '" + querySchemaName + "' " +
                            "AND c.relnamespace = nsp.oid " +
                            "AND c.relkind = 'v'::char";
                    if (ignoreCase) {
                        sql += " AND (c.relname like '" + keyWord + "' OR c.relname like '" + upKeyWord + "' OR c.relname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND c.relname like '" + keyWord + "'";
                    }
                    sql += " ORDER BY c.relname";
                    break;
                case M_VIEW:
                    // Materialized views use relkind m, and the ORDER BY refers to the output
                    // alias name.
                    sql = "SELECT c.relname AS name FROM " + prefix + "_class c LEFT JOIN " + prefix + "_description d ON c.oid = d.objoid AND d.objsubid = 0,\n" +
                            prefix + "_namespace nsp\n" +
                            " WHERE nsp.nspname = '" + querySchemaName + "'" +
                            " AND c.relnamespace = nsp.oid\n AND c.relkind = 'm'::char";

                    if (ignoreCase) {
                        sql += " AND (c.relname like '" + keyWord + "' OR c.relname like '" + upKeyWord + "' OR c.relname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND c.relname like '" + keyWord + "'";
                    }
                    sql += " ORDER BY name";
                    break;
                case FUNCTION:
                    // The inner joins to the type and language catalogs keep only routines whose
                    // return type and language rows exist. The description join is outer and adds
                    // no column. The schema is matched by name through a subquery on the namespace
                    // catalog.
                    sql = "SELECT p.proname as name FROM " + prefix + "_proc p\n" +
                            " JOIN " + prefix + "_type typ ON typ.oid = prorettype\n" +
                            " JOIN " + prefix + "_language lng ON lng.oid = prolang\n" +
                            " LEFT OUTER JOIN " + prefix + "_description des ON (des.objoid = p.oid AND des.classoid = '" + prefix + "_proc'::regclass)\n" +
                            " WHERE p.pronamespace IN (select oid from " + prefix + "_namespace where nspname = '" + querySchemaName + "')";

                    if (ignoreCase) {
                        sql += " AND (p.proname  like '" + keyWord + "' OR p.proname like '" + upKeyWord + "' OR p.proname  like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND p.proname  like '" + keyWord + "'";
                    }

                    sql += " ORDER BY p.proname";
                    break;
                case SEQUENCE:
                    // Sequences are relations with relkind S; as in TABLE, the name filter comes
                    // before the namespace join condition and is ANDed with it.
                    sql = "SELECT c.relname AS name FROM " + prefix + "_class c LEFT JOIN " + prefix + "_description d ON " +
                            "c.oid = d.objoid AND d.objsubid = 0," +
                            prefix + "_namespace nsp WHERE nsp.nspname = '" + querySchemaName + "'";
                    if (ignoreCase) {
                        sql += " AND (c.relname like '" + keyWord + "' OR c.relname like '" + upKeyWord + "' OR c.relname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND c.relname like '" + keyWord + "'";
                    }
                    sql += " AND c.relnamespace = nsp.oid\n" +
                            " AND c.relkind = 'S'::char\n" +
                            "ORDER BY c.relname";
                    break;
                case TYPE:
                    // The first half lists standalone composite types: typtype c tied to a class
                    // row whose relkind is also c. Table row types, whose class relkind differs,
                    // are left out. Each half of the UNION gets its own copy of the name filter.
                    sql = "SELECT k.name FROM (SELECT t.typname AS name " +
                            " FROM " + prefix + "_type t,\n" +
                            prefix + "_class c,\n" +
                            prefix + "_namespace n\n" +
                            " WHERE t.typnamespace = n.oid\n" +
                            " AND n.nspname = '" + querySchemaName + "' AND t.typrelid = c.oid\n" +
                            " AND t.typtype = 'c'\n" +
                            " AND c.relkind = 'c'";
                    if (ignoreCase) {
                        sql += " AND (t.typname like '" + keyWord + "' OR t.typname like '" + upKeyWord + "' OR t.typname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND t.typname like '" + keyWord + "'";
                    }
                    // The second half adds base, domain, enum and range types, and typelem = 0
                    // leaves out types that have an element type, such as array types. UNION also
                    // removes duplicate names across both halves.
                    sql += " UNION " +
                            " SELECT d.typname " +
                            " FROM " + prefix + "_type d,\n" +
                            prefix + "_namespace n\n" +
                            " WHERE d.typnamespace = n.oid\n" +
                            " AND n.nspname = '" + querySchemaName + "' AND d.typtype IN ('b', 'd', 'e', 'r')\n" +
                            " AND d.typelem = 0";
                    if (ignoreCase) {
                        sql += " AND (d.typname like '" + keyWord + "' OR d.typname like '" + upKeyWord + "' OR d.typname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND d.typname like '" + keyWord + "'";
                    }
                    // By SQL rules this ORDER BY applies to the whole UNION result, which is then
                    // wrapped as derived table k for the outer SELECT.
                    sql += " ORDER BY name) as k";
                    break;
                case PRIMARY_KEY:
                    // The keyword filters on the constraint's name. The namespace is compared with
                    // the oid inlined as a quoted literal.
                    sql = "select cons.conname as name from  " + prefix + "_constraint cons inner join " + prefix + "_class " +
                            "c on cons.conrelid = c.oid where c.relnamespace='" + schemaOid + "'";
                    if (ignoreCase) {
                        sql += " AND (cons.conname like '" + keyWord + "' OR cons.conname like '" + upKeyWord + "' OR cons.conname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND cons.conname like '" + keyWord + "'";
                    }
                    // contype p selects primary keys. The CHECK_KEY, UNIQUE_KEY and FOREIGN_KEY
                    // branches differ only in this letter: c, u and f. None of the four constraint
                    // queries has an ORDER BY.
                    sql += " and cons.contype='p' ";
                    break;
                case CHECK_KEY:
                    sql = "select cons.conname as name from  " + prefix + "_constraint cons inner join " + prefix + "_class " +
                            "c on cons.conrelid = c.oid where c.relnamespace='" + schemaOid + "'";
                    if (ignoreCase) {
                        sql += " AND (cons.conname like '" + keyWord + "' OR cons.conname like '" + upKeyWord + "' OR cons.conname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND cons.conname like '" + keyWord + "'";
                    }
                    sql += " and cons.contype='c'";
                    break;
                case UNIQUE_KEY:
                    sql = "select cons.conname as name from  " + prefix + "_constraint cons inner join " + prefix + "_class " +
                            "c on cons.conrelid = c.oid where c.relnamespace='" + schemaOid + "'";
                    if (ignoreCase) {
                        sql += " AND (cons.conname like '" + keyWord + "' OR cons.conname like '" + upKeyWord + "' OR cons.conname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND cons.conname like '" + keyWord + "'";
                    }
                    sql += " and cons.contype='u' ";
                    break;
                case FOREIGN_KEY:
                    sql = "select cons.conname as name from  " + prefix + "_constraint cons inner join " + prefix + "_class " +
                            "c on cons.conrelid = c.oid where c.relnamespace='" + schemaOid + "'";
                    if (ignoreCase) {
                        sql += " AND (cons.conname like '" + keyWord + "' OR cons.conname like '" + upKeyWord + "' OR cons.conname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND cons.conname like '" + keyWord + "'";
                    }
                    sql += " and cons.contype='f' ";
                    break;
                case INDEX:
                    // The join with the indexes view by index name and schema supplies the schema
                    // name filtered on below.
                    sql = "SELECT ci.relname as name FROM " + prefix + "_index i LEFT JOIN " + prefix + "_class ci ON ci.oid = i.indexrelid," +
                            prefix + "_indexes ind WHERE ind.indexname=ci.relname AND ci.relnamespace='" + schemaOid + "'";
                    if (ignoreCase) {
                        sql += " AND (ci.relname like '" + keyWord + "' OR ci.relname like '" + upKeyWord + "' OR ci.relname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND ci.relname like '" + keyWord + "'";
                    }
                    // Indexes flagged primary or unique are excluded, leaving the other indexes.
                    // ind.schemaname repeats the schema restriction by name alongside the oid
                    // check. This query alone ends with a semicolon.
                    sql += " and ind.schemaname = '" + querySchemaName + "' AND i.indisprimary = FALSE AND i.indisunique = FALSE ;";
                    break;
                case RULE:
                    // Rules are tied to their table through ev_class, and the schema is checked on
                    // that table's namespace oid.
                    sql = "SELECT r.rulename as name FROM " + prefix + "_rewrite r," +
                            prefix + "_class c\n" +
                            " WHERE r.ev_class = c.oid\n";
                    if (ignoreCase) {
                        sql += " AND (r.rulename like '" + keyWord + "' OR r.rulename like '" + upKeyWord + "' OR r.rulename like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND r.rulename like '" + keyWord + "'";
                    }
                    // _RETURN is the rule PostgreSQL creates to implement each view's SELECT, so
                    // excluding it leaves only rules defined separately.
                    sql += " AND r.rulename <> '_RETURN'";
                    sql += " AND c.relnamespace='" + schemaOid + "'\n";
                    sql +=
                            " ORDER BY r.rulename";
                    break;
                case TRIGGER:
                    // tgisinternal = FALSE drops triggers the system generates internally, such as
                    // those enforcing foreign keys. The schema is taken from the owning table's
                    // namespace oid.
                    sql = "SELECT t.tgname AS name FROM " + prefix + "_trigger t, " +
                            prefix + "_class c\n" +
                            " WHERE t.tgrelid = c.oid " +
                            " AND t.tgisinternal = FALSE\n" +
                            " AND c.relnamespace='" + schemaOid + "'\n";
                    if (ignoreCase) {
                        sql += " AND (t.tgname like '" + keyWord + "' OR t.tgname like '" + upKeyWord + "' OR t.tgname like '" + lowerKeyWord + "')\n";
                    } else {
                        sql += " AND t.tgname like '" + keyWord + "'";
                    }
                    sql += " ORDER BY t.tgname";
                    break;
                default:
                    // unsupported types get no query
                    continue;
            }
            // Reached only by branches ending in break; the default branch skips this put.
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
