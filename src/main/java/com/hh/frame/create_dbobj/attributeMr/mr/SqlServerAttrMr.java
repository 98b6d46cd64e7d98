/*
 * Answers the attribute panel and the DDL view for SQL Server tree nodes by dispatching on the
 * node's type. getAttribution sends root nodes to AttrUtil.getRootInfo, database-level groups and
 * objects to SqlServerDatabase, and table-level groups and objects to SqlServerTable. A group
 * yields one row per child, while a single object yields a property map that AttrUtil.map2List
 * spreads into rows. getTableHeader supplies the matching column keys with translated labels, and
 * getCreateSql sends each type to one of the same two helper classes to build its script.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.dbobj2.sqlserver.SqlServerDatabase;
import com.hh.frame.dbobj2.sqlserver.SqlServerTable;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL Server
 *
 */
public class SqlServerAttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public SqlServerAttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// The version is read again on every call and stored in the inherited field before any
		// branch runs, so the root info is built from this connection's version.
		versionBean = VersionUtil.getDbVersion(conn);
		String schemaName = attrMrNode.getSchemaName();
		// For a TABLE node this is the node's own name; for a node below a table it is the name
		// copied from the parent.
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		switch (attrMrNode.getType()) {
		/* 数据库属性 */
		case ROOT:
		case ADMIN_ROOT:
			// Both roots ignore schema and name; map2List turns the root info map into one
			// attribute/value row per property.
			return AttrUtil.map2List(AttrUtil.getRootInfo(jdbcBean, versionBean), this);
		/* 实例、库、模式下的组：每个子对象一行 */
		case ROOT_DATABASE_GROUP:
		case ROOT_USER_GROUP:
		case ROOT_ROLE_GROUP:
		case DATA_MODEL_SCHEMA_GROUP:
		case TABLE_GROUP:
		case VIEW_GROUP:
		case FUNCTION_GROUP:
		case PROCEDURE_GROUP:
		case SEQUENCE_GROUP:
			// Each row is one child object, keyed as in the list getTableHeader gives for the same
			// group type.
			return new SqlServerDatabase(conn, schemaName).getChildList(attrMrNode.getType());
		case DATABASE:
		case USER:
		case ROLE:
		case SCHEMA:
		case TABLE:
		case VIEW:
		case FUNCTION:
		case PROCEDURE:
		case SEQUENCE:
			// A single object is looked up by its type and name, and its property map becomes
			// attribute/value rows.
			return AttrUtil.map2List(new SqlServerDatabase(conn, schemaName).getProp(attrMrNode.getType(), name), this);
		/* 表下的组和对象 */
		case COLUMN_GROUP:
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
		case INDEX_GROUP:
		case TRIGGER_GROUP:
			// Table-level groups need both the schema and the table name, so a node with no table
			// name reaches the helper with null.
			return new SqlServerTable(conn, schemaName, tableName).getChildList(attrMrNode.getType());
		case COLUMN:
		case CHECK_KEY:
		case FOREIGN_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case INDEX:
		case TRIGGER:
			return AttrUtil.map2List(new SqlServerTable(conn, schemaName, tableName).getProp(attrMrNode.getType(), name), this);
		default:
			// Any type without a case, such as CONSTRAINT_GROUP or ROOT_DATA_MODEL, gives no rows
			// instead of failing.
			return new ArrayList<>();
		}
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		// 与 getAttribution 同类型各行的键一致、顺序一致
		Map<String, String> resMap = new LinkedHashMap<>();
		String[] keyArr;
		// Only group types get a column per child-row key; roots and single objects all fall to
		// the default two-column layout.
		switch (attrMrNode.getType()) {
		case ROOT_DATABASE_GROUP:
			keyArr = new String[] { "name", "id", "owner", "collation_name", "state", "recovery_model",
					"compatibility_level", "create_time" };
			break;
		case ROOT_USER_GROUP:
			keyArr = new String[] { "name", "id", "type", "default_database", "is_disabled", "create_time",
					"modify_time" };
			break;
		case ROOT_ROLE_GROUP:
			keyArr = new String[] { "name", "id", "owner", "create_time", "modify_time" };
			break;
		case DATA_MODEL_SCHEMA_GROUP:
			keyArr = new String[] { "name", "id", "owner" };
			break;
		case TABLE_GROUP:
		case VIEW_GROUP:
		case FUNCTION_GROUP:
		case PROCEDURE_GROUP:
			// These four groups share one layout, so their child rows carry the same keys.
			keyArr = new String[] { "name", "id", "type", "create_time", "modify_time", "comment" };
			break;
		case SEQUENCE_GROUP:
			keyArr = new String[] { "name", "id", "data_type", "start_value", "increment", "minimum_value",
					"maximum_value", "is_cycling", "is_cached", "cache_size", "current_value", "create_time",
					"modify_time" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "name", "column_id", "data_type", "is_nullable", "identity_spec", "default_value",
					"computed", "collation_name", "comment" };
			break;
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// Primary and unique keys share one header.
			keyArr = new String[] { "name", "id", "type", "column_name", "create_time", "modify_time" };
			break;
		case FOREIGN_KEY_GROUP:
			keyArr = new String[] { "name", "id", "column_name", "referenced_table", "referenced_column",
					"delete_action", "update_action", "is_disabled", "create_time", "modify_time" };
			break;
		case CHECK_KEY_GROUP:
			keyArr = new String[] { "name", "id", "column_name", "definition", "is_disabled", "create_time",
					"modify_time" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "name", "id", "type", "is_unique", "is_primary_key", "is_unique_constraint",
					"column_name", "include_column", "filter_definition" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "name", "id", "event", "is_instead_of_trigger", "is_disabled", "create_time",
					"modify_time" };
			break;
		default:
			// These two columns match the keys written by map2List.
			keyArr = new String[] { "attribute", "value" };
			break;
		}
		// The LinkedHashMap keeps the array order as column order; for ROOT_ROLE_GROUP the columns
		// are name, id, owner, create_time and modify_time, each mapped to its getLang label.
		Arrays.asList(keyArr).forEach(k -> resMap.put(k, getLang(k)));
		return resMap;
	}

	/**
	 * 获取 create 语句
	 */
	@Override
	public String getCreateSql(AttrMrNode attrMrNode, Connection conn) throws Exception {
		String schemaName = attrMrNode.getSchemaName();
		String name = attrMrNode.getName();
		// SCHEMA and TRIGGER go to SqlServerDatabase, the indexes and constraints to
		// SqlServerTable; DATABASE, USER, ROLE and COLUMN get no case here.
		switch (attrMrNode.getType()) {
		case SCHEMA:
		case VIEW:
		case FUNCTION:
		case PROCEDURE:
		case SEQUENCE:
		case TRIGGER:
			return new SqlServerDatabase(conn, schemaName).getCreateSql(attrMrNode.getType(), name);
		case TABLE:
		case INDEX:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case FOREIGN_KEY:
		case CHECK_KEY:
			// The table name is the parent table copied down the tree, or the node's own name when
			// the node is the table.
			return new SqlServerTable(conn, schemaName, attrMrNode.getTableName()).getCreateSql(attrMrNode.getType(), name);
		default:
			// Types without DDL give an empty string.
			return "";
		}
	}
}
