/*
 * Provides the hhdb type's monitor. It reads sessions from hh_stat_activity and locks from
 * hh_locks joined with hh_class, and it ends sessions through hh_terminate_backend. It is the only
 * monitor here that overrides all five statistics queries. These queries read counters for
 * current_database() from hh_stat_activity or hh_stat_database.
 */
package com.hh.frame.create_dbobj.monitor;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.swingui.view.tab.HTabRowBean;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HHdbMonitor extends AbsDbMonitor {

    @Override
    public LinkedHashMap<String, String> getColumns(boolean withStartTime) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("pid", "pid");
        map.put("client", "client");
        map.put("destdatabase", "destdatabase");
        map.put("status", "status");
        // withStartTime picks querystarttime or querytime, matching the branch getData takes for
        // the same flag.
        if (withStartTime)
            map.put("querystarttime", "querystarttime");
        else
            map.put("querytime", "querytime");

        map.put("runsql", "runsql");

        return map;
    }

    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("pid", "pid");
        map.put("database", "database");
        map.put("user", "user");
        map.put("client", "client");
        map.put("locktype", "locktype");
        map.put("schema", "schema");
        map.put("querystarttime", "querystarttime");
        map.put("runsql", "runsql");
        return map;
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean withStartTime) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            // With start time, the list holds every session attached to a database, newest query
            // first. Without it, the list holds only non-idle sessions with a non-blank query that
            // has run longer than one second, and shows the elapsed time now() - query_start
            // instead of the start.
            if (withStartTime)
                retLists = SqlQueryUtil.selectStrMapList(conn,
                        "select pid ,client_addr client,datname destDatabase,state status," +
                                "query_start queryStartTime,query runSql from hh_stat_activity where datname is not null order by query_start desc");
            else
                retLists = SqlQueryUtil.selectStrMapList(conn,
                        "select pid ,client_addr client,datname destDatabase,state status," +
                                "now() - hh_stat_activity.query_start as queryTime,query runSql from hh_stat_activity where datname is not null and query <> ' '::text  and now() - hh_stat_activity.query_start > interval '1 second' and state <> 'idle';"
                );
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
            // The inner join to hh_class keeps only locks on relations. The left join keeps locks
            // whose pid has no activity row, leaving their session columns null. distinct folds
            // repeated lock rows from one backend. The lock mode is aliased to schema, so the
            // schema column shows the mode.
            retLists = SqlQueryUtil.selectStrMapList(conn,
                    "select distinct c.pid ,c.datname as database,c.usename as user,c.client_addr client,a.locktype," +
                            "a.mode as schema,c.query_start queryStartTime,c.query runSql from hh_locks a  join hh_class b on a.relation = b.oid  " +
                            "left join hh_stat_activity c on a.pid = c.pid;"
            );
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }

        return retLists;
    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        for (HTabRowBean rowBean : rowBeans) {
            Map<String, String> map = rowBean.getOldRow();
            // Runs as a select because hh_terminate_backend is called as a function. The pid comes
            // from the row's original values, one call per row.
            SqlQueryUtil.select(conn, "select hh_terminate_backend('" + map.get("pid") + "')");
        }
    }
    @Override
    public String getQuerySessionSql() {
        // Three scalar subqueries yield one row of total, active and idle counts. Sessions in any
        // other state count only in total; for example 10 total, 3 active and 5 idle leaves 2 in
        // other states.
        return "SELECT (SELECT count(*) FROM hh_stat_activity WHERE datname = current_database()) as total,(SELECT count(*) FROM hh_stat_activity WHERE state = 'active' AND datname = current_database()) as active,(SELECT count(*) FROM hh_stat_activity WHERE state = 'idle' AND datname = current_database()) as idle;";
    }

    @Override
    public String getQueryTransactionSql() {
        // transactions is commits plus rollbacks; for example 90 commits and 10 rollbacks give
        // 100.
        return "SELECT (SELECT sum(xact_commit) + sum(xact_rollback) FROM hh_stat_database WHERE datname = current_database()) AS transactions,"+
                "(SELECT sum(xact_commit) FROM hh_stat_database WHERE datname = current_database()) AS commits ,(SELECT sum(xact_rollback) "+
                "FROM hh_stat_database WHERE datname = current_database()) rollbacks; ";
    }

    @Override
    public String getQueryWriteSql() {
        // Sums the inserted, updated and deleted row counters into one row for the current
        // database.
        return "SELECT (SELECT sum(tup_inserted) FROM hh_stat_database WHERE datname = current_database()) AS inserts,"+
                "(SELECT sum(tup_updated) FROM hh_stat_database WHERE datname = current_database()) AS updates,(SELECT sum(tup_deleted) "+
                "FROM hh_stat_database WHERE datname = current_database()) AS deletes; ";
    }

    @Override
    public String getQueryReadSql() {
        // Returns fetched and returned tuple sums as one row.
        return "SELECT (SELECT sum(tup_fetched) FROM hh_stat_database WHERE datname = current_database()) AS fetched,"+
                "(SELECT sum(tup_returned) FROM hh_stat_database WHERE datname = current_database()) AS returned; ";
    }
    @Override
    public String getQueryIoSql() {
        // Returns block read and block hit sums; the two can be combined by a caller, e.g. 900
        // hits over 100 + 900 gives 0.9.
        return "SELECT (SELECT sum(blks_read) FROM hh_stat_database WHERE datname = current_database()) AS reads," +
                "(SELECT sum(blks_hit) FROM hh_stat_database WHERE datname = current_database()) AS hits; ";
    }
}
