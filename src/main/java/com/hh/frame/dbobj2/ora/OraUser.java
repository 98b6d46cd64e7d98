/*
 * Reads Oracle users. The list comes from ALL_USERS, the detailed properties from DBA_USERS (so
 * the session needs access to that view), and the CREATE statement from DBMS_METADATA.GET_DDL with
 * type USER.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 用户 (也即模式). 只读 ALL_USERS 与 DBA_USERS 里 Oracle 与达梦都有的列, 达梦也用它.
 */
public class OraUser {
    private final Connection conn;

    public OraUser(Connection conn) {
        this.conn = conn;
    }

    /** 全部用户: user_id, user_name, create_time */
    public List<Map<String, String>> getAllUser() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT USER_ID AS \"user_id\", USERNAME AS \"user_name\", "
                + "CREATED AS \"create_time\" FROM ALL_USERS ORDER BY USERNAME");
    }

    /** 用户的属性, 用户不存在时为空 */
    public Map<String, String> getUserProp(String name) throws SQLException {
        // USERNAME is compared exactly, so the name must be given in its stored case. A missing
        // user gives an empty map instead of null.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "SELECT USER_ID AS \"user_id\", USERNAME AS \"user_name\", "
                + "ACCOUNT_STATUS AS \"account_status\", LOCK_DATE AS \"lock_date\", EXPIRY_DATE AS \"expiry_date\", "
                + "DEFAULT_TABLESPACE AS \"default_tablespace\", TEMPORARY_TABLESPACE AS \"temporary_tablespace\", "
                + "PROFILE AS \"profile\", CREATED AS \"create_time\" FROM DBA_USERS WHERE USERNAME = ?", name);
        return row == null ? new LinkedHashMap<>() : row;
    }

    /** 用户的 create 语句 */
    public String getUserCreateSql(String name) throws SQLException {
        // Only the first result row is used, and the name is bound as given.
        return SqlQueryUtil.selectOneColumn(conn, "SELECT DBMS_METADATA.GET_DDL('USER', ?) FROM DUAL", name).get(0);
    }
}
