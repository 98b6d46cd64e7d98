/*
 * Reads a PostgreSQL-style table's columns, keys, indexes, rules and triggers from the system
 * catalogs, and rebuilds DDL for the table or for one of those parts. Every query finds the table
 * through TAB_OID, which binds the schema and table fields, and every catalog name carries a %1$s
 * slot that String.format fills from prefix. select is the one query builder behind the list
 * getters, getProp and the part-level getCreateSql. The no-argument getCreateSql runs its own
 * queries and appends the table body, the table comment, the column comments and the standalone
 * indexes, in that order.
 */
package com.hh.frame.dbobj2.hhdb.tab;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A table of a PostgreSQL or HHDB database: its columns, keys, indexes, rules and triggers, and its
 * DDL; catalog names take the prefix.
 */
public class HHdbTable {
    private final Connection conn;
    private final String schema;
    private final String table;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbTable(Connection conn, String schema, String table, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
        this.prefix = prefix;
    }

    /** The table's oid; binds the schema and the table name. */
    private static final String TAB_OID = "(SELECT c.oid FROM %1$s_class c JOIN %1$s_namespace n ON n.oid = c.relnamespace"
            + " WHERE n.nspname = ? AND c.relname = ?)";

    /**
     * Gives the contype code for a key type. select calls it only for the four key cases, and
     * FOREIGN_KEY, like any other type, falls to the default "f".
     */
    private static String conType(TreeMrType type) {
        switch (type) {
            case CHECK_KEY:
                return "c";
            case PRIMARY_KEY:
                return "p";
            case UNIQUE_KEY:
                return "u";
            default:
                return "f";
        }
    }

    /**
     * Only CK, PK, UK and FK map to key types; any other kind throws IllegalArgumentException
     * before a query runs.
     */
    private static TreeMrType keyType(TabObjEnum kind) {
        switch (kind) {
            case CK:
                return TreeMrType.CHECK_KEY;
            case PK:
                return TreeMrType.PRIMARY_KEY;
            case UK:
                return TreeMrType.UNIQUE_KEY;
            case FK:
                return TreeMrType.FOREIGN_KEY;
            default:
                throw new IllegalArgumentException(String.valueOf(kind));
        }
    }

    /**
     * The table's columns, keys of one kind, indexes, rules or triggers, a null name giving all;
     * the columns are the keys of the attribute panel's group header for that kind.
     */
    private List<Map<String, String>> select(TreeMrType type, String name) throws SQLException {
        // desc joins the object-level comment (objsubid 0) and ends at "d.objoid = ", so each case
        // appends its own oid column. It holds %1$s, so it must be concatenated before the final
        // format call.
        String desc = " LEFT JOIN %1$s_description d ON d.objsubid = 0 AND d.objoid = ";
        String sql;
        // All query text passes through String.format, so a literal percent sign must be written
        // %%. The placeholders are placed so that TAB_OID's schema and table come before the name.
        switch (type) {
            case COLUMN:
                // attnum > 0 drops system columns. A column's comment is the description whose
                // objsubid equals that column's attnum.
                sql = "SELECT a.attname AS column_name, %1$s_catalog.format_type(a.atttypid, a.atttypmod) AS data_type,\n" +
                        " CASE WHEN a.attnotnull THEN 'true' ELSE 'false' END AS not_null,\n" +
                        " %1$s_get_expr(ad.adbin, ad.adrelid) AS default_value, d.description AS comment\n" +
                        "FROM %1$s_attribute a LEFT JOIN %1$s_attrdef ad ON ad.adrelid = a.attrelid AND ad.adnum = a.attnum\n" +
                        " LEFT JOIN %1$s_description d ON d.objoid = a.attrelid AND d.objsubid = a.attnum\n" +
                        "WHERE a.attrelid = " + TAB_OID + " AND a.attnum > 0 AND NOT a.attisdropped\n" +
                        " AND a.attname = COALESCE(?, a.attname) ORDER BY a.attnum";
                break;
            case CHECK_KEY:
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case FOREIGN_KEY:
                // Key columns follow conkey order, not attnum order: for conkey {3,1} the column
                // with attnum 3 comes first, then the one with attnum 1.
                sql = "SELECT co.conname AS constraint_name,\n" +
                        " (SELECT string_agg(a.attname, ',' ORDER BY array_position(co.conkey, a.attnum)) FROM %1$s_attribute a\n" +
                        "   WHERE a.attrelid = co.conrelid AND a.attnum = ANY (co.conkey)) AS column_name,\n" +
                        " %1$s_get_constraintdef(co.oid) AS definition,\n" +
                        " CASE WHEN co.condeferrable THEN 'true' ELSE 'false' END AS deferrable, d.description AS comment\n" +
                        "FROM %1$s_constraint co" + desc + "co.oid\n" +
                        "WHERE co.conrelid = " + TAB_OID + " AND co.contype = '" + conType(type) + "'\n" +
                        " AND co.conname = COALESCE(?, co.conname) ORDER BY co.conname";
                break;
            case INDEX:
                sql = "SELECT ic.relname AS index_name, am.amname AS index_type,\n" +
                        " CASE WHEN i.indisunique THEN 'true' ELSE 'false' END AS is_unique,\n" +
                        " CASE WHEN i.indisprimary THEN 'true' ELSE 'false' END AS is_primary,\n" +
                        " %1$s_get_indexdef(i.indexrelid) AS definition, d.description AS comment\n" +
                        "FROM %1$s_index i JOIN %1$s_class ic ON ic.oid = i.indexrelid LEFT JOIN %1$s_am am ON am.oid = ic.relam\n" +
                        desc + "i.indexrelid\n" +
                        "WHERE i.indrelid = " + TAB_OID + " AND ic.relname = COALESCE(?, ic.relname) ORDER BY ic.relname";
                break;
            case RULE:
                // The _RETURN rule is skipped, and any ev_type code other than 1, 2 or 3 is
                // reported as DELETE.
                sql = "SELECT r.rulename AS rule_name,\n" +
                        " CASE r.ev_type WHEN '1' THEN 'SELECT' WHEN '2' THEN 'UPDATE' WHEN '3' THEN 'INSERT' ELSE 'DELETE' END AS event,\n" +
                        " CASE WHEN r.is_instead THEN 'true' ELSE 'false' END AS is_instead,\n" +
                        " %1$s_get_ruledef(r.oid) AS definition, d.description AS comment\n" +
                        "FROM %1$s_rewrite r" + desc + "r.oid\n" +
                        "WHERE r.ev_class = " + TAB_OID + " AND r.rulename <> '_RETURN'\n" +
                        " AND r.rulename = COALESCE(?, r.rulename) ORDER BY r.rulename";
                break;
            case TRIGGER:
                // Only tgenabled 'D' reports false, and internal triggers are left out.
                sql = "SELECT tg.tgname AS trigger_name, p.proname AS function_name,\n" +
                        " CASE WHEN tg.tgenabled = 'D' THEN 'false' ELSE 'true' END AS enabled,\n" +
                        " %1$s_get_triggerdef(tg.oid) AS definition, d.description AS comment\n" +
                        "FROM %1$s_trigger tg JOIN %1$s_proc p ON p.oid = tg.tgfoid" + desc + "tg.oid\n" +
                        "WHERE tg.tgrelid = " + TAB_OID + " AND NOT tg.tgisinternal\n" +
                        " AND tg.tgname = COALESCE(?, tg.tgname) ORDER BY tg.tgname";
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
        // Schema, table and name are bound in that order; a null name matches every object through
        // COALESCE.
        return SqlQueryUtil.selectStrMapList(conn, String.format(sql, prefix), schema, table, name);
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        return select(TreeMrType.COLUMN, null);
    }

    public List<Map<String, String>> getAllConstraint(TabObjEnum kind) throws SQLException {
        return select(keyType(kind), null);
    }

    public List<String> getSubObjNames(TabObjEnum kind) throws SQLException {
        return getAllConstraint(kind).stream().map(item -> item.get("constraint_name")).collect(Collectors.toList());
    }

    public List<Map<String, String>> getAllIndex() throws SQLException {
        return select(TreeMrType.INDEX, null);
    }

    public List<Map<String, String>> getAllRule() throws SQLException {
        return select(TreeMrType.RULE, null);
    }

    public List<Map<String, String>> getAllTrigger() throws SQLException {
        return select(TreeMrType.TRIGGER, null);
    }

    /**
     * One column, key, index, rule or trigger of the table (type COLUMN, CHECK_KEY, PRIMARY_KEY,
     * UNIQUE_KEY, FOREIGN_KEY, INDEX, RULE or TRIGGER); empty when there is none.
     */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        // An unknown name gives no rows, which becomes a new empty map rather than null.
        List<Map<String, String>> rows = select(type, name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * The DDL of one key, index, rule or trigger of the table, as the server gives it back; "" when
     * there is none.
     */
    public String getCreateSql(TreeMrType type, String name) throws SQLException {
        // definition is null when the object is missing, and also for COLUMN, whose rows have no
        // such key, so a column always yields "".
        String def = getProp(type, name).get("definition");
        if (def == null) {
            return "";
        }
        // Rules keep the server's text as it is, indexes and triggers gain a semicolon, and keys
        // are wrapped in ALTER TABLE ... ADD CONSTRAINT.
        switch (type) {
            case RULE:
                return def;
            case INDEX:
            case TRIGGER:
                return def + ";";
            default:
                return "ALTER TABLE " + quote(schema) + "." + quote(table) + " ADD CONSTRAINT " + quote(name) + " " + def + ";";
        }
    }

    /**
     * Always adds quotes and doubles any inner quote: a"b becomes "a""b".
     */
    private static String quote(String ident) {
        return "\"" + ident.replace("\"", "\"\"") + "\"";
    }

    /**
     * The table's DDL built from the catalogs: CREATE TABLE with its columns (serial, identity,
     * generated, default, not null) and constraints, the partition key, or PARTITION OF for a
     * partition; then the comments and the indexes that back no constraint and are no partition of
     * a parent's index. "" when there is no such table.
     */
    public String getCreateSql() throws SQLException {
        // relispartition, attidentity and attgenerated are read through to_json: older servers lack them
        Map<String, String> tab = SqlQueryUtil.selectOneStrMap(conn, String.format("SELECT quote_ident(n.nspname) || '.' ||"
                + " quote_ident(c.relname) AS qname, c.relkind, c.relpersistence, to_json(c) ->> 'relispartition' AS part,"
                + " quote_literal(d.description) AS comment FROM %1$s_class c JOIN %1$s_namespace n ON n.oid = c.relnamespace"
                + " LEFT JOIN %1$s_description d ON d.objoid = c.oid AND d.objsubid = 0"
                + " WHERE n.nspname = ? AND c.relname = ?", prefix), schema, table);
        // A null map is taken to mean there is no such table, and the other queries are not run.
        if (tab == null) {
            return "";
        }
        String qname = tab.get("qname");
        StringBuilder sb = new StringBuilder();
        // to_json gives relispartition as text, so only "true" counts. A server without that
        // column gives null and takes the CREATE TABLE branch.
        if ("true".equals(tab.get("part"))) {
            // qname's placeholder comes before TAB_OID, so it is bound before schema and table;
            // get(0) takes the first parent row.
            sb.append(SqlQueryUtil.selectOneColumn(conn, String.format("SELECT 'CREATE TABLE ' || ? || ' PARTITION OF '"
                    + " || quote_ident(pn.nspname) || '.' || quote_ident(pc.relname) || ' ' || %1$s_get_expr(c.relpartbound, c.oid) || ';'"
                    + " FROM %1$s_class c JOIN %1$s_inherits i ON i.inhrelid = c.oid JOIN %1$s_class pc ON pc.oid = i.inhparent"
                    + " JOIN %1$s_namespace pn ON pn.oid = pc.relnamespace WHERE c.oid = " + TAB_OID, prefix), qname, schema, table).get(0));
        } else {
            sb.append("u".equals(tab.get("relpersistence")) ? "CREATE UNLOGGED TABLE " : "CREATE TABLE ").append(qname).append(" (");
            List<Map<String, String>> cols = SqlQueryUtil.selectStrMapList(conn, String.format("SELECT quote_ident(a.attname) AS name,"
                    + " %1$s_catalog.format_type(a.atttypid, a.atttypmod) AS type, a.attnotnull, to_json(a) ->> 'attidentity' AS identity,"
                    + " to_json(a) ->> 'attgenerated' AS generated, %1$s_get_expr(ad.adbin, ad.adrelid) AS def,"
                    + " EXISTS (SELECT 1 FROM %1$s_depend dp JOIN %1$s_class s ON s.oid = dp.objid AND s.relkind = 'S'"
                    + "  WHERE dp.refobjid = a.attrelid AND dp.refobjsubid = a.attnum AND dp.deptype = 'a') AS serial"
                    + " FROM %1$s_attribute a LEFT JOIN %1$s_attrdef ad ON ad.adrelid = a.attrelid AND ad.adnum = a.attnum"
                    + " WHERE a.attrelid = " + TAB_OID + " AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum", prefix), schema, table);
            String sep = "\n\t";
            for (Map<String, String> col : cols) {
                String type = col.get("type");
                String def = col.get("def");
                // A column becomes a serial type only when a sequence depends on it automatically
                // and its default calls nextval. For example, an integer column defaulting to
                // nextval('t_id_seq'::regclass) renders as serial, and its default is then left
                // out.
                boolean serial = "t".equals(col.get("serial")) && def != null && def.startsWith("nextval(");
                if (serial) {
                    type = "bigint".equals(type) ? "bigserial" : "smallint".equals(type) ? "smallserial" : "serial";
                }
                sb.append(sep).append(col.get("name")).append(" ").append(type);
                // Identity, stored generated and plain default are tried in that order; for a
                // generated column, def holds the generation expression.
                if ("a".equals(col.get("identity")) || "d".equals(col.get("identity"))) {
                    sb.append("a".equals(col.get("identity")) ? " GENERATED ALWAYS AS IDENTITY" : " GENERATED BY DEFAULT AS IDENTITY");
                } else if ("s".equals(col.get("generated"))) {
                    sb.append(" GENERATED ALWAYS AS (").append(def).append(") STORED");
                } else if (def != null && !serial) {
                    sb.append(" DEFAULT ").append(def);
                }
                if ("t".equals(col.get("attnotnull"))) {
                    sb.append(" NOT NULL");
                }
                // The first item follows a bare newline and tab and every later one a comma, so
                // columns and constraints form one list with no stray comma.
                sep = ",\n\t";
            }
            // ORDER BY co.contype <> 'p' sorts false first, so the primary key comes first and the
            // other constraints follow by name.
            for (String con : SqlQueryUtil.selectOneColumn(conn, String.format("SELECT 'CONSTRAINT ' || quote_ident(co.conname) || ' '"
                    + " || %1$s_get_constraintdef(co.oid) FROM %1$s_constraint co WHERE co.conrelid = " + TAB_OID
                    + " AND co.contype IN ('p', 'u', 'c', 'f', 'x') ORDER BY co.contype <> 'p', co.conname", prefix), schema, table)) {
                sb.append(sep).append(con);
                sep = ",\n\t";
            }
            sb.append("\n)");
            // relkind 'p' marks a partitioned table, whose key is appended before the semicolon.
            if ("p".equals(tab.get("relkind"))) {
                sb.append(" PARTITION BY ").append(SqlQueryUtil.selectOneColumn(conn, String.format(
                        "SELECT %1$s_get_partkeydef(" + TAB_OID + ")", prefix), schema, table).get(0));
            }
            sb.append(";");
        }
        // quote_literal of a null description is null, so tables with no comment get no COMMENT
        // line.
        if (tab.get("comment") != null) {
            sb.append("\nCOMMENT ON TABLE ").append(qname).append(" IS ").append(tab.get("comment")).append(";");
        }
        for (String comment : SqlQueryUtil.selectOneColumn(conn, String.format("SELECT 'COMMENT ON COLUMN ' || ? || '.'"
                + " || quote_ident(a.attname) || ' IS ' || quote_literal(d.description) || ';' FROM %1$s_attribute a"
                + " JOIN %1$s_description d ON d.objoid = a.attrelid AND d.objsubid = a.attnum"
                + " WHERE a.attrelid = " + TAB_OID + " AND a.attnum > 0 ORDER BY a.attnum", prefix), qname, schema, table)) {
            sb.append("\n").append(comment);
        }
        // Indexes that back a constraint are already in the table body, and an index listed as a
        // child in the inherits catalog belongs to a parent's index, so both are skipped. The rest
        // are sorted by their DDL text.
        for (String index : SqlQueryUtil.selectOneColumn(conn, String.format("SELECT %1$s_get_indexdef(i.indexrelid) || ';'"
                + " FROM %1$s_index i WHERE i.indrelid = " + TAB_OID + " AND NOT EXISTS (SELECT 1 FROM %1$s_constraint co"
                + " WHERE co.conindid = i.indexrelid AND co.conrelid = i.indrelid)"
                + " AND NOT EXISTS (SELECT 1 FROM %1$s_inherits ih WHERE ih.inhrelid = i.indexrelid) ORDER BY 1", prefix), schema, table)) {
            sb.append("\n").append(index);
        }
        return sb.toString();
    }
}
