/*
 * Supplies the SQL Server session and lock listings and session termination to the monitor base
 * class. Each column map is keyed by the lower-case aliases that the matching query returns, so a
 * renamed alias needs the same change in its map. Query failures are printed, shown in an error
 * popup, and answered with an empty list. endProcess lets SQLException propagate.
 */
package com.hh.frame.create_dbobj.monitor;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.swingui.view.tab.HTabRowBean;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SqlserverMonitor extends AbsDbMonitor {

    /**
     * 会话监控(监控表数据的列)
     */
    @Override
    public LinkedHashMap<String, String> getColumns(boolean allSessions) {
        // allSessions is ignored: both modes get the same columns, and getData runs the same
        // query.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // 键与查询结果集的小写别名一致
        map.put("sid", "sid");
        map.put("destdatabase", "destdatabase");
        map.put("status", "status");
        map.put("time", "time");
        map.put("command", "command");
        map.put("runsql", "runsql");
        return map;
    }

    /**
     * 锁监控(监控表数据的列)
     */
    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        // Keys follow the aliases in getLockData's query. request_mode is selected there but has
        // no entry in this map.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("sid", "sid");
        map.put("lock_database", "database");
        map.put("lock_table", "ttable");
        map.put("request_type", "requestType");
        map.put("request_status", "requestStatus");
        map.put("resource_type", "resourceType");
        return map;
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean allSessions) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            // Only requests currently in sys.dm_exec_requests are listed, heaviest CPU time first.
            // CROSS APPLY resolves each sql_handle to its statement text, so a request whose
            // handle yields no text row is dropped. WHERE 1=1 filters nothing.
            retLists = SqlQueryUtil.selectStrMapList(conn, " select  \n" +
                    "  session_id sid,\n" +
                    "  start_time AS time,\n" +
                    "  status,\n" +
                    "  command,\n" +
                    "  dest.text runsql,\n" +
                    "  DB_NAME(database_id) AS destdatabase\n" +
                    "  FROM sys.dm_exec_requests AS der\n" +
                    "  CROSS APPLY\n" +
                    "  sys.dm_exec_sql_text(der.sql_handle) AS dest\n" +
                    "  WHERE 1=1\n" +
                    "   ORDER BY cpu_time DESC");
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }
        return retLists;
    }

    @Override
    public List<Map<String, String>> getLockData(Connection conn) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            // Only OBJECT locks are listed. The one-argument OBJECT_NAME looks up the id in the
            // connection's current database, so locks in other databases can show a null table
            // name.
            retLists = SqlQueryUtil.selectStrMapList(conn, "   \n" +
                    "SELECT\n" +
                    "request_session_id sid,\n" +
                    "OBJECT_NAME(resource_associated_entity_id) lock_table,\n" +
                    "DB_NAME(resource_database_id) lock_database,\n" +
                    "request_mode ,\n" +
                    "request_type ,\n" +
                    "resource_type ,\n" +
                    "request_status \n" +
                    "FROM\n" + 
                    "sys.dm_tran_locks\n" +
                    "WHERE\n" +
                    "resource_type = 'OBJECT'\n" +
                    "ORDER BY request_session_id asc");
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }
        return retLists;
    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        for (HTabRowBean rowBean : rowBeans) {
            // The sid from each selected row's original values is passed to kill, one statement
            // per row. A failure stops the loop, and the earlier sessions stay killed.
            SqlExeUtil.executeUpdate(conn, "kill " + rowBean.getOldRow().get("sid"));
        }

    }
}
