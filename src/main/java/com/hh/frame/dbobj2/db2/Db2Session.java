/*
 * Lists the sorted names of one kind of object in a DB2 schema.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * DB2 一个模式下的对象
 */
public class Db2Session {
    private final Connection conn;
    private final String schema;

    public Db2Session(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 该模式下某一种对象的名称，按名称排序
     */
    public List<String> getSubObjNames(Db2SessionEnum kind) throws SQLException {
        // %1$s reuses the name column for ORDER BY; for view this reads SELECT VIEWNAME FROM
        // SYSCAT.VIEWS WHERE VIEWSCHEMA = ? ORDER BY VIEWNAME.
        return SqlQueryUtil.selectOneColumn(conn, String.format("SELECT %s%s ORDER BY %1$s", kind.nameCol, kind.from()), schema);
    }
}
