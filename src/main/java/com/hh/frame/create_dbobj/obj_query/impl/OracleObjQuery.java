/*
 * Builds one Oracle data-dictionary query per requested tree node type, keyed by that type, to
 * list object names in a schema that match a keyword. Each branch follows the same pattern: an
 * owner filter, a LIKE filter on the name column (one pattern, or three OR-ed patterns when
 * ignoreCase is set), then an ORDER BY. setDbaQuery switches every query from the ALL_ views to
 * the DBA_ views. It must be called before getSqlMap to have any effect. Types with no case here
 * get no entry in the returned map.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.AbsObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleObjQuery extends AbsObjQuery {

	/**
	 * Chooses the DBA_ views over the ALL_ views in every branch. Once set, it stays set for the
	 * life of the object.
	 */
	private boolean isDbaQuery = false;

	public OracleObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
		super(jdbcBean, querySchemaName, queryTypeList, keyWord);
	}

	public void setDbaQuery() {
		isDbaQuery = true;
	}

	@Override
	public Map<TreeMrType, String> getSqlMap() {

		Map<TreeMrType, String> resMap = new HashMap<>();
		//待拼接的sql
		String sql;
		// The schema and keywords are escaped once here and then shared by every branch. The
		// shadowed fields keep their raw values.
		String querySchemaName = quoteLiteral(this.querySchemaName);
		String keyWord = quoteLiteral(this.keyWord);
		String upKeyWord = quoteLiteral(this.upKeyWord);
		String lowerKeyWord = quoteLiteral(this.lowerKeyWord);

		for(TreeMrType treeMrType : getQueryTypeList()) {

			switch (treeMrType) {
				case TABLE:

					// The (+) outer join on TAB_COMMENTS keeps tables that have no comment row,
					// returning a null COMMENTS value for them.
					sql = "SELECT T.TABLE_NAME as name,TC.COMMENTS ";
					sql += "FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_ALL_TABLES T,\n     " +
							"SYS." + (isDbaQuery ? "DBA" : "ALL") + "_TAB_COMMENTS TC\n" +
							"WHERE T.IOT_NAME IS NULL\n";

					sql += (ignoreCase ? ("  AND (T.TABLE_NAME LIKE '" + keyWord + "' OR T.TABLE_NAME LIKE '" + upKeyWord + "' OR T.TABLE_NAME LIKE '" + lowerKeyWord + "')\n")
							: "  AND T.TABLE_NAME LIKE '" + keyWord + "'\n");

					// This excludes nested tables, secondary tables and tables that hold a
					// materialized view of the same owner and name, so the table list does not
					// repeat materialized views shown under M_VIEW.
					sql += "  AND T.NESTED = 'NO'\n  AND T.SECONDARY = 'N'\n  AND NOT EXISTS(SELECT 1 FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_MVIEWS MV WHERE MV.OWNER = T.OWNER AND MV.MVIEW_NAME = T.TABLE_NAME)\n  AND " +
							"TC.OWNER(+) = T.OWNER\n  AND TC.TABLE_NAME(+) = T.TABLE_NAME\n  " +
							"AND T.OWNER = '" + querySchemaName + "'\n" +
							"ORDER BY T.TABLE_NAME ";

					break;

				case VIEW:

					sql = "SELECT V.VIEW_NAME AS NAME FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_VIEWS V WHERE V.OWNER = '" + querySchemaName + "'\n";
					sql += (ignoreCase ? ("  AND (V.VIEW_NAME LIKE '" + keyWord + "' OR V.VIEW_NAME LIKE '" + upKeyWord + "' OR V.VIEW_NAME LIKE '" + lowerKeyWord + "')\n")
							: "  AND V.VIEW_NAME LIKE '" + keyWord + "'\n");

					sql += " ORDER BY V.OWNER,V.VIEW_NAME";

					break;

				case M_VIEW:

					sql = "SELECT MV.MVIEW_NAME as name " +
							"FROM " + (isDbaQuery ? "DBA" : "ALL") + "_MVIEWS MV " +
							"WHERE MV.OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (MV.MVIEW_NAME LIKE '" + keyWord + "' OR MV.MVIEW_NAME LIKE '" + upKeyWord + "' OR MV.MVIEW_NAME LIKE '" + lowerKeyWord + "')\n")
							: ("AND MV.MVIEW_NAME LIKE '" + keyWord + "'\n"));

					sql += "ORDER BY MV.MVIEW_NAME";

					break;

				case M_VIEW_LOG:

					// Materialized view logs are listed by their LOG_TABLE name and filtered on
					// LOG_OWNER, not OWNER.
					sql = "SELECT LOG_TABLE AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_MVIEW_LOGS WHERE LOG_OWNER = '" + querySchemaName + "'\n";
					sql += (ignoreCase ? ("AND (LOG_TABLE LIKE '" + keyWord + "' OR LOG_TABLE LIKE '" + upKeyWord + "' OR LOG_TABLE LIKE '" + lowerKeyWord + "')\n")
							: ("AND LOG_TABLE LIKE '" + keyWord + "'\n"));

					sql += "ORDER BY LOG_TABLE";

					break;

				case FUNCTION:

					sql = "SELECT O.OBJECT_NAME as name FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS O WHERE O.OBJECT_TYPE = 'FUNCTION'\n" +
							"AND O.OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (O.OBJECT_NAME LIKE '" + keyWord + "' OR O.OBJECT_NAME LIKE '" + upKeyWord + "' OR O.OBJECT_NAME LIKE '" + lowerKeyWord + "')\n") :
							("AND O.OBJECT_NAME LIKE '" + keyWord + "'\n"));

					// Objects whose id appears in RECYCLEBIN are dropped objects and are left out.
					// The PROCEDURE branch applies the same filter.
					sql += "AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\nORDER BY O.OBJECT_NAME  ";


					break;

				case PROCEDURE:

					sql = "SELECT O.OBJECT_NAME as name FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS O WHERE O.OBJECT_TYPE = 'PROCEDURE'\n" +
							"AND O.OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (O.OBJECT_NAME LIKE '" + keyWord + "' OR O.OBJECT_NAME LIKE '" + upKeyWord + "' OR O.OBJECT_NAME LIKE '" + lowerKeyWord + "')\n") :
							("AND O.OBJECT_NAME LIKE '" + keyWord + "'\n"));

					sql += "AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\nORDER BY O.OBJECT_NAME  ";

					break;

				case SEQUENCE:

					sql = "SELECT SEQUENCE_NAME AS name FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_SEQUENCES WHERE SEQUENCE_OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (SEQUENCE_NAME LIKE '" + keyWord + "' OR SEQUENCE_NAME LIKE '" + upKeyWord + "' OR SEQUENCE_NAME LIKE '" + lowerKeyWord + "')\n")
							: ("AND SEQUENCE_NAME LIKE '" + keyWord + "'\n"));

					sql += "ORDER BY SEQUENCE_NAME ";

					break;

				case TYPE:

					sql = "SELECT T.TYPE_NAME name FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_TYPES T WHERE T.OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (T.TYPE_NAME LIKE '" + keyWord + "' OR T.TYPE_NAME LIKE '" + upKeyWord + "' OR T.TYPE_NAME LIKE '" + lowerKeyWord + "')\n") :
							("AND T.TYPE_NAME LIKE '" + keyWord + "'\n"));

					sql += "ORDER BY T.TYPE_NAME";

					break;

				case TRIGGER:

					sql = "SELECT AT.TRIGGER_NAME AS name FROM SYS." + (isDbaQuery ? "DBA" : "ALL") + "_TRIGGERS AT WHERE AT.OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (AT.TRIGGER_NAME LIKE '" + keyWord + "' OR AT.TRIGGER_NAME LIKE '" + upKeyWord + "' OR AT.TRIGGER_NAME LIKE '" + lowerKeyWord + "')\n") :
							("AND AT.TRIGGER_NAME LIKE '" + keyWord + "'\n"));

					// Triggers are ordered by the table they belong to, not by trigger name.
					sql += "ORDER BY AT.TABLE_NAME ";

					break;

				case PACKAGE:

					sql = "SELECT OBJECT_NAME name FROM " + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS WHERE OBJECT_TYPE = 'PACKAGE'\n AND OWNER = '" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (OBJECT_NAME LIKE '" + keyWord + "' OR OBJECT_NAME LIKE '" + upKeyWord + "' OR OBJECT_NAME LIKE '" + lowerKeyWord + "')\n") :
							(" AND OBJECT_NAME LIKE '" + keyWord + "'\n"));

					// Packages are ordered by creation time rather than by name.
					sql += " ORDER BY created";

					break;

				case PACKAGE_BODY:

					sql = "SELECT OBJECT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS WHERE OWNER ='" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (OBJECT_NAME LIKE '" + keyWord + "' OR OBJECT_NAME LIKE '" + upKeyWord + "' OR OBJECT_NAME LIKE '" + lowerKeyWord + "')\n") :
							(" AND OBJECT_NAME LIKE '" + keyWord + "'\n"));

					// This filter comes after the name filter, and this query has no ORDER BY.
					sql += " AND OBJECT_TYPE='PACKAGE BODY'";

					break;

				case JOB:
					// The job source depends on the inherited version. Release 19 lists only
					// scheduler jobs. Any other release reads the job queue and, above 9, also
					// appends scheduler jobs. For example, 19 gives SCHEDULER_JOBS only, 11 or 21
					// give JOBS UNION ALL SCHEDULER_JOBS, and 9 gives JOBS only.
					if(version.getBigVer() == 19){

						sql = "SELECT JOB_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_SCHEDULER_JOBS " +
								"WHERE OWNER='" + querySchemaName + "'\n";
						sql += (ignoreCase ? ("AND (JOB_NAME LIKE '" + keyWord + "' OR JOB_NAME LIKE '" + upKeyWord + "' OR JOB_NAME LIKE '" + lowerKeyWord + "')\n")
								: (" AND JOB_NAME LIKE '" + keyWord + "'\n"));

						sql += " ORDER BY JOB_NAME";
					}else{

						// The job number is cast to VARCHAR so that LIKE compares text and its
						// column type matches JOB_NAME in the UNION ALL below.
						sql = "SELECT CAST(JOB AS VARCHAR(100)) AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_JOBS " +
								"WHERE SCHEMA_USER='" + querySchemaName + "'\n AND JOB LIKE '" + keyWord + "'\n";
						sql += (ignoreCase ? ("AND (JOB LIKE '" + keyWord + "' OR job LIKE '" + upKeyWord + "' OR JOB LIKE '" + lowerKeyWord + "')\n")
								: (" AND JOB LIKE '" + keyWord + "'\n"));

						// The appended branch repeats the owner and name filters, so both halves
						// of the union are narrowed the same way.
						if(version.getBigVer() > 9){

							sql += " UNION ALL SELECT JOB_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_SCHEDULER_JOBS WHERE OWNER = '" + querySchemaName + "'\n";
							sql += (ignoreCase ? (" AND (JOB_NAME LIKE '" + keyWord + "' OR JOB_NAME LIKE '" + upKeyWord + "' OR JOB_NAME LIKE '" + lowerKeyWord + "')\n") : (" AND JOB_NAME LIKE '" + keyWord + "'\n"));

						}
					}

				break;

				case TYPE_BODY:

					sql = "SELECT OBJECT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS WHERE OWNER = '" + querySchemaName + "'\n AND OBJECT_TYPE = 'TYPE BODY'\n ";

					sql += (ignoreCase ? ("AND (OBJECT_NAME LIKE '" + keyWord + "' OR OBJECT_NAME LIKE '" + upKeyWord + "' OR OBJECT_NAME LIKE '" + lowerKeyWord + "')\n") :
							(" AND OBJECT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY OBJECT_NAME";

					break;

				case DBLINK:

					sql = "SELECT DB_LINK AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_DB_LINKS WHERE OWNER='" + querySchemaName + "'\n";

					sql += (ignoreCase ? ("AND (DB_LINK LIKE '" + keyWord + "' OR DB_LINK LIKE '" + upKeyWord + "' OR DB_LINK LIKE '" + lowerKeyWord + "')\n")
							: (" AND DB_LINK LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY DB_LINK";

					break;

				case SYNONYM:

					sql = "SELECT OBJECT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_OBJECTS WHERE " +
							"OWNER = '" + querySchemaName + "'\n AND OBJECT_TYPE = 'SYNONYM'\n";

					sql += (ignoreCase ? ("AND (OBJECT_NAME LIKE '" + keyWord + "' OR OBJECT_NAME LIKE '" + upKeyWord + "' OR OBJECT_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND OBJECT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY OBJECT_NAME";

					break;

				case PRIMARY_KEY:

					// The four constraint branches differ only in CONSTRAINT_TYPE: P for primary,
					// U for unique, R for foreign (referential) and C for check.
					sql = "SELECT AC.CONSTRAINT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_CONSTRAINTS AC " +
							"WHERE AC.OWNER = '" + querySchemaName + "'\n AND AC.CONSTRAINT_TYPE = 'P'\n";

					sql += (ignoreCase ? ("AND (CONSTRAINT_NAME LIKE '" + keyWord + "' OR CONSTRAINT_NAME LIKE '" + upKeyWord + "' OR CONSTRAINT_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND CONSTRAINT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY CONSTRAINT_NAME";

					break;

				case UNIQUE_KEY:

					sql = "SELECT AC.CONSTRAINT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_CONSTRAINTS AC " +
							"WHERE AC.OWNER = '" + querySchemaName + "'\n AND AC.CONSTRAINT_TYPE = 'U'\n";

					sql += (ignoreCase ? ("AND (CONSTRAINT_NAME LIKE '" + keyWord + "' OR CONSTRAINT_NAME LIKE '" + upKeyWord + "' OR CONSTRAINT_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND CONSTRAINT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY CONSTRAINT_NAME";

					break;

				case FOREIGN_KEY:

					sql = "SELECT AC.CONSTRAINT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_CONSTRAINTS AC " +
							"WHERE AC.OWNER = '" + querySchemaName + "'\n AND AC.CONSTRAINT_TYPE = 'R'\n";

					sql += (ignoreCase ? ("AND (CONSTRAINT_NAME LIKE '" + keyWord + "' OR CONSTRAINT_NAME LIKE '" + upKeyWord + "' OR CONSTRAINT_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND CONSTRAINT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY CONSTRAINT_NAME";

					break;

				case CHECK_KEY:

					sql = "SELECT AC.CONSTRAINT_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_CONSTRAINTS AC " +
							"WHERE AC.OWNER = '" + querySchemaName + "'\n AND AC.CONSTRAINT_TYPE = 'C'\n";

					sql += (ignoreCase ? ("AND (CONSTRAINT_NAME LIKE '" + keyWord + "' OR CONSTRAINT_NAME LIKE '" + upKeyWord + "' OR CONSTRAINT_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND CONSTRAINT_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY CONSTRAINT_NAME";

					break;

				case INDEX:

					sql = "SELECT INDEX_NAME AS NAME FROM " + (isDbaQuery ? "DBA" : "ALL") + "_INDEXES WHERE OWNER = '" + querySchemaName + "'";

					sql += (ignoreCase ? ("AND (INDEX_NAME LIKE '" + keyWord + "' OR INDEX_NAME LIKE '" + upKeyWord + "' OR INDEX_NAME LIKE '" + lowerKeyWord + "')\n")
							: (" AND INDEX_NAME LIKE '" + keyWord + "'\n"));

					sql += " ORDER BY INDEX_NAME";

					break;

				default:
					// Types without a case skip the put, so they are absent from the map rather
					// than mapped to null.
					continue;
			}

			resMap.put(treeMrType, sql);
		}

		return resMap;
	}

	/**
	 * Doubles single quotes so O'Brien becomes O''Brien inside a literal. Backslashes are left as
	 * they are, and null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
