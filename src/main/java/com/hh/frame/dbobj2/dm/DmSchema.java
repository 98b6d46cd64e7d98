/*
 * Gives one DM schema's object lists, properties and CREATE SCHEMA statement. getChildList picks
 * one catalog query per DmSessionEnum kind, each bound to the schema name and ordered by object
 * name; getProp reads the schema's own SYSOBJECTS row, and getCreateSql builds on getProp. quote
 * also wraps the identifiers in the generated DDL.
 */
package com.hh.frame.dbobj2.dm;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦的一个模式及其下的对象.
 */
public class DmSchema {
    /** 模式的 SYSOBJECTS 条目 ID, 物化视图 (USER_MVIEWS.SCHID) 以它归属模式 */
    private static final String SCH_ID = "(select object_id from all_objects where object_name = ? and object_type = 'SCH')";
    private final Connection conn;
    private final String schema;

    public DmSchema(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    /**
     * 标识符加双引号, 其中的双引号重写一次.
     */
    public static String quote(String name) {
        // e.g. a"b becomes "a""b", so the name stays one quoted identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * 模式下某一种对象的列表, 各行的键与属性面板该组的表头一致 (树另读其中的 id).
     */
    public List<Map<String, String>> getChildList(DmSessionEnum type) throws SQLException {
        switch (type) {
            case table:
                // The left join keeps tables without a comment, their comment then null.
                return SqlQueryUtil.selectStrMapList(conn, "select t.table_name, t.owner, t.tablespace_name table_space, "
                        + "c.comments \"comment\" from all_tables t left join all_tab_comments c "
                        + "on c.owner = t.owner and c.table_name = t.table_name where t.owner = ? order by t.table_name", schema);
            // Views and materialized views share the ALL_VIEWS query; only the alias of the name
            // column and whether the USER_MVIEWS check is negated differ. The schema is bound
            // twice, for v.owner and inside SCH_ID.
            case view:
            case mview:
                // 与树的视图页相同: USER_MVIEWS 中有的是物化视图, 其余是视图
                return SqlQueryUtil.selectStrMapList(conn, "select o.object_id id, v.view_name "
                        + (type == DmSessionEnum.view ? "view_name" : "mview_name")
                        + ", v.owner, c.comments \"comment\" from all_views v "
                        + "join all_objects o on o.owner = v.owner and o.object_name = v.view_name and o.object_type = 'VIEW' "
                        + "left join all_tab_comments c on c.owner = v.owner and c.table_name = v.view_name "
                        + "where v.owner = ? and " + (type == DmSessionEnum.view ? "not " : "")
                        + "exists (select 1 from user_mviews b where b.schid in " + SCH_ID + " and b.mview_name = v.view_name) "
                        + "order by v.view_name", schema, schema);
            case trigger:
                // Only triggers whose ALL_OBJECTS entry has generated = 'N' are listed, and the
                // join supplies their object id.
                return SqlQueryUtil.selectStrMapList(conn, "select o.object_id id, t.trigger_name, t.trigger_type type, "
                        + "t.owner, t.table_name from all_triggers t join all_objects o on o.owner = t.owner "
                        + "and o.object_name = t.trigger_name and o.object_type = 'TRIGGER' and o.generated = 'N' "
                        + "where t.owner = ? order by t.trigger_name", schema);
            case sequence:
                return SqlQueryUtil.selectStrMapList(conn, "select sequence_name, sequence_owner owner from all_sequences "
                        + "where sequence_owner = ? order by sequence_name", schema);
            // Functions and procedures share one group; the type key tells them apart.
            case function:
                return SqlQueryUtil.selectStrMapList(conn, "select object_name function_name, object_type type "
                        + "from all_objects where owner = ? and object_type in ('FUNCTION', 'PROCEDURE') order by object_name", schema);
            // CLASS and TYPE objects likewise share one group.
            case type:
                return SqlQueryUtil.selectStrMapList(conn, "select object_id id, object_name type_name, object_type type, owner "
                        + "from all_objects where owner = ? and object_type in ('CLASS', 'TYPE') order by object_name", schema);
            // Every other DmSessionEnum kind has its own case, so only pack reaches here.
            default: // pack
                return SqlQueryUtil.selectStrMapList(conn, "select object_id id, object_name package_name, owner, "
                        + "created create_time, last_ddl_time from all_objects where owner = ? and object_type = 'PACKAGE' "
                        + "order by object_name", schema);
        }
    }

    /**
     * 模式的属性: schema_name, id, owner, create_time.
     */
    public Map<String, String> getProp() throws SQLException {
        // The owner is the SYSOBJECTS entry whose id is the schema's pid; the left join keeps the
        // schema row when there is none, leaving owner null.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, "select s.name schema_name, s.id, u.name owner, "
                + "s.crtdate create_time from sysobjects s left join sysobjects u on u.id = s.pid "
                + "where s.type$ = 'SCH' and s.name = ?", schema);
        return row == null ? new LinkedHashMap<>() : row;
    }

    /**
     * 模式的建立语句, 带其所有者.
     */
    public String getCreateSql() throws SQLException {
        Map<String, String> prop = getProp();
        // An unknown schema gives an empty string.
        if (prop.isEmpty()) {
            return "";
        }
        String owner = prop.get("owner");
        // e.g. schema S1 owned by U1 gives CREATE SCHEMA "S1" AUTHORIZATION "U1"; without an owner
        // just CREATE SCHEMA "S1";
        return "CREATE SCHEMA " + quote(schema) + (owner == null ? "" : " AUTHORIZATION " + quote(owner)) + ";";
    }
}
