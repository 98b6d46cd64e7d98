/*
 * Answers the attribute panel for Oracle tree nodes. Root-level users, roles and tablespaces are
 * read by OraUser, OraRole and OraTableSpace; schema objects by OraSchema, with getSessionType
 * choosing the object kind; and table children by OraTable. Constraint groups read every
 * constraint of the table once and keep those whose type code matches the group. getTableHeader
 * names the columns of the group rows, and getCreateSql returns DDL, users, roles and tablespaces
 * included, printing any error and returning an empty string instead.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.create_dbobj.attributeMr.AttrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.ora.OraRole;
import com.hh.frame.dbobj2.ora.OraSchema;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import com.hh.frame.dbobj2.ora.OraTableSpace;
import com.hh.frame.dbobj2.ora.OraUser;
import com.hh.frame.dbobj2.ora.tab.OraTable;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Oracle
 *
 */
public class OracleAttrMr extends AbsAttributeMr {
	/**
	 * 构造方法
	 */
	public OracleAttrMr(JdbcBean jdbcBean) {
		super(jdbcBean);
	}

	/**
	 * 获取属性
	 */
	@Override
	public List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception {
		// versionBean is refreshed on each call, before the ROOT branch uses it.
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
		/* 用户, 角色, 表空间 */
		case ROOT_USER_GROUP:
			return new OraUser(conn).getAllUser();
		case USER:
			return AttrUtil.map2List(new OraUser(conn).getUserProp(name), this);
		case ROOT_ROLE_GROUP:
			return new OraRole(conn).getAllRole();
		case ROLE:
			return AttrUtil.map2List(new OraRole(conn).getRoleProp(name), this);
		case ROOT_TABLE_SPACE_GROUP:
			return new OraTableSpace(conn).getAllTableSpace();
		case TABLE_SPACE:
			return AttrUtil.map2List(new OraTableSpace(conn).getProp(name), this);
		/* 模式下的对象组与对象 */
		case TABLE_GROUP:
		case VIEW_GROUP:
		case M_VIEW_GROUP:
		case FUNCTION_GROUP:
		case SEQUENCE_GROUP:
		case TYPE_GROUP:
		case TRIGGER_GROUP:
		case PACKAGE_GROUP:
			// getSessionType maps each listed group to its kind; it throws a checked Exception for
			// anything else, which would propagate from this method.
			return new OraSchema(conn, schemaName).getChildList(getSessionType(type));
		case RECYCLE_BIN_GROUP:
			// The recycle bin is read for the node's schema and has no single-object case.
			return new OraSchema(conn, schemaName).getRecycleBin();
		case TABLE:
		case VIEW:
		case M_VIEW:
		case FUNCTION:
		case PROCEDURE:
		case SEQUENCE:
		case TYPE:
		case TRIGGER:
		case PACKAGE:
			// PROCEDURE has no group of its own here but maps to the procedure kind.
			return AttrUtil.map2List(new OraSchema(conn, schemaName).getProp(getSessionType(type), name), this);
		/* 表下的列, 索引, 约束 */
		case COLUMN_GROUP:
			return new OraTable(conn, schemaName, tableName).getAllColumn();
		case INDEX_GROUP:
			return new OraTable(conn, schemaName, tableName).getAllIndex();
		// Every constraint of the table is read and filtered by comparing getConstraintType(type)
		// with each row's type value, e.g. CHECK_KEY_GROUP keeps rows with type C; rows with a
		// null type never match.
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// 按约束类型过滤表下的全部约束
			return new OraTable(conn, schemaName, tableName).getAllConstraint().stream()
					.filter(item -> getConstraintType(type).equals(item.get("type"))).collect(Collectors.toList());
		case COLUMN:
		case INDEX:
		case CHECK_KEY:
		case FOREIGN_KEY:
		case PRIMARY_KEY:
		case UNIQUE_KEY:
			// Single columns, indexes and constraints pass their tree type and name to
			// OraTable.getProp on the parent table.
			return AttrUtil.map2List(new OraTable(conn, schemaName, tableName).getProp(type, name), this);
		default:
			return new ArrayList<>();
		}
	}

	/**
	 * 约束组对应的 Oracle 约束类型
	 */
	private String getConstraintType(TreeMrType type) {
		// These are Oracle's constraint_type codes: C check, R referential (foreign key), P
		// primary, U unique; every other type, UNIQUE_KEY_GROUP included, gets U.
		switch (type) {
		case CHECK_KEY_GROUP:
			return "C";
		case FOREIGN_KEY_GROUP:
			return "R";
		case PRIMARY_KEY_GROUP:
			return "P";
		default:
			return "U";
		}
	}

	/**
	 * 根据传入参数类型获取对应表头
	 */
	@Override
	public Map<String, String> getTableHeader(AttrMrNode attrMrNode) {
		Map<String, String> resMap = new LinkedHashMap<>();
		String[] keyArr;
		switch (attrMrNode.getType()) {
		// 与 getAttribution 对应分支的行的键一致
		case ROOT_USER_GROUP:
			keyArr = new String[] { "user_id", "user_name", "create_time" };
			break;
		case ROOT_ROLE_GROUP:
			keyArr = new String[] { "role_name", "auth_type" };
			break;
		case ROOT_TABLE_SPACE_GROUP:
			keyArr = new String[] { "tablespace_name", "cur_size", "max_size", "tbs_local", "online_status", "autoextensible" };
			break;
		case TABLE_GROUP:
			keyArr = new String[] { "table_name", "owner", "table_space", "num_rows", "partitioned", "temporary", "comment" };
			break;
		case VIEW_GROUP:
			keyArr = new String[] { "view_name", "owner", "comment" };
			break;
		case M_VIEW_GROUP:
			keyArr = new String[] { "id", "mview_name", "owner", "refresh_mode", "refresh_method", "last_refresh_date", "comment" };
			break;
		case FUNCTION_GROUP:
			keyArr = new String[] { "id", "function_name", "type", "status", "create_time", "last_ddl_time" };
			break;
		case SEQUENCE_GROUP:
			keyArr = new String[] { "sequence_name", "owner", "min_value", "max_value", "increment_by", "cycle_flag", "cache_size",
					"last_number" };
			break;
		case TYPE_GROUP:
			keyArr = new String[] { "id", "type_name", "type", "owner", "attributes", "methods" };
			break;
		case TRIGGER_GROUP:
			keyArr = new String[] { "id", "trigger_name", "type", "owner", "table_name", "event", "status" };
			break;
		case PACKAGE_GROUP:
			keyArr = new String[] { "id", "package_name", "owner", "status", "create_time", "last_ddl_time" };
			break;
		case RECYCLE_BIN_GROUP:
			keyArr = new String[] { "object_name", "original_name", "operation", "type", "createtime", "droptime" };
			break;
		case COLUMN_GROUP:
			keyArr = new String[] { "column_name", "data_type", "is_null_value", "default_value", "comment" };
			break;
		case INDEX_GROUP:
			keyArr = new String[] { "index_name", "owner", "type", "uniqueness", "column_name", "table_space", "status" };
			break;
		case CHECK_KEY_GROUP:
		case FOREIGN_KEY_GROUP:
		case PRIMARY_KEY_GROUP:
		case UNIQUE_KEY_GROUP:
			// All four constraint groups share one header, since their rows come from one
			// getAllConstraint list.
			keyArr = new String[] { "constraint_name", "type", "column_name", "r_constraint", "delete_rule", "status", "deferrable",
					"condition" };
			break;
		default:
			// map2List 写出的两列
			keyArr = new String[] { "attribute", "value" };
		}
		// Insertion order of the LinkedHashMap is the column order; values are getLang texts.
		Arrays.asList(keyArr).forEach(k -> resMap.put(k, getLang(k)));
		return resMap;
	}

	/**
	 * 获取 create 语句
	 */
	@Override
	public String getCreateSql(AttrMrNode attrMrNode, Connection conn) {
		String schemaName = attrMrNode.getSchemaName();
		String name = attrMrNode.getName();
		TreeMrType type = attrMrNode.getType();
		// 出错 (如对象已不在, 或无权读其 DDL) 时打印并给出 ""
		try {
			switch (type) {
			case TABLE:
			case VIEW:
			case M_VIEW:
			case FUNCTION:
			case PROCEDURE:
			case SEQUENCE:
			case TYPE:
			case TRIGGER:
			case PACKAGE:
				// Every kind listed here maps in getSessionType, so its Exception is not expected,
				// but any would be caught below and give an empty string.
				return new OraSchema(conn, schemaName).getCreateSql(getSessionType(type), name);
			case INDEX:
			case CHECK_KEY:
			case FOREIGN_KEY:
			case PRIMARY_KEY:
			case UNIQUE_KEY:
				// Constraints and indexes are read from their parent table, named by the node's
				// tableName.
				return new OraTable(conn, schemaName, attrMrNode.getTableName()).getCreateSql(type, name);
			case USER:
				// Unlike the other two classes here, Oracle users, roles and tablespaces also give
				// DDL.
				return new OraUser(conn).getUserCreateSql(name);
			case ROLE:
				return new OraRole(conn).getRoleCreateSql(name);
			case TABLE_SPACE:
				return new OraTableSpace(conn).getCreateSql(name);
			default:
				return "";
			}
		} catch (Exception e) {
			// The stack trace goes to standard error, and the caller sees only the empty string,
			// the same value as for types without DDL.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 树节点类型对应的 OraSessionEnum
	 */
	private OraSessionEnum getSessionType(TreeMrType type) throws Exception {
		// Groups and single objects share a kind; PROCEDURE maps to procedure with no group of its
		// own, and any unlisted type throws a checked Exception.
		switch (type) {
		case TABLE_GROUP:
		case TABLE:
			return OraSessionEnum.table;
		case VIEW_GROUP:
		case VIEW:
			return OraSessionEnum.view;
		case M_VIEW_GROUP:
		case M_VIEW:
			return OraSessionEnum.mview;
		case FUNCTION_GROUP:
		case FUNCTION:
			return OraSessionEnum.function;
		case PROCEDURE:
			return OraSessionEnum.procedure;
		case SEQUENCE_GROUP:
		case SEQUENCE:
			return OraSessionEnum.sequence;
		case TYPE_GROUP:
		case TYPE:
			return OraSessionEnum.type;
		case TRIGGER_GROUP:
		case TRIGGER:
			return OraSessionEnum.trigger;
		case PACKAGE_GROUP:
		case PACKAGE:
			return OraSessionEnum.pack;
		default:
			throw new Exception("OraSessionEnum Not Found");
		}
	}
}
