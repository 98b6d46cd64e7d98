package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * HHDB/PostgreSQL 对象查询用到的公共 SQL.
 */
public class HHdbObjSqlUtil {

    /**
     * 模式的 oid (文本), 模式不存在时为 null. prefix 选 pg_namespace 或 hh_namespace.
     */
    public static String getSchemaId(Connection conn, String schema, HHdbPgsqlPrefixEnum prefix) throws SQLException {
        List<String> ids = SqlQueryUtil.selectOneColumn(conn, String.format("SELECT oid FROM %s_namespace WHERE nspname = ?", prefix.name()), schema);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
