/*
 * Reads the indexes of one Dameng table from all_indexes, attaches each index's columns from
 * all_ind_columns, and fetches each index's DDL with DBMS_METADATA.GET_DDL. getProp and
 * getCreateSqls both start from getRows; DmTable passes an empty name list to get every index.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦一张表上的索引 (names 为空时是表上的全部索引).
 */
public class DmIndex {
    private final Connection conn;
    private final String schema;
    private final String table;
    private final List<String> names;

    public DmIndex(Connection conn, String schema, String table, List<String> names) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
        this.names = names;
    }

    /**
     * 第一个索引的属性; 没有时为空.
     */
    public Map<String, String> getProp() throws SQLException {
        List<Map<String, String>> rows = getRows();
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * 各索引的建立语句, 由 DBMS_METADATA.GET_DDL 给出.
     */
    public List<String> getCreateSqls() throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (Map<String, String> row : getRows()) {
            // Runs one query per index and passes the index's own owner rather than the table
            // schema; every value of the returned column is appended.
            sqls.addAll(SqlQueryUtil.selectOneColumn(conn, "select dbms_metadata.get_ddl('INDEX', ?, ?) from dual",
                    row.get("index_name"), row.get("owner")));
        }
        return sqls;
    }

    /**
     * 索引的行: oid, index_name, table_name, type, uniqueness, owner, column_name (按列序以逗号相接).
     */
    List<Map<String, String>> getRows() throws SQLException {
        List<Object> params = new ArrayList<>();
        params.add(schema);
        params.add(table);
        // Parameter order must follow the placeholders: owner, then table, then one entry per
        // name.
        params.addAll(names);
        // The left join to all_objects leaves oid null when no INDEX object row matches.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "select o.object_id \"oid\", i.index_name, "
                + "i.table_name, i.index_type type, i.uniqueness, i.owner from all_indexes i left join all_objects o "
                + "on o.owner = i.owner and o.object_name = i.index_name and o.object_type = 'INDEX' "
                + "where i.table_owner = ? and i.table_name = ?"
                + (names.isEmpty() ? "" : " and i.index_name in (" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")")
                + " order by i.index_name", params.toArray());
        Map<String, List<String>> columns = new LinkedHashMap<>();
        // Columns are read for every index on the table, even when names narrows the index list,
        // and are grouped in column_position order.
        for (Map<String, String> col : SqlQueryUtil.selectStrMapList(conn, "select index_name, column_name "
                + "from all_ind_columns where table_owner = ? and table_name = ? order by index_name, column_position",
                schema, table)) {
            columns.computeIfAbsent(col.get("index_name"), k -> new ArrayList<>()).add(col.get("column_name"));
        }
        // Column names are joined with a bare comma, for example A,B, and an index with no column
        // rows gets an empty string.
        rows.forEach(row -> row.put("column_name",
                String.join(",", columns.getOrDefault(row.get("index_name"), Collections.<String>emptyList()))));
        return rows;
    }
}
