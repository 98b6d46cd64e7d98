package com.hh.frame.create_dbobj;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;

/**
 * The local servers the tests run on: MariaDB (through MySQL's driver), PostgreSQL and the HHDB
 * stand-in on it, reached at 127.0.0.1 unless test.db.host says otherwise.
 */
public class TestDb {
    public static final String HOST = System.getProperty("test.db.host", "127.0.0.1");

    public static JdbcBean mysql(String database) {
        return bean(DBTypeEnum.mysql, "jdbc:mysql://" + HOST + ":3306/" + database + "?useSSL=false&allowPublicKeyRetrieval=true", "root", database);
    }

    public static JdbcBean pgsql(String database) {
        return bean(DBTypeEnum.pgsql, "jdbc:postgresql://" + HOST + ":5432/" + database, "root", "public");
    }

    /** The HHDB stand-in: database hhdb on the PostgreSQL server, through stubs/' driver. */
    public static JdbcBean hhdb() {
        return bean(DBTypeEnum.hhdb, "jdbc:hhdb://" + HOST + ":5432/hhdb", "root", "public");
    }

    public static JdbcBean bean(DBTypeEnum type, String url, String user, String schema) {
        JdbcBean jdbcBean = new JdbcBean();
        jdbcBean.setDbUrl(url);
        jdbcBean.setClazz(DriverUtil.getDriverClass(type));
        jdbcBean.setUser(user);
        jdbcBean.setPassword("");
        jdbcBean.setSchema(schema);
        return jdbcBean;
    }

    public static Connection conn(JdbcBean jdbcBean) throws Exception {
        return ConnUtil.getConn(jdbcBean);
    }
}
