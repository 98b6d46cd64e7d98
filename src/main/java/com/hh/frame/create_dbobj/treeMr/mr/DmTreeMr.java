/*
 * Builds the object tree and context menus for a DM database connection, loading one level at a
 * time. getChildNodeList takes a node and returns its children, either fixed group nodes or rows
 * read through the DM catalog helpers (DmUser, DmRole, DmSchema, DmTable, DmTableSpace) or through
 * DmPageQuery. The type given to each child picks the switch branch taken when that child is
 * expanded in turn. getRightMenu and getMultiRightMenu map a node type to its menu actions.
 * getSchemas lists schemas for callers that need them outside the tree, and it and
 * getChildNodeList share the inherited jdbc settings, while getChildNodeList also uses the
 * inherited pageSize.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.page_query.DmPageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.dm.DmRole;
import com.hh.frame.dbobj2.dm.DmSchema;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.dm.DmTableSpace;
import com.hh.frame.dbobj2.dm.DmUser;
import com.hh.frame.dbobj2.dm.tab.DmTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库树形管理--达梦数据库
 */
public class DmTreeMr extends AbsTreeMr {

    /**
     * Hands the connection settings to the parent class, which holds them as the jdbc field read
     * below for the owner name and for paged queries.
     */
    public DmTreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    @Override
    public List<Map<String, String>> getSchemas(Connection conn) {
        List<Map<String, String>> schemas;
        try {
            schemas = new DmUser(conn).getAllSchema();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Copies each row's "name" value under the extra key "schema_name", writing into the
        // returned maps in place, so those maps must be mutable.
        schemas.forEach(item -> item.put("schema_name", item.get("name")));
        return schemas;
    }

    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        List<TreeMrNode> tms = new ArrayList<>();
        String schema = jdbc.getSchema();
        // The owner label is the configured schema when it is non-blank, otherwise the login user.
        // For example, schema "" and user "APP" give "APP", while schema "SALES" gives "SALES".
        String ownerName = StringUtils.isBlank(schema) ? jdbc.getUser() : schema;

        switch (treeMrNode.getType()) {
            // The connection root has a single child, the data-model node labelled with the owner
            // name.
            case ROOT:
                tms.add(new TreeMrNode(ownerName, TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;

            // The admin root always has the same three group nodes. The user and role labels are
            // literal strings, while the tablespace label comes from getLang.
            case ADMIN_ROOT:
                tms.add(new TreeMrNode("用户集合", TreeMrType.ROOT_USER_GROUP, "profile-icon.png"));
                tms.add(new TreeMrNode("角色集合", TreeMrType.ROOT_ROLE_GROUP, "usercollection.png"));
                tms.add(new TreeMrNode(getLang("tableSpaceGroup"), TreeMrType.ROOT_TABLE_SPACE_GROUP, "tablespace.png"));
                break;

            case ROOT_USER_GROUP:
                new DmUser(conn).getAllUser().forEach(item -> {
                    tms.add(new TreeMrNode(item.get("user_name"), TreeMrType.USER, "profile-icon.png"));
                });
                break;

            case ROOT_ROLE_GROUP:
                new DmRole(conn).getAllRole().forEach(item -> {
                    tms.add(new TreeMrNode(item.get("role_name"), TreeMrType.ROLE, "usercollection.png"));
                });
                break;

            case ROOT_DATA_MODEL:
                tms.add(new TreeMrNode(getLang("schema"), TreeMrType.DATA_MODEL_SCHEMA_GROUP, "schemaindex.png"));
                break;

            case DATA_MODEL_SCHEMA_GROUP:
                // Schema nodes use the constructor that also takes the row's "id" value, as do the
                // materialized view, trigger, type and package nodes below. Other object nodes are
                // built without an id.
                new DmUser(conn).getAllSchema().forEach(item -> {
                    tms.add(new TreeMrNode(item.get("name"), item.get("id"), TreeMrType.SCHEMA, "schema.png"));
                });
                break;

            case ROOT_TABLE_SPACE_GROUP:
                new DmTableSpace(conn).getAllTableSpace().forEach(item -> {
                    tms.add(new TreeMrNode(item.get("tablespace_name"), TreeMrType.TABLE_SPACE, "tablespace.png"));
                });
                break;

            // A schema expands into eight fixed group nodes. Each group type has its own branch
            // further down that loads the actual objects.
            case SCHEMA:
                tms.add(new TreeMrNode(getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                tms.add(new TreeMrNode(getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                tms.add(new TreeMrNode(getLang("materializedView"), TreeMrType.M_VIEW_GROUP, "view2.png"));
                tms.add(new TreeMrNode(getLang("function_procedure"), TreeMrType.FUNCTION_GROUP, "function.png"));
                tms.add(new TreeMrNode(getLang("sequence"), TreeMrType.SEQUENCE_GROUP, "sequenceindex.png"));
                tms.add(new TreeMrNode(getLang("type"), TreeMrType.TYPE_GROUP, "dbtype.png"));
                tms.add(new TreeMrNode(getLang("trigger"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                tms.add(new TreeMrNode(getLang("package"), TreeMrType.PACKAGE_GROUP, "package.png"));
                break;

            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case SEQUENCE_GROUP:
                // Tables, views, functions and sequences are loaded by DmPageQuery, which is given
                // the inherited pageSize and adds nodes straight into tms. The other object groups
                // below load every row at once, with no paging.
                DmPageQuery query = new DmPageQuery(jdbc);
                query.setPageSize(pageSize);
                query.getTreeNodes(conn, treeMrNode, tms);
                break;

            case M_VIEW_GROUP:
                // The schema comes from the node being expanded, not from ownerName, so group
                // nodes must carry their schema name for this query to target the right schema.
                new DmSchema(conn, treeMrNode.getSchemaName())
                        .getChildList(DmSessionEnum.mview).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("mview_name"), item.get("id"), TreeMrType.M_VIEW, "view2.png"));
                        });

                break;
            case TRIGGER_GROUP:
                new DmSchema(conn, treeMrNode.getSchemaName())
                        .getChildList(DmSessionEnum.trigger).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("trigger_name"), item.get("id"), TreeMrType.TRIGGER, "trigger.png"));
                        });

                break;
            case TYPE_GROUP:
                new DmSchema(conn, treeMrNode.getSchemaName())
                        .getChildList(DmSessionEnum.type).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("type_name"), item.get("id"), TreeMrType.TYPE, "dbtype.png"));
                        });

                break;

            // A table expands into three fixed groups: columns, constraints and indexes.
            case TABLE:
                tms.add(new TreeMrNode(getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                tms.add(new TreeMrNode(getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                break;

            case COLUMN_GROUP:
                // Columns and indexes are read for the schema and table names carried on the group
                // node, so both must be set on that node.
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllColumn().forEach(item -> {
                            tms.add(new TreeMrNode(item.get("column_name"), TreeMrType.COLUMN, "column.png"));
                        });
                break;

            case INDEX_GROUP:
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllIndex().forEach(item -> {
                            tms.add(new TreeMrNode(item.get("index_name"), TreeMrType.INDEX, "index.png"));
                        });
                break;

            // Constraints are split into four typed subgroups rather than listed directly. Each
            // subgroup is loaded separately below.
            case CONSTRAINT_GROUP:
                tms.add(new TreeMrNode(getLang("check_key_group"), TreeMrType.CHECK_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                break;

            case CHECK_KEY_GROUP:
                // Every constraint subgroup reads all of the table's constraints again and keeps
                // only one type code: "C" here, then "P", "U" and "R" in the next three branches.
                // A constraint whose code is none of these four shows up in no subgroup.
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllConstraint().stream().filter(item -> "C".equals(item.get("type"))).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("constraint_name"), TreeMrType.CHECK_KEY, "constraints.png"));
                        });

                break;
            case PRIMARY_KEY_GROUP:
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllConstraint().stream().filter(item -> "P".equals(item.get("type"))).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("constraint_name"), TreeMrType.PRIMARY_KEY, "constraints.png"));
                        });
                break;

            case UNIQUE_KEY_GROUP:
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllConstraint().stream().filter(item -> "U".equals(item.get("type"))).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("constraint_name"), TreeMrType.UNIQUE_KEY, "constraints.png"));
                        });
                break;

            case FOREIGN_KEY_GROUP:
                new DmTable(conn, treeMrNode.getSchemaName(), treeMrNode.getTableName())
                        .getAllConstraint().stream().filter(item -> "R".equals(item.get("type"))).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("constraint_name"), TreeMrType.FOREIGN_KEY, "constraints.png"));
                        });
                break;

            case PACKAGE_GROUP:
                new DmSchema(conn, treeMrNode.getSchemaName())
                        .getChildList(DmSessionEnum.pack).forEach(item -> {
                            tms.add(new TreeMrNode(item.get("package_name"), item.get("id"), TreeMrType.PACKAGE, "package.png"));
                        });

                break;

        }
        // The list keeps the order in which nodes were added, so fixed groups appear as listed
        // above.
        return tms;
    }

    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
                // Both roots offer only ATTRIBUTE.
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_USER_GROUP:
            case ROOT_ROLE_GROUP:
            case DATA_MODEL_SCHEMA_GROUP:
            case ROOT_TABLE_SPACE_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case FUNCTION_GROUP:
            case SEQUENCE_GROUP:
            case M_VIEW_GROUP:
            case TRIGGER_GROUP:
            case COLUMN_GROUP:
            case INDEX_GROUP:
            case CHECK_KEY_GROUP:
            case PRIMARY_KEY_GROUP:
            case UNIQUE_KEY_GROUP:
            case FOREIGN_KEY_GROUP:
            case PACKAGE_GROUP:
                // Most group nodes offer add, refresh and attributes. TYPE_GROUP below leaves out
                // ADD, and CONSTRAINT_GROUP offers only REFRESH.
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.REFRESH, EventType.ATTRIBUTE);
            case SCHEMA:
                // Schema-level actions include backup, restore and TRUNCATE_DB in addition to
                // delete, refresh and attributes.
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.SEP, EventType.BACKUP,
                        EventType.RESTORE, EventType.SEP, EventType.TRUNCATE_DB,
                        EventType.REFRESH, EventType.ATTRIBUTE);
            case TYPE_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH, EventType.ATTRIBUTE);
            case TABLE:
                // Tables are the only type offered GEN_DATA and TRUNCATE.
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.SEP, EventType.GEN_DATA,
                        EventType.TRUNCATE, EventType.DELETE, EventType.SEP,
                        EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
            case CONSTRAINT_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case USER:
                // USER and ROLE both get AUTHORIZE_MANAGEMENT. Only USER also gets RENAME.
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT,
                        EventType.RENAME, EventType.DELETE, EventType.ATTRIBUTE);
            case ROLE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT,
                        EventType.DELETE, EventType.ATTRIBUTE);
            case TRIGGER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.ATTRIBUTE);
            case TYPE:
            case INDEX:
            case FOREIGN_KEY:
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case CHECK_KEY:
            case TABLE_SPACE:
                // These leaf types can only be deleted or inspected.
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE,
                        EventType.SEP, EventType.ATTRIBUTE);
            case M_VIEW:
                // Materialized views differ from views only by the extra REFRESH_DATA action.
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE,
                        EventType.SEP, EventType.REFRESH_DATA, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
            case PACKAGE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.SEP,
                        EventType.ATTRIBUTE);
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.ATTRIBUTE);
            case COLUMN:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE,
                        EventType.RENAME, EventType.ATTRIBUTE);

            default:
                // Types with no case, such as ROOT_DATA_MODEL, get the menu built from no actions.
                return TreeMrUtil.createMenuList();
        }
    }

    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case TABLE:
            case TRIGGER:
            case TYPE:
            case VIEW:
            case M_VIEW:
            case FUNCTION:
            case PROCEDURE:
            case PACKAGE:
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

}
