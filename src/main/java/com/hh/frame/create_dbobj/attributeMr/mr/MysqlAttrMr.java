/*
 * Answers the attribute panel for MySQL tree nodes. In MySQL a database is a schema, so database
 * and schema nodes and their groups share MysqlDatabase.getAllSchema. Groups return the reader's
 * rows directly; most single objects are found by re-reading their group list and picking the row
 * whose name column matches through toAttr, while schema-level objects ask getChildList for one
 * name and flatten its first row. getTableHeader names the group columns, getCreateSql gets DDL
 * from MysqlSessionObj or MysqlTable, and getSessionType and getTabObjType turn node types into
 * the kinds those readers take.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.TabObjEnum;
import com.hh.frame.dbobj2.mysql.MysqlDatabase;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.dbobj2.mysql.MysqlUser;
import com.hh.frame.dbobj2.mysql.tab.MysqlTable;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MySQL
 *
 */
public class MysqlAttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public MysqlAttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// versionBean is refreshed on every call, before the ROOT branch hands it to getRootInfo.
		versionBean = VersionUtil.getDbVersion(conn);
		String schemaName = attrMrNode.getSchemaName();
		String tableName = attrMrNode.getTableName();
		String name = attrMrNode.getName();
		TreeMrType type = attrMrNode.getType();
		switch (type) {
		/* 数据库属性 */
		case ROOT:
		case ADMIN_ROOT:
			return AttrUtil.map2List(AttrUtil.getRootInfo(jdbcBean, versionBean), this);
		/* 实例下的库(即模式)、表空间、用户 */
		case ROOT_DATABASE_GROUP:
		case DATA_MODEL_SCHEMA_GROUP:
			return new MysqlDatabase(conn).getAllSchema();
		case ROOT_TABLE_SPACE_GROUP:
			return new MysqlDatabase(conn).getAllTableSpace();
		case ROOT_USER_GROUP:
			return new MysqlUser(conn).getAllUser();
		case DATABASE:
		case SCHEMA:
			// Database, tablespace and user nodes are looked up by scanning the full list for the
			// row whose key column equals the node name, e.g. database_name equal to shop.
			return toAttr(new MysqlDatabase(conn).getAllSchema(), "database_name", name);
		case TABLE_SPACE:
			return toAttr(new MysqlDatabase(conn).getAllTableSpace(), "tablespace_name", name);
		case USER:
			return toAttr(new MysqlUser(conn).getAllUser(), "user_name", name);
		/* 库下对象组与对象 */
		case TABLE_GROUP:
		case VIEW_GROUP:
		case FUNCTION_GROUP:
		case PROCEDURE_GROUP:
			// The name argument is null for groups, while the single objects below pass their own
			// name.
			return new MysqlDatabase(conn).getChildList(schemaName, getSessionType(type), null);
		case TABLE:
		case VIEW:
		case FUNCTION:
		case PROCEDURE:
		case TRIGGER:
			// Only the first returned row is flattened, and no row gives an empty list. TRIGGER is
			// not listed in getSessionType, so it reaches its default, trigger.
			List<Map<String, String>> rows = new MysqlDatabase(conn).getChildList(schemaName, getSessionType(type), name);
			return rows.isEmpty() ? new ArrayList<>() : AttrUtil.map2List(rows.get(0), this);
		/* 表下的列、约束、索引、触发器 */
		case COLUMN_GROUP:
			return new MysqlTable(conn, schemaName, tableName).getAllColumn();
		case CHECK_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
			// getTabObjType turns each constraint group into CK, PK, UK or FK, so the four groups
			// share one call.
			return new MysqlTable(conn, schemaName, tableName).getConstraints(getTabObjType(type));
		case INDEX_GROUP:
			return new MysqlTable(conn, schemaName, tableName).getAllIndex();
		case TRIGGER_GROUP:
			return new MysqlTable(conn, schemaName, tableName).getAllTrigger();
		case COLUMN:
			return toAttr(new MysqlTable(conn, schemaName, tableName).getAllColumn(), "column_name", name);
		case CHECK_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case FOREIGN_KEY:
			// Constraints are matched by constraint_name within the list of their own kind.
			return toAttr(new MysqlTable(conn, schemaName, tableName).getConstraints(getTabObjType(type)), "constraint_name", name);
		case INDEX:
			return toAttr(new MysqlTable(conn, schemaName, tableName).getAllIndex(), "index_name", name);
		default:
			return new ArrayList<>();
		}
	}

	/**
	 * 取出 key 列等于 name 的那一行, 转为 属性/值 行
	 */
	private List<Map<String, String>> toAttr(List<Map<String, String>> rows, String key, String name) {
		// Linear scan where the first match wins; rows whose key is missing or null never match,
		// but a null name throws NullPointerException. Example: name b against rows with
		// database_name a and b flattens the second row.
		for (Map<String, String> row : rows) {
			if (name.equals(row.get(key))) {
				return AttrUtil.map2List(row, this);
			}
		}
		// No matching row gives an empty list, not null.
		return new ArrayList<>();
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		// 键与 getAttribution 同类型返回行的键一致
		Map<String, String> resMap = new LinkedHashMap<>();
		String[] keyArr;
		switch (attrMrNode.getType()) {
		case ROOT_DATABASE_GROUP:
		case DATA_MODEL_SCHEMA_GROUP:
			// Both groups list the same getAllSchema rows, so they share one header.
			keyArr = new String[] { "database_name", "charset", "collation" };
			break;
		case ROOT_TABLE_SPACE_GROUP:
			keyArr = new String[] { "tablespace_name", "space_id", "row_format", "page_size", "file_size", "allocated_size" };
			break;
		case ROOT_USER_GROUP:
			keyArr = new String[] { "user_name", "user", "host", "plugin", "password_expired", "max_connections",
					"max_user_connections" };
			break;
		case TABLE_GROUP:
			keyArr = new String[] { "table_name", "engine", "table_rows", "auto_increment", "table_collation", "create_time",
					"update_time", "comment" };
			break;
		case VIEW_GROUP:
			keyArr = new String[] { "view_name", "check_option", "is_updatable", "definer", "security_type" };
			break;
		case FUNCTION_GROUP:
			keyArr = new String[] { "function_name", "return_type", "is_deterministic", "sql_data_access", "security_type",
					"definer", "created", "last_altered", "comment" };
			break;
		case PROCEDURE_GROUP:
			keyArr = new String[] { "procedure_name", "is_deterministic", "sql_data_access", "security_type", "definer",
					"created", "last_altered", "comment" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "trigger_name", "table_name", "action_timing", "event_manipulation", "action_order",
					"definer", "created" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "column_name", "column_type", "is_nullable", "column_default", "column_key", "extra",
					"collation_name", "comment" };
			break;
		case CHECK_KEY_GROUP:
			keyArr = new String[] { "constraint_name", "check_clause" };
			break;
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
			keyArr = new String[] { "constraint_name", "column_name", "referenced_table_name", "referenced_column_name",
					"update_rule", "delete_rule" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "index_name", "column_name", "is_unique", "index_type", "comment" };
			break;
		default:
			// These two columns match the keys written by map2List.
			keyArr = new String[] { "attribute", "value" };
			break;
		}
		// LinkedHashMap keeps the array order, which is the column order shown; values are getLang
		// texts.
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
		TreeMrType type = attrMrNode.getType();
		switch (type) {
		case TABLE:
		case VIEW:
		case FUNCTION:
		case PROCEDURE:
		case TRIGGER:
			// Tables, views, routines and triggers are read as one session object of schemaName;
			// constraints and indexes below are read from their parent table.
			return new MysqlSessionObj(conn, schemaName, getSessionType(type), name).getCreateSql();
		case CHECK_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
		case FOREIGN_KEY:
		case INDEX:
			return new MysqlTable(conn, schemaName, attrMrNode.getTableName()).getCreateSql(getTabObjType(type), name);
		default:
			// Types without DDL give an empty string.
			return "";
		}
	}

	/**
	 * Any type not listed, TRIGGER among them, maps to trigger, so this never throws, unlike
	 * HhAndPgAttrMr.getSessionType.
	 */
	private MysqlSessionEnum getSessionType(TreeMrType type) {
		switch (type) {
		case TABLE_GROUP:
		case TABLE:
			return MysqlSessionEnum.table;
		case VIEW_GROUP:
		case VIEW:
			return MysqlSessionEnum.view;
		case FUNCTION_GROUP:
		case FUNCTION:
			return MysqlSessionEnum.function;
		case PROCEDURE_GROUP:
		case PROCEDURE:
			return MysqlSessionEnum.procedure;
		default:
			return MysqlSessionEnum.trigger;
		}
	}

	/**
	 * Any type not listed, INDEX and INDEX_GROUP among them, maps to INDEX.
	 */
	private TabObjEnum getTabObjType(TreeMrType type) {
		switch (type) {
		case CHECK_KEY_GROUP:
		case CHECK_KEY:
			return TabObjEnum.CK;
		case PRIMARY_KEY_GROUP:
		case PRIMARY_KEY:
			return TabObjEnum.PK;
		case UNIQUE_KEY_GROUP:
		case UNIQUE_KEY:
			return TabObjEnum.UK;
		case FOREIGN_KEY_GROUP:
		case FOREIGN_KEY:
			return TabObjEnum.FK;
		default:
			return TabObjEnum.INDEX;
		}
	}
}
