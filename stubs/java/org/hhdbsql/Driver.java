/*
 * Stand-in for HHDB's JDBC driver, which cannot be had here. It takes jdbc:hhdb://host:port/db
 * URLs and hands the connection on to PostgreSQL's driver; the database it reaches is made to
 * answer to HHDB's hh_ names by stubs/hhdb.sql.
 */
package org.hhdbsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
    private static final String PREFIX = "jdbc:hhdb:";

    private final org.postgresql.Driver pgDriver = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static String toPgUrl(String url) {
        return "jdbc:postgresql:" + url.substring(PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? pgDriver.connect(toPgUrl(url), info) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return pgDriver.getPropertyInfo(toPgUrl(url), info);
    }

    @Override
    public int getMajorVersion() {
        return pgDriver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return pgDriver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pgDriver.getParentLogger();
    }
}
