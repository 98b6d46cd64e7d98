/*
 * Answers the attribute panel for HHDB and PostgreSQL tree nodes. getAttribution switches on the
 * node type and builds a catalog reader (HHdbDatabase, HHdbTablespace, HHdbRole, HHdbUser,
 * HHdbSchema or HHdbTable) on the given connection, with the catalog prefix from getPrefix. Group
 * nodes give one row per child, and single objects give their property map flattened by
 * AttrUtil.map2List. getTableHeader names the columns of those rows for the same node type, and
 * getCreateSql returns the object's DDL or an empty string. getSessionType turns schema-level node
 * types into the HHdbSessionEnum kind these readers take.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.hhdb.HHdbDatabase;
import com.hh.frame.dbobj2.hhdb.HHdbRole;
import com.hh.frame.dbobj2.hhdb.HHdbSchema;
import com.hh.frame.dbobj2.hhdb.HHdbSessionEnum;
import com.hh.frame.dbobj2.hhdb.HHdbTablespace;
import com.hh.frame.dbobj2.hhdb.HHdbUser;
import com.hh.frame.dbobj2.hhdb.tab.HHdbTable;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HHDB 与 PostgreSQL(pg 前缀)
 *
 */
public class HhAndPgAttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public HhAndPgAttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * Like HHdbTreeMr: only a pgsql connection uses the pg prefix.
	 */
	private HHdbPgsqlPrefixEnum getPrefix() {
		// DriverUtil.getDbType reads the kind from the bean's URL and gives null for a null bean
		// or an unknown URL, so anything but a pgsql URL, hhdb and null included, picks hh.
		return DriverUtil.getDbType(jdbcBean) == DBTypeEnum.pgsql ? HHdbPgsqlPrefixEnum.pg : HHdbPgsqlPrefixEnum.hh;
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// versionBean is refreshed from the live connection on every call, before the ROOT branch
		// passes it to getRootInfo; getTableHeader and getCreateSql do not refresh it.
		versionBean = VersionUtil.getDbVersion(conn);
		HHdbPgsqlPrefixEnum prefix = getPrefix();
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		TreeMrType type = attrMrNode.getType();
		// Node types not listed fall to default and give an empty list rather than an error.
		switch (type) {
		/* 数据库属性 */
		case ROOT:
		case ADMIN_ROOT:
			return AttrUtil.map2List(AttrUtil.getRootInfo(jdbcBean, versionBean), this);
		case ROOT_DATABASE_GROUP:
			// The group lists every database; the DATABASE case below builds the same reader but
			// asks for one database's property map.
			return new HHdbDatabase(conn, name, prefix).getAllDatabase();
		case DATABASE:
			return AttrUtil.map2List(new HHdbDatabase(conn, name, prefix).getProp(), this);
		case ROOT_TABLE_SPACE_GROUP:
			return new HHdbTablespace(conn, prefix).getAllTableSpace();
		case TABLE_SPACE:
			return AttrUtil.map2List(new HHdbTablespace(conn, prefix).getProp(name), this);
		/* 角色与登录用户 */
		case SUPER_ROLE_GROUP:
		case DATABASE_ROLE_GROUP:
		case AUTHORIZER_ROLE_GROUP:
		case DISABLE_ROLE_GROUP:
			// All four role groups share one reader; the node type is passed on unchanged, so one
			// call serves every group.
			return new HHdbRole(conn, prefix).getUserTypeList(type);
		case ROOT_USER_GROUP:
			return new HHdbUser(conn, prefix).getAllUser();
		case SUPER_ROLE:
		case CUSTOM_ROLE:
		case AUTHORIZER_ROLE:
		case DATABASE_ROLE:
		case DISABLE_ROLE:
		case ROLE:
		case USER:
			// Roles and login users of every kind are read by HHdbRole.getProp with the node name,
			// as both are roles in PostgreSQL-like catalogs.
			return AttrUtil.map2List(new HHdbRole(conn, prefix).getProp(name), this);
		/* 模式与扩展 */
		case DATA_MODEL_SCHEMA_GROUP:
			// Here and in the next two cases the node name is used as the reader's database name,
			// and for SCHEMA and EXTENSION also as the object whose properties are read.
			return new HHdbDatabase(conn, name, prefix).getAllSchema();
		case SCHEMA:
			return AttrUtil.map2List(new HHdbDatabase(conn, name, prefix).getSchemaProp(name), this);
		case EXTENSION:
			return AttrUtil.map2List(new HHdbDatabase(conn, name, prefix).getExtensionProp(name), this);
		/* 模式下的对象组与对象 */
		case TABLE_GROUP:
		case VIEW_GROUP:
		case M_VIEW_GROUP:
		case FUNCTION_GROUP:
		case SEQUENCE_GROUP:
		case TYPE_GROUP:
			// Only the six groups above reach getSessionType here, and each maps to a kind, so its
			// IllegalArgumentException is not thrown from this branch.
			return new HHdbSchema(conn, schemaName, prefix).getChildList(getSessionType(type));
		case TABLE:
		case PARTITION_TABLE:
		case PARTITION_TABLE_CHILD:
		case VIEW:
		case M_VIEW:
		case FUNCTION:
		case PROCEDURE:
		case AGGREGATE_FUNCTION:
		case TRIGGER_FUNCTION:
		case SEQUENCE:
		case TYPE:
			// The node id goes along with the name; AttrMrNode holds a routine's oid there.
			// Aggregates, procedures and trigger functions all map to the function kind.
			return AttrUtil.map2List(new HHdbSchema(conn, schemaName, prefix).getProp(getSessionType(type), name, attrMrNode.getId()), this);
		/* 表下的列,约束,索引,规则,触发器 */
		case COLUMN_GROUP:
			// Table-level readers are built from the node's schemaName and tableName, the table
			// the child belongs to; groups do not use the node name.
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllColumn();
		case CHECK_KEY_GROUP:
			// Each constraint group passes its own TabObjEnum kind (CK, PK, UK, FK) to the same
			// getAllConstraint call.
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint(TabObjEnum.CK);
		case PRIMARY_KEY_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint(TabObjEnum.PK);
		case UNIQUE_KEY_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint(TabObjEnum.UK);
		case FOREIGN_KEY_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllConstraint(TabObjEnum.FK);
		case INDEX_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllIndex();
		case RULE_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllRule();
		case TRIGGER_GROUP:
			return new HHdbTable(conn, schemaName, tableName, prefix).getAllTrigger();
		case COLUMN:
		case CHECK_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case FOREIGN_KEY:
		case INDEX:
		case RULE:
		case TRIGGER:
			return AttrUtil.map2List(new HHdbTable(conn, schemaName, tableName, prefix).getProp(type, name), this);
		default:
			return new ArrayList<>();
		}
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		// The keys are the columns of the rows getAttribution gives for the same group.
		Map<String, String> resMap = new LinkedHashMap<>();
		// Role groups and the user group share these columns; only the first key, put before them,
		// differs, so ROOT_USER_GROUP gives username, id, is_super and so on up to comment, and
		// role groups start with name.
		String[] roleKeys = { "id", "is_super", "can_login", "is_inherit", "create_role", "create_db", "connection_limit",
				"valid_until", "member_of", "comment" };
		String[] keyArr;
		switch (attrMrNode.getType()) {
		case ROOT_DATABASE_GROUP:
			keyArr = new String[] { "database_name", "owner", "encoding", "lc_collate", "lc_ctype", "tablespace_name",
					"connection_limit", "comment" };
			break;
		case ROOT_TABLE_SPACE_GROUP:
			keyArr = new String[] { "tablespace_name", "owner", "location", "comment" };
			break;
		case SUPER_ROLE_GROUP:
		case DATABASE_ROLE_GROUP:
		case AUTHORIZER_ROLE_GROUP:
		case DISABLE_ROLE_GROUP:
			resMap.put("name", getLang("name"));
			keyArr = roleKeys;
			break;
		case ROOT_USER_GROUP:
			resMap.put("username", getLang("username"));
			keyArr = roleKeys;
			break;
		case DATA_MODEL_SCHEMA_GROUP:
			keyArr = new String[] { "name", "id", "owner", "comment" };
			break;
		case TABLE_GROUP:
			keyArr = new String[] { "table_name", "owner", "tablespace_name", "row_count", "comment" };
			break;
		case VIEW_GROUP:
			keyArr = new String[] { "view_name", "owner", "comment" };
			break;
		case M_VIEW_GROUP:
			keyArr = new String[] { "mview_name", "oid", "owner", "tablespace_name", "is_populated", "comment" };
			break;
		case FUNCTION_GROUP:
			keyArr = new String[] { "function_name", "id", "arguments", "return_type", "language", "owner", "comment" };
			break;
		case SEQUENCE_GROUP:
			keyArr = new String[] { "sequence_name", "owner", "data_type", "start_value", "increment", "min_value",
					"max_value", "cache_size", "is_cycle", "comment" };
			break;
		case TYPE_GROUP:
			keyArr = new String[] { "type_name", "id", "type", "owner", "comment" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "column_name", "data_type", "not_null", "default_value", "comment" };
			break;
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			keyArr = new String[] { "constraint_name", "column_name", "definition", "deferrable", "comment" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "index_name", "index_type", "is_unique", "is_primary", "definition", "comment" };
			break;
		case RULE_GROUP:
			keyArr = new String[] { "rule_name", "event", "is_instead", "definition", "comment" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "trigger_name", "function_name", "enabled", "definition", "comment" };
			break;
		default:
			// These two columns match the keys written by map2List.
			keyArr = new String[] { "attribute", "value" };
			break;
		}
		// resMap is a LinkedHashMap, so columns keep the array order after any key put in the
		// switch; each value is the display text getLang gives for the key.
		Arrays.asList(keyArr).forEach(k -> resMap.put(k, getLang(k)));
		return resMap;
	}

	/**
	 * 获取 create 语句
	 */
	@Override
	public String getCreateSql(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// Unlike getAttribution, this does not refresh versionBean.
		HHdbPgsqlPrefixEnum prefix = getPrefix();
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		TreeMrType type = attrMrNode.getType();
		switch (type) {
		case TABLE:
		case PARTITION_TABLE:
		case PARTITION_TABLE_CHILD:
			// Table kinds pass the node name as the table name, whereas constraints, indexes,
			// rules and triggers below pass the parent tableName plus their own name.
			return new HHdbTable(conn, schemaName, name, prefix).getCreateSql();
		case VIEW:
		case M_VIEW:
		case FUNCTION:
		case PROCEDURE:
		case TRIGGER_FUNCTION:
		case SEQUENCE:
			return new HHdbSchema(conn, schemaName, prefix).getCreateSql(getSessionType(type), name, attrMrNode.getId());
		case CHECK_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case FOREIGN_KEY:
		case INDEX:
		case RULE:
		case TRIGGER:
			return new HHdbTable(conn, schemaName, tableName, prefix).getCreateSql(type, name);
		default:
			// Aggregates, types and the server-wide objects have no DDL the server gives back.
			return "";
		}
	}

	/**
	 * Maps tree node types to HHdbSessionEnum and throws for any type not listed.
	 */
	private HHdbSessionEnum getSessionType(TreeMrType type) {
		// All three table kinds share the table kind, and aggregates, procedures and trigger
		// functions share function; any other type throws, so callers may pass only the types
		// listed.
		switch (type) {
		case TABLE_GROUP:
		case TABLE:
		case PARTITION_TABLE:
		case PARTITION_TABLE_CHILD:
			return HHdbSessionEnum.table;
		case VIEW_GROUP:
		case VIEW:
			return HHdbSessionEnum.view;
		case M_VIEW_GROUP:
		case M_VIEW:
			return HHdbSessionEnum.mview;
		case FUNCTION_GROUP:
		case FUNCTION:
		case PROCEDURE:
		case AGGREGATE_FUNCTION:
		case TRIGGER_FUNCTION:
			return HHdbSessionEnum.function;
		case SEQUENCE_GROUP:
		case SEQUENCE:
			return HHdbSessionEnum.sequence;
		case TYPE_GROUP:
		case TYPE:
			return HHdbSessionEnum.type;
		default:
			throw new IllegalArgumentException("HHdbSessionEnum Not Found: " + type);
		}
	}
}
