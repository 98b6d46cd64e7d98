/*
 * Lists DM role names from SYSOBJECTS sorted by name, each row holding only role_name.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 达梦的角色 (SYSOBJECTS 中 TYPE$='UR', SUBTYPE$='ROLE' 的条目).
 */
public class DmRole {
    private final Connection conn;

    public DmRole(Connection conn) {
        this.conn = conn;
    }

    /**
     * 所有角色: role_name.
     */
    public List<Map<String, String>> getAllRole() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn,
                "select name role_name from sysobjects where type$ = 'UR' and subtype$ = 'ROLE' order by name");
    }
}
