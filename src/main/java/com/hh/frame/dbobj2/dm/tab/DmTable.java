/*
 * Gathers one Dameng table's metadata. Its properties come from all_tables joined with comments
 * and all_objects. Its column, index and constraint rows come from DmColum, DmIndex and
 * DmConstraint, called with no filters.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦的一张表: 属性、列、索引、约束与建表语句.
 */
public class DmTable {
    private final Connection conn;
    private final String schema;
    private final String table;

    public DmTable(Connection conn, String schema, String table) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
    }

    /**
     * 表的属性: table_name, owner, table_space, comment, id, create_time, last_ddl_time; 没有该表时为空.
     */
    public Map<String, String> getProp() throws SQLException {
        // The left joins keep the table row when it has no comment or object row, and those keys
        // are then null.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "select t.table_name, t.owner, "
                + "t.tablespace_name table_space, c.comments \"comment\", o.object_id id, o.created create_time, "
                + "o.last_ddl_time from all_tables t left join all_tab_comments c on c.owner = t.owner "
                + "and c.table_name = t.table_name left join all_objects o on o.owner = t.owner "
                + "and o.object_name = t.table_name and o.object_type = 'TABLE' where t.owner = ? and t.table_name = ?",
                schema, table);
        // A missing table gives an empty map rather than null.
        return row == null ? new LinkedHashMap<>() : row;
    }

    /**
     * 所有列, 按列序 (键见 DmColum).
     */
    public List<Map<String, String>> getAllColumn() throws SQLException {
        return new DmColum(conn, schema, table).getColumns(null);
    }

    /**
     * 所有索引 (键见 DmIndex).
     */
    public List<Map<String, String>> getAllIndex() throws SQLException {
        // An empty name list removes the index_name filter.
        return new DmIndex(conn, schema, table, Collections.<String>emptyList()).getRows();
    }

    /**
     * 所有约束, type 为 C、P、U、R (键见 DmConstraint).
     */
    public List<Map<String, String>> getAllConstraint() throws SQLException {
        // A null type and an empty name list remove both filters, so every constraint type comes
        // back.
        return new DmConstraint(conn, schema, table, Collections.<String>emptyList(), null).getRows();
    }

    /**
     * 建表语句, 由系统过程 SP_TABLEDEF 给出 (定义较长时分为多行, 依次相接).
     */
    public String getCreateSql() throws SQLException {
        // The returned rows are joined with no separator, in the order the call yields them.
        return String.join("", SqlQueryUtil.selectOneColumn(conn, "call sp_tabledef(?, ?)", schema, table));
    }
}
