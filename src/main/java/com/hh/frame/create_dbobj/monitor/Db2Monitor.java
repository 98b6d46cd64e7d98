/*
 * Supplies session and lock lists for the db2 type from the sysibmadm.applications and
 * sysibmadm.locks_held administrative views, and ends sessions by forcing off their agents.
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

public class Db2Monitor extends AbsDbMonitor {
    @Override
    public LinkedHashMap<String, String> getColumns(boolean withStartTime) {
        // withStartTime is ignored. Each key matches a column alias in getData's query.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("agent_id", "agent_id");
        map.put("database", "database");
        map.put("user", "user");
        map.put("status", "status");
        map.put("client", "client");
        map.put("time", "time");
        return map;
    }

    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("agent_id", "agent_id");
        map.put("locktype", "locktype");
        map.put("ttable", "ttable");
        // The tabschema key is displayed under the header schema.
        map.put("tabschema", "schema");
        map.put("tspace", "tspace");
        map.put("time", "time");
        return map;
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean withStartTime) {
        List<Map<String, String>> retLists = new ArrayList<>();

        try {
            // Rows are ordered by agent_id, and the aliases (database, user, status, client, time)
            // are the keys getColumns names.
            String sql = "select agent_id, db_name database, authid as user, appl_status status,client_nname client, snapshot_timestamp time from sysibmadm.applications order by agent_id";
            retLists = SqlQueryUtil.selectStrMapList(conn, sql);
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
            // Selects more columns than getLockColumns names (lock_name, lock_mode, status,
            // database, user); getLockColumns lists six keys.
            String sql =
                    "select db_name database,agent_id,authid as user,tbsp_name tspace, tabschema, tabname ttable," +
                            "lock_object_type locktype,lock_name lock_name,lock_mode,lock_status status,snapshot_timestamp time from sysibmadm.locks_held " +
                            "order by agent_id";

            retLists = SqlQueryUtil.selectStrMapList(conn, sql);
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }

        return retLists;
    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        for (HTabRowBean rowBean : rowBeans) {
            // agent_id from the row's original values is spliced into the ADMIN_CMD force
            // application command, one call per selected row; the first SQLException stops the
            // loop.
            SqlExeUtil.executeUpdate(conn, "CALL SYSPROC.ADMIN_CMD('force application (" + rowBean.getOldRow().get("agent_id") + ")')");
        }
    }
}
