/*
 * Lists DB2 roles from SYSCAT.ROLES ordered by name, or fetches one role's row by exact ROLENAME,
 * both through one shared column list.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2 角色
 */
public class Db2Role {
    private static final String SQL = "SELECT ROLEID id, ROLENAME role_name, CREATE_TIME create_time FROM SYSCAT.ROLES";
    private final Connection conn;

    public Db2Role(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllRole() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, SQL + " ORDER BY ROLENAME");
    }

    public Map<String, String> getProp(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, SQL + " WHERE ROLENAME = ?", name);
        // A role that is not found gives an empty LinkedHashMap, so callers can read keys without
        // a null check.
        return row == null ? new LinkedHashMap<>() : row;
    }
}
