package com.hh.frame.common.util;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells the database kind from a JDBC URL, and the driver class of a kind.
 */
public class DriverUtil {

    /**
     * The kind named by the URL's "jdbc:&lt;name&gt;:" prefix, null when unknown.
     */
    public static DBTypeEnum getDbType(JdbcBean jdbcBean) {
        return jdbcBean == null ? null : getDbType(jdbcBean.getDbUrl());
    }

    /**
     * The kind of an open connection, read from the URL its metadata reports; null when unknown.
     */
    public static DBTypeEnum getDbType(Connection conn) {
        try {
            return getDbType(conn.getMetaData().getURL());
        } catch (SQLException e) {
            return null;
        }
    }

    private static DBTypeEnum getDbType(String url) {
        if (url == null || !url.startsWith("jdbc:") || url.indexOf(':', 5) < 0) {
            return null;
        }
        String name = url.substring(5, url.indexOf(':', 5)).toLowerCase();
        switch (name) {
            case "postgresql":
                return DBTypeEnum.pgsql;
            case "kingbase8":
                return DBTypeEnum.kingbase;
            case "informix-sqli":
                return DBTypeEnum.informix;
            default:
                for (DBTypeEnum type : DBTypeEnum.values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
                return null;
        }
    }

    public static String getDriverClass(DBTypeEnum type) {
        switch (type) {
            case hhdb:
                return "org.hhdbsql.Driver";
            case pgsql:
                return "org.postgresql.Driver";
            case mysql:
                return "com.mysql.cj.jdbc.Driver";
            case mariadb:
                return "org.mariadb.jdbc.Driver";
            case oracle:
                return "oracle.jdbc.OracleDriver";
            case sqlserver:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case db2:
                return "com.ibm.db2.jcc.DB2Driver";
            case dm:
                return "dm.jdbc.driver.DmDriver";
            case oscar:
                return "com.oscar.Driver";
            case kingbase:
                return "com.kingbase8.Driver";
            case informix:
                return "com.informix.jdbc.IfxDriver";
            case oceanbase:
                return "com.oceanbase.jdbc.Driver";
            default:
                return null;
        }
    }

    /**
     * The mode of an OceanBase tenant from its login "user@tenant#cluster": Oracle-mode tenants'
     * users are written in upper case (SYS), MySQL-mode ones are not (root).
     */
    public static DBTypeEnum getOceanBaseMode(String user) {
        String name = user.split("@")[0];
        boolean upper = name.equals(name.toUpperCase()) && !name.equals(name.toLowerCase());
        return upper ? DBTypeEnum.oracle : DBTypeEnum.mysql;
    }
}
