/*
 * Lists every account in mysql.user, one row per user and host pair. user_name joins them as
 * user@host, so the same user on two hosts gives two distinct names, and rows are sorted by user,
 * then host.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * MySQL 的账号, 名称写作 user@host.
 */
public class MysqlUser {
    private final Connection conn;

    public MysqlUser(Connection conn) {
        this.conn = conn;
    }

    /**
     * 所有账号: user_name(user@host), user, host, plugin, password_expired, max_connections, max_user_connections.
     */
    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT CONCAT(user, '@', host) AS user_name, user, host, plugin,"
                + " password_expired, max_connections, max_user_connections FROM mysql.user ORDER BY user, host");
    }
}
