/*
 * Reads DB2 schemas from SYSCAT.SCHEMATA through one shared column list, either all of them
 * ordered by name or the single row whose SCHEMANAME matches.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2 当前数据库的模式
 */
public class Db2Database {
    /**
     * Ends without a clause, so each method appends its own ORDER BY or WHERE.
     */
    private static final String SQL = "SELECT SCHEMANAME schema_name, OWNER owner, DEFINER definer, CREATE_TIME create_time,"
            + " REMARKS \"comment\" FROM SYSCAT.SCHEMATA";
    private final Connection conn;

    public Db2Database(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllSchema() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, SQL + " ORDER BY SCHEMANAME");
    }

    public Map<String, String> getSchemaProp(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, SQL + " WHERE SCHEMANAME = ?", name);
        // A missing row (null) becomes an empty map, so callers need no null check.
        return row == null ? new LinkedHashMap<>() : row;
    }
}
