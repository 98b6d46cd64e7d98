/*
 * Reads Dameng user and schema lists through SqlQueryUtil on the stored connection, and builds a
 * CREATE USER statement for one user from dba_users. Each method runs its own query and keeps no
 * state beyond the connection.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 达梦的用户与模式.
 */
public class DmUser {
    private final Connection conn;

    public DmUser(Connection conn) {
        this.conn = conn;
    }

    /**
     * 所有用户: user_id, user_name, create_time.
     */
    public List<Map<String, String>> getAllUser() throws SQLException {
        // The aliases rename username and created to user_name and create_time, and rows come back
        // sorted by user name.
        return SqlQueryUtil.selectStrMapList(conn,
                "select user_id, username user_name, created create_time from all_users order by username");
    }

    /**
     * 所有模式: id, name, owner (SYSOBJECTS 中 TYPE$='SCH' 的条目, PID 为其所有者用户的 ID).
     */
    public List<Map<String, String>> getAllSchema() throws SQLException {
        // Self-join on sysobjects: the left join keeps a schema whose PID matches no row, and that
        // schema gets a null owner.
        return SqlQueryUtil.selectStrMapList(conn,
                "select s.id, s.name, u.name owner from sysobjects s left join sysobjects u on u.id = s.pid "
                        + "where s.type$ = 'SCH' order by s.name");
    }

    /**
     * 用户的建立语句. 口令无法读出, 以占位符代替.
     */
    public String getUserCreateSql(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn,
                "select account_status, default_tablespace from dba_users where username = ?", name);
        // An unknown user gives an empty string, not null.
        if (row == null) {
            return "";
        }
        StringBuilder sql = new StringBuilder("CREATE USER ").append(DmSchema.quote(name))
                .append(" IDENTIFIED BY \"<password>\"");
        String status = row.get("account_status");
        // This uses contains rather than equals, so any status text that holds LOCKED adds the
        // lock clause.
        if (status != null && status.contains("LOCKED")) {
            sql.append(" ACCOUNT LOCK");
        }
        if (row.get("default_tablespace") != null) {
            sql.append(" DEFAULT TABLESPACE ").append(DmSchema.quote(row.get("default_tablespace")));
        }
        return sql.append(";").toString();
    }
}
