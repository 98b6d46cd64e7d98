/*
 * Serves SQL Server catalog listings through one dispatch: query maps a group type to a catalog
 * SELECT and its parameters. The shared select wraps that SELECT as a derived table, either
 * ordered for a list or filtered by name for one row. getProp maps an object type to its group via
 * groupOf and takes the first row. getCreateSql either assembles DDL from that row (schemas,
 * sequences) or reads the stored module text. select and quote are package-visible and are also
 * used by SqlServerTable.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL Server 库级目录：实例上的数据库、登录名、服务器角色，当前库的模式，以及一个模式下的表、视图、函数、
 * 存储过程和序列（sys.databases、sys.server_principals、sys.schemas、sys.objects、sys.sequences）。
 * 每行都有 name，多数还有 id。
 */
public class SqlServerDatabase {
    private final Connection conn;
    private final String schemaName;

    /**
     * schemaName 只用于模式下的对象，实例级的组可为 null。
     */
    public SqlServerDatabase(Connection conn, String schemaName) {
        this.conn = conn;
        this.schemaName = schemaName;
    }

    /**
     * 组下每个子对象一行，按名称排序；不认识的组给空列表。
     */
    public List<Map<String, String>> getChildList(TreeMrType groupType) throws SQLException {
        // A null name makes select append ORDER BY t.name instead of a WHERE filter.
        return query(groupType, null);
    }

    /**
     * 一个对象（DATABASE、USER、ROLE、SCHEMA、TABLE、VIEW、FUNCTION、PROCEDURE、SEQUENCE）的属性，即它在组里的那一行；
     * 找不到时为空。
     */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        // If no TYPE_GROUP constant exists for the type, valueOf inside groupOf throws
        // IllegalArgumentException. A known group with no match gives an empty list, which becomes
        // an empty map.
        List<Map<String, String>> rows = query(groupOf(type), name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * 模式、序列由目录拼出；视图、函数、存储过程、触发器取 OBJECT_DEFINITION（sys.sql_modules 的定义）。其他类型给 ""。
     */
    public String getCreateSql(TreeMrType type, String name) throws SQLException {
        switch (type) {
            case SCHEMA: {
                Map<String, String> r = getProp(type, name);
                // Rebuilt from the owner column of the schema row: schema sales owned by dbo gives
                // CREATE SCHEMA [sales] AUTHORIZATION [dbo];.
                return r.isEmpty() ? "" : "CREATE SCHEMA " + quote(name) + " AUTHORIZATION " + quote(r.get("owner")) + ";";
            }
            case SEQUENCE: {
                Map<String, String> r = getProp(type, name);
                if (r.isEmpty()) {
                    return "";
                }
                // is_cached other than "1" gives NO CACHE. A cached sequence with a null
                // cache_size gives a bare CACHE, and otherwise the result is CACHE n, e.g.
                // cache_size 50 gives CACHE 50.
                String cache = !"1".equals(r.get("is_cached")) ? " NO CACHE" : r.get("cache_size") == null ? " CACHE" : " CACHE " + r.get("cache_size");
                // Every number arrives as text from the casts in the SEQUENCE_GROUP query and is
                // pasted in verbatim. For example, bigint, start 1, step 1, no cycle and cache 50
                // give ... AS bigint START WITH 1 INCREMENT BY 1 ... NO CYCLE CACHE 50;.
                return "CREATE SEQUENCE " + quote(schemaName) + "." + quote(name) + " AS " + r.get("data_type")
                        + " START WITH " + r.get("start_value") + " INCREMENT BY " + r.get("increment")
                        + " MINVALUE " + r.get("minimum_value") + " MAXVALUE " + r.get("maximum_value")
                        + ("1".equals(r.get("is_cycling")) ? " CYCLE" : " NO CYCLE") + cache + ";";
            }
            case VIEW:
            case FUNCTION:
            case PROCEDURE:
            case TRIGGER: {
                // 加密的模块或无权查看时为 NULL
                Map<String, String> r = SqlQueryUtil.selectOneStrMap(conn, "SELECT OBJECT_DEFINITION(OBJECT_ID(?)) AS definition",
                        quote(schemaName) + "." + quote(name));
                // OBJECT_ID receives the bracket-quoted two-part name, so names containing dots or
                // brackets still resolve. A missing object gives a null id and then a null
                // definition, which is returned as "".
                return r == null || r.get("definition") == null ? "" : r.get("definition");
            }
            default:
                return "";
        }
    }

    private List<Map<String, String>> query(TreeMrType groupType, String name) throws SQLException {
        // Parameters are collected in the order of their placeholders, and select appends the name
        // last to match its trailing WHERE.
        List<Object> params = new ArrayList<>();
        String sql;
        switch (groupType) {
            case ROOT_DATABASE_GROUP:
                // SUSER_SNAME turns the owner SID into a login name. The query is instance-wide,
                // so no parameter is bound.
                sql = "SELECT d.name, d.database_id AS id, SUSER_SNAME(d.owner_sid) AS owner, d.collation_name, d.state_desc AS state, "
                        + "d.recovery_model_desc AS recovery_model, d.compatibility_level, d.create_date AS create_time FROM sys.databases d";
                break;
            case ROOT_USER_GROUP:
                // 登录名：SQL 登录、Windows 登录、Windows 组
                sql = "SELECT p.name, p.principal_id AS id, p.type_desc AS type, p.default_database_name AS default_database, "
                        + "CAST(p.is_disabled AS int) AS is_disabled, p.create_date AS create_time, p.modify_date AS modify_time "
                        + "FROM sys.server_principals p WHERE p.type IN ('S', 'U', 'G')";
                break;
            case ROOT_ROLE_GROUP:
                // SUSER_NAME resolves the owning principal id to a name.
                sql = "SELECT p.name, p.principal_id AS id, SUSER_NAME(p.owning_principal_id) AS owner, p.create_date AS create_time, "
                        + "p.modify_date AS modify_time FROM sys.server_principals p WHERE p.type = 'R'";
                break;
            case DATA_MODEL_SCHEMA_GROUP:
                // The LEFT JOIN keeps schemas whose principal is not found, with a null owner.
                sql = "SELECT s.name, s.schema_id AS id, p.name AS owner FROM sys.schemas s "
                        + "LEFT JOIN sys.database_principals p ON p.principal_id = s.principal_id";
                break;
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
                // 与 SqlserverPageQuery 相同的 sys.objects 类型：U、V、FN（标量函数）、P
                sql = "SELECT o.name, o.object_id AS id, o.type_desc AS type, o.create_date AS create_time, o.modify_date AS modify_time, "
                        + "CAST(ep.value AS nvarchar(4000)) AS comment FROM sys.objects o LEFT JOIN sys.extended_properties ep "
                        + "ON ep.class = 1 AND ep.major_id = o.object_id AND ep.minor_id = 0 AND ep.name = 'MS_Description' "
                        + "WHERE o.schema_id = SCHEMA_ID(?) AND o.type = ?";
                // The schema binds first for SCHEMA_ID(?), and the type code binds second for
                // o.type = ?.
                params.add(schemaName);
                // Gives the type code per group, e.g. VIEW_GROUP gives V; the remaining case,
                // PROCEDURE_GROUP, gives P. Only FN is used for functions, so table-valued
                // function types are not listed.
                params.add(groupType == TreeMrType.TABLE_GROUP ? "U" : groupType == TreeMrType.VIEW_GROUP ? "V"
                        : groupType == TreeMrType.FUNCTION_GROUP ? "FN" : "P");
                break;
            case SEQUENCE_GROUP:
                // SQL Server 2012 起才有 sys.sequences；各值是 sql_variant，转成文本
                sql = "SELECT q.name, q.object_id AS id, TYPE_NAME(q.user_type_id) + CASE WHEN TYPE_NAME(q.user_type_id) IN ('decimal', 'numeric') "
                        + "THEN '(' + CAST(q.precision AS varchar(3)) + ')' ELSE '' END AS data_type, "
                        + "CAST(q.start_value AS nvarchar(40)) AS start_value, CAST(q.increment AS nvarchar(40)) AS increment, "
                        + "CAST(q.minimum_value AS nvarchar(40)) AS minimum_value, CAST(q.maximum_value AS nvarchar(40)) AS maximum_value, "
                        + "CAST(q.is_cycling AS int) AS is_cycling, CAST(q.is_cached AS int) AS is_cached, q.cache_size, "
                        + "CAST(q.current_value AS nvarchar(40)) AS current_value, q.create_date AS create_time, q.modify_date AS modify_time "
                        + "FROM sys.sequences q WHERE q.schema_id = SCHEMA_ID(?)";
                // Binds the schema for SCHEMA_ID(?). data_type gets a (precision) suffix only for
                // decimal and numeric, e.g. decimal with precision 18 gives decimal(18).
                params.add(schemaName);
                break;
            default:
                // Unknown groups return an empty list without touching the database.
                return new ArrayList<>();
        }
        return select(conn, sql, params, name, "name");
    }

    /**
     * 把组的查询包成派生表：不给名称时全部按 order 排序，给名称时只取该行。
     */
    static List<Map<String, String>> select(Connection conn, String sql, List<Object> params, String name, String order) throws SQLException {
        // Appends to the caller's params list, so the name lands after every placeholder already
        // added.
        if (name != null) {
            params.add(name);
        }
        // Wrapping the group query as derived table t lets every group share the same tail
        // regardless of its own WHERE clause. With a null name and order "name", the result is
        // SELECT * FROM (...) t ORDER BY t.name. order is concatenated rather than bound, so it
        // must be a column alias of the inner query.
        return SqlQueryUtil.selectStrMapList(conn, "SELECT * FROM (" + sql + ") t "
                + (name == null ? "ORDER BY t." + order : "WHERE t.name = ?"), params.toArray());
    }

    /**
     * 对象类型所在的组：四个实例/库级类型另有组名，其余为类型名加 _GROUP。
     */
    private static TreeMrType groupOf(TreeMrType type) {
        // The default maps by name, e.g. TABLE to TABLE_GROUP and SEQUENCE to SEQUENCE_GROUP. A
        // type without such a constant makes valueOf throw IllegalArgumentException.
        switch (type) {
            case DATABASE:
                return TreeMrType.ROOT_DATABASE_GROUP;
            case USER:
                return TreeMrType.ROOT_USER_GROUP;
            case ROLE:
                return TreeMrType.ROOT_ROLE_GROUP;
            case SCHEMA:
                return TreeMrType.DATA_MODEL_SCHEMA_GROUP;
            default:
                return TreeMrType.valueOf(type.name() + "_GROUP");
        }
    }

    /**
     * 标识符用 [ ] 引用，内部的 ] 双写。
     */
    static String quote(String name) {
        // For example, a]b becomes [a]]b].
        return "[" + name.replace("]", "]]") + "]";
    }
}
