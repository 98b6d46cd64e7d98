/*
 * Lists the schemas, InnoDB tablespaces and per-schema objects of a MySQL server from
 * information_schema, each row as a string map. getChildList picks a query by object kind and
 * always binds the schema first. When a name is given, it appends an AND filter on that kind's
 * source column and binds the name second. Results are sorted by that same column.
 */
package com.hh.frame.dbobj2.mysql;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MySQL 实例: 库(MySQL 的库即模式)、表空间, 以及库下的表、视图、函数、存储过程、触发器.
 */
public class MysqlDatabase {
    private final Connection conn;

    public MysqlDatabase(Connection conn) {
        this.conn = conn;
    }

    /**
     * 所有库: database_name, charset, collation.
     */
    public List<Map<String, String>> getAllSchema() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT schema_name AS database_name, default_character_set_name AS charset,"
                + " default_collation_name AS collation FROM information_schema.SCHEMATA ORDER BY schema_name");
    }

    /**
     * InnoDB 表空间(5.x 与 MariaDB 的 INNODB_SYS_TABLESPACES).
     */
    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, "SELECT name AS tablespace_name, space AS space_id, row_format, page_size,"
                + " file_size, allocated_size FROM information_schema.INNODB_SYS_TABLESPACES ORDER BY space");
    }

    /**
     * 库 schema 下某类对象的列表, name 不为 null 时只取该对象; 每行的键即属性组的表头.
     */
    public List<Map<String, String>> getChildList(String schema, MysqlSessionEnum type, String name) throws SQLException {
        // nameCol is the source column, not the output alias: views are listed as view_name but
        // filtered and sorted by table_name, because an alias cannot be used in WHERE.
        String sql, nameCol;
        List<Object> params = new ArrayList<>();
        params.add(schema);
        switch (type) {
            case table:
                nameCol = "table_name";
                sql = "SELECT table_name, engine, table_rows, auto_increment, table_collation, create_time, update_time,"
                        + " table_comment AS comment FROM information_schema.TABLES WHERE table_schema = ? AND table_type = 'BASE TABLE'";
                break;
            case view:
                nameCol = "table_name";
                sql = "SELECT table_name AS view_name, check_option, is_updatable, definer, security_type"
                        + " FROM information_schema.VIEWS WHERE table_schema = ?";
                break;
            case function:
                nameCol = "routine_name";
                sql = "SELECT routine_name AS function_name, dtd_identifier AS return_type, is_deterministic, sql_data_access,"
                        + " security_type, definer, created, last_altered, routine_comment AS comment"
                        + " FROM information_schema.ROUTINES WHERE routine_schema = ? AND routine_type = 'FUNCTION'";
                break;
            case procedure:
                nameCol = "routine_name";
                sql = "SELECT routine_name AS procedure_name, is_deterministic, sql_data_access, security_type, definer,"
                        + " created, last_altered, routine_comment AS comment"
                        + " FROM information_schema.ROUTINES WHERE routine_schema = ? AND routine_type = 'PROCEDURE'";
                break;
            case trigger:
                nameCol = "trigger_name";
                sql = "SELECT trigger_name, event_object_table AS table_name, action_timing, event_manipulation,"
                        + " action_order, definer, created FROM information_schema.TRIGGERS WHERE trigger_schema = ?";
                break;
            default:
                throw new IllegalArgumentException(type.name());
        }
        // Every query above already ends with a WHERE on the schema, so the name filter can simply
        // be appended with AND.
        if (name != null) {
            sql += " AND " + nameCol + " = ?";
            params.add(name);
        }
        // For example, the view v1 in schema shop runs ...WHERE table_schema = ? AND table_name =
        // ? ORDER BY table_name with the parameters shop and v1; with a null name, only shop is
        // bound.
        return SqlQueryUtil.selectStrMapList(conn, sql + " ORDER BY " + nameCol, params.toArray());
    }
}
