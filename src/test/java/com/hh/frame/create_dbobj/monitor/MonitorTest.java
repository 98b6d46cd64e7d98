/*
 * Tests the AbsDbMonitor implementations for MySQL, PostgreSQL and hhdb against real sessions. In
 * each test one connection holds a lock, a second waits or sleeps on a background thread, and a
 * third runs the monitor to list sessions with and without start time and to list locks. The
 * holding session is then ended through endProcess and its connection is checked to fail.
 * checkPgLike holds the shared PostgreSQL-style steps and also runs the five counter queries; the
 * sleeps between steps give the background statements time to reach the server.
 */
package com.hh.frame.create_dbobj.monitor;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.swingui.view.tab.HTabRowBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MonitorTest {

    /** Runs the statement on its own thread; it waits there on a lock or a sleep. */
    static Thread runAside(Connection conn, String sql) {
        // Errors are swallowed because the statement is expected to be cut short when a session is
        // ended.
        Thread thread = new Thread(() -> {
            try {
                SqlExeUtil.executeUpdate(conn, sql);
            } catch (SQLException ignored) {
                // ended by the test
            }
        });
        thread.start();
        return thread;
    }

    static Map<String, String> rowOf(List<Map<String, String>> rows, String key, String value) {
        // Gives the first row whose key equals the value, or null when none does, which callers
        // check with assertNotNull.
        return rows.stream().filter(row -> value.equals(row.get(key))).findFirst().orElse(null);
    }

    /** Ends the session of the row whose key has the value, chosen from the loaded rows. */
    static void endAndCheck(AbsDbMonitor monitor, Connection conn, List<Map<String, String>> rows, String key, String value, Connection victim) throws Exception {
        Map<String, String> row = rowOf(rows, key, value);
        assertNotNull(value + " is listed", row);
        // The row is wrapped in an HTabRowBean, the form endProcess takes, with one entry per
        // ended session.
        monitor.endProcess(conn, Collections.singletonList(new HTabRowBean(row)));
        // The pause gives the server time to close the ended session before its connection is
        // probed.
        Thread.sleep(300);
        try {
            // Any statement on a closed session throws SQLException, which is the expected
            // outcome.
            victim.createStatement().executeQuery("select 1");
            fail("the session was ended");
        } catch (SQLException expected) {
            // the ended session's connection is closed by the server
        }
    }

    @Test
    public void mysqlSessionsLocksAndKill() throws Exception {
        try (Connection setup = TestDb.conn(TestDb.mysql("test"))) {
            SqlExeUtil.executeUpdate(setup, "drop database if exists mon_my");
            SqlExeUtil.executeUpdate(setup, "create database mon_my");
            SqlExeUtil.executeUpdate(setup, "create table mon_my.t (id int primary key, v int) engine = innodb");
            SqlExeUtil.executeUpdate(setup, "insert into mon_my.t values (1, 1), (2, 2)");
        }
        JdbcBean bean = TestDb.mysql("mon_my");
        AbsDbMonitor monitor = AbsDbMonitor.getDbMonitor(DBTypeEnum.mysql);
        try (Connection conn = TestDb.conn(bean); Connection holder = TestDb.conn(bean); Connection waiter = TestDb.conn(bean)) {
            // With autocommit off, the FOR UPDATE row lock stays held until the session ends.
            holder.setAutoCommit(false);
            SqlQueryUtil.selectOneColumn(holder, "select v from t where id = 1 for update");
            String holderId = SqlQueryUtil.selectOneColumn(holder, "select connection_id()").get(0);
            // A 10 s lock wait keeps the waiter blocked through the checks instead of failing
            // early.
            SqlExeUtil.executeUpdate(waiter, "set innodb_lock_wait_timeout = 10");
            Thread waiting = runAside(waiter, "update t set v = 3 where id = 1");
            // 800 ms lets the waiter's update reach the lock wait before the monitor reads.
            Thread.sleep(800);

            for (boolean withStartTime : new boolean[]{true, false}) {
                List<Map<String, String>> rows = monitor.getData(conn, bean, withStartTime);
                // At least the three connections opened here must be listed, under both column
                // sets.
                assertTrue(rows.size() >= 3);
                rows.forEach(row -> assertTrue(row.keySet().containsAll(monitor.getColumns(withStartTime).keySet())));
            }
            List<Map<String, String>> locks = monitor.getLockData(conn);
            // Exactly two lock rows are expected, each with the lock columns and the first naming
            // table t.
            assertEquals(2, locks.size());
            locks.forEach(row -> assertEquals(monitor.getLockColumns().keySet(), row.keySet()));
            assertEquals("`mon_my`.`t`", locks.get(0).get("ttable"));

            // Ending the holder frees the row, so the waiter's update goes through and its thread
            // ends within the join.
            endAndCheck(monitor, conn, monitor.getData(conn, bean, true), "id", holderId, holder);
            waiting.join(5000);
            assertFalse(waiting.isAlive());
        }
    }

    @Test
    public void pgsqlSessionsLocksAndTerminate() throws Exception {
        checkPgLike(AbsDbMonitor.getDbMonitor(DBTypeEnum.pgsql), TestDb.pgsql("test"), "mon_pg");
    }

    @Test
    public void hhdbSessionsLocksAndTerminateOnTheStandIn() throws Exception {
        checkPgLike(AbsDbMonitor.getDbMonitor(DBTypeEnum.hhdb), TestDb.hhdb(), "mon_hh");
    }

    /** What a PostgreSQL-like monitor does: sessions both ways, locks, ending a session, counters. */
    public static void checkPgLike(AbsDbMonitor monitor, JdbcBean bean, String schema) throws Exception {
        try (Connection conn = TestDb.conn(bean); Connection holder = TestDb.conn(bean); Connection sleeper = TestDb.conn(bean)) {
            SqlExeUtil.executeUpdate(conn, "drop schema if exists " + schema + " cascade");
            SqlExeUtil.executeUpdate(conn, "create schema " + schema);
            SqlExeUtil.executeUpdate(conn, "create table " + schema + ".t (id int)");
            holder.setAutoCommit(false);
            // The access exclusive lock lasts until the transaction ends, because autocommit is
            // off.
            SqlExeUtil.executeUpdate(holder, "lock table " + schema + ".t in access exclusive mode");
            String holderPid = SqlQueryUtil.selectOneColumn(holder, "select pg_backend_pid()").get(0);
            String sleeperPid = SqlQueryUtil.selectOneColumn(sleeper, "select pg_backend_pid()").get(0);
            // pg_sleep(3) keeps the sleeper busy; checking after 1.5 s lands in the middle of the
            // sleep.
            Thread sleeping = runAside(sleeper, "select pg_sleep(3)");
            Thread.sleep(1500);

            List<Map<String, String>> all = monitor.getData(conn, bean, true);
            all.forEach(row -> assertEquals(monitor.getColumns(true).keySet(), row.keySet()));
            assertNotNull(rowOf(all, "pid", holderPid));
            // With false only active sessions are listed; the sleeper shows there with pg_sleep in
            // runsql.
            List<Map<String, String>> running = monitor.getData(conn, bean, false);
            running.forEach(row -> assertEquals(monitor.getColumns(false).keySet(), row.keySet()));
            assertNotNull(rowOf(running, "pid", sleeperPid));
            assertTrue(rowOf(running, "pid", sleeperPid).get("runsql").contains("pg_sleep"));

            List<Map<String, String>> locks = monitor.getLockData(conn);
            locks.forEach(row -> assertEquals(monitor.getLockColumns().keySet(), row.keySet()));
            // The lock mode is read from the column keyed schema.
            assertEquals("AccessExclusiveLock", rowOf(locks, "pid", holderPid).get("schema"));

            endAndCheck(monitor, conn, all, "pid", holderPid, holder);
            // No timeout is needed: the sleep ends on its own after 3 s.
            sleeping.join();
            for (String sql : new String[]{monitor.getQuerySessionSql(), monitor.getQueryTransactionSql(),
                    monitor.getQueryWriteSql(), monitor.getQueryReadSql(), monitor.getQueryIoSql()}) {
                // Each counter query must give exactly one row.
                assertEquals(1, SqlQueryUtil.selectStrMapList(conn, sql).size());
            }
            // the counters read the connection's database: this one and the sleeper are open on it
            assertTrue(Integer.parseInt(SqlQueryUtil.selectOneStrMap(conn, monitor.getQuerySessionSql()).get("total")) >= 2);
            // Dropped at the end; a failed earlier run is cleaned up by the drop at the start.
            SqlExeUtil.executeUpdate(conn, "drop schema " + schema + " cascade");
        }
    }
}
