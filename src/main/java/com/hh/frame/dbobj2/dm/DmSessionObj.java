/*
 * Reads one DM schema object's ALL_OBJECTS row and its DDL. getProp matches owner, name and the
 * kind's object types; getCreateSql calls DBMS_METADATA.GET_DDL and, for kinds that span two
 * object types, first asks getProp which one the object is.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦模式下的一个对象 (视图、物化视图、函数、存储过程、序列、类型、触发器、包).
 */
public class DmSessionObj {
    private final Connection conn;
    private final String schema;
    private final DmSessionEnum type;
    private final String name;

    public DmSessionObj(Connection conn, String schema, DmSessionEnum type, String name) {
        this.conn = conn;
        this.schema = schema;
        this.type = type;
        this.name = name;
    }

    /**
     * 对象的属性 (ALL_OBJECTS): name, owner, type, id, create_time, last_ddl_time, status; 没有该对象时为空.
     */
    public Map<String, String> getProp() throws SQLException {
        String[] types = type.getObjectTypes();
        // Binds owner and name, then one placeholder per object type; for function that is ("S",
        // "F", "FUNCTION", "PROCEDURE") with "in (?, ?)".
        List<Object> params = new ArrayList<>(Arrays.asList(schema, name));
        params.addAll(Arrays.asList(types));
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "select object_name name, owner, object_type type, "
                + "object_id id, created create_time, last_ddl_time, status from all_objects where owner = ? "
                + "and object_name = ? and object_type in (" + String.join(", ", Collections.nCopies(types.length, "?"))
                + ")", params.toArray());
        return row == null ? new LinkedHashMap<>() : row;
    }

    /**
     * 对象的 DDL, 由 DBMS_METADATA.GET_DDL 给出; 没有该对象时为 "".
     */
    public String getCreateSql() throws SQLException {
        String ddlType = type.getDdlType();
        if (ddlType == null) {
            // Function and type kinds cover two object types, so the row's own type decides, e.g.
            // PROCEDURE; no such object leaves it null.
            ddlType = getProp().get("type");
            if (ddlType == null) {
                return "";
            }
        }
        List<String> ddl = SqlQueryUtil.selectOneColumn(conn, "select dbms_metadata.get_ddl(?, ?, ?) from dual",
                ddlType, name, schema);
        // No row or a null result becomes an empty string.
        return ddl.isEmpty() || ddl.get(0) == null ? "" : ddl.get(0);
    }
}
