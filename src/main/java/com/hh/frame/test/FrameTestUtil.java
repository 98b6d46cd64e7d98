package com.hh.frame.test;

import com.hh.frame.common.base.JdbcBean;

/**
 * The connection of the manual test runs, named by system properties: jdbc.url, jdbc.driver,
 * jdbc.user, jdbc.password and jdbc.schema.
 */
public class FrameTestUtil {

    public static JdbcBean getJdbcBean() {
        JdbcBean jdbcBean = new JdbcBean();
        jdbcBean.setDbUrl(System.getProperty("jdbc.url"));
        jdbcBean.setClazz(System.getProperty("jdbc.driver"));
        jdbcBean.setUser(System.getProperty("jdbc.user"));
        jdbcBean.setPassword(System.getProperty("jdbc.password"));
        jdbcBean.setSchema(System.getProperty("jdbc.schema"));
        return jdbcBean;
    }
}
