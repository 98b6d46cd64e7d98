/*
 * Supplies the PostgreSQL session and lock listings, session termination, and the counter SQL used
 * by the monitor base class. Column definitions for both tables come from a new HHdbMonitor on
 * each call. getData and getLockData run their queries on the caller's connection. On SQLException
 * they print the trace, show an error popup and return an empty list, so the caller always gets a
 * list. endProcess instead lets SQLException propagate, and the counter methods only build SQL
 * strings for the caller to run.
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

public class PgsqlMonitor extends AbsDbMonitor {

    @Override
    public LinkedHashMap<String, String> getColumns(boolean allSessions) {
        return new HHdbMonitor().getColumns(allSessions);
    }

    @Override
    public LinkedHashMap<String, String> getLockColumns() {
        return new HHdbMonitor().getLockColumns();
    }

    @Override
    public List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean allSessions) {
        List<Map<String, String>> retLists = new ArrayList<>();
        try {
            // With allSessions every session attached to a database is listed, newest query first,
            // with its start time. Otherwise only non-idle sessions whose query has run for more
            // than one second are listed, and queryTime holds the elapsed interval instead of the
            // start time.
            if (allSessions) {
                retLists = SqlQueryUtil.selectStrMapList(conn, "select pid ,client_addr client,datname destDatabase,state status,query_start queryStartTime,query runSql " +
                        "from pg_stat_activity where datname is not null order by query_start desc");
            } else {
                // The interval test compares now() with query_start: a query started 0.4 s ago
                // gives 00:00:00.4, which is not greater than one second, so it is left out.
                retLists = SqlQueryUtil.selectStrMapList(conn, "select pid ,client_addr client,datname destDatabase,state status,now() - pg_stat_activity.query_start as queryTime,query runSql " +
                        "from pg_stat_activity where datname is not null and query <> ' '::text  and now() - pg_stat_activity.query_start > interval '1 second' and state <> 'idle';");
            }
        } catch (SQLException e) {
            // retLists keeps its empty initial value here, so the table shows no rows instead of
            // the caller receiving an exception.
            e.printStackTrace();
            PopPaneUtil.error(e);
        }
        return retLists;
    }

    /**
     * 查询锁表
     */
    @Override
    public List<Map<String, String>> getLockData(Connection conn) {
        List<Map<String, String>> retLists = new ArrayList<>();
        // The inner join with pg_class keeps only locks whose relation matches a pg_class row, so
        // locks without a relation drop out. The left join keeps locks whose pid has no
        // pg_stat_activity row, with null session columns. Distinct merges identical rows from
        // several locks held by one session.
        try {
            /*
             * pg_stat_activity.client_addr - 连接客户端的ip地址
             * pg_locks.locktype - 锁类型（关系，事务，...）
             * pg_locks.relation - 所锁定对象的oid
             * pg_locks.mode - 锁定时使用的模式（ACCESS EXCLUSIVE，ROW SHARE，...）
             * pg_stat_activity.usename - 连接时所使用的用户名
             * pg_stat_activity.query - 最后（/当前）查询执行的语句
             * pg_stat_activity.query_start - 上次查询启动的时间
             */
            retLists = SqlQueryUtil.selectStrMapList(conn, "select distinct c.pid ,c.datname as database,c.usename as user,c.client_addr client,a.locktype,a.mode as schema,c.query_start queryStartTime,c.query runSql from pg_locks a  join pg_class b on a.relation = b.oid  left join pg_stat_activity c on a.pid = c.pid;");
        } catch (SQLException e) {
            e.printStackTrace();
            PopPaneUtil.error(e);
        }
        return retLists;
    }

    @Override
    public void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException {
        // The pid comes from each selected row's original values, and each row gets its own
        // pg_terminate_backend call. An SQLException on one row stops the loop, and the rows
        // before it stay terminated.
        for (HTabRowBean rowBean : rowBeans) {
            Map<String, String> map = rowBean.getOldRow();
            SqlQueryUtil.select(conn, "select pg_terminate_backend('" + map.get("pid") + "')");
        }
    }

    /**
     * This counter and those below are restricted to the database the connection is on. Each
     * returns a single row with one column per counter.
     */
    @Override
    public String getQuerySessionSql() {
        return "SELECT "
                + "(SELECT count(*) FROM pg_stat_activity WHERE datname = current_database()) as total,"
                + "(SELECT count(*) FROM pg_stat_activity WHERE state = 'active' AND datname = current_database()) as active,"
                + "(SELECT count(*) FROM pg_stat_activity WHERE state = 'idle' AND datname = current_database()) as idle;";
    }

    @Override
    public String getQueryTransactionSql() {
        // transactions is the sum of commits and rollbacks: 90 commits and 10 rollbacks give 100.
        return "SELECT "
                + "(SELECT sum(xact_commit) + sum(xact_rollback) FROM pg_stat_database WHERE datname = current_database()) AS transactions,"
                + "(SELECT sum(xact_commit) FROM pg_stat_database WHERE datname = current_database()) AS commits ,"
                + "(SELECT sum(xact_rollback) FROM pg_stat_database WHERE datname = current_database()) rollbacks; ";
    }

    @Override
    public String getQueryWriteSql() {
        return "SELECT (SELECT sum(tup_inserted) FROM pg_stat_database WHERE datname = current_database()) AS inserts,"
                + "(SELECT sum(tup_updated) FROM pg_stat_database WHERE datname = current_database()) AS updates,"
                + "(SELECT sum(tup_deleted) FROM pg_stat_database WHERE datname = current_database()) AS deletes; ";
    }

    @Override
    public String getQueryReadSql() {
        return "SELECT (SELECT sum(tup_fetched) FROM pg_stat_database WHERE datname = current_database()) AS fetched,"
                + "(SELECT sum(tup_returned) FROM pg_stat_database WHERE datname = current_database()) AS returned; ";
    }

    @Override
    public String getQueryIoSql() {
        // blks_read counts blocks read from outside the shared buffers and blks_hit counts blocks
        // found in them, so reads / (reads + hits) gives the miss ratio.
        return "SELECT (SELECT sum(blks_read) FROM pg_stat_database WHERE datname = current_database()) AS reads,"
                + "(SELECT sum(blks_hit) FROM pg_stat_database WHERE datname = current_database()) AS hits; ";
    }

}
