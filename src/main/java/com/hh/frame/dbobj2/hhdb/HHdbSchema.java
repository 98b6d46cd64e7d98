/*
 * Lists and describes the tables, views, materialized views, sequences, functions and types of one
 * schema in a PostgreSQL-family catalog, building each query with String.format so that %1$s
 * becomes the prefix enum's text. select holds one query per kind, with the schema and an optional
 * name as its two parameters. getChildList asks for every row, and getProp picks one row, matching
 * a function overload by oid. getCreateSql builds DDL text on the server for views, materialized
 * views, sequences and functions only.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects of one schema of a PostgreSQL or HHDB database; catalog names take the prefix.
 */
public class HHdbSchema {
    private final Connection conn;
    private final String schema;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbSchema(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.prefix = prefix;
    }

    /**
     * The objects of one kind, a null name giving all; the columns are the keys of the attribute
     * panel's group header for that kind.
     */
    private List<Map<String, String>> select(HHdbSessionEnum type, String name) throws SQLException {
        // Shared FROM clause for relation kinds; the description join with objsubid = 0 keeps the
        // object's own comment and drops column comments.
        String rel = "FROM %1$s_class c JOIN %1$s_namespace n ON n.oid = c.relnamespace\n" +
                " LEFT JOIN %1$s_description d ON d.objoid = c.oid AND d.objsubid = 0\n";
        // A null name makes COALESCE compare relname with itself, so every relation of the listed
        // relkinds matches; %2$s takes the relkind list of each case.
        String relWhere = "WHERE n.nspname = ? AND c.relname = COALESCE(?, c.relname) AND c.relkind IN (%2$s) ORDER BY c.relname";
        String owner = "%1$s_get_userbyid(c.relowner) AS owner";
        String sql;
        switch (type) {
            case table:
                // Tables cover relkinds r and p (plain and partitioned); row_count is reltuples
                // cast to bigint, which is the planner's estimate rather than a count.
                sql = String.format("SELECT c.relname AS table_name, " + owner + ", t.spcname AS tablespace_name,\n" +
                        " c.reltuples::bigint AS row_count, d.description AS comment\n" + rel +
                        " LEFT JOIN %1$s_tablespace t ON t.oid = c.reltablespace\n" + relWhere, prefix, "'r', 'p'");
                break;
            case view:
                sql = String.format("SELECT c.relname AS view_name, " + owner + ", d.description AS comment\n" + rel + relWhere,
                        prefix, "'v'");
                break;
            case mview:
                // is_populated turns relispopulated into the text true or false.
                sql = String.format("SELECT c.relname AS mview_name, c.oid, " + owner + ", t.spcname AS tablespace_name,\n" +
                        " CASE WHEN c.relispopulated THEN 'true' ELSE 'false' END AS is_populated, d.description AS comment\n" +
                        rel + " LEFT JOIN %1$s_tablespace t ON t.oid = c.reltablespace\n" + relWhere, prefix, "'m'");
                break;
            case sequence:
                // Sequence settings come from the sequence catalog joined on seqrelid, and
                // format_type renders the value type, such as bigint.
                sql = String.format("SELECT c.relname AS sequence_name, " + owner + ",\n" +
                        " %1$s_catalog.format_type(s.seqtypid, NULL) AS data_type, s.seqstart AS start_value,\n" +
                        " s.seqincrement AS increment, s.seqmin AS min_value, s.seqmax AS max_value, s.seqcache AS cache_size,\n" +
                        " CASE WHEN s.seqcycle THEN 'true' ELSE 'false' END AS is_cycle, d.description AS comment\n" +
                        rel + " JOIN %1$s_sequence s ON s.seqrelid = c.oid\n" + relWhere, prefix, "'S'");
                break;
            case function:
                // 同名的重载函数按 oid 排在一起
                sql = String.format("SELECT p.proname AS function_name, p.oid AS id,\n" +
                        " %1$s_get_function_arguments(p.oid) AS arguments,\n" +
                        " %1$s_catalog.format_type(p.prorettype, NULL) AS return_type, l.lanname AS language,\n" +
                        " %1$s_get_userbyid(p.proowner) AS owner, d.description AS comment\n" +
                        "FROM %1$s_proc p JOIN %1$s_namespace n ON n.oid = p.pronamespace\n" +
                        " LEFT JOIN %1$s_language l ON l.oid = p.prolang\n" +
                        " LEFT JOIN %1$s_description d ON d.objoid = p.oid AND d.objsubid = 0\n" +
                        "WHERE n.nspname = ? AND p.proname = COALESCE(?, p.proname) ORDER BY p.proname, p.oid", prefix);
                break;
            // typrelid = 0 keeps types not tied to a relation, and the relkind c test keeps
            // standalone composite types; the NOT EXISTS drops a type whose element type lists it
            // as its array.
            case type:
                // 不含数组类型和表的行类型
                sql = String.format("SELECT t.typname AS type_name, t.oid AS id,\n" +
                        " CASE t.typtype WHEN 'c' THEN 'composite' WHEN 'e' THEN 'enum' WHEN 'd' THEN 'domain'\n" +
                        "  WHEN 'r' THEN 'range' WHEN 'm' THEN 'multirange' WHEN 'p' THEN 'pseudo' ELSE 'base' END AS type,\n" +
                        " %1$s_get_userbyid(t.typowner) AS owner, d.description AS comment\n" +
                        "FROM %1$s_type t JOIN %1$s_namespace n ON n.oid = t.typnamespace\n" +
                        " LEFT JOIN %1$s_description d ON d.objoid = t.oid AND d.objsubid = 0\n" +
                        "WHERE n.nspname = ? AND t.typname = COALESCE(?, t.typname)\n" +
                        " AND (t.typrelid = 0 OR EXISTS (SELECT 1 FROM %1$s_class c WHERE c.oid = t.typrelid AND c.relkind = 'c'))\n" +
                        " AND NOT EXISTS (SELECT 1 FROM %1$s_type el WHERE el.oid = t.typelem AND el.typarray = t.oid)\n" +
                        "ORDER BY t.typname", prefix);
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
        // Every query has exactly two placeholders, schema and then name, so one call serves all
        // kinds.
        return SqlQueryUtil.selectStrMapList(conn, sql, schema, name);
    }

    public List<Map<String, String>> getChildList(HHdbSessionEnum type) throws SQLException {
        // A null name lists every object of the kind.
        return select(type, null);
    }

    /**
     * One object's row, empty when there is none; of overloaded functions the one whose oid is the
     * id, the first when the id is null.
     */
    public Map<String, String> getProp(HHdbSessionEnum type, String name, String id) throws SQLException {
        for (Map<String, String> row : select(type, name)) {
            // Kinds other than function return the first row; for functions the id is compared as
            // text with the row's id, and when nothing matches the result is an empty map.
            if (type != HHdbSessionEnum.function || id == null || id.equals(row.get("id"))) {
                return row;
            }
        }
        return new LinkedHashMap<>();
    }

    /**
     * The DDL of a view, materialized view, function (the overload whose oid is the id, every
     * overload of the name when the id is null) or sequence, as the server gives it back; "" when
     * there is none.
     */
    public String getCreateSql(HHdbSessionEnum type, String name, String id) throws SQLException {
        // quote_ident quotes each part when needed, so mixed-case names stay intact in the DDL.
        String qname = "quote_ident(n.nspname) || '.' || quote_ident(c.relname)";
        String rel = " FROM %1$s_class c JOIN %1$s_namespace n ON n.oid = c.relnamespace";
        String relWhere = " WHERE n.nspname = ? AND c.relname = ?";
        String sql;
        switch (type) {
            case view:
                // chr(10) puts the query text from get_viewdef on the line after AS.
                sql = "SELECT 'CREATE OR REPLACE VIEW ' || " + qname + " || ' AS' || chr(10) || %1$s_get_viewdef(c.oid)" + rel + relWhere;
                break;
            case mview:
                sql = "SELECT 'CREATE MATERIALIZED VIEW ' || " + qname + " || ' AS' || chr(10) || %1$s_get_viewdef(c.oid)" + rel + relWhere;
                break;
            case sequence:
                // The statement is built from the sequence row's columns; seqcycle picks CYCLE or
                // NO CYCLE, and a semicolon closes it.
                sql = "SELECT 'CREATE SEQUENCE ' || " + qname + " || ' AS ' || %1$s_catalog.format_type(s.seqtypid, NULL)\n" +
                        " || ' INCREMENT BY ' || s.seqincrement || ' MINVALUE ' || s.seqmin || ' MAXVALUE ' || s.seqmax\n" +
                        " || ' START WITH ' || s.seqstart || ' CACHE ' || s.seqcache\n" +
                        " || CASE WHEN s.seqcycle THEN ' CYCLE' ELSE ' NO CYCLE' END || ';'" + rel +
                        " JOIN %1$s_sequence s ON s.seqrelid = c.oid" + relWhere;
                break;
            case function:
                // Overloads are joined by newlines in oid order, each followed by a semicolon; a
                // null id makes COALESCE keep every oid, while a given id selects one through
                // ?::oid.
                sql = "SELECT string_agg(%1$s_get_functiondef(p.oid) || ';', chr(10) ORDER BY p.oid)\n" +
                        "FROM %1$s_proc p JOIN %1$s_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? AND p.proname = ?\n" +
                        " AND p.oid = COALESCE(?::oid, p.oid)";
                break;
            default:
                // Tables and types get no DDL here and return an empty string without querying.
                return "";
        }
        // Only the function query has the third placeholder, for the id.
        Object[] params = type == HHdbSessionEnum.function ? new Object[]{schema, name, id} : new Object[]{schema, name};
        List<String> res = SqlQueryUtil.selectOneColumn(conn, String.format(sql, prefix), params);
        // No row, or a null from string_agg when no overload matches, gives an empty string.
        return res.isEmpty() || res.get(0) == null ? "" : res.get(0);
    }
}
