/*
 * Supplies the oracle type's monitor from the V$SESSION and V$LOCK views. The session list joins
 * V$SESSION with AUDIT_ACTIONS to turn the numeric command code into its name. The lock list joins
 * V$SESSION with V$LOCK by sid. Ending a session needs both sid and serial. Any query failure
 * shows a fixed message asking for SELECT rights on those views, not the exception text.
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

public class OracleMonitor extends AbsDbMonitor {
    @Override
    public LinkedHashMap<String, String> getColumns(boolean withStartTime) {
        // withStartTime is ignored here. sid and serial together identify a session, and
        // endProcess reads exactly these two keys.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("sid", "sid");
        map.put("serial", "serial");
        map.put("tuser", "tuser");
        map.put("client", "client");
        map.put("command", "command");
        map.put("logontime", "logontime");
        map.put("status", "status");
        map.put("event", "event");
        return map;
    }

    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("sid", "sid");
        map.put("serial", "serial");
        map.put("tuser", "tuser");
        map.put("schema", "schema");
        map.put("osuser", "osuser");
        map.put("client", "client");
        map.put("terminal", "terminal");
        map.put("logontime", "logontime");
        map.put("locktype", "locktype");
        return map;
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean withStartTime) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            retLists = SqlQueryUtil.selectStrMapList(conn,
                    "SELECT S.SID, S.SERIAL# Serial, S.USERNAME tuser, S.MACHINE client, A.NAME Command, S.logon_time logontime, " +
                            "S.STATUS, S.EVENT FROM V$SESSION S, AUDIT_ACTIONS A WHERE S.USERNAME IS NOT NULL AND A.ACTION = S.COMMAND ORDER BY S.SID");
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error("权限不足, 请设置用户V$SESSION、V$LOCK的SELECT权限！");
        }

        return retLists;
    }

    @Override
    public List<Map<String, String>> getLockData(Connection conn) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            retLists = SqlQueryUtil.selectStrMapList(conn,
                    "select s.sid sid, s.serial# Serial, s.username tuser, s.schemaname schema, s.osuser osuser, s.machine client, " +
                            "s.terminal, s.logon_time logontime, l.type locktype from v$session s, v$lock l where s.sid = l.sid and s.username is not null order by sid");
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error("权限不足, 请设置用户V$SESSION、V$LOCK的SELECT权限！");
        }

        return retLists;
    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        for (HTabRowBean rowBean : rowBeans) {
            Map<String, String> map = rowBean.getOldRow();
            // Builds alter system kill session 'sid,serial' immediate; for example sid 123 and
            // serial 4567 give '123,4567'.
            SqlExeUtil.executeUpdate(conn, "alter system kill session '" + map.get("sid") + "," + map.get("serial") + "' immediate");
        }
    }
}
