/*
 * Builds the Oracle branch of a database object tree: getChildNodeList expands one node into its
 * children, and the right-menu methods decide which actions a node offers. Child nodes come either
 * from fixed group lists or from rows that Oracle helper objects query over the caller's
 * Connection. Those rows become TreeMrNode entries, each with a name, a type and an icon file.
 * Every method works from the node's TreeMrType through a switch, together with the inherited jdbc
 * settings and, for paged groups, the pageSize value. getSchemas reuses the user list as the
 * schema list, so users and schemas share one source.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.page_query.OraclePageQuery;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.ora.OraRole;
import com.hh.frame.dbobj2.ora.OraSchema;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraTableSpace;
import com.hh.frame.dbobj2.ora.OraUser;
import com.hh.frame.dbobj2.ora.pack.OraPackObj;
import com.hh.frame.dbobj2.ora.tab.OraTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle implementation of AbsTreeMr; it keeps no state of its own beyond what the superclass
 * constructor stores from the JdbcBean.
 */
public class OracleTreeMr extends AbsTreeMr {

    public OracleTreeMr(JdbcBean jdbc) {
        super(jdbc);
    }

    /**
     * Returns the children of treeMrNode, loading them with conn when the node is a group whose
     * members live in the database. A node type with no case here, such as a column, index or
     * constraint leaf, falls through the switch and gets an empty list. Query failures from the
     * helper objects propagate as SQLException.
     */
    @Override
    public List<TreeMrNode> getChildNodeList(TreeMrNode treeMrNode, Connection conn) throws SQLException {
        List<TreeMrNode> tms = new ArrayList<>();
        String schema = jdbc.getSchema();
        // A blank schema (null, empty or whitespace only) falls back to the login user, so every
        // owner-scoped query below has an owner name.
        String ownerName = StringUtils.isBlank(schema) ? jdbc.getUser() : schema;
        switch (treeMrNode.getType()) {
            case ROOT: {
                tms.add(new TreeMrNode(ownerName, TreeMrType.ROOT_DATA_MODEL, "database.png"));
                break;
            }
            case ADMIN_ROOT: {
                // These two group labels are fixed strings, while the table space group and the
                // other groups take their labels from getLang.
                tms.add(new TreeMrNode("用户集合", TreeMrType.ROOT_USER_GROUP, "profile-icon.png"));
                tms.add(new TreeMrNode("角色集合", TreeMrType.ROOT_ROLE_GROUP, "usercollection.png"));
                tms.add(new TreeMrNode(getLang("tableSpaceGroup"), TreeMrType.ROOT_TABLE_SPACE_GROUP, "tablespace.png"));
                break;
            }
            case ROOT_USER_GROUP:
                new OraUser(conn).getAllUser().stream().map(item -> new TreeMrNode(item.get("user_name"), TreeMrType.USER, "profile-icon.png")).forEach(tms::add);
                break;
            case ROOT_ROLE_GROUP:
                new OraRole(conn).getAllRole().stream().map(item -> new TreeMrNode(item.get("role_name"), TreeMrType.ROLE, "usercollection.png")).forEach(tms::add);
                break;
            // The data model node only lays out fixed group nodes; their contents are loaded when
            // each group is expanded in turn.
            case ROOT_DATA_MODEL: {
                tms.add(new TreeMrNode(getLang("table"), TreeMrType.TABLE_GROUP, "poptables.png"));
                tms.add(new TreeMrNode(getLang("view"), TreeMrType.VIEW_GROUP, "view.png"));
                tms.add(new TreeMrNode(getLang("materializedView"), TreeMrType.M_VIEW_GROUP, "view2.png"));
                tms.add(new TreeMrNode(getLang("function_procedure"), TreeMrType.FUNCTION_GROUP, "function.png"));
                tms.add(new TreeMrNode(getLang("sequence"), TreeMrType.SEQUENCE_GROUP, "sequenceindex.png"));
                tms.add(new TreeMrNode(getLang("type"), TreeMrType.TYPE_GROUP, "dbtype.png"));
                tms.add(new TreeMrNode(getLang("trigger"), TreeMrType.TRIGGER_GROUP, "triggers.png"));
                tms.add(new TreeMrNode(getLang("package"), TreeMrType.PACKAGE_GROUP, "packages.png"));
                tms.add(new TreeMrNode(getLang("recycle_bin"), TreeMrType.RECYCLE_BIN_GROUP, "recycle_bin.png"));
                break;
            }
            case ROOT_TABLE_SPACE_GROUP:
                new OraTableSpace(conn).getAllTableSpace().stream().map(item -> new TreeMrNode(item.get("tablespace_name"), TreeMrType.TABLE_SPACE, "tablespace.png")).forEach(tms::add);
                break;
            case FUNCTION_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
            case SEQUENCE_GROUP:
            // These five groups are filled by OraclePageQuery, which appends into tms itself. The
            // page size must be set before getTreeNodes so that large schemas are loaded one page
            // at a time.
            case RECYCLE_BIN_GROUP: {
                OraclePageQuery query = new OraclePageQuery(jdbc);
                query.setPageSize(pageSize);
                query.getTreeNodes(conn, treeMrNode, tms);
                break;
            }
            case M_VIEW_GROUP:
                // Materialized view, trigger, type and package nodes also carry the row's id,
                // unlike the user, role and column nodes, which carry only a name.
                new OraSchema(conn, ownerName).getChildList(OraSessionEnum.mview).stream().map(item -> new TreeMrNode(item.get("mview_name"), item.get("id"), TreeMrType.M_VIEW, "view2.png")).forEach(tms::add);
                break;
            case TRIGGER_GROUP:
                new OraSchema(conn, ownerName).getChildList(OraSessionEnum.trigger).stream().map(item -> new TreeMrNode(item.get("trigger_name"), item.get("id"), TreeMrType.TRIGGER, "trigger.png")).forEach(tms::add);
                break;
            case TYPE_GROUP:
                new OraSchema(conn, ownerName).getChildList(OraSessionEnum.type).stream().map(item -> new TreeMrNode(item.get("type_name"), item.get("id"), TreeMrType.TYPE, "dbtype.png")).forEach(tms::add);
                break;
            // A table node only lays out fixed groups; getTableName on the group node later tells
            // the column, index and constraint queries which table to read.
            case TABLE: {
                tms.add(new TreeMrNode(getLang("columnGroup"), TreeMrType.COLUMN_GROUP, "table_column.png"));
                tms.add(new TreeMrNode(getLang("constraintGroup"), TreeMrType.CONSTRAINT_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("indexGroup"), TreeMrType.INDEX_GROUP, "indexs.png"));
                break;
            }
            case COLUMN_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllColumn().stream().map(item -> new TreeMrNode(item.get("column_name"), TreeMrType.COLUMN, "column.png")).forEach(tms::add);
                break;
            case INDEX_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllIndex().stream().map(item -> new TreeMrNode(item.get("index_name"), TreeMrType.INDEX, "index.png")).forEach(tms::add);
                break;
            case CONSTRAINT_GROUP: {
                tms.add(new TreeMrNode(getLang("check_key_group"), TreeMrType.CHECK_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("primary_key_group"), TreeMrType.PRIMARY_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("unique_key_group"), TreeMrType.UNIQUE_KEY_GROUP, "constraints.png"));
                tms.add(new TreeMrNode(getLang("foreign_key_group"), TreeMrType.FOREIGN_KEY_GROUP, "constraints.png"));
                break;
            }
            // The four constraint groups each reload all of the table's constraints and keep one
            // Oracle constraint type code: C for check, P for primary key, U for unique and R for
            // referential (foreign key). A constraint of any other type appears in none of the
            // groups.
            case CHECK_KEY_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllConstraint().stream().filter(item -> "C".equals(item.get("type"))).map(item -> new TreeMrNode(item.get("constraint_name"), TreeMrType.CHECK_KEY, "constraints.png")).forEach(tms::add);
                break;
            case PRIMARY_KEY_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllConstraint().stream().filter(item -> "P".equals(item.get("type"))).map(item -> new TreeMrNode(item.get("constraint_name"), TreeMrType.PRIMARY_KEY, "constraints.png")).forEach(tms::add);
                break;
            case UNIQUE_KEY_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllConstraint().stream().filter(item -> "U".equals(item.get("type")))
                        .map(item -> new TreeMrNode(item.get("constraint_name"), TreeMrType.UNIQUE_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case FOREIGN_KEY_GROUP:
                new OraTable(conn, ownerName, treeMrNode.getTableName()).getAllConstraint().stream().filter(item -> "R".equals(item.get("type")))
                        .map(item -> new TreeMrNode(item.get("constraint_name"), TreeMrType.FOREIGN_KEY, "constraints.png"))
                        .forEach(tms::add);
                break;
            case PACKAGE_GROUP:
                new OraSchema(conn, ownerName).getChildList(OraSessionEnum.pack).forEach(item -> tms.add(new TreeMrNode(item.get("package_name"), item.get("id"), TreeMrType.PACKAGE, "package.png")));
                break;
            // Both the head node and the body node are always added. The query result only changes
            // their icons: a row whose status is INVALID switches the matching node to its error
            // icon. If no row exists for a part, that node keeps its normal icon.
            case PACKAGE: { // 包 => 头 + 体
                OraSchema oraSchema = new OraSchema(conn, ownerName);
                List<Map<String, String>> maps = oraSchema.queryIsVaild(treeMrNode.getName());
                TreeMrNode headNode = new TreeMrNode(getLang("head"), TreeMrType.PACKAGE_HEAD, "head.png");
                TreeMrNode bodyNode = new TreeMrNode(getLang("body"), TreeMrType.PACKAGE_BODY, "body.png");
                String inValid = "INVALID";
                for (Map<String, String> map : maps) {
                    String status = map.get("status");
                    // The type column tells the two parts apart: PACKAGE marks the specification
                    // (head) and PACKAGE BODY marks the body. Rows with any other type are
                    // ignored.
                    if ("PACKAGE".equals(map.get("type"))) {
                        headNode.setIcon(inValid.equals(status) ? "head_error.png" : "head.png");
                    } else if ("PACKAGE BODY".equals(map.get("type"))) {
                        bodyNode.setIcon(inValid.equals(status) ? "body_error.png" : "body.png");
                    }
                }
                tms.add(headNode);
                tms.add(bodyNode);
                break;
            }
            // The head groups functions, procedures, types and references, while the body offers
            // only references.
            case PACKAGE_HEAD: {
                tms.add(new TreeMrNode(getLang("function"), TreeMrType.PACKAGE_FUNCTION_GROUP, "function.png"));
                tms.add(new TreeMrNode(getLang("procedure"), TreeMrType.PACKAGE_PROCEDURE_GROUP, "procedure.png"));
                tms.add(new TreeMrNode(getLang("type"), TreeMrType.PACKAGE_TYPE_GROUP, "dbtype.png"));
                tms.add(new TreeMrNode(getLang("references"), TreeMrType.PACKAGE_HEAD_REFERENCES_GROUP, "references.png"));
                break;
            }
            case PACKAGE_BODY: {
                tms.add(new TreeMrNode(getLang("references"), TreeMrType.PACKAGE_BODY_REFERENCES_GROUP, "references.png"));
                break;
            }
            case PACKAGE_FUNCTION_GROUP:
            case PACKAGE_PROCEDURE_GROUP: {
                // One flag drives both the list that is read (function names or procedure names)
                // and the node type of each result.
                boolean isFunc = treeMrNode.getType() == TreeMrType.PACKAGE_FUNCTION_GROUP;
                String packageName = treeMrNode.getPackageName();
                // A qualified package name overrides the owner, for this call only. For example,
                // HR.PKG_A gives owner HR and package PKG_A, while PKG_A alone keeps the
                // connection's owner. Only the first two dot-separated parts are used.
                if (packageName.contains(".")) {
                    ownerName = packageName.split("\\.")[0];
                    packageName = packageName.split("\\.")[1];
                }
                OraPackObj oraPackObj = new OraPackObj(conn, ownerName, packageName);
                for (String name : (isFunc ? oraPackObj.getFunNames() : oraPackObj.getProcNames())) {
                    TreeMrNode node = new TreeMrNode(name, isFunc ? TreeMrType.PACKAGE_FUNCTION : TreeMrType.PACKAGE_PROCEDURE, "function.png");
                    // The constructor icon is always function.png, so this call gives procedures
                    // procedure.png and leaves functions unchanged.
                    node.setIcon(isFunc ? "function.png" : "procedure.png");
                    tms.add(node);
                }
                break;
            }
            case PACKAGE_HEAD_REFERENCES_GROUP:
            case PACKAGE_BODY_REFERENCES_GROUP: {
                String packageName = treeMrNode.getPackageName();
                if (packageName.contains(".")) {
                    ownerName = packageName.split("\\.")[0];
                    packageName = packageName.split("\\.")[1];
                }
                // The head group reads references of the package specification. The body group
                // uses the constructor that takes OraSessionEnum.packbody, so it reads references
                // of the body.
                OraPackObj oraPackObj = TreeMrType.PACKAGE_HEAD_REFERENCES_GROUP.equals(treeMrNode.getType()) ? new OraPackObj(conn, ownerName, packageName) : new OraPackObj(conn, ownerName, OraSessionEnum.packbody, packageName);
                LinkedHashMap<String, OraSessionEnum> refMaps = oraPackObj.getRefs();
                // Iterating the LinkedHashMap keeps the order in which getRefs inserted the
                // references. Each key becomes a node name.
                for (String key : refMaps.keySet()) {
                    // The dbType string must exactly match a TreeMrType constant name, because
                    // valueOf throws IllegalArgumentException otherwise. The icon file name is the
                    // type's string form followed by .png.
                    TreeMrType treeMrType = TreeMrType.valueOf(refMaps.get(key).getDbType());
                    tms.add(new TreeMrNode(key, treeMrType, treeMrType + ".png"));
                }
                break;
            }
            // Applies the same owner override as the function and procedure groups, then lists the
            // type names declared in the package.
            case PACKAGE_TYPE_GROUP: {
                String packageName = treeMrNode.getPackageName();
                if (packageName.contains(".")) {
                    ownerName = packageName.split("\\.")[0];
                    packageName = packageName.split("\\.")[1];
                }
                OraPackObj oraPackObj = new OraPackObj(conn, ownerName, packageName);
                for (String name : oraPackObj.getTypeNames()) {
                    tms.add(new TreeMrNode(name, TreeMrType.PACKAGE_TYPE, "dbtype.png"));
                }
                break;
            }
        }
        // Nodes are returned in insertion order. For fixed groups, that order is the order in
        // which they are shown.
        return tms;
    }

    /**
     * Maps a node type to its context menu by passing EventType values to
     * TreeMrUtil.createMenuList in display order. Some cases first query the database through
     * TreeMrUtil with jdbc, so what a menu holds can depend on the current state of the object.
     */
    @Override
    public Map<String, EventType> getRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case ROOT:
            case ADMIN_ROOT:
                return TreeMrUtil.createMenuList(EventType.ATTRIBUTE);
            case ROOT_USER_GROUP:
            case ROOT_ROLE_GROUP:
            case ROOT_TABLE_SPACE_GROUP:
            case FUNCTION_GROUP:
            case TABLE_GROUP:
            case VIEW_GROUP:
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
                // Member groups that list database objects offer add, refresh and attribute
                // actions. CONSTRAINT_GROUP, TYPE_GROUP and the package sub-groups get smaller
                // menus further down.
                return TreeMrUtil.createMenuList(EventType.ADD, EventType.REFRESH, EventType.ATTRIBUTE);
            case ROOT_DATA_MODEL:
                return TreeMrUtil.createMenuList(EventType.BACKUP, EventType.RESTORE, EventType.SEP, EventType.TRUNCATE_DB, EventType.SEP, EventType.REFRESH);
            case RECYCLE_BIN_GROUP:
                // PURGE_DBA_RECYCLE_BIN is included only when the DBA check on the connection
                // settings returns true. Otherwise the menu offers only the user-level purge.
                if (TreeMrUtil.idOracleDba(jdbc)) {
                    return TreeMrUtil.createMenuList(EventType.PURGE_RECYCLE_BIN, EventType.PURGE_DBA_RECYCLE_BIN, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
                }
                return TreeMrUtil.createMenuList(EventType.PURGE_RECYCLE_BIN, EventType.SEP, EventType.REFRESH, EventType.ATTRIBUTE);
            case TYPE_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH, EventType.ATTRIBUTE);
            case TABLE:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.SEP, EventType.GEN_DATA, EventType.SEP, EventType.TRUNCATE, EventType.DELETE, EventType.CASCADE_DELETE, EventType.SEP, EventType.RENAME, EventType.REFRESH, EventType.ATTRIBUTE);
            case CONSTRAINT_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case PACKAGE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case PACKAGE_HEAD:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.COMPILE);
            case PACKAGE_BODY:
                // COMPILE and DELETE are offered only when the body is found for this schema and
                // package name. Without a body, DESIGN remains the only action.
                if (TreeMrUtil.isPackageBodyExists(jdbc, treeMrNode.getSchemaName(), treeMrNode.getPackageName())) {
                    return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.COMPILE, EventType.DELETE);
                }
                return TreeMrUtil.createMenuList(EventType.DESIGN);
            case PACKAGE_FUNCTION_GROUP:
            case PACKAGE_PROCEDURE_GROUP:
                return TreeMrUtil.createMenuList(EventType.REFRESH);
            case USER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT, EventType.RENAME, EventType.DELETE, EventType.ATTRIBUTE);
            case ROLE:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.AUTHORIZE_MANAGEMENT, EventType.DELETE, EventType.ATTRIBUTE);
            case TRIGGER:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.ATTRIBUTE);
            case TYPE:
            case INDEX:
            case FOREIGN_KEY:
            case PRIMARY_KEY:
            case UNIQUE_KEY:
            case CHECK_KEY:
            case TABLE_SPACE:
                return TreeMrUtil.createMenuList(EventType.DELETE, EventType.ATTRIBUTE);
            case VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case M_VIEW:
                return TreeMrUtil.createMenuList(EventType.OPEN, EventType.DESIGN, EventType.SEP, EventType.DELETE, EventType.SEP, EventType.REFRESH_DATA, EventType.ATTRIBUTE);
            case FUNCTION:
            case PROCEDURE:
                // The node's type name (FUNCTION or PROCEDURE) and its name are passed to the
                // check. ADD_DEBUG_INFO appears only when the check returns false; both menus are
                // otherwise identical.
                if (TreeMrUtil.checkOraFuncOrProcedureIsAddedDebugInfo(jdbc, treeMrNode.getType().name(), treeMrNode.getName())) {
                    return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.COMPILE, EventType.DEBUG, EventType.RUN, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
                }
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.COMPILE, EventType.DEBUG, EventType.RUN, EventType.ADD_DEBUG_INFO, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE);
            case SEQUENCE:
            case COLUMN:
                return TreeMrUtil.createMenuList(EventType.DESIGN, EventType.DELETE, EventType.RENAME, EventType.ATTRIBUTE);
            // Recycle-bin tables can be flashed back, flashed back under a new name or purged,
            // while recycle-bin indexes can only be purged.
            case RECYCLE_BIN_TABLE:
                return TreeMrUtil.createMenuList(EventType.FLASHBACK_TABLE, EventType.FLASHBACK_RENAME, EventType.PURGE_OBJECT);
            case RECYCLE_BIN_INDEX:
                return TreeMrUtil.createMenuList(EventType.PURGE_OBJECT);
            case PACKAGE_FUNCTION:
            case PACKAGE_PROCEDURE:
                return TreeMrUtil.createMenuList(EventType.RUN);
            // Every other type, including the package type and reference groups, gets the result
            // of createMenuList called with no actions.
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    /**
     * Menu for a multi-node selection: DELETE is the only shared action, and it is offered only
     * for the listed object types. Any other type gets the result of createMenuList called with no
     * actions.
     */
    @Override
    public Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode) {
        switch (treeMrNode.getType()) {
            case TABLE:
            case PACKAGE:
            case TRIGGER:
            case TYPE:
            case VIEW:
            case M_VIEW:
            case FUNCTION:
            case PROCEDURE:
            case SEQUENCE:
                return TreeMrUtil.createMenuList(EventType.DELETE);
            default:
                return TreeMrUtil.createMenuList();
        }
    }

    /**
     * Lists schemas by reading all users, so a schema entry exists for each user row. A
     * SQLException is printed and yields an empty list instead of being thrown.
     */
    @Override
    public List<Map<String, String>> getSchemas(Connection conn) {
        List<Map<String, String>> schemas;
        try {
            schemas = new OraUser(conn).getAllUser();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        // Each user map gains a schema_name key that copies user_name. This changes the maps
        // returned by getAllUser rather than building new ones.
        schemas.forEach(item -> item.put("schema_name", item.get("user_name")));
        return schemas;
    }

}
