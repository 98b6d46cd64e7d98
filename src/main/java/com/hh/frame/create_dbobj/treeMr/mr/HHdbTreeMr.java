/*
 * Builds the object tree shown for HHdb and PostgreSQL connections, and the right-click actions
 * offered on each tree node. getChildNodeList expands one node into its children: either fixed
 * group nodes labelled through getLang, or rows read over the given connection by the catalog
 * helper classes. getRightMenu and getMultiRightMenu map a node type to the ordered actions for
 * single and multiple selection. getChildNodeList and getSchemas both derive a pg or hh prefix
 * from the JDBC settings and hand it to every helper, so one code path serves both database kinds.
 * The jdbc, pageSize and versionBean fields and getLang are inherited from AbsTreeMr.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.page_query.HhPgPageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.hhdb.HHdbDatabase;
import com.hh.frame.dbobj2.hhdb.HHdbRole;
import com.hh.frame.dbobj2.hhdb.HHdbSchema;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbTablespace;
import com.hh.frame.dbobj2.hhdb.HHdbUser;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述: HHdb 相关的数据库对象树(也用于 pgsql)
 */
public class HHdbTreeMr extends AbsTreeMr {

    /**
     * Passes the connection settings to AbsTreeMr, whose jdbc field is later read to choose
     * between the pg and hh prefix.
     */
    public HHdbTreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    /**
     * Returns a new list on each call, and this list stays empty for any node type without a case
     * below. A SQLException raised by a catalog helper is not caught here; it reaches the caller.
     * The node's type decides the branch, so each child's TreeMrType is what makes the next
     * expansion land in the right case.
     */
    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        List<TreeMrNode> nodeList;
        HhPgPageQuery pageQuery;
        
        DBTypeEnum type = DriverUtil.getDbType(jdbc);
        // Only a connection reported as pgsql gets the pg prefix; every other type, hhdb included,
        // falls back to hh.
        HHdbPgsqlPrefixEnum prefix = type == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
        nodeList = new ArrayList<>();
        switch (treeMrNode.getType()) {
            case ROOT:
                // The root has exactly one child, named after the value TreeMrUtil.getMysqlDbName
                // returns for this connection. It is typed ROOT_DATA_MODEL, so expanding it leads
                // to the schema and extension groups further down.
                nodeList.add(new TreeMrNode(TreeMrUtil.getMysqlDbName(conn,jdbc), TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;
            case ADMIN_ROOT:
                // The four admin groups are fixed nodes. Their text comes from getLang, so only
                // the TreeMrType, not the label, steers later expansion.
                nodeList.add(new TreeMrNode(getLang("dbGroup"), TreeMrType.ROOT_DATABASE_GROUP, "Database16.png"));
                nodeList.add(new TreeMrNode(getLang("tableSpaceGroup"), TreeMrType.ROOT_TABLE_SPACE_GROUP, "tablespace.png"));
                nodeList.add(new TreeMrNode(getLang("role"), TreeMrType.ROOT_ROLE_GROUP, "quser.png"));
                nodeList.add(new TreeMrNode(getLang("loginUserGroup"), TreeMrType.ROOT_USER_GROUP, "profile-icon.png"));
                break;
            case ROOT_DATABASE_GROUP:
                // Rows are turned into nodes first and filtered afterwards, by exact name.
                // Databases called template0 and template1 never appear, while a name such as
                // Template1 would still be listed.
                new HHdbDatabase(conn, treeMrNode.getName(), prefix).getAllDatabase().stream()
                        .map(item -> new TreeMrNode(item.get("database_name"), TreeMrType.DATABASE, "database.png"))
                        .filter(item -> !"template0".equals(item.getName()) && !"template1".equals(item.getName()))
                        .forEach(nodeList::add);
                break;
            case ROOT_TABLE_SPACE_GROUP:
                // Every tablespace row becomes a node, with no filtering.
                new HHdbTablespace(conn, prefix).getAllTableSpace().stream()
                        .map(item -> new TreeMrNode(item.get("tablespace_name"), TreeMrType.TABLE_SPACE, "tablespace.png"))
                        .forEach(nodeList::add);
                break;
            case ROOT_ROLE_GROUP:
                // The four role groups each expand through the shared case below, which works out
                // the child type from the group's own type name.
                nodeList.add(new TreeMrNode(getLang("superRole"), TreeMrType.SUPER_ROLE_GROUP, "quser.png"));
                nodeList.add(new TreeMrNode(getLang("dbRole"), TreeMrType.DATABASE_ROLE_GROUP, "quser.png"));
                nodeList.add(new TreeMrNode(getLang("authorizedRole"), TreeMrType.AUTHORIZER_ROLE_GROUP, "quser.png"));
                nodeList.add(new TreeMrNode(getLang("forbiddenRole"), TreeMrType.DISABLE_ROLE_GROUP, "quser.png"));
                break;
            case SUPER_ROLE_GROUP:
            case DATABASE_ROLE_GROUP:
            case AUTHORIZER_ROLE_GROUP:
            case DISABLE_ROLE_GROUP:
                String typeName = treeMrNode.getType().name();
                // Cutting at the last underscore drops the GROUP suffix, so SUPER_ROLE_GROUP gives
                // SUPER_ROLE and AUTHORIZER_ROLE_GROUP gives AUTHORIZER_ROLE. TreeMrType.valueOf
                // then needs a constant with exactly that name, or it throws
                // IllegalArgumentException. A new role group type therefore needs a matching role
                // type.
                String childType = typeName.substring(0, typeName.lastIndexOf("_"));
                // Roles whose name starts with "hh" are left out of every role group. Each row
                // must carry a "name", since startsWith runs on it before the node is built.
                new HHdbRole(conn, prefix).getUserTypeList(treeMrNode.getType()).stream()
                        .filter(item -> !item.get("name").startsWith("hh"))
                        .map(item -> new TreeMrNode(item.get("name"), TreeMrType.valueOf(childType), "profile-icon.png"))
                        .forEach(nodeList::add);
                break;
            case ROOT_USER_GROUP:
                // Each user row must carry a username column, which becomes the node name.
                new HHdbUser(conn,prefix).getAllUser().stream()
                        .map(item -> new TreeMrNode(item.get("username"), TreeMrType.USER, "usercollection.png"))
                        .forEach(nodeList::add);
                break;
            case ROOT_DATA_MODEL:
                // These two groups are the children of the database node made for ROOT.
                nodeList.add(new TreeMrNode(getLang("schema"), TreeMrType.DATA_MODEL_SCHEMA_GROUP, "schemaindex.png"));
                nodeList.add(new TreeMrNode(getLang("extension"), TreeMrType.DATA_MODEL_EXTENSION_GROUP, "extend.png"));
                break;
            case DATA_MODEL_SCHEMA_GROUP:
                // Schema nodes keep the row's id next to the name, unlike the column, rule or
                // index nodes, which carry only a name.
                new HHdbDatabase(conn, treeMrNode.getName(), prefix).getAllSchema().stream()
                        .map(item -> new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.SCHEMA, "schema.png"))
                        .forEach(nodeList::add);
                break;
            case DATA_MODEL_EXTENSION_GROUP:
                new HHdbDatabase(conn, treeMrNode.getName(), prefix).getAllExtension().stream()
                        .map(item -> new TreeMrNode(item.get("extension_name"), item.get("id"),
                                TreeMrType.EXTENSION,
                                Boolean.parseBoolean(item.get("is_install")) ? "extend.png" : "extend2.png"))
                        .forEach(nodeList::add);
                break;
            case SCHEMA:
                // Table, view, function and sequence groups are loaded page by page below.
                // Materialized view and type groups are read in full from the schema helper.
                nodeList.add(new TreeMrNode(getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                nodeList.add(new TreeMrNode(getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                nodeList.add(new TreeMrNode(getLang("materializedView"), TreeMrType.M_VIEW_GROUP, "view2.png"));
                nodeList.add(new TreeMrNode(getLang("function"), TreeMrType.FUNCTION_GROUP, "function.png"));
                nodeList.add(new TreeMrNode(getLang("sequence"), TreeMrType.SEQUENCE_GROUP, "sequenceindex.png"));
                nodeList.add(new TreeMrNode(getLang("type"), TreeMrType.TYPE_GROUP, "dbtype.png"));
                break;
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case SEQUENCE_GROUP:
                // A fresh HhPgPageQuery is built on each expansion, using the page size inherited
                // from AbsTreeMr. It appends its results straight into nodeList instead of
                // returning them.
                pageQuery = new HhPgPageQuery(jdbc);
                pageQuery.setPageSize(pageSize);
                pageQuery.getTreeNodes(conn, treeMrNode,nodeList);
                break;
            case M_VIEW_GROUP:
                // The schema comes from the node being expanded. Materialized view nodes take the
                // oid column as their id, while type nodes below use an id column.
                new HHdbSchema(conn, treeMrNode.getSchemaName(), prefix).getChildList(HHdbSessionEnum.mview).stream()
                        .map(item -> new TreeMrNode(item.get("mview_name"),item.get("oid"),
                                TreeMrType.M_VIEW, "view2.png"))
                        .forEach(nodeList::add);
                break;
            case TYPE_GROUP:
                new HHdbSchema(conn, treeMrNode.getSchemaName(), prefix).getChildList(HHdbSessionEnum.type).stream()
                        .map(item -> new TreeMrNode(item.get("type_name"),item.get("id"), TreeMrType.TYPE, "dbtype.png"))
                        .forEach(nodeList::add);
                break;
            case TABLE:
                // The five table sub-groups read their schema and table names from the expanded
                // node in the cases that follow.
                nodeList.add(new TreeMrNode(getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                nodeList.add(new TreeMrNode(getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                nodeList.add(new TreeMrNode(getLang("ruleGroup"), TreeMrType.RULE_GROUP, "rules.png"));
                nodeList.add(new TreeMrNode(getLang("triggerGroup"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                break;
            case COLUMN_GROUP:
                // Columns are read through HHdbTable, which is built from the schema and table
                // names held by the COLUMN_GROUP node.
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getAllColumn().stream()
                        .map(item -> new TreeMrNode(item.get("column_name"), TreeMrType.COLUMN, "column.png"))
                        .forEach(nodeList::add);
                break;
            case CONSTRAINT_GROUP:
                // Each constraint kind has its own group, in the order check, primary, unique,
                // foreign. Each group is filled by getSubObjNames with the matching TabObjEnum
                // value.
                nodeList.add(new TreeMrNode(getLang("check_key_group"), TreeMrType.CHECK_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                nodeList.add(new TreeMrNode(getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                break;
            case FOREIGN_KEY_GROUP:
                // getSubObjNames returns plain names, so each string becomes a node name directly,
                // with no column lookup.
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getSubObjNames(TabObjEnum.FK).stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.FOREIGN_KEY, "constraints.png"))
                        .forEach(nodeList::add);
                break;
            case PRIMARY_KEY_GROUP:
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getSubObjNames(TabObjEnum.PK).stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.PRIMARY_KEY, "constraints.png"))
                        .forEach(nodeList::add);
                break;
            case CHECK_KEY_GROUP:
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getSubObjNames(TabObjEnum.CK).stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.CHECK_KEY, "constraints.png"))
                        .forEach(nodeList::add);
                break;
            case UNIQUE_KEY_GROUP:
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getSubObjNames(TabObjEnum.UK).stream()
                        .map(item -> new TreeMrNode(item, TreeMrType.UNIQUE_KEY, "constraints.png"))
                        .forEach(nodeList::add);
                break;
            case RULE_GROUP:
                // Rule, trigger and index groups follow the same pattern, each reading its own
                // name column from the table helper's rows.
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getAllRule().stream()
                        .map(item -> new TreeMrNode(item.get("rule_name"), TreeMrType.RULE, "rule.png"))
                        .forEach(nodeList::add);
                break;
            case TRIGGER_GROUP:
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getAllTrigger().stream()
                        .map(item -> new TreeMrNode(item.get("trigger_name"), TreeMrType.TRIGGER, "trigger.png"))
                        .forEach(nodeList::add);
                break;
            case INDEX_GROUP:
                new HHdbTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName(), prefix).getAllIndex().stream()
                        .map(item -> new TreeMrNode(item.get("index_name"), TreeMrType.INDEX, "index.png"))
                        .forEach(nodeList::add);
                break;
            // Leaf types such as COLUMN, INDEX or USER, and any type not listed, have no children.
            default:
                break;
        }
        return nodeList;
    }

    /**
     * Maps a single selected node to the actions passed to TreeMrUtil.createMenuList, in the order
     * given. Any type without a case gets createMenuList called with no arguments.
     */
    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
            case SUPER_ROLE:
            case CUSTOM_ROLE:
            case AUTHORIZER_ROLE:
            case DATABASE_ROLE:
            case DISABLE_ROLE:
            case ROLE:
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_DATABASE_GROUP:
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.ATTRIBUTE);
            case ROOT_TABLE_SPACE_GROUP:
            case ROOT_USER_GROUP:
            case DATA_MODEL_SCHEMA_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case SEQUENCE_GROUP:
            case M_VIEW_GROUP:
            case COLUMN_GROUP:
            case FOREIGN_KEY_GROUP:
            case PRIMARY_KEY_GROUP:
            case CHECK_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case RULE_GROUP:
            case TRIGGER_GROUP:
            case INDEX_GROUP:
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.REFRESH, EventType.ATTRIBUTE);
            case ROOT_ROLE_GROUP:
            case DATA_MODEL_EXTENSION_GROUP:
            case CONSTRAINT_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case SUPER_ROLE_GROUP:
            case DATABASE_ROLE_GROUP:
            case AUTHORIZER_ROLE_GROUP:
            case DISABLE_ROLE_GROUP:
            case TYPE_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH, EventType.ATTRIBUTE);
            case SCHEMA:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP
                        , EventType.BACKUP, EventType.RESTORE, EventType.SEP
                        , EventType.TRUNCATE_DB, EventType.REFRESH, EventType.ATTRIBUTE);
            case TABLE:
                // The table menu depends on the server's major version. With a major version of 10
                // or above, ADD_TO_PARTITION is inserted after OPEN; with 9 or below, the same
                // list is returned without it.
                if(versionBean.getBigVer()>9){
                    return TreeMrUtil.createMenuList(EventType.OPEN,EventType.ADD_TO_PARTITION, EventType.GEN_DATA, EventType.TRUNCATE
                            , EventType.DELETE, EventType.CASCADE_DELETE, EventType.SEP
                            , EventType.IMPORT_DATA, EventType.SEP, EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
                }
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.GEN_DATA, EventType.TRUNCATE
                        , EventType.DELETE, EventType.CASCADE_DELETE, EventType.SEP
                        , EventType.IMPORT_DATA, EventType.SEP, EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
            case EXTENSION:
                return TreeMrUtil.createMenuList(EventType.INSTALL,EventType.UNINSTALL,EventType.ATTRIBUTE);
            // Database, tablespace, key and index nodes have no return of their own. They fall
            // through the blank lines to the RULE case and share its menu, DELETE and ATTRIBUTE.
            case DATABASE:
            case TABLE_SPACE:

            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case FOREIGN_KEY:
            case CHECK_KEY:
            case INDEX:

            case RULE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case TRIGGER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.ATTRIBUTE);
            case USER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT
                        , EventType.RENAME, EventType.DELETE
                        , EventType.SEP, EventType.ATTRIBUTE);
            case PARTITION_TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.ADD_PARTITION
                        , EventType.DELETE, EventType.RENAME, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case PARTITION_TABLE_CHILD:
                // A partition child offers REMOVE_PARTITION, while the PARTITION_TABLE menu above
                // offers ADD_PARTITION instead.
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DELETE,
                        EventType.REMOVE_PARTITION,EventType.REFRESH,EventType.ATTRIBUTE);
            case COLUMN:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.RENAME, EventType.DELETE, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.ATTRIBUTE);
            case M_VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE
                        , EventType.SEP, EventType.REFRESH_DATA, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
                // Functions and procedures share one menu. Aggregate and trigger functions below
                // get a shorter one without DEBUG, RUN or AUTH.
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.SEP, EventType.DEBUG, EventType.RUN
                        , EventType.AUTH, EventType.DELETE, EventType.ATTRIBUTE);
            case AGGREGATE_FUNCTION:
            case TRIGGER_FUNCTION:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.ATTRIBUTE);
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.RENAME, EventType.SEP
                        , EventType.DELETE, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case TYPE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.CASCADE_DELETE, EventType.ATTRIBUTE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    /**
     * With several nodes selected, only deletion is offered, and only for the listed types. Tables
     * also get CASCADE_DELETE; every other type gets an empty menu.
     */
    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case SCHEMA:
            case DATABASE:
            case VIEW:
            case M_VIEW:
            case FUNCTION:
            case PROCEDURE:
            case TRIGGER_FUNCTION:
            case SEQUENCE:
            case TYPE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            case TABLE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.CASCADE_DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public List<Map<String, String>> getSchemas(Connection conn){
        List<Map<String, String>> schemas;
        // Uses the same pgsql check as getChildNodeList, so both methods query with the same
        // prefix.
        DBTypeEnum type = DriverUtil.getDbType(jdbc);
        HHdbPgsqlPrefixEnum prefix = type == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
        try{
            schemas = new HHdbDatabase(conn, "", prefix).getAllSchema();
        }catch (SQLException e){
            e.printStackTrace();
            return new ArrayList<>();
        }
        // 调用方按 schema_name 取值, 这里把 name 复制到 schema_name
        schemas.forEach(item -> item.put("schema_name",item.get("name")));
        return schemas;
    }
}
