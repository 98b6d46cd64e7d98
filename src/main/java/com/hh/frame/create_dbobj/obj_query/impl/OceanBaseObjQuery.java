/*
 * Builds one catalog query per requested tree node type for an OceanBase connection, so callers
 * can list a schema's object names that match a keyword. The constructor fixes once whether the
 * connection is in Oracle mode, and getSqlMap uses that to choose between Oracle dictionary views
 * and information_schema or internal OCEANBASE tables. The schema and keyword values are escaped
 * by quoteLiteral before being spliced into every statement. Types without a query for the current
 * mode get no map entry.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OceanBaseObjQuery extends AbsObjQuery {

	/**
	 * Set once in the constructor and read by both getSqlMap and quoteLiteral, so the SQL dialect
	 * and the escaping rule always agree.
	 */
	private final boolean isOracle;

	public OceanBaseObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
		super(jdbcBean, querySchemaName, queryTypeList, keyWord);

		// The mode is derived from the connection's user value, not from a query against the
		// server.
		isOracle = DriverUtil.getOceanBaseMode(jdbcBean.getUser()) == DBTypeEnum.oracle;
	}

	@Override
	public Map<TreeMrType, String> getSqlMap() {

		Map<TreeMrType, String> resMap = new HashMap<>();
		//待拼接的sql
		String sql;
		// These locals shadow the inherited fields, so the fields stay raw and every branch below
		// reuses the escaped copies. For example, O'Brien becomes O''Brien.
		String querySchemaName = quoteLiteral(this.querySchemaName);
		String keyWord = quoteLiteral(this.keyWord);
		String upKeyWord = quoteLiteral(this.upKeyWord);
		String lowerKeyWord = quoteLiteral(this.lowerKeyWord);

		// When ignoreCase is set, a name passes if it matches the keyword as given, in upper case
		// or in lower case.
		for(TreeMrType treeMrType : getQueryTypeList()) {

			switch (treeMrType) {
				case TABLE:

					if(isOracle) {

						sql ="SELECT T.TABLE_NAME AS NAME, \n" +
								"            TC.COMMENTS \n" +
								"            FROM SYS.ALL_ALL_TABLES T,\n" +
								"                 SYS.ALL_TAB_COMMENTS TC\n" +
								"              WHERE T.IOT_NAME IS NULL\n" +
								"              AND T.NESTED = 'NO'\n" +
								"              AND TC.OWNER(+) = T.OWNER\n" +
								"              AND TC.TABLE_NAME(+) = T.TABLE_NAME\n" +
								"              AND T.OWNER = '" + querySchemaName + "'\n" ;
						sql += (ignoreCase ? (" AND (T.TABLE_NAME like '" + keyWord + "' OR T.TABLE_NAME like '" + upKeyWord + "' OR T.TABLE_NAME like '" + lowerKeyWord + "')")
								: " AND T.TABLE_NAME LIKE '" + keyWord + "' ");
						sql += "            ORDER BY T.TABLE_NAME " ;
					}else {

						sql = "select table_name as name from information_schema.TABLES where table_schema = '" + querySchemaName + "' and table_type = 'BASE TABLE'";
						sql += (ignoreCase ? (" AND (table_name like '" + keyWord + "' OR table_name like '" + upKeyWord + "' OR table_name like '" + lowerKeyWord + "')")
								: " AND table_name LIKE '" + keyWord + "' ");
						sql += " order by table_name";
					}

					break;

				case VIEW:

					if(isOracle) {
						sql = "SELECT V.VIEW_NAME as name FROM SYS.ALL_VIEWS V WHERE V.OWNER = '" + querySchemaName + "'"
								+ (ignoreCase ? (" AND (V.VIEW_NAME like '" + keyWord + "' OR V.VIEW_NAME like '" + upKeyWord + "' OR V.VIEW_NAME like '" + lowerKeyWord + "')")
								: " AND V.VIEW_NAME LIKE '" + keyWord + "' ")
								+ " ORDER BY V.OWNER,V.VIEW_NAME";
					}else {

						sql = "SELECT TABLE_NAME AS NAME  FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = '" + querySchemaName + "'";
						sql += (ignoreCase ? (" AND (table_name like '" + keyWord + "' OR table_name like '" + upKeyWord + "' OR table_name like '" + lowerKeyWord + "')")
								: " AND table_name LIKE '" + keyWord + "' ");
						sql += " ORDER BY TABLE_NAME";
					}

					break;

				case SEQUENCE:

					if(isOracle) {
						sql = "SELECT OBJECT_NAME AS NAME FROM  ALL_OBJECTS WHERE OBJECT_TYPE='SEQUENCE' AND OWNER='" + querySchemaName + "'";
						sql += (ignoreCase ? (" AND (OBJECT_NAME like '" + keyWord + "' OR OBJECT_NAME like '" + upKeyWord + "' OR OBJECT_NAME like '" + lowerKeyWord + "')")
								: " AND OBJECT_NAME LIKE '" + keyWord + "' ");
						sql += " ORDER BY OBJECT_NAME";
					}else {
						// Non-Oracle mode has no sequence query, so continue skips the put and
						// leaves SEQUENCE out of the result.
						continue;
					}

					break;

				case SYNONYM:

					if(isOracle) {
						sql = "SELECT OBJECT_NAME AS NAME FROM ALL_OBJECTS WHERE OWNER='" + querySchemaName + "'  AND OBJECT_TYPE='SYNONYM'";
						sql += (ignoreCase ? (" AND (OBJECT_NAME like '" + keyWord + "' OR OBJECT_NAME like '" + upKeyWord + "' OR OBJECT_NAME like '" + lowerKeyWord + "')")
								: " AND OBJECT_NAME LIKE '" + keyWord + "' ");
						sql += " ORDER BY OBJECT_NAME";
					}else {

						// Synonyms are read from internal tables and tied to the schema by joining
						// on DATABASE_ID.
						sql = "SELECT S.SYNONYM_NAME AS NAME  FROM OCEANBASE.__ALL_SYNONYM S, OCEANBASE.__ALL_DATABASE D  WHERE S.DATABASE_ID = D.DATABASE_ID  AND D.DATABASE_NAME = '" + querySchemaName + "'";
						sql += (ignoreCase ? (" AND (S.SYNONYM_NAME like '" + keyWord + "' OR S.SYNONYM_NAME like '" + upKeyWord + "' OR S.SYNONYM_NAME like '" + lowerKeyWord + "')")
								: " AND S.SYNONYM_NAME LIKE '" + keyWord + "' ");
						sql += " ORDER BY S.SYNONYM_NAME";
					}

					break;

				default:
					continue;
			}

			// Reached only through a break, so each map value is a complete statement.
			resMap.put(treeMrType, sql);
		}

		return resMap;
	}

	/**
	 * Doubles single quotes for both modes. In non-Oracle mode, backslashes are doubled first so
	 * a\b becomes a\\b and reaches the server as a literal backslash. A null value stays null.
	 */
	private String quoteLiteral(String value) {
		if (value == null) {
			return null;
		}
		String res = isOracle ? value : value.replace("\\", "\\\\");
		return res.replace("'", "''");
	}
}
