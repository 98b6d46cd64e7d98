/*
 * Answers attribute, header and DDL requests for DB2 tree nodes. getAttribution reads the node's
 * type and builds a DB2 object wrapper on the caller's connection. Group nodes return that
 * wrapper's list of rows as is. Single-object nodes turn the wrapper's property map into
 * attribute/value rows through AttrUtil.map2List, which labels each key through getLang.
 * getTableHeader gives, in display order, the localized column keys for the group lists.
 * getCreateSql returns DDL for the six schema object kinds. Types with no case give an empty list,
 * the plain attribute/value header, or an empty string.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.dbobj2.db2.Db2Database;
import com.hh.frame.dbobj2.db2.Db2Role;
import com.hh.frame.dbobj2.db2.Db2Schema;
import com.hh.frame.dbobj2.db2.Db2SessionEnum;
import com.hh.frame.dbobj2.db2.Db2SessionObj;
import com.hh.frame.dbobj2.db2.Db2Table;
import com.hh.frame.dbobj2.db2.Db2Tablespace;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2
 *
 */
public class Db2AttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public Db2AttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// The ROOT branch reads the value just loaded from conn.
		versionBean = VersionUtil.getDbVersion(conn);
		// All three names are read up front. The schema name scopes schema objects, the table name
		// scopes columns, constraints and indexes, and name picks the single object.
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		switch (attrMrNode.getType()) {
		/* 数据库属性 */
		case ROOT:
		case ADMIN_ROOT:
			// Host, port and database come from parsing the JDBC URL. The user comes from the bean
			// and the version text comes from the version just loaded.
			return AttrUtil.map2List(AttrUtil.getRootInfo(jdbcBean, versionBean), this);
		case DATA_MODEL_SCHEMA_GROUP:// 模式组下所有schema
			// Group cases return rows that are already shaped, with keys that match the header
			// arrays in getTableHeader.
			return new Db2Database(conn).getAllSchema();
		/* 角色组属性 */
		case ROOT_ROLE_GROUP:// 所有role
			return new Db2Role(conn).getAllRole();
		case ROOT_TABLE_SPACE_GROUP:// 所有表空间
			return new Db2Tablespace(conn).getAllTablespace();
		/* 表空间属性 */
		case TABLE_SPACE: {
			return AttrUtil.map2List(new Db2Tablespace(conn).getProp(name), this);
		}
		/* 角色属性 */
		case ROLE: {
			return AttrUtil.map2List(new Db2Role(conn).getProp(name), this);
		}
		/* 根据 模式名,节点类型,增删改的名称获得对应的属性 */
		case SCHEMA: {// 获取模式的属性
			return AttrUtil.map2List(new Db2Database(conn).getSchemaProp(name), this);
		}
		/* 模式对象组的属性 */
		case TABLE_GROUP:// 模式下所有表
			return new Db2Schema(conn, schemaName).getAllTable();
		case VIEW_GROUP:// 模式下所有view
			return new Db2Schema(conn, schemaName).getAllView();
		case FUNCTION_GROUP:// 模式下所有func
			return new Db2Schema(conn, schemaName).getAllFunction();
		case TRIGGER_GROUP:
			return new Db2Schema(conn, schemaName).getAllTrigger();
		case SEQUENCE_GROUP:
			return new Db2Schema(conn, schemaName).getAllSequence();
		case PROCEDURE_GROUP:
			return new Db2Schema(conn, schemaName).getAllProcedure();
		/* 模式对象属性 */
		case TABLE:
		case VIEW:
		case FUNCTION:
		case TRIGGER:
		case SEQUENCE:
		case PROCEDURE:
			// Six object kinds share one call, and the node type is passed on so that Db2Schema
			// can choose which catalog to read.
			return AttrUtil.map2List(new Db2Schema(conn, schemaName).getProp(attrMrNode.getType(), name), this);
		/* 表明下所有列 */
		case COLUMN_GROUP:// 表下所有列
			return new Db2Table(conn, schemaName, tableName).getAllColumn();
		case CHECK_KEY_GROUP:
			return new Db2Table(conn, schemaName, tableName).getAllCheckKey();
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// Foreign, primary and unique key groups share one query, with the node type passed as
			// the constraint kind. Check keys have their own method.
			return new Db2Table(conn, schemaName, tableName).getAllConstraint(attrMrNode.getType());
		case INDEX_GROUP:
			return new Db2Table(conn, schemaName, tableName).getAllIndex();
		/* 表下,列,约束的属性 */
		case COLUMN:
			return AttrUtil.map2List(new Db2Table(conn, schemaName, tableName).getColumnProp(name), this);
		case CHECK_KEY:
			return AttrUtil.map2List(new Db2Table(conn, schemaName, tableName).getCheckKeyProp(name), this);
		case PRIMARY_KEY:
		case FOREIGN_KEY:
		case UNIQUE_KEY:
			// The constraint kind is passed along with the name, so one method serves all three
			// key types.
			return AttrUtil.map2List(
					new Db2Table(conn, schemaName, tableName).getConstraintProp(attrMrNode.getType(), name), this);
		case INDEX:
			return AttrUtil.map2List(new Db2Table(conn, schemaName, tableName).getIndexProp(name), this);
		default:
			// Any other node type, SCHEMA_GROUP for example, yields an empty list rather than an
			// error.
			return new ArrayList<>();
		}
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		// A LinkedHashMap keeps insertion order, so the header columns appear in the order of
		// keyArr.
		Map<String, String> resMap = new LinkedHashMap<>();
		String[] keyArr;
		switch (attrMrNode.getType()) {
		case DATA_MODEL_SCHEMA_GROUP:
			keyArr = new String[] { "schema_name", "owner", "definer", "create_time", "comment" };
			break;
		case ROOT_ROLE_GROUP:
			keyArr = new String[] { "id", "role_name", "create_time" };
			break;
		case ROOT_TABLE_SPACE_GROUP:
			keyArr = new String[] { "id", "tablespace_name", "usable_page", "used_page", "use_rate" };
			break;
		case TABLE_GROUP:
			keyArr = new String[] { "id", "table_name", "schema_name", "tablespace_name", "owner", "create_time",
					"alter_time", "comment" };
			break;
		case VIEW_GROUP:
			keyArr = new String[] { "view_name", "schema_name", "owner", "view_check", "readonly", "valid", "define" };
			break;
		case FUNCTION_GROUP:
			keyArr = new String[] { "id", "function_name", "schema_name", "owner", "user_type", "return_typeschema",
					"return_typemodule", "return_typename", "function_type", "param_count", "language", "definer",
					"comment" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "trigger_name", "schema_name", "table_name", "trigger_time", "trigger_event",
					"valid", "comment" };
			break;
		case SEQUENCE_GROUP:
			keyArr = new String[] { "sequence_name", "definer", "owner", "type", "increment", "start_value",
					"max_value", "min_value", "is_cycle", "is_order", "type_name" };
			break;
		case PROCEDURE_GROUP:
			keyArr = new String[] { "id", "procedure_name", "schema_name", "owner", "user_type", "return_typeschema",
					"return_typemodule", "return_typename", "procedure_type", "param_count", "language", "definer",
					"comment" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "column_name", "table_name", "table_schema", "column_type", "length", "scale",
					"default_value", "is_null_value", "comment" };
			break;
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// All four key-group types use one header, which matches the shared rows from
			// getAllConstraint and getAllCheckKey.
			keyArr = new String[] { "constraint_name", "schema_name", "table_name", "column_name", "owner", "definer",
					"comment" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "index_name", "owner", "table_name", "column_name", "create_time", "definer",
					"comment" };
			break;
		default:
			// These two keys are the same keys that map2List writes into each row, so
			// single-object attribute lists line up with this header.
			keyArr = new String[] { "attribute", "value" };
			break;
		}
		// Each key maps to its localized label; the key itself stays as the column id.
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
		switch (attrMrNode.getType()) {
		case TABLE:
			// This is the tab-package Db2Table, a different class from the imported Db2Table that
			// getAttribution uses for columns and constraints.
			return new com.hh.frame.dbobj2.db2.tab.Db2Table(conn, schemaName, name).getCreateSql();
		case VIEW:
			// Views, functions, triggers, sequences and procedures all go through Db2SessionObj,
			// which is picked by the enum value.
			return new Db2SessionObj(conn, schemaName, Db2SessionEnum.view, name).getCreateSql();
		case FUNCTION:
			return new Db2SessionObj(conn, schemaName, Db2SessionEnum.function, name).getCreateSql();
		case TRIGGER:
			return new Db2SessionObj(conn, schemaName, Db2SessionEnum.trigger, name).getCreateSql();
		case SEQUENCE:
			return new Db2SessionObj(conn, schemaName, Db2SessionEnum.sequence, name).getCreateSql();
		case PROCEDURE:
			return new Db2SessionObj(conn, schemaName, Db2SessionEnum.procedure, name).getCreateSql();
		default:
			// Any other node type, including SCHEMA, columns and constraints, has no DDL here and
			// gives an empty string.
			return "";
		}
	}


}
