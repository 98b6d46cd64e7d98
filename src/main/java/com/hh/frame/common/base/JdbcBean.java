/*
 * Mutable holder of connection settings with no checks on them; ConnUtil.getConn reads the driver
 * class, URL, user and password from it, and DriverUtil reads the database kind from dbUrl.
 */
package com.hh.frame.common.base;

/**
 * What a connection is made from: URL, driver class, login and the schema the user works in.
 */
public class JdbcBean {
    private String dbUrl;
    /**
     * Driver class name; ConnUtil.getConn loads it only when it is not blank.
     */
    private String clazz;
    private String user;
    private String password;
    /**
     * Not used by ConnUtil.getConn when it opens the connection.
     */
    private String schema;

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
