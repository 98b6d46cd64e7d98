/*
 * Reads DB2 tablespaces with their usable and used pages and utilization percent, either all
 * ordered by tablespace id or one picked by name.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2 表空间及其页的使用情况（SYSIBMADM.TBSP_UTILIZATION）
 */
public class Db2Tablespace {
    /**
     * Shared column list; callers append ORDER BY or WHERE.
     */
    private static final String SQL = "SELECT TBSP_ID id, TBSP_NAME tablespace_name, TBSP_USABLE_PAGES usable_page,"
            + " TBSP_USED_PAGES used_page, TBSP_UTILIZATION_PERCENT use_rate FROM SYSIBMADM.TBSP_UTILIZATION";
    private final Connection conn;

    public Db2Tablespace(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, String>> getAllTablespace() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, SQL + " ORDER BY TBSP_ID");
    }

    public Map<String, String> getProp(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, SQL + " WHERE TBSP_NAME = ?", name);
        // An unknown name gives an empty map rather than null.
        return row == null ? new LinkedHashMap<>() : row;
    }
}
