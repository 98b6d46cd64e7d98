/*
 * Reads one MySQL table's columns, constraints, indexes and triggers from information_schema,
 * filtered by the schema and table fields, and rebuilds an ALTER TABLE statement for a single
 * index or constraint. getConstraints backs both getSubObjNames and the check-constraint path of
 * getCreateSql. Foreign keys and indexes are rebuilt from per-column catalog rows ordered by
 * position. Identifiers are backtick-quoted by quote, and triggers come from MysqlDatabase's
 * schema-wide list, filtered down to this table.
 */
package com.hh.frame.dbobj2.mysql.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.mysql.MysqlDatabase;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * MySQL 的一张表: 列、约束、索引、触发器, 以及索引与约束的 DDL.
 */
public class MysqlTable {
    private final Connection conn;
    private final String schema;
    private final String table;

    public MysqlTable(Connection conn, String schema, String table) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT column_name, column_type, is_nullable, column_default, column_key,"
                + " extra, collation_name, column_comment AS comment FROM information_schema.COLUMNS"
                + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", schema, table);
    }

    /**
     * 一类约束: 检查约束给 constraint_name, check_clause; 其余给 constraint_name, column_name,
     * referenced_table_name, referenced_column_name, update_rule, delete_rule.
     */
    public List<Map<String, String>> getConstraints(TabObjEnum kind) throws SQLException {
        if (kind == TabObjEnum.CK) {
            // MariaDB 的检查约束名只在表内唯一, 须按表关联
            return SqlQueryUtil.selectStrMapList(conn, "SELECT tc.constraint_name, cc.check_clause"
                    + " FROM information_schema.TABLE_CONSTRAINTS tc JOIN information_schema.CHECK_CONSTRAINTS cc"
                    + " ON cc.constraint_schema = tc.constraint_schema AND cc.table_name = tc.table_name AND cc.constraint_name = tc.constraint_name"
                    + " WHERE tc.table_schema = ? AND tc.table_name = ? AND tc.constraint_type = 'CHECK' ORDER BY tc.constraint_name", schema, table);
        }
        // Any kind other than CK, PK and UK is treated as a foreign key; the chosen type is bound
        // as the third parameter.
        String type = kind == TabObjEnum.PK ? "PRIMARY KEY" : kind == TabObjEnum.UK ? "UNIQUE" : "FOREIGN KEY";
        // Key columns are joined in ordinal order, so a composite key on (a, b) gives "a, b". The
        // LEFT JOIN leaves update_rule and delete_rule null for primary and unique keys, which
        // have no referential row.
        return SqlQueryUtil.selectStrMapList(conn, "SELECT tc.constraint_name,"
                + " GROUP_CONCAT(k.column_name ORDER BY k.ordinal_position SEPARATOR ', ') AS column_name, k.referenced_table_name,"
                + " GROUP_CONCAT(k.referenced_column_name ORDER BY k.ordinal_position SEPARATOR ', ') AS referenced_column_name,"
                + " rc.update_rule, rc.delete_rule FROM information_schema.TABLE_CONSTRAINTS tc"
                + " JOIN information_schema.KEY_COLUMN_USAGE k ON k.constraint_schema = tc.constraint_schema"
                + " AND k.table_name = tc.table_name AND k.constraint_name = tc.constraint_name"
                + " LEFT JOIN information_schema.REFERENTIAL_CONSTRAINTS rc ON rc.constraint_schema = tc.constraint_schema"
                + " AND rc.table_name = tc.table_name AND rc.constraint_name = tc.constraint_name"
                + " WHERE tc.table_schema = ? AND tc.table_name = ? AND tc.constraint_type = ?"
                + " GROUP BY tc.constraint_name, k.referenced_table_name, rc.update_rule, rc.delete_rule"
                + " ORDER BY tc.constraint_name", schema, table, type);
    }

    public List<String> getSubObjNames(TabObjEnum kind) throws SQLException {
        return getConstraints(kind).stream().map(row -> row.get("constraint_name")).collect(Collectors.toList());
    }

    /**
     * 每个索引一行: index_name, column_name, is_unique, index_type, comment.
     */
    public List<Map<String, String>> getAllIndex() throws SQLException {
        // STATISTICS holds one row per index column, and grouping by index_name folds them
        // together; MAX(non_unique) = 0 means every column row is unique, which is reported as
        // YES.
        return SqlQueryUtil.selectStrMapList(conn, "SELECT index_name,"
                + " GROUP_CONCAT(column_name ORDER BY seq_in_index SEPARATOR ', ') AS column_name,"
                + " CASE WHEN MAX(non_unique) = 0 THEN 'YES' ELSE 'NO' END AS is_unique, MAX(index_type) AS index_type,"
                + " MAX(index_comment) AS comment FROM information_schema.STATISTICS WHERE table_schema = ? AND table_name = ?"
                + " GROUP BY index_name ORDER BY index_name", schema, table);
    }

    public List<Map<String, String>> getAllTrigger() throws SQLException {
        // The schema-wide trigger list is filtered in Java by an exact, case-sensitive match of
        // table_name against this table's name.
        return new MysqlDatabase(conn).getChildList(schema, MysqlSessionEnum.trigger, null).stream()
                .filter(row -> table.equals(row.get("table_name"))).collect(Collectors.toList());
    }

    /**
     * 索引或约束的 DDL(ALTER TABLE ... ADD ...), 表名不带库名, 与 SHOW CREATE 一致; 没有该对象时为 "".
     */
    public String getCreateSql(TabObjEnum kind, String name) throws SQLException {
        // No trailing semicolon is added to any of the statements built here.
        String head = "ALTER TABLE " + quote(table) + " ADD ";
        if (kind == TabObjEnum.CK) {
            // Check constraints are found by scanning getConstraints' rows for an exact name
            // match; no match gives "".
            for (Map<String, String> row : getConstraints(kind)) {
                if (row.get("constraint_name").equals(name)) {
                    return head + "CONSTRAINT " + quote(name) + " CHECK (" + row.get("check_clause") + ")";
                }
            }
            return "";
        }
        if (kind == TabObjEnum.FK) {
            List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "SELECT k.column_name, k.referenced_table_schema,"
                    + " k.referenced_table_name, k.referenced_column_name, rc.update_rule, rc.delete_rule"
                    + " FROM information_schema.KEY_COLUMN_USAGE k JOIN information_schema.REFERENTIAL_CONSTRAINTS rc"
                    + " ON rc.constraint_schema = k.constraint_schema AND rc.table_name = k.table_name AND rc.constraint_name = k.constraint_name"
                    + " WHERE k.table_schema = ? AND k.table_name = ? AND k.constraint_name = ? ORDER BY k.ordinal_position", schema, table, name);
            // There is one row per key column, in ordinal order, so column_name and
            // referenced_column_name line up in pairs; the referenced table and the rules are read
            // from the first row.
            if (rows.isEmpty()) {
                return "";
            }
            Map<String, String> first = rows.get(0);
            // The referenced schema is written only when it differs from this table's: a key on
            // (a, b) into other.t (x, y) renders REFERENCES `other`.`t` (`x`, `y`).
            String ref = first.get("referenced_table_schema").equals(schema) ? "" : quote(first.get("referenced_table_schema")) + ".";
            return head + "CONSTRAINT " + quote(name) + " FOREIGN KEY (" + join(rows, "column_name") + ") REFERENCES " + ref
                    + quote(first.get("referenced_table_name")) + " (" + join(rows, "referenced_column_name") + ") ON DELETE "
                    + first.get("delete_rule") + " ON UPDATE " + first.get("update_rule");
        }
        // 主键、唯一键与索引都从 STATISTICS 取列(含前缀长度与降序)
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "SELECT non_unique, index_type, column_name, sub_part,"
                + " collation FROM information_schema.STATISTICS WHERE table_schema = ? AND table_name = ? AND index_name = ?"
                + " ORDER BY seq_in_index", schema, table, name);
        if (rows.isEmpty()) {
            return "";
        }
        StringBuilder cols = new StringBuilder();
        for (Map<String, String> row : rows) {
            cols.append(cols.length() == 0 ? "" : ", ").append(quote(row.get("column_name")));
            // sub_part is the indexed prefix length and collation D marks a descending column: a
            // 10-character prefix of a descending column called name renders `name`(10) DESC.
            cols.append(row.get("sub_part") == null ? "" : "(" + row.get("sub_part") + ")");
            cols.append("D".equals(row.get("collation")) ? " DESC" : "");
        }
        String indexType = rows.get(0).get("index_type");
        String what;
        // The primary key's index is named PRIMARY, so that name alone selects PRIMARY KEY.
        // Otherwise FULLTEXT and SPATIAL keep their kind, and the first row's non_unique decides
        // between UNIQUE KEY and KEY.
        if ("PRIMARY".equals(name)) {
            what = "PRIMARY KEY";
        } else if ("FULLTEXT".equals(indexType) || "SPATIAL".equals(indexType)) {
            what = indexType + " KEY " + quote(name);
        } else {
            what = ("0".equals(rows.get(0).get("non_unique")) ? "UNIQUE KEY " : "KEY ") + quote(name);
        }
        // Only HASH is written, as USING HASH; other index types such as BTREE get no USING
        // clause.
        return head + what + " (" + cols + ")" + ("HASH".equals(indexType) ? " USING HASH" : "");
    }

    private static String join(List<Map<String, String>> rows, String key) {
        // Quotes each row's value under key and joins them with a comma and a space.
        return rows.stream().map(row -> quote(row.get(key))).collect(Collectors.joining(", "));
    }

    /**
     * Doubles any embedded backtick: a`b becomes `a``b`.
     */
    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
