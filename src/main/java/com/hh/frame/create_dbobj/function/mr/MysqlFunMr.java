package com.hh.frame.create_dbobj.function.mr;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.mysql.MysqlSessionEnum;
import com.hh.frame.dbobj2.mysql.MysqlSessionObj;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MySQL routine metadata for one tree node. Parameters are parsed from the text that getCreateSql
 * returns, not read from a catalog query.
 */
public class MysqlFunMr extends AbsFunMr{

	public MysqlFunMr(TreeMrNode treeNode) {
		this.treeNode = treeNode;
	}
	@Override
	public List<String> getDataType() throws Exception {
		return Arrays.asList(new String[] {
				"tinyint","smallint","mediumint","int","integer","bigint","bit","real","double","float","decimal"
				,"numeric","char","varchar","date","time","year","timestamp","datetime","tinyblob","blob","mediumblob"
				,"longblob","tinytext","text","mediumtext","longtext","enum","set","binary","varbinary"});
	}

	@Override
	public String getCreateSql(Connection conn) throws Exception {
		// Any node type other than FUNCTION is treated as a procedure.
		MysqlSessionObj mysql = new MysqlSessionObj(conn,this.treeNode.getSchemaName(),this.treeNode.getType() == TreeMrType.FUNCTION  ?  MysqlSessionEnum.function: MysqlSessionEnum.procedure,this.treeNode.getName());
		return mysql.getCreateSql();
	}

	@Override
	public String checkFunction(Connection conn) throws Exception {
		return null;
	}

	@Override
	public List<Map<String, Object>> getFunParameter(Connection conn) throws Exception {
		return null;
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
				// Only procedure entries carry out_in. Function parameters have no mode and are
				// all taken as input.
				if(this.treeNode.getType() == TreeMrType.PROCEDURE){
					//一个IN类型
					if(jsb.getString("out_in").equalsIgnoreCase("IN") || jsb.getString("out_in").equalsIgnoreCase("INOUT")){
						imap.put(key, jsb.getString("type"));
					}
				}else{
					imap.put(key, jsb.getString("type"));
				}
			}
		}
		return imap;
	}

	@Override
	public Map<String, JsonObject> getFunAllPar(Connection conn) throws Exception {
		Map<String,JsonObject> jmap = new HashMap<String,JsonObject>();
		String str = this.getCreateSql(conn);
		// Keeps the text between the first "(" and the ")" that closes it, then removes backquotes
		// so names come out bare.
		int start = str.indexOf("("), end = start, depth = 0;
		do{
			depth += str.charAt(end) == '(' ? 1 : str.charAt(end) == ')' ? -1 : 0;
			end++;
		}while(depth > 0);
		str = str.substring(start + 1, end - 1);
		str = str.replace("`", "");
		
		// Token order per parameter: a procedure uses "mode name type", so "IN a int" gives a ->
		// {type int, out_in IN}; its mode is the first word only when that is IN, OUT or INOUT (any
		// case), else it is IN. A function uses "name type", so "a int" gives a -> {type int}.
		boolean isProcedure = this.treeNode.getType() == TreeMrType.PROCEDURE;
		// Parameters split at the commas outside brackets, so "n decimal(8,2)" keeps its size.
		for(String parameter : str.split(",(?![^(]*\\))")){
			String[] words = parameter.trim().split("\\s+");
			// A list with no parameter, such as "()", leaves the map empty.
			if(words.length < 2){
				continue;
			}
			boolean hasMode = isProcedure && words[0].toUpperCase().matches("IN|OUT|INOUT");
			JsonObject jsb = new JsonObject();
			jsb.add("type", hasMode ? words[2] : words[1]);
			if(isProcedure){
				jsb.add("out_in", hasMode ? words[0] : "IN");
			}
			jmap.put(hasMode ? words[1] : words[0], jsb);
		}
		return jmap;
	}

}
