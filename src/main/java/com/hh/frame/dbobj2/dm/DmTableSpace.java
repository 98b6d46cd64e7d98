/*
 * Lists DM tablespaces with sizes summed over their data files, or fetches one by name; both
 * queries share the same select and grouping.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦的表空间.
 */
public class DmTableSpace {
    /**
     * Sizes are bytes divided twice by 1024, so two 100 MB files give cur_size 200; the left join
     * keeps a tablespace without data files, its sums then null. max picks one status and one
     * autoextensible value per tablespace.
     */
    private static final String SQL = "select t.tablespace_name, sum(f.bytes) / 1024 / 1024 cur_size, "
            + "sum(f.maxbytes) / 1024 / 1024 max_size, t.extent_management tbs_local, "
            + "max(f.online_status) online_status, max(f.autoextensible) autoextensible "
            + "from dba_tablespaces t left join dba_data_files f on f.tablespace_name = t.tablespace_name ";
    private static final String GROUP_BY = "group by t.tablespace_name, t.extent_management";
    private final Connection conn;

    public DmTableSpace(Connection conn) {
        this.conn = conn;
    }

    /**
     * 所有表空间: tablespace_name, cur_size, max_size (MB, 其数据文件之和), tbs_local (区管理方式),
     * online_status, autoextensible.
     */
    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, SQL + GROUP_BY + " order by t.tablespace_name");
    }

    /** 一个表空间的行 (列同上), 没有时为空 */
    public Map<String, String> getProp(String name) throws SQLException {
        // The WHERE goes before GROUP BY; the trailing space in SQL keeps the clauses apart.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, SQL + "where t.tablespace_name = ? " + GROUP_BY, name);
        return row == null ? new LinkedHashMap<>() : row;
    }
}
