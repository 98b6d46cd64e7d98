/*
 * Expands the tree for Db2 and gives each node type its menus. ROOT leads to a server node, then
 * to a schema group, then to schemas, and each schema splits into fixed object groups. A table
 * splits into column, constraint and index groups, and constraints split further into four key
 * groups. ADMIN_ROOT leads instead to tablespaces and roles. Table, view, sequence, function and
 * procedure groups are loaded in pages through Db2PageQuery. Triggers, columns, indexes and keys
 * are listed whole from catalog helpers, keyed by the schema and table names held on the node
 * being expanded.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.page_query.Db2PageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.db2.Db2Database;
import com.hh.frame.dbobj2.db2.Db2Role;
import com.hh.frame.dbobj2.db2.Db2Session;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.db2.Db2Tablespace;
import com.hh.frame.dbobj2.db2.tab.Db2Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Db2 treemr对象
 */
public class Db2TreeMr extends AbsTreeMr {

    public Db2TreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        // Types without a case, such as TABLE_SPACE, ROLE, TRIGGER or COLUMN, return this empty
        // list, so they have no children.
        List<TreeMrNode> nodeList = new ArrayList<>();
        // Read once and used by the trigger, column, index and key branches;
        // AbsTreeMr.getChildNode fills these names on children from their parent.
        String schema = treeMrNode.getSchemaName();
        switch (treeMrNode.getType()) {
            case ROOT:
                // ROOT always yields exactly one node, named after the Db2 server, and schema
                // browsing starts below it.
                nodeList.add(new TreeMrNode(TreeMrUtil.getDb2ServerName(jdbc), TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;
            case ADMIN_ROOT:
                nodeList.add(new TreeMrNode(this.getLang("tableSpaceGroup"), TreeMrType.ROOT_TABLE_SPACE_GROUP, "tablespace.png"));
                nodeList.add(new TreeMrNode(this.getLang("role"), TreeMrType.ROOT_ROLE_GROUP, "quser.png"));
                break;
            case ROOT_ROLE_GROUP:
                // Each row's role_name is trimmed of surrounding spaces before it becomes the
                // label, so the label is the bare name.
                new Db2Role(conn).getAllRole().stream().map(item -> new TreeMrNode(item.get("role_name").trim(), TreeMrType.ROLE, "usercollection.png")).forEach(nodeList::add);
                break;
            case ROOT_TABLE_SPACE_GROUP:
                new Db2Tablespace(conn).getAllTablespace().stream().map(item -> new TreeMrNode(item.get("tablespace_name").trim(), TreeMrType.TABLE_SPACE, "tablespace.png")).forEach(nodeList::add);
                break;
            case ROOT_DATA_MODEL:
                // An extra grouping level sits between the server node and the schemas.
                nodeList.add(new TreeMrNode(this.getLang("schema"), TreeMrType.DATA_MODEL_SCHEMA_GROUP, "schemaindex.png"));
                break;
            case DATA_MODEL_SCHEMA_GROUP:
                new Db2Database(conn).getAllSchema().stream().map(item -> new TreeMrNode(item.get("schema_name").trim(), TreeMrType.SCHEMA, "schema.png")).forEach(nodeList::add);
                break;
            case SCHEMA:
                // These six groups are only labels; their contents are queried when each group is
                // expanded in turn.
                nodeList.add(new TreeMrNode(this.getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                nodeList.add(new TreeMrNode(this.getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                nodeList.add(new TreeMrNode(this.getLang("function"), TreeMrType.FUNCTION_GROUP, "function.png"));
                nodeList.add(new TreeMrNode(this.getLang("procedure"), TreeMrType.PROCEDURE_GROUP, "procedure.png"));
                nodeList.add(new TreeMrNode(this.getLang("triggerGroup"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                nodeList.add(new TreeMrNode(this.getLang("sequence"), TreeMrType.SEQUENCE_GROUP, "sequenceindex.png"));
                break;
            case TABLE_GROUP:
            case VIEW_GROUP:
            case SEQUENCE_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
                // A new paged query is built on each expansion with the current pageSize, and it
                // appends its nodes straight into nodeList rather than returning them.
                Db2PageQuery query = new Db2PageQuery(jdbc);
                query.setPageSize(pageSize);
                query.getTreeNodes(conn, treeMrNode, nodeList);
                break;
            case TRIGGER_GROUP:
                // Triggers are listed for the whole schema, not per table, and are not paged.
                new Db2Session(conn, schema).getSubObjNames(Db2SessionEnum.trigger).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.TRIGGER, "trigger.png")).forEach(nodeList::add);
                break;
            case TABLE:
                nodeList.add(new TreeMrNode(this.getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                nodeList.add(new TreeMrNode(this.getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(this.getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                break;
            case COLUMN_GROUP:
                // Columns need both the schema and table name on the group node; these come from
                // the TABLE node above it through getChildNode.
                new Db2Table(conn, schema, treeMrNode.getTableName()).getSubObjNames(TabObjEnum.COLUMN).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.COLUMN, "column.png")).forEach(nodeList::add);
                break;
            case CONSTRAINT_GROUP:
                // Constraints are split into four fixed subgroups, and each subgroup runs its own
                // query when it is expanded.
                nodeList.add(new TreeMrNode(this.getLang("check_key_group"), TreeMrType.CHECK_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(this.getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(this.getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(this.getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                break;
            case INDEX_GROUP:
                new Db2Table(conn, schema, treeMrNode.getTableName()).getSubObjNames(TabObjEnum.INDEX).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.INDEX, "index.png")).forEach(nodeList::add);
                break;
            case PRIMARY_KEY_GROUP:
                new Db2Table(conn, schema, treeMrNode.getTableName()).getSubObjNames(TabObjEnum.PK).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.PRIMARY_KEY, "constraints.png")).forEach(nodeList::add);
                break;
            case FOREIGN_KEY_GROUP:
                new Db2Table(conn, schema, treeMrNode.getTableName()).getSubObjNames(TabObjEnum.FK).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.FOREIGN_KEY, "constraints.png")).forEach(nodeList::add);
                break;
            case CHECK_KEY_GROUP:
                new Db2Table(conn, schema, treeMrNode.getTableName()).getSubObjNames(TabObjEnum.CK).stream().map(item -> new TreeMrNode(item.trim(), TreeMrType.CHECK_KEY, "constraints.png")).forEach(nodeList::add);
                break;
            case UNIQUE_KEY_GROUP:
                // Unique keys use a different Db2Table class from the one imported, and they are
                // read as rows through getAllConstraint with the group's type, taking
                // constraint_name from each row.
                new com.hh.frame.dbobj2.db2.Db2Table(conn, schema, treeMrNode.getTableName()).getAllConstraint(treeMrNode.getType()).stream().map(item -> new TreeMrNode(item.get("constraint_name").trim(), TreeMrType.UNIQUE_KEY, "constraints.png")).forEach(nodeList::add);
                break;
        }
        return nodeList;
    }

    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        // The switch also covers types this class never creates, such as USER, EXTENSION and the
        // partition types; any type not listed gets an empty menu.
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
                // The two roots offer only the attribute action.
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_ROLE_GROUP:
            case RULE_GROUP:
            case TYPE_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH, EventType.ATTRIBUTE);
            case ROOT_TABLE_SPACE_GROUP:
            case DATA_MODEL_SCHEMA_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case SEQUENCE_GROUP:
            case FUNCTION_GROUP:
            case PROCEDURE_GROUP:
            case TRIGGER_GROUP:
            case COLUMN_GROUP:
            case INDEX_GROUP:
            case PRIMARY_KEY_GROUP:
            case FOREIGN_KEY_GROUP:
            case CHECK_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case ROOT_USER_GROUP:
            case M_VIEW_GROUP:
            case ROOT_DATABASE_GROUP:
                // A group node can add a new member, refresh its children or show attributes.
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.REFRESH, EventType.ATTRIBUTE);
            case SCHEMA:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP, EventType.BACKUP, EventType.RESTORE, EventType.SEP, EventType.TRUNCATE_DB, EventType.REFRESH, EventType.ATTRIBUTE);
            case TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.GEN_DATA, EventType.SEP, EventType.TRUNCATE, EventType.DELETE, EventType.SEP, EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
            case CONSTRAINT_GROUP:
            case DATA_MODEL_EXTENSION_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case TABLE_SPACE:
            case ROLE:
            case DATABASE:
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case FOREIGN_KEY:
            case CHECK_KEY:
            case INDEX:
            case RULE:
            case TRIGGER:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case EXTENSION:
                return TreeMrUtil.createMenuList(EventType.INSTALL, EventType.UNINSTALL, EventType.ATTRIBUTE);
            case USER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT, EventType.RENAME, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case PARTITION_TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.ADD_PARTITION, EventType.DELETE, EventType.RENAME, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case PARTITION_TABLE_CHILD:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DELETE, EventType.REMOVE_PARTITION, EventType.REFRESH, EventType.ATTRIBUTE);
            case COLUMN:
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.RENAME, EventType.DELETE, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.ATTRIBUTE);
            case M_VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.SEP, EventType.REFRESH_DATA, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.ATTRIBUTE);
            case TYPE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.CASCADE_DELETE, EventType.ATTRIBUTE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        // When several nodes are selected, only tables, triggers, views, functions and procedures
        // offer a menu, and it holds just the delete action.
        switch (treeMrNode.getType()) {
            case TABLE:
            case TRIGGER:
            case VIEW:
            case FUNCTION:
            case PROCEDURE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public List<Map<String, String>> getSchemas(Connection conn) {
        // Reads the same schema source as the DATA_MODEL_SCHEMA_GROUP branch; on SQLException the
        // trace is printed and an empty list is returned.
        try {
            return new Db2Database(conn).getAllSchema();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
