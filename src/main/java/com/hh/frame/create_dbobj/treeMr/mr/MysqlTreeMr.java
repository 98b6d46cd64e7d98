/*
 * Builds the MySQL view of a database browser tree: given one node, it produces that node's child
 * nodes and the context menus to show for it. getChildNodeList switches on the node type. Fixed
 * group nodes are made from localized labels, object lists are read through MysqlDatabase,
 * MysqlUser or MysqlTable, and the four object-group types are paged through MysqlPageQuery.
 * getRightMenu and getMultiRightMenu map a node type to ordered menu entries for single and
 * multiple selection. getSchemas presents MySQL databases as schema rows. The jdbc settings and
 * pageSize used here are inherited from AbsTreeMr.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.page_query.MysqlPageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.mysql.MysqlDatabase;
import com.hh.frame.dbobj2.mysql.MysqlUser;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlTreeMr extends AbsTreeMr {
    /**
     * The connection settings handed to the superclass are read again later, for the ROOT node's
     * label and for building the paged queries.
     */
    public MysqlTreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        List<TreeMrNode> tms = new ArrayList<>();
        switch (treeMrNode.getType()) {
            case ROOT:
                // The configured schema name becomes the label of the single data-model node under
                // ROOT.
                String schema = jdbc.getSchema();
                // Backticks are stripped only when the name starts with one, and then every
                // backtick is removed, so "`shop`" becomes "shop" while "sh`op" stays as it is.
                if (schema.startsWith("`")) {
                    schema = schema.replace("`", "");
                }
                tms.add(new TreeMrNode(schema, TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;
            case ADMIN_ROOT:
                // The admin root offers only the user and database groups.
                tms.add(new TreeMrNode(getLang("userGroup"), TreeMrType.ROOT_USER_GROUP, "usercollection.png"));
                tms.add(new TreeMrNode(getLang("dbGroup"), TreeMrType.ROOT_DATABASE_GROUP, "Database16.png"));
                break;
            case ROOT_DATABASE_GROUP:
                // Each row's "database_name" value becomes one DATABASE node, in the order the
                // rows are returned.
                new MysqlDatabase(conn).getAllSchema().stream().map(item ->
                        new TreeMrNode(item.get("database_name"), TreeMrType.DATABASE, "database.png")).forEach(tms::add);
                break;
            case ROOT_TABLE_SPACE_GROUP:
                // Each row's "tablespace_name" value becomes one TABLE_SPACE node.
                new MysqlDatabase(conn).getAllTableSpace().stream().map(item ->
                        new TreeMrNode(item.get("tablespace_name"), TreeMrType.TABLE_SPACE, "tablespace.png")).forEach(tms::add);
                break;
            case ROOT_USER_GROUP:
                // Each row's "user_name" value becomes one USER node.
                new MysqlUser(conn).getAllUser().stream().map(item ->
                        new TreeMrNode(item.get("user_name"), TreeMrType.USER, "usercollection.png")).forEach(tms::add);
                break;
            case ROOT_DATA_MODEL:
                // Four fixed group nodes, whose types fall through to the paged branch below when
                // they are expanded.
                tms.add(new TreeMrNode(getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                tms.add(new TreeMrNode(getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                tms.add(new TreeMrNode(getLang("function"), TreeMrType.FUNCTION_GROUP, "function.png"));
                tms.add(new TreeMrNode(getLang("procedure"), TreeMrType.PROCEDURE_GROUP, "procedure.png"));
                break;
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
                // All four group types share one paged lookup. The page size must be set before
                // getTreeNodes runs, and the query adds its nodes straight into tms instead of
                // returning them.
                MysqlPageQuery query = new MysqlPageQuery(jdbc);
                query.setPageSize(pageSize);
                query.getTreeNodes(conn, treeMrNode, tms);
                break;
            case TABLE:
                // A table node expands into four fixed sub-groups, each listed on demand by the
                // cases below.
                tms.add(new TreeMrNode(getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                tms.add(new TreeMrNode(getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                tms.add(new TreeMrNode(getLang("triggerGroup"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                break;
            case COLUMN_GROUP:
                // The group node must carry its schema and table name, since the table metadata is
                // looked up by those two values; each row's "column_name" value becomes a COLUMN
                // node.
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllColumn()
                        .stream()
                        .map(item -> new TreeMrNode(item.get("column_name"), TreeMrType.COLUMN, "column.png"))
                        .forEach(tms::add);
                break;
            case CONSTRAINT_GROUP:
                // Only the primary, unique and foreign key groups are created here, each listed by
                // its own case below.
                tms.add(new TreeMrNode(getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                break;
            case CHECK_KEY_GROUP:
                // getSubObjNames returns plain names, so each name is used directly as a node
                // label without a map lookup.
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getSubObjNames(TabObjEnum.CK)
                        .stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.CHECK_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case PRIMARY_KEY_GROUP:
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getSubObjNames(TabObjEnum.PK)
                        .stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.PRIMARY_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case UNIQUE_KEY_GROUP:
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getSubObjNames(TabObjEnum.UK)
                        .stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.UNIQUE_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case FOREIGN_KEY_GROUP:
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getSubObjNames(TabObjEnum.FK)
                        .stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.FOREIGN_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case INDEX_GROUP:
                // Each row's "index_name" value becomes one INDEX node.
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllIndex()
                        .stream()
                        .map(item -> new TreeMrNode(item.get("index_name"), TreeMrType.INDEX, "index.png"))
                        .forEach(tms::add);
                break;
            case TRIGGER_GROUP:
                // Each row's "trigger_name" value becomes one TRIGGER node.
                new MysqlTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllTrigger()
                        .stream()
                        .map(item -> new TreeMrNode(item.get("trigger_name"), TreeMrType.TRIGGER, "trigger.png"))
                        .forEach(tms::add);
                break;
        }
        return tms;
    }

    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_DATABASE_GROUP:
            case ROOT_TABLE_SPACE_GROUP:
            case ROOT_USER_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
            case COLUMN_GROUP:
            case CHECK_KEY_GROUP:
            case PRIMARY_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case FOREIGN_KEY_GROUP:
            case INDEX_GROUP:
            case TRIGGER_GROUP:
            case DATA_MODEL_SCHEMA_GROUP:
                // Every container group gets the same add, refresh and attribute menu, whatever
                // kind of object it holds.
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case ROOT_DATA_MODEL:
                // The data-model node offers whole-database actions, such as backup, restore and
                // truncate, instead of the add menu the groups get.
                return TreeMrUtil.createMenuList(EventType.BACKUP, EventType.RESTORE, EventType.TRUNCATE_DB, EventType.REFRESH);
            case TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.RENAME, EventType.GEN_DATA, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case CONSTRAINT_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case TABLE_SPACE:
            case DATABASE:
            case FOREIGN_KEY:
            case PRIMARY_KEY:
            case CHECK_KEY:
            case UNIQUE_KEY:
            case TRIGGER:
                // Single objects that can only be dropped or inspected share one menu.
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case USER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT, EventType.DELETE, EventType.ATTRIBUTE);
            case SCHEMA:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP, EventType.BACKUP, EventType.RESTORE, EventType.SEP, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case COLUMN:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.RENAME, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case INDEX:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case SEQUENCE:
            case M_VIEW:
            case TYPE:
            case TRIGGER_FUNCTION:
            case SCHEMA:
            case VIEW:
            case FUNCTION:
            case TABLE:
            case DATABASE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public List<Map<String, String>> getSchemas(Connection conn) {
        List<Map<String, String>> schemas;
        try {
            schemas = new MysqlDatabase(conn).getAllSchema();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // MySQL databases serve as schemas; expose each name under "schema_name" as well
        schemas.forEach(item -> item.put("schema_name", item.get("database_name")));
        // The row maps are changed in place, so a row {database_name=shop} is returned as
        // {database_name=shop, schema_name=shop}.
        return schemas;
    }
}
