/*
 * Builds the SQL Server object tree: for each node it gives the child nodes, the single- and
 * multi-select context menus, and the schema list. Fixed groups are created in code with labels
 * from getLang, while real objects are read through SqlServerDatabase and SqlServerTable, whose
 * rows supply name and id. Object groups under a schema are paged by SqlserverPageQuery using the
 * inherited pageSize. Child types follow their group's type, and table parts rely on schema and
 * table names copied down the tree. The SCHEMA branch reads the inherited versionBean, so that
 * field must be set before a schema is expanded.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.page_query.SqlserverPageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.sqlserver.SqlServerDatabase;
import com.hh.frame.dbobj2.sqlserver.SqlServerTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 数据库树形管理--SQL Server。数据视图：当前数据库、模式组、模式、对象组、对象，表下是列、约束、索引和触发器；
 * 管理视图：数据库、登录名和服务器角色。
 */
public class SqlServerTreeMr extends AbsTreeMr {

    /**
     * Keeps the connection settings in the base class; getChildNodeList reads them back as jdbc.
     */
    public SqlServerTreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        // Returned as is when no branch adds to it, so a leaf gets an empty list rather than null.
        List<TreeMrNode> tms = new ArrayList<>();
        // 没有 case 的类型是叶子，返回空列表
        switch (treeMrNode.getType()) {
            case ROOT:
                // 唯一的子节点是连接所在的数据库
                tms.add(new TreeMrNode(TreeMrUtil.getMysqlDbName(conn, jdbc), TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;
            case ADMIN_ROOT:
                // Three fixed groups with translated labels; their members load only when each
                // group is expanded.
                tms.add(new TreeMrNode(getLang("dbGroup"), TreeMrType.ROOT_DATABASE_GROUP, "Database16.png"));
                tms.add(new TreeMrNode(getLang("loginUserGroup"), TreeMrType.ROOT_USER_GROUP, "profile-icon.png"));
                tms.add(new TreeMrNode(getLang("role"), TreeMrType.ROOT_ROLE_GROUP, "quser.png"));
                break;
            case ROOT_DATABASE_GROUP:
                // Instance-level lists are read with a null schema; each row's name and id become
                // a DATABASE node.
                new SqlServerDatabase(conn, null).getChildList(treeMrNode.getType()).stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.DATABASE, "database.png")).forEach(tms::add);
                break;
            case ROOT_USER_GROUP:
                new SqlServerDatabase(conn, null).getChildList(treeMrNode.getType()).stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.USER, "profile-icon.png")).forEach(tms::add);
                break;
            case ROOT_ROLE_GROUP:
                new SqlServerDatabase(conn, null).getChildList(treeMrNode.getType()).stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.ROLE, "usercollection.png")).forEach(tms::add);
                break;
            // For this node TreeMrNode.getSchemaName returns the node's own name, the database
            // name.
            case ROOT_DATA_MODEL:
                tms.add(new TreeMrNode(getLang("schema"), TreeMrType.DATA_MODEL_SCHEMA_GROUP, "schemaindex.png"));
                break;
            case DATA_MODEL_SCHEMA_GROUP:
                // The same call that getSchemas makes; each row becomes a SCHEMA node named by the
                // schema.
                new SqlServerDatabase(conn, null).getChildList(treeMrNode.getType()).stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.SCHEMA, "schema.png")).forEach(tms::add);
                break;
            case SCHEMA:
                tms.add(new TreeMrNode(getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                tms.add(new TreeMrNode(getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                tms.add(new TreeMrNode(getLang("function"), TreeMrType.FUNCTION_GROUP, "function.png"));
                tms.add(new TreeMrNode(getLang("procedure"), TreeMrType.PROCEDURE_GROUP, "procedure.png"));
                // 序列从 SQL Server 2012（主版本 11）起才有
                if (versionBean.getBigVer() >= 11) {
                    tms.add(new TreeMrNode(getLang("sequence"), TreeMrType.SEQUENCE_GROUP, "sequenceindex.png"));
                }
                break;
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
            case SEQUENCE_GROUP:
                // 按 pageSize 分页，查询把节点直接加进 tms，满页时再加一个 MORE 节点
                SqlserverPageQuery query = new SqlserverPageQuery(jdbc);
                query.setPageSize(pageSize);
                // The group node carries the schema and childSize, so the query resumes after the
                // children already loaded.
                query.getTreeNodes(conn, treeMrNode, tms);
                break;
            case TABLE:
                tms.add(new TreeMrNode(getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                // Constraints get an extra level that only splits them into four kinds;
                // getAttribution has no case for CONSTRAINT_GROUP itself.
                tms.add(new TreeMrNode(getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                tms.add(new TreeMrNode(getLang("triggerGroup"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                break;
            case CONSTRAINT_GROUP:
                tms.add(new TreeMrNode(getLang("check_key_group"), TreeMrType.CHECK_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                break;
            case COLUMN_GROUP:
            case INDEX_GROUP:
            case TRIGGER_GROUP:
            case CHECK_KEY_GROUP:
            case PRIMARY_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case FOREIGN_KEY_GROUP: {
                // 子节点类型是组名去掉 _GROUP；表名和模式名由 getChildNode 从上层带下来
                TreeMrType childType = TreeMrType.valueOf(treeMrNode.getType().name().replace("_GROUP", ""));
                // The four constraint kinds share one icon.
                String icon = childType == TreeMrType.COLUMN ? "column.png" : childType == TreeMrType.INDEX ? "index.png"
                        : childType == TreeMrType.TRIGGER ? "trigger.png" : "constraints.png";
                // The group node supplies the schema and table names it holds from above, so each
                // child row becomes a node of childType.
                new SqlServerTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName()).getChildList(treeMrNode.getType()).stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), childType, icon)).forEach(tms::add);
                break;
            }
        }
        return tms;
    }

    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        // Menus keep the order given; any type without a case gets an empty menu.
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_DATABASE_GROUP:
            case ROOT_USER_GROUP:
            case ROOT_ROLE_GROUP:
            case DATA_MODEL_SCHEMA_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
            case SEQUENCE_GROUP:
            case COLUMN_GROUP:
            case INDEX_GROUP:
            case TRIGGER_GROUP:
            case CHECK_KEY_GROUP:
            case PRIMARY_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case FOREIGN_KEY_GROUP:
                // Every group, the instance-level ones included, offers add, refresh and
                // attributes.
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.REFRESH, EventType.ATTRIBUTE);
            case ROOT_DATA_MODEL:
                // 数据视图里的数据库：备份、还原、清空
                return TreeMrUtil.createMenuList(EventType.BACKUP, EventType.RESTORE, EventType.SEP, EventType.TRUNCATE_DB, EventType.SEP, EventType.REFRESH);
            case SCHEMA:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.SEP, EventType.GEN_DATA, EventType.TRUNCATE, EventType.DELETE, EventType.SEP,
                        EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
            case CONSTRAINT_GROUP:
                // Only refresh here; adding goes through the four constraint subgroups below.
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case USER:
            case ROLE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT, EventType.DELETE, EventType.ATTRIBUTE);
            case TRIGGER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.ATTRIBUTE);
            case DATABASE:
            case INDEX:
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case FOREIGN_KEY:
            case CHECK_KEY:
                // These objects offer only delete and attributes, with no design entry.
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case SEQUENCE:
            case COLUMN:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.RENAME, EventType.ATTRIBUTE);
            default:
                // Called with no entries, the helper returns an empty menu.
                return TreeMrUtil.createMenuList();
        }
    }

    /**
     * 多选时只对可整体删除的对象提供删除。
     */
    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        // Only these six object types offer delete when several nodes are selected; other types
        // get an empty menu.
        switch (treeMrNode.getType()) {
            case TABLE:
            case TRIGGER:
            case VIEW:
            case FUNCTION:
            case PROCEDURE:
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    /**
     * 当前数据库的模式，每行的 schema_name 是模式名；查询失败时打印并返回空列表。
     */
    @Override
    public List<Map<String, String>> getSchemas(Connection conn) {
        List<Map<String, String>> schemas;
        try {
            schemas = new SqlServerDatabase(conn, null).getChildList(TreeMrType.DATA_MODEL_SCHEMA_GROUP);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Adds schema_name to each row in place and leaves name as it was, so the rows the helper
        // returns must be mutable maps.
        schemas.forEach(item -> item.put("schema_name", item.get("name")));
        return schemas;
    }
}
