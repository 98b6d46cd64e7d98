/*
 * Reads Oracle tablespaces by joining DBA_TABLESPACES to per-tablespace file totals. One SQL
 * template serves both the list and the single-row lookup: String.format fills in extra select
 * columns and a trailing ORDER BY or WHERE clause. DDL comes from DBMS_METADATA.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 表空间, 读 DBA_TABLESPACES; 大小 (MB) 是其数据文件 (临时表空间为临时文件) 之和.
 */
public class OraTableSpace {
    /**
     * Aggregates sizes in MB, since 1048576 is 1024*1024 bytes. GREATEST(BYTES, MAXBYTES) counts
     * the current size when the maximum is smaller, so a 100 MB file with MAXBYTES 0 adds 100 to
     * max_size. Over YES/NO values, MAX(AUTOEXTENSIBLE) gives YES if any file autoextends, because
     * 'YES' sorts after 'NO'.
     */
    private static final String FILES = "SELECT TABLESPACE_NAME, ROUND(SUM(BYTES) / 1048576, 2) CUR_SIZE, "
            + "ROUND(SUM(GREATEST(BYTES, MAXBYTES)) / 1048576, 2) MAX_SIZE, MAX(AUTOEXTENSIBLE) AUTOEXTENSIBLE "
            + "FROM %s GROUP BY TABLESPACE_NAME";
    /**
     * Data files and temp files are UNION ALLed because a tablespace has only one of the two
     * kinds. The LEFT JOIN keeps a tablespace that has no files, with null sizes. The first %s
     * takes extra select columns and the second takes the tail clause.
     */
    private static final String SQL = "SELECT T.TABLESPACE_NAME AS \"tablespace_name\", F.CUR_SIZE AS \"cur_size\", "
            + "F.MAX_SIZE AS \"max_size\", T.EXTENT_MANAGEMENT AS \"tbs_local\", T.STATUS AS \"online_status\", "
            + "F.AUTOEXTENSIBLE AS \"autoextensible\"%s FROM DBA_TABLESPACES T LEFT JOIN ("
            + String.format(FILES, "DBA_DATA_FILES") + " UNION ALL " + String.format(FILES, "DBA_TEMP_FILES")
            + ") F ON F.TABLESPACE_NAME = T.TABLESPACE_NAME %s";

    private final Connection conn;

    public OraTableSpace(Connection conn) {
        this.conn = conn;
    }

    /** 全部表空间: tablespace_name, cur_size, max_size, tbs_local, online_status, autoextensible */
    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        // No extra columns; the tail is an ORDER BY by name.
        return SqlQueryUtil.selectStrMapList(conn, String.format(SQL, "", "ORDER BY T.TABLESPACE_NAME"));
    }

    /** 表空间的属性, 不存在时为空 */
    public Map<String, String> getProp(String name) throws SQLException {
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, String.format(SQL, ", T.CONTENTS AS \"contents\", "
                + "T.BLOCK_SIZE AS \"block_size\", T.LOGGING AS \"logging\", T.SEGMENT_SPACE_MANAGEMENT AS \"segment_space_management\"",
                "WHERE T.TABLESPACE_NAME = ?"), name);
        return row == null ? new LinkedHashMap<>() : row;
    }

    /** 表空间的 create 语句 */
    public String getCreateSql(String name) throws SQLException {
        return SqlQueryUtil.selectOneColumn(conn, "SELECT DBMS_METADATA.GET_DDL('TABLESPACE', ?) FROM DUAL", name).get(0);
    }
}
