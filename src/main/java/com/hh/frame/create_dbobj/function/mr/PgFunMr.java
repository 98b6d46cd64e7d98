/*
 * Works on a PostgreSQL function or procedure found by the node's id as a pg_proc oid: it rebuilds
 * the CREATE statement, checks plpgsql code with plpgsql_check_function and parses the argument
 * list. getFunAllPar takes the pg_get_function_arguments text from getFunParameter, splits it into
 * arguments and lets setJsonMap map each name to {type, out_in}; getFunInPar keeps the IN and
 * INOUT entries.
 */
package com.hh.frame.create_dbobj.function.mr;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PgFunMr extends AbsFunMr{
	
	public PgFunMr(TreeMrNode treeNode) {
		this.treeNode = treeNode;
	}

	//获数据类型
	@Override
	public List<String> getDataType() throws Exception {
		return Arrays.asList(new String[] {"void","serial","int2","int","int8","float","float8","char","varchar","text","date","timestamp","boolean","bytea","xml","record", "refcursor","trigger"});

	}

	//获得创建脚本
	@Override
	public String getCreateSql(Connection conn) throws Exception {
		String result = "";
		String type = "FUNCTION";
		// The major server version decides whether prokind is queried, since the column is only
		// added from version 11 on.
		int ver = VersionUtil.getDbVersion(conn).getBigVer();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT proname,p.prosrc,l.lanname,pg_catalog.pg_get_function_result(p.oid) AS result_type,");
		sb.append("pg_catalog.pg_get_function_arguments(p.oid) AS arguments");
		if(ver >= 11) sb.append(",prokind");
		sb.append(" FROM pg_proc p,pg_language l WHERE p.prolang = l.oid AND p.oid = " + treeNode.getId());
		for(Map<String,Object> map : SqlQueryUtil.select(true, conn, sb.toString())){
			// prokind p marks a procedure, which gets PROCEDURE and no RETURNS clause; below
			// version 11 the type stays FUNCTION.
			if(ver >= 11 && map.get("prokind").equals("p")){
				type = "PROCEDURE";
			}
			// An oid matches at most one row; with no row the result stays an empty string. The
			// body sits between $BODY$ dollar quotes so quotes inside prosrc need no escaping.
			result = "CREATE OR REPLACE " + type + " \"" + treeNode.getSchemaName() +"\".\""+ treeNode.getName()+"\"(" + map.get("arguments") +  ")";
		
			if(type.equals("FUNCTION")){
				result += " RETURNS " + map.get("result_type");
			}
			result += " AS $BODY$ ";
			result += map.get("prosrc");
			result += "$BODY$ LANGUAGE " + map.get("lanname") + ";";
		}
		return result;
	}

	//用plpgsql_check_function检查函数
	@Override
	public String checkFunction(Connection conn) throws Exception {
		String sql = " SELECT count(*) as num FROM pg_proc p,pg_language l WHERE p.prolang = l.oid and l.lanname='plpgsql' and p.oid=" + this.treeNode.getId();
		// Only plpgsql routines are checked; for any other language the count is 0 and an
		// exception with the inerrancy2 message is thrown.
		if(Integer.parseInt(SqlQueryUtil.selectOneColumn(conn, sql).get(0)) > 0){
			sql = " SELECT plpgsql_check_function(p.oid) FROM pg_proc p,pg_language l WHERE p.prolang = l.oid and l.lanname='plpgsql' and p.oid=" + this.treeNode.getId();
			StringBuffer sb = new StringBuffer();
			for(Map<String,Object> row : SqlQueryUtil.select(true, conn, sql)){
				sb.append(row.get("plpgsql_check_function"));
			}
			// Each result row is appended; blank output means no finding, so the inerrancy message
			// is returned instead.
			return StringUtils.isNotBlank(sb)?sb.toString():getLang("inerrancy");
		}else{
			throw new Exception(getLang("inerrancy2"));
		}
	}

	//获取参数定义
	@Override
	public List<Map<String, Object>> getFunParameter(Connection conn) throws Exception {
		String sql = "SELECT proname,oid,pg_catalog.pg_get_function_arguments(oid) AS arguments,prosrc FROM pg_proc where oid="+this.treeNode.getId()+";";
		return SqlQueryUtil.select(true, conn, sql);
	}

	//获取输入参数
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
				if(jsb.getString("out_in").equals("IN") || jsb.getString("out_in").equals("INOUT")){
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
			// An empty argument list makes the whole method return null, which getFunInPar turns
			// into an empty map.
			String arguments = (!"".equals(map.get("arguments").toString().trim())) ? map.get("arguments").toString() : null;
			if(null == arguments){
				return null;
			}
			if(arguments.contains(",")){
				for(String argument : arguments.split(",")){
					setJsonMap(jmap,argument.trim().split(" "));
				}
			}else{
				setJsonMap(jmap,arguments.trim().split(" "));
			}
		}
		return jmap;
	}
	
	/**
	 * Words are split on single spaces; a first word of IN, INOUT or OUT in any case is the mode,
	 * the next word the name, and all later words joined by spaces the type. So "INOUT a character
	 * varying" gives a -> {type character varying, out_in INOUT}, and "b int" gives b -> {type
	 * int, out_in IN}.
	 */
	private static void setJsonMap(Map<String,JsonObject> jmap,String[] words) {
		JsonObject jsb = new JsonObject();
		boolean hasMode = false;
		if(words[0].toUpperCase().equals("IN") || words[0].toUpperCase().equals("INOUT") || words[0].toUpperCase().equals("OUT")){
			hasMode = true;
		}
		StringBuilder type = new StringBuilder();
		for(int i=hasMode ? 2 : 1;i<words.length;i++){
			type.append(type.length()>0 ? " " + words[i] : words[i]);
		}
		jsb.add("type", type.toString());
		
		jsb.add("out_in", hasMode ? words[0] : "IN");
		jmap.put(hasMode ? words[1] : words[0], jsb);
	}

}
