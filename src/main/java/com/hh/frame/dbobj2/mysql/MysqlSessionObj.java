/*
 * Fetches one object's DDL by running SHOW CREATE with the enum's keyword and the backtick-quoted
 * schema and name, then reading the enum's column from the result row. A null row gives "" instead
 * of an exception.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * MySQL 库中的一个对象(函数、存储过程、视图、触发器、表).
 */
public class MysqlSessionObj {
    private final Connection conn;
    private final String schema;
    private final MysqlSessionEnum type;
    private final String name;

    public MysqlSessionObj(Connection conn, String schema, MysqlSessionEnum type, String name) {
        this.conn = conn;
        this.schema = schema;
        this.type = type;
        this.name = name;
    }

    /**
     * 对象的 DDL, 即 SHOW CREATE 给出的文本.
     */
    public String getCreateSql() throws SQLException {
        String sql = "SHOW CREATE " + type.getKeyword() + " " + quote(schema) + "." + quote(name);
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql);
        return row == null ? "" : row.get(type.getColumn());
    }

    /**
     * Doubles any embedded backtick: a`b becomes `a``b`.
     */
    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
