/*
 * Reads the constraints of one Dameng table from all_constraints, self-joined to find the table a
 * foreign key references, and builds ALTER TABLE ... ADD CONSTRAINT statements from them. getRows
 * runs the main query, then loads per-constraint column lists from all_cons_columns into the
 * columns and refColumns fields. getAlterSqls reads those fields, so they hold valid lists only
 * after its own getRows call. Subclasses fix type to P, R, C or U, and DmTable passes null to get
 * all types.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.dm.DmSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 达梦一张表上的约束 (ALL_CONSTRAINTS), 主键、外键、检查、唯一约束共用. type 为 P、R、C、U 之一
 * (null 时不限), names 为空时是表上的全部约束.
 */
public class DmConstraint {
    private final Connection conn;
    private final String schema;
    private final String table;
    private final List<String> names;
    private final String type;
    /** getRows 读出的各约束的列, 及外键所引用的列 */
    private final Map<String, List<String>> columns = new HashMap<>();
    private final Map<String, List<String>> refColumns = new HashMap<>();

    protected DmConstraint(Connection conn, String schema, String table, List<String> names, String type) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
        this.names = names;
        this.type = type;
    }

    /**
     * 第一个约束的属性 (不含空值); 没有时为空.
     */
    public Map<String, String> getProp() throws SQLException {
        List<Map<String, String>> rows = getRows();
        Map<String, String> prop = rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
        // Null values, such as ref_column on a row that is not a foreign key, are removed from the
        // returned row map itself.
        prop.values().removeIf(Objects::isNull);
        return prop;
    }

    /**
     * 各约束的 ALTER TABLE ... ADD CONSTRAINT 语句.
     */
    public List<String> getAlterSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Iterating getRows refreshes columns and refColumns first, and the cases below look them
        // up by constraint name.
        for (Map<String, String> row : getRows()) {
            String name = row.get("constraint_name");
            String sql = "ALTER TABLE " + DmSchema.quote(schema) + "." + DmSchema.quote(table) + " ADD CONSTRAINT "
                    + DmSchema.quote(name) + " ";
            switch (row.get("type")) {
                case "P":
                    sql += "PRIMARY KEY(" + quoteAll(columns.get(name)) + ")";
                    break;
                case "U":
                    sql += "UNIQUE(" + quoteAll(columns.get(name)) + ")";
                    break;
                case "C":
                    sql += "CHECK(" + row.get("condition") + ")";
                    break;
                case "R":
                    sql += "FOREIGN KEY(" + quoteAll(columns.get(name)) + ") REFERENCES "
                            + DmSchema.quote(row.get("ref_schema")) + "." + DmSchema.quote(row.get("ref_table"))
                            + "(" + quoteAll(refColumns.get(name)) + ")";
                    String rule = row.get("delete_rule");
                    // Only CASCADE and SET NULL emit an ON DELETE clause; any other rule gives no
                    // clause.
                    if ("CASCADE".equals(rule) || "SET NULL".equals(rule)) {
                        sql += " ON DELETE " + rule;
                    }
                    break;
                // Any other constraint type is skipped and adds no statement.
                default:
                    continue;
            }
            sqls.add(sql + ";");
        }
        return sqls;
    }

    /**
     * 约束的行: constraint_name, type, deferrable, condition, status, column_name, 外键另有 ref_schema,
     * ref_table, ref_constraint, ref_column, delete_rule.
     */
    List<Map<String, String>> getRows() throws SQLException {
        List<Object> params = new ArrayList<>();
        params.add(schema);
        params.add(table);
        String sql = "select c.constraint_name, c.constraint_type type, c.deferrable, c.search_condition \"condition\", "
                + "c.status, r.owner ref_schema, r.table_name ref_table, c.r_constraint_name ref_constraint, c.delete_rule "
                + "from all_constraints c left join all_constraints r on r.owner = c.r_owner "
                + "and r.constraint_name = c.r_constraint_name where c.owner = ? and c.table_name = ?";
        if (type != null) {
            sql += " and c.constraint_type = ?";
            params.add(type);
        }
        if (!names.isEmpty()) {
            // One placeholder is added per name, so three names give in (?, ?, ?), and the names
            // are appended to params in the same order.
            sql += " and c.constraint_name in (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
            params.addAll(names);
        }
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, sql + " order by c.constraint_name",
                params.toArray());
        // Column lists are reloaded for the whole table on each call, whatever the name or type
        // filter, and replace any earlier contents.
        columns.clear();
        columns.putAll(consColumns(schema, table));
        refColumns.clear();
        for (Map<String, String> row : rows) {
            String name = row.get("constraint_name");
            // A constraint with no rows in all_cons_columns gets an empty column_name.
            row.put("column_name", String.join(",", columns.getOrDefault(name, Collections.<String>emptyList())));
            if (row.get("ref_table") != null) {
                // Each foreign key runs one more query for the referenced table's constraint
                // columns and picks the referenced constraint's list; when that list is absent, an
                // empty list is stored.
                List<String> ref = consColumns(row.get("ref_schema"), row.get("ref_table")).get(row.get("ref_constraint"));
                refColumns.put(name, ref == null ? Collections.<String>emptyList() : ref);
                row.put("ref_column", String.join(",", refColumns.get(name)));
            } else {
                row.put("ref_column", null);
            }
        }
        return rows;
    }

    /**
     * 一张表上各约束的列, 按位置.
     */
    private Map<String, List<String>> consColumns(String owner, String tableName) throws SQLException {
        Map<String, List<String>> res = new HashMap<>();
        for (Map<String, String> col : SqlQueryUtil.selectStrMapList(conn, "select constraint_name, column_name "
                + "from all_cons_columns where owner = ? and table_name = ? order by constraint_name, position",
                owner, tableName)) {
            // Rows are ordered by constraint_name and then position, so each list holds a
            // constraint's columns in key order, for example {PK_T=[A, B]}.
            res.computeIfAbsent(col.get("constraint_name"), k -> new ArrayList<>()).add(col.get("column_name"));
        }
        return res;
    }

    private static String quoteAll(List<String> cols) {
        // A null list gives an empty string; otherwise each name is quoted and the names are
        // joined with a comma and a space.
        return cols == null ? "" : cols.stream().map(DmSchema::quote).collect(Collectors.joining(", "));
    }
}
