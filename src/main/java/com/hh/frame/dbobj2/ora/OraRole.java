/*
 * Reads Oracle roles from DBA_ROLES through the connection given at construction. getAllRole lists
 * every role and getRoleProp fetches one role's row. getRoleCreateSql builds a CREATE ROLE
 * statement from that row instead of asking the server for DDL.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 角色, 读 DBA_ROLES (达梦有同样的视图, 也用它).
 */
public class OraRole {
    private final Connection conn;

    public OraRole(Connection conn) {
        this.conn = conn;
    }

    /** 全部角色: role_name, auth_type */
    public List<Map<String, String>> getAllRole() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT ROLE AS \"role_name\", AUTHENTICATION_TYPE AS \"auth_type\" "
                + "FROM DBA_ROLES ORDER BY ROLE");
    }

    /** 角色的属性, 角色不存在时为空 */
    public Map<String, String> getRoleProp(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "SELECT ROLE AS \"role_name\", "
                + "PASSWORD_REQUIRED AS \"password_required\", AUTHENTICATION_TYPE AS \"auth_type\" FROM DBA_ROLES WHERE ROLE = ?", name);
        // A role that is not found yields an empty LinkedHashMap rather than null, and
        // getRoleCreateSql relies on that through isEmpty().
        return row == null ? new LinkedHashMap<>() : row;
    }

    /**
     * 角色的 create 语句, 由 DBA_ROLES 拼出, Oracle 与达梦都能用. 口令无法读出, 要口令的角色只给出
     * CREATE ROLE; 外部与全局认证的角色带上 IDENTIFIED 子句.
     */
    public String getRoleCreateSql(String name) throws SQLException {
        Map<String, String> row = getRoleProp(name);
        if (row.isEmpty()) {
            return "";
        }
        // Embedded double quotes are doubled so the quoted identifier stays valid, e.g. a role
        // named a"b becomes "a""b". Quoting also keeps the name's stored case.
        String sql = "CREATE ROLE \"" + name.replace("\"", "\"\"") + "\"";
        String authType = row.get("auth_type");
        // Any other auth type gets no IDENTIFIED clause, so a password role comes out without its
        // password.
        if ("EXTERNAL".equals(authType)) {
            sql += " IDENTIFIED EXTERNALLY";
        } else if ("GLOBAL".equals(authType)) {
            sql += " IDENTIFIED GLOBALLY";
        }
        return sql;
    }
}
