package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The login users (roles that can log in) of a PostgreSQL or HHDB server.
 */
public class HHdbUser {
    private final Connection conn;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbUser(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.prefix = prefix;
    }

    /**
     * Rows keyed username and the other keys of HHdbRole's rows.
     */
    public List<Map<String, String>> getAllUser() throws SQLException {
        return HHdbRole.select(conn, prefix, "username", "r.rolcanlogin");
    }
}
