/*
 * Lists and describes the objects owned by one schema through ALL_ data dictionary views, bound to
 * a connection and an owner at construction. getSql maps each object kind to a query ending in
 * OWNER = ? and to that kind's name column. getChildList appends ORDER BY on that column and
 * getProp appends an equality filter on it, so a property row has the same keys as a list row.
 * getCreateSql asks DBMS_METADATA for DDL, and queryIsVaild reports the status of a package header
 * and body. getRecycleBin picks the USER_ or DBA_ recycle bin view by comparing the owner with the
 * session user.
 */
package com.hh.frame.dbobj2.ora;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 模式 (用户) 下的对象, 读 ALL_ 数据字典视图; DDL 取自 DBMS_METADATA.GET_DDL.
 */
public class OraSchema {
    private final Connection conn;
    /**
     * Bound as-is in every query and compared exactly with USER in getRecycleBin, so it must match
     * the stored case; nothing is upper-cased here.
     */
    private final String owner;

    public OraSchema(Connection conn, String owner) {
        this.conn = conn;
        this.owner = owner;
    }

    /**
     * 模式下某种对象的列表, 每行的键与属性面板该组的表头一致 (物化视图, 函数, 类型, 触发器, 包带 id).
     * 函数与存储过程同列一组.
     */
    public List<Map<String, String>> getChildList(OraSessionEnum kind) throws SQLException {
        String[] sql = getSql(kind);
        // Only the owner is bound. Kinds without a case in getSql, such as packbody and synonym,
        // throw IllegalArgumentException before any query runs.
        return SqlQueryUtil.selectStrMapList(conn, sql[0] + " ORDER BY " + sql[1], owner);
    }

    /** 模式下一个对象的属性, 即其列表行; 不存在时为空 */
    public Map<String, String> getProp(OraSessionEnum kind, String name) throws SQLException {
        String[] sql = getSql(kind);
        // The name filter goes after the query's final OWNER = ?, so parameters bind as owner,
        // then name. For example, kind table with name EMP gives ... T.OWNER = ? AND T.TABLE_NAME
        // = ? with (owner, "EMP").
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql[0] + " AND " + sql[1] + " = ?", owner, name);
        return row == null ? new LinkedHashMap<>() : row;
    }

    /** 对象的 create 语句 */
    public String getCreateSql(OraSessionEnum kind, String name) throws SQLException {
        // GET_DDL takes the object type, name and schema in that order, and getMetaType turns
        // MATERIALIZED VIEW into MATERIALIZED_VIEW. Only the first row of the result is used.
        return SqlQueryUtil.selectOneColumn(conn, "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL", kind.getMetaType(), name, owner).get(0);
    }

    /** 包头与包体的状态: type (PACKAGE 或 PACKAGE BODY), status (VALID 或 INVALID) */
    public List<Map<String, String>> queryIsVaild(String packageName) throws SQLException {
        // Returns up to two rows, one per existing part. A package without a body yields only the
        // PACKAGE row, and an unknown name yields an empty list.
        return SqlQueryUtil.selectStrMapList(conn, "SELECT OBJECT_TYPE AS \"type\", STATUS AS \"status\" FROM ALL_OBJECTS "
                + "WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE IN ('PACKAGE', 'PACKAGE BODY')", owner, packageName);
    }

    /**
     * 模式的回收站. 登录用户自己的读 USER_RECYCLEBIN, 别的用户的读 DBA_RECYCLEBIN (要有读它的权限).
     */
    public List<Map<String, String>> getRecycleBin() throws SQLException {
        String cols = "SELECT OBJECT_NAME AS \"object_name\", ORIGINAL_NAME AS \"original_name\", OPERATION AS \"operation\", "
                + "TYPE AS \"type\", CREATETIME AS \"createtime\", DROPTIME AS \"droptime\" FROM ";
        // The session user is read from the server on each call rather than cached, so the choice
        // follows whoever this connection is logged in as.
        String user = SqlQueryUtil.selectOneColumn(conn, "SELECT USER FROM DUAL").get(0);
        // This is an exact, case-sensitive comparison; an owner given in a different case than
        // USER falls through to DBA_RECYCLEBIN.
        if (user.equals(owner)) {
            // USER_RECYCLEBIN holds only the session user's objects and has no OWNER column, so no
            // owner parameter is bound here.
            return SqlQueryUtil.selectStrMapList(conn, cols + "USER_RECYCLEBIN ORDER BY ORIGINAL_NAME");
        }
        return SqlQueryUtil.selectStrMapList(conn, cols + "DBA_RECYCLEBIN WHERE OWNER = ? ORDER BY ORIGINAL_NAME", owner);
    }

    /** 某种对象的查询 (以 OWNER = ? 结尾) 与其名称列 */
    private static String[] getSql(OraSessionEnum kind) {
        // Each entry is {query ending in OWNER = ?, name column}. The comment views are LEFT
        // JOINed so that objects without a comment still appear, with a null comment.
        switch (kind) {
            case table:
                // NESTED = 'NO' and SECONDARY = 'N' drop nested-table storage and secondary tables
                // of domain indexes; ALL_ALL_TABLES also covers object tables.
                return new String[]{"SELECT T.TABLE_NAME AS \"table_name\", T.OWNER AS \"owner\", T.TABLESPACE_NAME AS \"table_space\", "
                        + "T.NUM_ROWS AS \"num_rows\", T.PARTITIONED AS \"partitioned\", T.TEMPORARY AS \"temporary\", "
                        + "C.COMMENTS AS \"comment\" FROM ALL_ALL_TABLES T "
                        + "LEFT JOIN ALL_TAB_COMMENTS C ON C.OWNER = T.OWNER AND C.TABLE_NAME = T.TABLE_NAME "
                        + "WHERE T.NESTED = 'NO' AND T.SECONDARY = 'N' AND T.OWNER = ?", "T.TABLE_NAME"};
            case view:
                return new String[]{"SELECT V.VIEW_NAME AS \"view_name\", V.OWNER AS \"owner\", C.COMMENTS AS \"comment\" FROM ALL_VIEWS V "
                        + "LEFT JOIN ALL_TAB_COMMENTS C ON C.OWNER = V.OWNER AND C.TABLE_NAME = V.VIEW_NAME WHERE V.OWNER = ?", "V.VIEW_NAME"};
            case mview:
                // The id comes from ALL_OBJECTS through a join filtered to MATERIALIZED VIEW,
                // because the same name also exists there as a TABLE object. The filter keeps one
                // row per materialized view.
                return new String[]{"SELECT O.OBJECT_ID AS \"id\", M.MVIEW_NAME AS \"mview_name\", M.OWNER AS \"owner\", "
                        + "M.REFRESH_MODE AS \"refresh_mode\", M.REFRESH_METHOD AS \"refresh_method\", "
                        + "M.LAST_REFRESH_DATE AS \"last_refresh_date\", C.COMMENTS AS \"comment\" FROM ALL_MVIEWS M "
                        + "LEFT JOIN ALL_OBJECTS O ON O.OWNER = M.OWNER AND O.OBJECT_NAME = M.MVIEW_NAME AND O.OBJECT_TYPE = 'MATERIALIZED VIEW' "
                        + "LEFT JOIN ALL_MVIEW_COMMENTS C ON C.OWNER = M.OWNER AND C.MVIEW_NAME = M.MVIEW_NAME WHERE M.OWNER = ?", "M.MVIEW_NAME"};
            case function:
            case procedure:
                // Both kinds reach this case, so getChildList(function) and
                // getChildList(procedure) return the same combined list, and the type column tells
                // the two apart.
                return new String[]{"SELECT O.OBJECT_ID AS \"id\", O.OBJECT_NAME AS \"function_name\", O.OBJECT_TYPE AS \"type\", "
                        + "O.STATUS AS \"status\", O.CREATED AS \"create_time\", O.LAST_DDL_TIME AS \"last_ddl_time\" FROM ALL_OBJECTS O "
                        + "WHERE O.OBJECT_TYPE IN ('FUNCTION', 'PROCEDURE') AND O.OWNER = ?", "O.OBJECT_NAME"};
            case sequence:
                // ALL_SEQUENCES names its owner column SEQUENCE_OWNER, so the filter uses that
                // column. With caching, LAST_NUMBER is the value written to disk, which is not
                // necessarily the next value handed out.
                return new String[]{"SELECT S.SEQUENCE_NAME AS \"sequence_name\", S.SEQUENCE_OWNER AS \"owner\", S.MIN_VALUE AS \"min_value\", "
                        + "S.MAX_VALUE AS \"max_value\", S.INCREMENT_BY AS \"increment_by\", S.CYCLE_FLAG AS \"cycle_flag\", "
                        + "S.CACHE_SIZE AS \"cache_size\", S.LAST_NUMBER AS \"last_number\" FROM ALL_SEQUENCES S "
                        + "WHERE S.SEQUENCE_OWNER = ?", "S.SEQUENCE_NAME"};
            case type:
                return new String[]{"SELECT O.OBJECT_ID AS \"id\", T.TYPE_NAME AS \"type_name\", T.TYPECODE AS \"type\", T.OWNER AS \"owner\", "
                        + "T.ATTRIBUTES AS \"attributes\", T.METHODS AS \"methods\" FROM ALL_TYPES T "
                        + "LEFT JOIN ALL_OBJECTS O ON O.OWNER = T.OWNER AND O.OBJECT_NAME = T.TYPE_NAME AND O.OBJECT_TYPE = 'TYPE' "
                        + "WHERE T.OWNER = ?", "T.TYPE_NAME"};
            case trigger:
                return new String[]{"SELECT O.OBJECT_ID AS \"id\", T.TRIGGER_NAME AS \"trigger_name\", T.TRIGGER_TYPE AS \"type\", "
                        + "T.OWNER AS \"owner\", T.TABLE_NAME AS \"table_name\", T.TRIGGERING_EVENT AS \"event\", T.STATUS AS \"status\" "
                        + "FROM ALL_TRIGGERS T "
                        + "LEFT JOIN ALL_OBJECTS O ON O.OWNER = T.OWNER AND O.OBJECT_NAME = T.TRIGGER_NAME AND O.OBJECT_TYPE = 'TRIGGER' "
                        + "WHERE T.OWNER = ?", "T.TRIGGER_NAME"};
            case pack:
                // Only package headers are listed here; package bodies have no case and reach the
                // default.
                return new String[]{"SELECT O.OBJECT_ID AS \"id\", O.OBJECT_NAME AS \"package_name\", O.OWNER AS \"owner\", "
                        + "O.STATUS AS \"status\", O.CREATED AS \"create_time\", O.LAST_DDL_TIME AS \"last_ddl_time\" FROM ALL_OBJECTS O "
                        + "WHERE O.OBJECT_TYPE = 'PACKAGE' AND O.OWNER = ?", "O.OBJECT_NAME"};
            default:
                throw new IllegalArgumentException("No list of " + kind);
        }
    }
}
