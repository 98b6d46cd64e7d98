package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ConnUtil {

    /**
     * Opens a connection with the bean's driver class, URL and login.
     */
    public static Connection getConn(JdbcBean jdbcBean) throws SQLException, ClassNotFoundException {
        if (StringUtils.isNotBlank(jdbcBean.getClazz())) {
            Class.forName(jdbcBean.getClazz());
        }
        return DriverManager.getConnection(jdbcBean.getDbUrl(), jdbcBean.getUser(), jdbcBean.getPassword());
    }

    /**
     * Closes the connection; null and errors on closing are ignored.
     */
    public static void close(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException ignored) {
            // nothing left to do with a connection that fails to close
        }
    }
}
