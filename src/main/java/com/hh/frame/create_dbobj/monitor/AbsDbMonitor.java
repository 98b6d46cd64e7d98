/*
 * Defines the per-database session and lock monitor. getDbMonitor picks a subclass from the
 * database type. Each subclass supplies ordered column maps and row lists for a session view and a
 * lock view, plus a way to end the selected sessions. Column maps pair a row-map key with its
 * header label, in display order. The five getQuery*Sql statistics methods return null unless a
 * subclass overrides them, so callers must allow for null.
 */
package com.hh.frame.create_dbobj.monitor;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.swingui.view.tab.HTabRowBean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsDbMonitor {

    /**
     * Types without a monitor subclass here, such as dm, get null.
     */
    public static AbsDbMonitor getDbMonitor(DBTypeEnum dbTypeEnum) {
        switch (dbTypeEnum) {
            case hhdb:
                return new HHdbMonitor();
            case pgsql:
                return new PgsqlMonitor();
            case oracle:
                return new OracleMonitor();
            case mysql:
                return new MysqlMonitor();
            case sqlserver:
                return new SqlserverMonitor();
            case db2:
                return new Db2Monitor();
            default:
                return null;
        }
    }

    /**
     * Keys should match the keys of the maps returned by getData; withStartTime lets a subclass
     * swap one column.
     */
    public abstract LinkedHashMap<String, String> getColumns(boolean withStartTime);

    public abstract LinkedHashMap<String, String> getLockColumns();

    public abstract List<Map<String, String>> getData(Connection conn, JdbcBean jdbcBean, boolean withStartTime);

    public abstract List<Map<String, String>> getLockData(Connection conn);

    public abstract void endProcess(Connection conn, List<HTabRowBean> rowBeans) throws SQLException;

    public String getQuerySessionSql(){
        return null;
    }

    public String getQueryTransactionSql(){
        return null;
    }

    public String getQueryWriteSql(){
        return null;
    }

    public String getQueryReadSql(){
        return null;
    }

    public String getQueryIoSql(){
        return null;
    }
}
