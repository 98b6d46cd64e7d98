/*
 * Reads an Oracle procedure or function from the data dictionary, its source from ALL_SOURCE and
 * its arguments from ALL_ARGUMENTS. getFunAllPar turns the rows from getFunParameter into a
 * name-to-{type, out_in} map, and getFunInPar keeps the entries a caller can pass a value into.
 * Names go into the SQL as literals after escape doubles their single quotes.
 */
package com.hh.frame.create_dbobj.function.mr;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrFunMr extends AbsFunMr{

	public OrFunMr(TreeMrNode treeNode) {
		this.treeNode = treeNode;
	}
	@Override
	public List<String> getDataType() throws Exception {
		return Arrays.asList(new String[] {"CHAR","VARCHAR2","VARCHAR","CLOB","NCHAR"
				,"NVARCHAR2","NCLOB","NUMBER","DATE","INTERVAL DAY TO SECOND","INTERVAL DAY TO MONTH","TIMESTAMP"
				,"TIMESTAMP WITH TIME ZONE","TIMESTAMP WITH LOCAL TIME ZONE","BLOB","BFILE","RAW","BINARY FLOAT",
				"BINARY DOUBLE","CHARACTER","CHARACTER VARYING","CHAR VARYING","NOTIONAL CHARACTER","NOTIONAL CHAR","NOTIONAL CHARACTER VARYING",
				"NOTIONAL CHAR VARYING","NCHAR VARYING","NUMERIC","DECIMAL","INTEGER","INT","SMALLINT","FLOAT","DOUBLE PRECISION","REAL" });
	}

	@Override
	public String getCreateSql(Connection conn) throws Exception {
		String result = "";
		// ALL_SOURCE holds one row per source line without the CREATE keyword, so rows are ordered
		// by LINE and joined behind a CREATE OR REPLACE prefix; with no row the result stays
		// empty.
		String sql = "SELECT  A.TEXT FROM ALL_SOURCE  A WHERE  A.TYPE IN ( 'PROCEDURE', 'FUNCTION' ) AND A.name='" + escape(this.treeNode.getName()) + "' and A.owner ='"+escape(this.treeNode.getSchemaName())+"' ORDER BY A.NAME, A.LINE";
		List<Map<String, Object>> mapList = SqlQueryUtil.select(true, conn, sql);
		if(mapList!=null && mapList.size()>0){
			result = "CREATE OR REPLACE ";
			for (Map<String, Object> map : mapList) {
				result += map.get("TEXT").toString();
			}
		}
		return result;
	}

	@Override
	public String checkFunction(Connection conn) throws Exception {
		return null;
	}

	@Override
	public List<Map<String, Object>> getFunParameter(Connection conn) throws Exception {
		// DATA_LEVEL = 0 keeps top-level arguments only, PACKAGE_NAME IS NULL leaves out package
		// members, and POSITION keeps declaration order.
		String sql = "SELECT ARGUMENT_NAME, IN_OUT, DATA_TYPE, DEFAULT_VALUE, TYPE_OWNER, TYPE_NAME FROM SYS.ALL_ARGUMENTS WHERE OWNER = '"+escape(this.treeNode.getSchemaName())+"' AND OBJECT_NAME = '"+escape(this.treeNode.getName())+"' AND DATA_LEVEL = 0 AND PACKAGE_NAME IS NULL ORDER BY POSITION";
		return SqlQueryUtil.select(true, conn, sql);
	}

	@Override
	public Map<String, String> getFunInPar(Connection conn) throws Exception {
		Map<String,String> imap = new HashMap<String,String>();
		
		Map<String,JsonObject> jmap = this.getFunAllPar(conn);
		
		if(null != jmap){
			for(String key : jmap.keySet()){
				JsonObject jsb = jmap.get(key);
				if(jsb == null){
					continue;
				}
				//一个IN类型
				if(jsb.getString("out_in").equals("IN") || jsb.getString("out_in").equals("IN/OUT")){
					imap.put(key, jsb.getString("type"));
				}
			}
		}
		return imap;
	}

	@Override
	public Map<String, JsonObject> getFunAllPar(Connection conn) throws Exception {
		Map<String,JsonObject> jmap = new HashMap<String,JsonObject>();
		
		List<Map<String,Object>> list = this.getFunParameter(conn);
		
		for(Map<String,Object> map : list){
			// A row with no ARGUMENT_NAME, as for a function's return value, gets no entry.
			if(map.get("ARGUMENT_NAME") == null){
				continue;
			}
			String name = map.get("ARGUMENT_NAME").toString();

			JsonObject jsb = new JsonObject();

			jsb.add("type", map.get("DATA_TYPE").toString());
			// The first row for a name takes its IN_OUT value; a later row with the same name
			// replaces it with mode IN.
			if(jmap.get(name) == null){
				//一个IN类型
				jsb.add("out_in", map.get("IN_OUT").toString());
			}else{
				jsb.add("out_in", "IN");
			}
			jmap.put(name, jsb);
		}
		return jmap;
	}

	//转义单引号，用于SQL字符串字面量
	private static String escape(String value) {
		// Doubles each single quote, so a'b becomes a''b; null passes through.
		return value == null ? null : value.replace("'", "''");
	}
}
