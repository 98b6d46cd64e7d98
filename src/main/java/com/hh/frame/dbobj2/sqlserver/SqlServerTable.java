/*
 * Reads one SQL Server table's columns, keys, check constraints, indexes and triggers from sys
 * catalog views, and generates DDL from those rows. query builds one SELECT per child group,
 * always binding the quoted [schema].[table] first for OBJECT_ID(?). It then passes that SELECT to
 * SqlServerDatabase.select, which orders it for a list or filters it by name. getCreateSql
 * composes text from the same rows through columnDef, constraint and createIndex. The row keys
 * each helper reads must therefore stay in step with the query aliases.
 */
package com.hh.frame.dbobj2.sqlserver;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL Server 表下的对象：列、主键、唯一键、外键、检查约束、索引和触发器（sys.columns、sys.key_constraints、
 * sys.foreign_keys、sys.check_constraints、sys.indexes、sys.index_columns、sys.triggers），以及它们和表的 DDL。
 * 每行都有 name；约束、索引的列是 [ ] 引用、逗号分隔的列表，可直接用于 DDL。
 */
public class SqlServerTable {
    private final Connection conn;
    private final String schemaName;
    private final String tableName;

    public SqlServerTable(Connection conn, String schemaName, String tableName) {
        this.conn = conn;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /**
     * 组（COLUMN_GROUP、四个键组、INDEX_GROUP、TRIGGER_GROUP）下每个子对象一行；列按位置、其余按名称排序。
     */
    public List<Map<String, String>> getChildList(TreeMrType groupType) throws SQLException {
        return query(groupType, null);
    }

    /**
     * 一个子对象（COLUMN、PRIMARY_KEY、UNIQUE_KEY、FOREIGN_KEY、CHECK_KEY、INDEX、TRIGGER）的属性，即它在组里的那一行；
     * 找不到时为空。
     */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        // Relies on each child type having a matching _GROUP constant, e.g. CHECK_KEY gives
        // CHECK_KEY_GROUP; otherwise valueOf throws IllegalArgumentException. A group that query
        // does not handle gives an empty map.
        List<Map<String, String>> rows = query(TreeMrType.valueOf(type.name() + "_GROUP"), name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * TABLE：CREATE TABLE（列、键和检查约束）加上不属于约束的索引；键：ALTER TABLE ... ADD CONSTRAINT；
     * INDEX：CREATE INDEX，主键或唯一约束的索引给约束的语句。其他类型或找不到时给 ""。
     */
    public String getCreateSql(TreeMrType type, String name) throws SQLException {
        switch (type) {
            case TABLE: {
                // An empty column list means OBJECT_ID found no table or the table shows no
                // columns, and no statement is built.
                List<Map<String, String>> columns = getChildList(TreeMrType.COLUMN_GROUP);
                if (columns.isEmpty()) {
                    return "";
                }
                StringBuilder sb = new StringBuilder("CREATE TABLE ").append(fullName()).append(" (");
                // The first item is preceded only by a newline and indent, and later items by a
                // comma, newline and indent, so no trailing comma is emitted.
                String sep = "\n    ";
                for (Map<String, String> c : columns) {
                    sb.append(sep).append(columnDef(c));
                    sep = ",\n    ";
                }
                // Constraints are appended inline after the columns in the order primary, unique,
                // check, foreign; each group is a separate query.
                for (TreeMrType group : new TreeMrType[]{TreeMrType.PRIMARY_KEY_GROUP, TreeMrType.UNIQUE_KEY_GROUP,
                        TreeMrType.CHECK_KEY_GROUP, TreeMrType.FOREIGN_KEY_GROUP}) {
                    for (Map<String, String> k : getChildList(group)) {
                        sb.append(sep).append(constraint(group, k));
                    }
                }
                // Closes the table before the index statements, which follow as separate CREATE
                // INDEX lines.
                sb.append("\n);");
                for (Map<String, String> i : getChildList(TreeMrType.INDEX_GROUP)) {
                    // Indexes backing a primary or unique key are already written as constraint
                    // clauses, so only standalone indexes are added.
                    if (!"1".equals(i.get("is_primary_key")) && !"1".equals(i.get("is_unique_constraint"))) {
                        sb.append("\n").append(createIndex(i));
                    }
                }
                return sb.toString();
            }
            case INDEX: {
                Map<String, String> i = getProp(type, name);
                if (i.isEmpty()) {
                    return "";
                }
                // 约束的索引与约束同名
                if ("1".equals(i.get("is_primary_key"))) {
                    // Recurses under the same name into the key branch, so the result is ALTER
                    // TABLE ... ADD CONSTRAINT rather than CREATE INDEX.
                    return getCreateSql(TreeMrType.PRIMARY_KEY, name);
                }
                // A unique-constraint index likewise becomes the UNIQUE constraint statement.
                // Other indexes, including plain unique ones, go through createIndex.
                return "1".equals(i.get("is_unique_constraint")) ? getCreateSql(TreeMrType.UNIQUE_KEY, name) : createIndex(i);
            }
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case FOREIGN_KEY:
            case CHECK_KEY: {
                Map<String, String> k = getProp(type, name);
                // Maps the type to its group for constraint(), e.g. FOREIGN_KEY gives ALTER TABLE
                // [dbo].[t] ADD CONSTRAINT [fk] FOREIGN KEY (...) REFERENCES ...;.
                return k.isEmpty() ? "" : "ALTER TABLE " + fullName() + " ADD " + constraint(TreeMrType.valueOf(type.name() + "_GROUP"), k) + ";";
            }
            default:
                return "";
        }
    }

    private List<Map<String, String>> query(TreeMrType groupType, String name) throws SQLException {
        List<Object> params = new ArrayList<>();
        // OBJECT_ID 的参数是引用后的 [模式].[表]
        params.add(fullName());
        String sql;
        switch (groupType) {
            case COLUMN_GROUP:
                // data_type rebuilds the declared type. max_length is in bytes, so nvarchar and
                // nchar halve it (nvarchar(50) has max_length 100), and -1 becomes max. decimal
                // shows (precision, scale), while datetime2, time and datetimeoffset show (scale).
                // identity_spec, default_value and computed are null when their left joins find
                // nothing, since + with a null operand gives null.
                sql = "SELECT c.name, c.column_id, ty.name + CASE "
                        + "WHEN ty.name IN ('varchar', 'char', 'varbinary', 'binary') THEN '(' + CASE WHEN c.max_length = -1 THEN 'max' ELSE CAST(c.max_length AS varchar(5)) END + ')' "
                        + "WHEN ty.name IN ('nvarchar', 'nchar') THEN '(' + CASE WHEN c.max_length = -1 THEN 'max' ELSE CAST(c.max_length / 2 AS varchar(5)) END + ')' "
                        + "WHEN ty.name IN ('decimal', 'numeric') THEN '(' + CAST(c.precision AS varchar(3)) + ', ' + CAST(c.scale AS varchar(3)) + ')' "
                        + "WHEN ty.name IN ('datetime2', 'time', 'datetimeoffset') THEN '(' + CAST(c.scale AS varchar(3)) + ')' ELSE '' END AS data_type, "
                        + "CAST(c.is_nullable AS int) AS is_nullable, "
                        + "'IDENTITY(' + CAST(ic.seed_value AS nvarchar(40)) + ', ' + CAST(ic.increment_value AS nvarchar(40)) + ')' AS identity_spec, "
                        + "dc.definition AS default_value, cc.definition + CASE WHEN cc.is_persisted = 1 THEN ' PERSISTED' ELSE '' END AS computed, "
                        + "c.collation_name, CAST(ep.value AS nvarchar(4000)) AS comment "
                        + "FROM sys.columns c JOIN sys.types ty ON ty.user_type_id = c.user_type_id "
                        + "LEFT JOIN sys.identity_columns ic ON ic.object_id = c.object_id AND ic.column_id = c.column_id "
                        + "LEFT JOIN sys.default_constraints dc ON dc.object_id = c.default_object_id "
                        + "LEFT JOIN sys.computed_columns cc ON cc.object_id = c.object_id AND cc.column_id = c.column_id "
                        + "LEFT JOIN sys.extended_properties ep ON ep.class = 1 AND ep.major_id = c.object_id AND ep.minor_id = c.column_id "
                        + "AND ep.name = 'MS_Description' WHERE c.object_id = OBJECT_ID(?)";
                // Columns are returned directly, ordered by column_id, so CREATE TABLE keeps the
                // table's column order.
                return SqlServerDatabase.select(conn, sql, params, name, "column_id");
            case PRIMARY_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
                // type 是所用索引的 CLUSTERED / NONCLUSTERED
                sql = "SELECT k.name, k.object_id AS id, i.type_desc AS type, " + indexColumns(0) + " AS column_name, "
                        + "k.create_date AS create_time, k.modify_date AS modify_time FROM sys.key_constraints k "
                        + "JOIN sys.indexes i ON i.object_id = k.parent_object_id AND i.index_id = k.unique_index_id "
                        + "WHERE k.parent_object_id = OBJECT_ID(?) AND k.type = ?";
                // Second parameter, after the OBJECT_ID one: the sys.key_constraints type code
                // that TabObjEnum gives for PK or UK on sqlserver.
                params.add(TabObjEnum.getDBTypeName(groupType == TreeMrType.PRIMARY_KEY_GROUP ? TabObjEnum.PK : TabObjEnum.UK, DBTypeEnum.sqlserver));
                break;
            case FOREIGN_KEY_GROUP:
                // column_name and referenced_column use the same order by constraint_column_id, so
                // the nth local column pairs with the nth referenced one, e.g. ([a], [b])
                // referencing [dbo].[p] ([x], [y]). referenced_table is already bracket-quoted for
                // REFERENCES.
                sql = "SELECT f.name, f.object_id AS id, "
                        + agg("QUOTENAME(COL_NAME(fc.parent_object_id, fc.parent_column_id))", "sys.foreign_key_columns fc WHERE fc.constraint_object_id = f.object_id ORDER BY fc.constraint_column_id")
                        + " AS column_name, QUOTENAME(OBJECT_SCHEMA_NAME(f.referenced_object_id)) + '.' + QUOTENAME(OBJECT_NAME(f.referenced_object_id)) AS referenced_table, "
                        + agg("QUOTENAME(COL_NAME(fc.referenced_object_id, fc.referenced_column_id))", "sys.foreign_key_columns fc WHERE fc.constraint_object_id = f.object_id ORDER BY fc.constraint_column_id")
                        + " AS referenced_column, f.delete_referential_action_desc AS delete_action, f.update_referential_action_desc AS update_action, "
                        + "CAST(f.is_disabled AS int) AS is_disabled, f.create_date AS create_time, f.modify_date AS modify_time "
                        + "FROM sys.foreign_keys f WHERE f.parent_object_id = OBJECT_ID(?)";
                break;
            // Table-level checks have parent_column_id 0, for which COL_NAME returns null.
            case CHECK_KEY_GROUP:
                // 列级检查约束才有 column_name
                sql = "SELECT k.name, k.object_id AS id, COL_NAME(k.parent_object_id, k.parent_column_id) AS column_name, k.definition, "
                        + "CAST(k.is_disabled AS int) AS is_disabled, k.create_date AS create_time, k.modify_date AS modify_time "
                        + "FROM sys.check_constraints k WHERE k.parent_object_id = OBJECT_ID(?)";
                break;
            // is_hypothetical = 0 drops hypothetical indexes. Key columns carry DESC when
            // descending, included columns come as a separate list, and filter_definition is null
            // for unfiltered indexes.
            case INDEX_GROUP:
                // index_id 0 是堆，不是索引
                sql = "SELECT i.name, i.index_id AS id, i.type_desc AS type, CAST(i.is_unique AS int) AS is_unique, "
                        + "CAST(i.is_primary_key AS int) AS is_primary_key, CAST(i.is_unique_constraint AS int) AS is_unique_constraint, "
                        + indexColumns(0) + " AS column_name, " + indexColumns(1) + " AS include_column, i.filter_definition "
                        + "FROM sys.indexes i WHERE i.object_id = OBJECT_ID(?) AND i.index_id > 0 AND i.is_hypothetical = 0";
                break;
            case TRIGGER_GROUP:
                // event joins the trigger's event names, e.g. INSERT, UPDATE, ordered by event
                // type code.
                sql = "SELECT r.name, r.object_id AS id, " + agg("e.type_desc", "sys.trigger_events e WHERE e.object_id = r.object_id ORDER BY e.type")
                        + " AS event, CAST(r.is_instead_of_trigger AS int) AS is_instead_of_trigger, CAST(r.is_disabled AS int) AS is_disabled, "
                        + "r.create_date AS create_time, r.modify_date AS modify_time FROM sys.triggers r WHERE r.parent_id = OBJECT_ID(?)";
                break;
            default:
                return new ArrayList<>();
        }
        // Every group other than columns sorts by name through the shared select.
        return SqlServerDatabase.select(conn, sql, params, name, "name");
    }

    /**
     * 逗号连接子查询各行的 expr（FOR XML PATH，SQL Server 2005 起可用）。
     */
    private static String agg(String expr, String fromWhereOrder) {
        // FOR XML PATH('') concatenates the rows, each prefixed with ', '. TYPE with .value turns
        // XML entities such as &amp; back into text, and STUFF removes the leading ', '. For
        // example, rows [a] and [b] give ', [a], [b]' and then '[a], [b]'. No rows gives null.
        return "STUFF((SELECT ', ' + " + expr + " FROM " + fromWhereOrder + " FOR XML PATH(''), TYPE).value('.', 'nvarchar(max)'), 1, 2, '')";
    }

    /**
     * 索引 i 的键列（included 为 0，降序的带 DESC）或包含列（included 为 1）。
     */
    private static String indexColumns(int included) {
        // Refers to alias i of the outer query, so both callers select from sys.indexes as i. Key
        // columns a ascending and b descending give [a], [b] DESC. Included columns have
        // key_ordinal 0, so index_column_id orders them.
        return agg("QUOTENAME(c.name)" + (included == 0 ? " + CASE WHEN ic.is_descending_key = 1 THEN ' DESC' ELSE '' END" : ""),
                "sys.index_columns ic JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id "
                        + "WHERE ic.object_id = i.object_id AND ic.index_id = i.index_id AND ic.is_included_column = " + included
                        + " ORDER BY ic.key_ordinal, ic.index_column_id");
    }

    private static String columnDef(Map<String, String> c) {
        // A computed column emits only name AS expression; type, collation, nullability, identity
        // and default are skipped for it.
        String def = SqlServerDatabase.quote(c.get("name")) + " ";
        if (c.get("computed") != null) {
            return def + "AS " + c.get("computed");
        }
        def += c.get("data_type");
        if (c.get("collation_name") != null) {
            def += " COLLATE " + c.get("collation_name");
        }
        // is_nullable arrives as the text of an int cast, so "1" means nullable.
        def += "1".equals(c.get("is_nullable")) ? " NULL" : " NOT NULL";
        if (c.get("identity_spec") != null) {
            def += " " + c.get("identity_spec");
        }
        // default_value is the stored definition, appended after DEFAULT as it is, e.g. [qty] int
        // NOT NULL DEFAULT ((0)).
        return c.get("default_value") == null ? def : def + " DEFAULT " + c.get("default_value");
    }

    private static String constraint(TreeMrType groupType, Map<String, String> k) {
        // For keys, type is the backing index's type_desc, e.g. CONSTRAINT [pk_t] PRIMARY KEY
        // CLUSTERED ([id]).
        String head = "CONSTRAINT " + SqlServerDatabase.quote(k.get("name")) + " ";
        switch (groupType) {
            case PRIMARY_KEY_GROUP:
                return head + "PRIMARY KEY " + k.get("type") + " (" + k.get("column_name") + ")";
            case UNIQUE_KEY_GROUP:
                return head + "UNIQUE " + k.get("type") + " (" + k.get("column_name") + ")";
            case CHECK_KEY_GROUP:
                // definition 自带括号
                return head + "CHECK " + k.get("definition");
            // Every group other than primary, unique and check is written as a foreign key.
            default:
                // NO_ACTION、SET_NULL、SET_DEFAULT 写作 NO ACTION、SET NULL、SET DEFAULT
                return head + "FOREIGN KEY (" + k.get("column_name") + ") REFERENCES " + k.get("referenced_table")
                        + " (" + k.get("referenced_column") + ") ON DELETE " + k.get("delete_action").replace('_', ' ')
                        + " ON UPDATE " + k.get("update_action").replace('_', ' ');
        }
    }

    private String createIndex(Map<String, String> i) {
        // type is the index's type_desc, e.g. NONCLUSTERED gives CREATE UNIQUE NONCLUSTERED INDEX
        // [ix] ON [dbo].[t] ([a], [b] DESC).
        String sql = "CREATE " + ("1".equals(i.get("is_unique")) ? "UNIQUE " : "") + i.get("type") + " INDEX "
                + SqlServerDatabase.quote(i.get("name")) + " ON " + fullName() + " (" + i.get("column_name") + ")";
        // INCLUDE and WHERE are added only when the row has included columns or a filter
        // definition.
        if (i.get("include_column") != null) {
            sql += " INCLUDE (" + i.get("include_column") + ")";
        }
        return (i.get("filter_definition") == null ? sql : sql + " WHERE " + i.get("filter_definition")) + ";";
    }

    private String fullName() {
        // This quoted two-part name serves both as the OBJECT_ID parameter in every query and as
        // the table name in generated DDL.
        return SqlServerDatabase.quote(schemaName) + "." + SqlServerDatabase.quote(tableName);
    }
}
