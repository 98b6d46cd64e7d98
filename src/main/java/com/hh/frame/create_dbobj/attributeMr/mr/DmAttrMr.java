/*
 * Serves attribute, header and DDL requests for DM tree nodes. The eight schema-object group types
 * go through DmSchema.getChildList, and their single objects go through DmSessionObj. Both take
 * the object kind that getSessionType gives. Constraint groups fetch every constraint of the table
 * and keep only the rows whose type matches the code from getConstraintType. Users and roles are
 * read with the Ora wrappers on the DM connection. getCreateSql catches every failure, prints it
 * and returns an empty string, while getAttribution lets its exceptions propagate.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.dm.DmSchema;
import com.hh.frame.dbobj2.dm.DmSessionEnum;
import com.hh.frame.dbobj2.dm.DmSessionObj;
import com.hh.frame.dbobj2.dm.DmTableSpace;
import com.hh.frame.dbobj2.dm.DmUser;
import com.hh.frame.dbobj2.dm.tab.DmCK;
import com.hh.frame.dbobj2.dm.tab.DmColum;
import com.hh.frame.dbobj2.dm.tab.DmFK;
import com.hh.frame.dbobj2.dm.tab.DmIndex;
import com.hh.frame.dbobj2.dm.tab.DmPk;
import com.hh.frame.dbobj2.dm.tab.DmTable;
import com.hh.frame.dbobj2.dm.tab.DmUK;
import com.hh.frame.dbobj2.ora.OraRole;
import com.hh.frame.dbobj2.ora.OraUser;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Dm
 *
 */
public class DmAttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public DmAttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// The ROOT branch reads the version loaded here.
		versionBean = VersionUtil.getDbVersion(conn);
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		// The type is kept in a local because getSessionType and getConstraintType are both called
		// with it.
		TreeMrType type = attrMrNode.getType();
		switch (type) {
		/* 数据库属性 */
		case ROOT:
		case ADMIN_ROOT:
			return AttrUtil.map2List(AttrUtil.getRootInfo(jdbcBean, versionBean), this);
		case DATA_MODEL_SCHEMA_GROUP:// 模式组下所有 schema,在当前实例下的所有数据库 所有模式
			return new DmUser(conn).getAllSchema();
		case TABLE_GROUP:
		case VIEW_GROUP:
		case M_VIEW_GROUP:
		case FUNCTION_GROUP:
		case SEQUENCE_GROUP:
		case TYPE_GROUP:
		case TRIGGER_GROUP:
		case PACKAGE_GROUP:
			// The group type is mapped to its DmSessionEnum first. All eight types listed here
			// have a mapping, so getSessionType does not throw on this path.
			return new DmSchema(conn, schemaName).getChildList(getSessionType(attrMrNode.getType()));
		/* 根据 模式名,节点类型,增删改的名称获得对应的属性 */
		case SCHEMA:// 获取模式的属性
			// Schema properties are keyed by schemaName, whereas getCreateSql builds the schema
			// from the node's own name.
			return AttrUtil.map2List(new DmSchema(conn, schemaName).getProp(), this);
		case TABLE:
			return AttrUtil.map2List(new DmTable(conn, schemaName, name).getProp(), this);
		case VIEW:
		case M_VIEW:
		case FUNCTION:
		case PROCEDURE:
		case SEQUENCE:
		case TYPE:
		case TRIGGER:
		case PACKAGE:
			// PROCEDURE is mapped to DmSessionEnum.function, so procedures are read as functions.
			return AttrUtil.map2List(new DmSessionObj(conn, schemaName, getSessionType(type), name).getProp(), this);
		/* 表明下所有列 */
		case COLUMN_GROUP:// 表下所有列
			return new DmTable(conn, schemaName, tableName).getAllColumn();
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		// For example, FOREIGN_KEY_GROUP keeps only the rows whose type is "R", and
		// PRIMARY_KEY_GROUP keeps only "P".
		case UNIQUE_KEY_GROUP:
			// 按约束类型过滤表下的全部约束
			return new DmTable(conn, schemaName, tableName).getAllConstraint().stream()
					.filter(item -> item.get("type").equals(getConstraintType(type))).collect(Collectors.toList());
		case INDEX_GROUP:
			return new DmTable(conn, schemaName, tableName).getAllIndex();
		/* 表下,列,约束的属性 */
		case COLUMN:
			// DmColum is built for the whole table, and the column is chosen by name when getProp
			// is called.
			return AttrUtil.map2List(new DmColum(conn, schemaName, tableName).getProp(name), this);
		case PRIMARY_KEY:
			// The constraint and index wrappers take a list of names, so the single node name is
			// wrapped in a one-element list.
			return AttrUtil.map2List(new DmPk(conn, schemaName, tableName, Collections.singletonList(name)).getProp(), this);
		case FOREIGN_KEY:
			return AttrUtil.map2List(new DmFK(conn, schemaName, tableName, Collections.singletonList(name)).getProp(), this);
		case CHECK_KEY:
			return AttrUtil.map2List(new DmCK(conn, schemaName, tableName, Collections.singletonList(name)).getProp(), this);
		case UNIQUE_KEY:
			return AttrUtil.map2List(new DmUK(conn, schemaName, tableName, Collections.singletonList(name)).getProp(), this);
		case INDEX:
			return AttrUtil.map2List(new DmIndex(conn, schemaName, tableName, Collections.singletonList(name)).getProp(), this);
		case ROOT_USER_GROUP:
			// Users and roles use the Ora wrappers, which run on the same DM connection.
			return new OraUser(conn).getAllUser();
		case USER:
			return AttrUtil.map2List(new OraUser(conn).getUserProp(name), this);
		case ROOT_ROLE_GROUP:
			return new OraRole(conn).getAllRole();
		case ROLE:
			return AttrUtil.map2List(new OraRole(conn).getRoleProp(name), this);
		case ROOT_TABLE_SPACE_GROUP:
			return new DmTableSpace(conn).getAllTableSpace();
		case TABLE_SPACE:
			return AttrUtil.map2List(new DmTableSpace(conn).getProp(name), this);
		default:
			// Types with no case here, such as RECYCLE_BIN_GROUP, give an empty list.
			return new ArrayList<>();
		}
	}

	/**
	 * Gives the one-letter code that the rows from getAllConstraint carry in their "type" field.
	 * It is only called for the four key groups, and any other type gives "".
	 */
	private String getConstraintType(TreeMrType type) {
		switch (type) {
		case CHECK_KEY_GROUP:
			return "C";
		case FOREIGN_KEY_GROUP:
			return "R";
		case PRIMARY_KEY_GROUP:
			return "P";
		case UNIQUE_KEY_GROUP:
			return "U";
		default:
			break;
		}
		return "";
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		// Insertion order is kept, so the columns render in the order of the array.
		Map<String, String> resMap = new LinkedHashMap<>();
		String[] keyArr;
		switch (attrMrNode.getType()) {
		case DATA_MODEL_SCHEMA_GROUP:// 数据模型下所有database相关的树结点
			keyArr = new String[] { "id", "name", "owner" };
			break;
		case TABLE_GROUP:
			keyArr = new String[] { "table_name", "owner", "table_space", "comment" };
			break;
		case VIEW_GROUP:
			keyArr = new String[] { "view_name", "owner", "comment" };
			break;
		case M_VIEW_GROUP:
			keyArr = new String[] { "mview_name", "owner", "comment" };
			break;
		case FUNCTION_GROUP:
			keyArr = new String[] { "function_name", "type" };
			break;
		case SEQUENCE_GROUP:
			keyArr = new String[] { "sequence_name", "owner" };
			break;
		case TYPE_GROUP:
			keyArr = new String[] { "type_name", "type", "owner" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "trigger_name", "type", "owner", "table_name" };
			break;
		case PACKAGE_GROUP:
			keyArr = new String[] { "id", "package_name", "owner", "create_time", "last_ddl_time" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "column_name", "data_type", "is_null_value", "default_value", "comment" };
			break;
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// One header serves all four key groups, because they are filtered from the same
			// constraint rows.
			keyArr = new String[] { "constraint_name", "type", "deferrable", "condition" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "oid", "index_name", "table_name", "type", "column_name" };
			break;
		case ROOT_USER_GROUP:
			keyArr = new String[] { "user_id", "user_name", "create_time" };
			break;
		case ROOT_ROLE_GROUP:
			keyArr = new String[] { "role_name", "auth_type" };
			break;
		case ROOT_TABLE_SPACE_GROUP:
			keyArr = new String[] { "tablespace_name", "cur_size", "max_size", "tbs_local", "online_status",
					"autoextensible" };
			break;
		case RECYCLE_BIN_GROUP:
			keyArr = new String[] { "object_name", "original_name", "operation", "type", "createtime", "droptime" };
			break;
		default:
			// Single-object nodes fall here, and these two keys match the row keys that map2List
			// writes.
			keyArr = new String[] { "attribute", "value" };
		}
		// Each key maps to its localized label from the shared language domain.
		Arrays.asList(keyArr).forEach(k -> resMap.put(k, getLang(k)));
		return resMap;
	}

	/**
	 * 获取 create 语句
	 */
	@Override
	public String getCreateSql(AttrMrNode attrMrNode, Connection conn) {
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		TreeMrType type = attrMrNode.getType();
		// Everything is wrapped, including getSessionType's exception and an empty result list, so
		// any failure becomes a printed stack trace and an empty string.
		try {
			switch (type) {
			case SCHEMA:
				// The schema is built from the node name, not from schemaName.
				return new DmSchema(conn, name).getCreateSql();
			case TABLE:
				return new DmTable(conn, schemaName, name).getCreateSql();
			case VIEW:
			case M_VIEW:
			case FUNCTION:
			case PROCEDURE:
			case SEQUENCE:
			case TYPE:
			case TRIGGER:
			case PACKAGE:
				return new DmSessionObj(conn, schemaName, getSessionType(type), name).getCreateSql();
			case PRIMARY_KEY:
				// Only the first statement of the alter list is returned. An empty list throws
				// inside the try and so yields "".
				return new DmPk(conn, schemaName, tableName, Collections.singletonList(name)).getAlterSqls().get(0);
			case FOREIGN_KEY:
				return new DmFK(conn, schemaName, tableName, Collections.singletonList(name)).getAlterSqls().get(0);
			case CHECK_KEY:
				return new DmCK(conn, schemaName, tableName, Collections.singletonList(name)).getAlterSqls().get(0);
			case UNIQUE_KEY:
				return new DmUK(conn, schemaName, tableName, Collections.singletonList(name)).getAlterSqls().get(0);
			case INDEX:
				// Indexes return their first create statement, while constraints return their
				// first alter statement.
				return new DmIndex(conn, schemaName, tableName, Collections.singletonList(name)).getCreateSqls().get(0);
			case USER:
				// User DDL comes from DmUser, but role DDL comes from OraRole.
				return new DmUser(conn).getUserCreateSql(name);
			case ROLE:
				return new OraRole(conn).getRoleCreateSql(name);
			default:
				break;
			}
			// Any other type, such as COLUMN or TABLE_SPACE, has no DDL here.
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * Maps both a group type and its single-object type to one session kind; for example,
	 * VIEW_GROUP and VIEW both give view. Any type without a case throws, and in getAttribution
	 * that exception reaches the caller.
	 */
	private DmSessionEnum getSessionType(TreeMrType type) throws Exception {
		switch (type) {
		case TABLE_GROUP:
		case TABLE:
			return DmSessionEnum.table;
		case VIEW_GROUP:
		case VIEW:
			return DmSessionEnum.view;
		case M_VIEW_GROUP:
		case M_VIEW:
			return DmSessionEnum.mview;
		case FUNCTION_GROUP:
		case FUNCTION:
		case PROCEDURE:
			return DmSessionEnum.function;
		case SEQUENCE_GROUP:
		case SEQUENCE:
			return DmSessionEnum.sequence;
		case TYPE_GROUP:
		case TYPE:
			return DmSessionEnum.type;
		case TRIGGER_GROUP:
		case TRIGGER:
			return DmSessionEnum.trigger;
		case PACKAGE_GROUP:
		case PACKAGE:
			return DmSessionEnum.pack;
		default:
			throw new Exception("DmSessionEnum Not Found");
		}
	}
}
