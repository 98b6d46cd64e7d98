/*
 * Reads a server's major version and version text from JDBC metadata. It can open and close its
 * own connection from a bean, or use a connection the caller owns and keeps open. Every SQL
 * failure comes back as an IllegalStateException.
 */
package com.hh.frame.dbobj2.version;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class VersionUtil {

    /**
     * Connects with the bean to read the version; an error comes as an IllegalStateException.
     */
    public static VersionBean getDbVersion(JdbcBean jdbcBean) {
        Connection conn = null;
        try {
            conn = ConnUtil.getConn(jdbcBean);
            return getDbVersion(conn);
        } catch (SQLException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            // This runs on success and on failure alike, so the connection opened here is released
            // even when the metadata read throws.
            ConnUtil.close(conn);
        }
    }

    public static VersionBean getDbVersion(Connection conn) {
        try {
            DatabaseMetaData md = conn.getMetaData();
            return new VersionBean(md.getDatabaseMajorVersion(), md.getDatabaseProductVersion());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
