/*
 * Supplies the mysql type's monitor. Sessions come from show processlist, filtered to the JDBC
 * bean's schema. Locks come from a lock table chosen by the server's major version. Ending a
 * session issues kill with the row's id. The lock queries alias their columns to the shared keys
 * such as locktype, ttable and tindex.
 */
package com.hh.frame.create_dbobj.monitor;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.swingui.view.tab.HTabRowBean;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MysqlMonitor extends AbsDbMonitor {
    @Override
    public LinkedHashMap<String, String> getColumns(boolean withStartTime) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("id", "id");
        map.put("user", "user");
        map.put("host", "host");
        // The db key is displayed under the header database.
        map.put("db", "database");
        map.put("command", "command");
        map.put("time", "time");
        map.put("state", "state");
        map.put("info", "info");
        return map;
    }

    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("id", "id");
        map.put("schema", "schema");
        map.put("locktype", "locktype");
        map.put("ttable", "ttable");
        map.put("tindex", "tindex");
        map.put("tspace", "tspace");
        map.put("info", "info");
        return map;
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean withStartTime) {
        List<Map<String, String>> retMaps = new ArrayList<>();

        try {
            // show processlist covers connections to every database. The loop keeps only rows
            // whose db equals jdbcBean.getSchema(), so rows with a null db are dropped.
            List<Map<String, String>> maps = SqlQueryUtil.selectStrMapList(conn, "show processlist;");
            for (Map<String, String> map : maps) {
                if (jdbcBean.getSchema().equals(map.get("db"))) {
                    retMaps.add(map);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }

        return retMaps;
    }

    @Override
    public List<Map<String, String>> getLockData(Connection conn) {
        List<Map<String, String>> retLists = new ArrayList<>();

        try {
            VersionBean versionBean = VersionUtil.getDbVersion(conn);
            // Major version 5 reads information_schema.innodb_locks. Later versions read
            // performance_schema.data_locks, which lacks a tablespace column, so tspace is ''. A
            // major version below 5 matches neither branch and yields the empty list.
            if (versionBean.getBigVer() == 5)
                retLists = SqlQueryUtil.selectStrMapList(conn,
                        "select \n" +
                                " lock_id id,\n" +
                                " lock_mode `schema`,\n" +
                                " lock_type locktype,\n" +
                                " lock_table ttable,\n" +
                                " lock_index tindex,\n" +
                                " lock_space tspace,\n" +
                                " lock_data info\n" +
                                "from information_schema.innodb_locks");
            else if (versionBean.getBigVer() > 5) {
                retLists = SqlQueryUtil.selectStrMapList(conn,
                        "select \n" +
                                " ENGINE_LOCK_ID id,\n" +
                                " lock_mode `schema`,\n" +
                                " lock_type locktype,\n" +
                                " object_name ttable,\n" +
                                " index_name tindex,\n" +
                                " '' tspace,\n" +
                                " lock_data info\n" +
                                "from performance_schema.data_locks");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }

        return retLists;

    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        for (HTabRowBean rowBean : rowBeans) {
            // Each selected row's id is spliced into kill. The loop stops at the first failing
            // statement, leaving the later rows untouched.
            SqlExeUtil.executeUpdate(conn, "kill " + rowBean.getOldRow().get("id"));
        }
    }
}
