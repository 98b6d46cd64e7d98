/*
 * Reads a SQL Server function or procedure by schema and name: its definition from sys.sql_modules
 * and its parameters from the catalog views. getFunAllPar maps each named parameter from
 * getFunParameter to its type name, and because no mode is kept getFunInPar returns every such
 * parameter. Names go into the SQL as literals after escape doubles their single quotes.
 */
package com.hh.frame.create_dbobj.function.mr;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlsrverFunMr extends AbsFunMr{
	
	public SqlsrverFunMr(TreeMrNode treeNode) {
		this.treeNode = treeNode;
	}

	@Override
	public List<String> getDataType() throws Exception {
		return Arrays.asList(new String[] {"bigint","binary","bit","char","date","datetime","datetime2",
				"datetimeoffset","decimal","float","geography","geometry","hierarchyid","image","int","money",
				"nchar","ntext","numeric","nvarchar","real","smalldatetime","smallint","smallmoney",
				"sql_variant","sysname","text","time","timestamp","tinyint","uniqueidentifier",
				"varbinary","varchar","xml","REAL"});
	}

	@Override
	public String getCreateSql(Connection conn) throws Exception {
		// Function nodes match the xtype codes FN, IF and TF, that is scalar, inline table-valued
		// and table-valued functions; any other node type matches P, a procedure.
		String type = this.treeNode.getType() == TreeMrType.FUNCTION ? "'FN', 'IF','TF'" : "'P'";
		StringBuffer sb = new StringBuffer();
		sb.append("select m.definition,obj.xtype from  sysobjects obj ");
		// sysobjects carries no schema name, so it is joined to sys.objects and sys.schemas to
		// filter by schema, and to sys.sql_modules for the text.
		sb.append(" left join sys.objects o on (obj.name=o.name and obj.id=o.object_id) ");
		sb.append(" left join sys.schemas s on o.schema_id=s.schema_id ");
		sb.append(" left join sys.sql_modules m on m.object_id=obj.id ");
		sb.append("WHERE  obj.xtype IN ("+type+") AND s.name='"+escape(this.treeNode.getSchemaName())+"' AND obj.name='"+escape(this.treeNode.getName())+"'"); 
		
		Map<String,String> map = SqlQueryUtil.selectOneStrMap(conn, sb.toString());
		// The matched xtype is kept in the inherited ftype field, so that field is only set after
		// this method has run.
		ftype = map.get("xtype");
	
		return map.get("definition");
	}

	@Override
	public String checkFunction(Connection conn) throws Exception {
		return null;
	}

	@Override
	public List<Map<String, Object>> getFunParameter(Connection conn) throws Exception {
		// Ordinary parameters come from sys.all_parameters and those of numbered procedures from
		// sys.numbered_procedure_parameters; the union is sorted by parameter_id so declaration
		// order holds. The N prefix makes the name literals Unicode.
		String sql = "SELECT "+
        " p.parameter_id, "+
        " p.name AS paramname, "+
        " SCHEMA_NAME(t.schema_id) AS typeschema ,  "+
        " t.name AS typename "+
    " FROM sys.all_parameters p "+
    " INNER JOIN sys.types t ON p.user_type_id = t.user_type_id "+
    " INNER JOIN sys.all_objects ao "+
        " ON p.object_id = ao.object_id "+
    " WHERE ao.type IN ('P', 'RF', 'PC', 'FN', 'IF', 'TF', 'FS', 'FT') "+
        " AND ao.schema_id = SCHEMA_ID(N'"+escape(this.treeNode.getSchemaName())+"') "+
        " AND ao.name = N'"+escape(this.treeNode.getName())+"' "+
" UNION ALL "+
" SELECT  "+
        " np.parameter_id, "+
        " np.name AS paramname, "+
        " SCHEMA_NAME(t.schema_id) AS typeschema ,  "+
        " t.name AS typename "+
" FROM sys.numbered_procedure_parameters np "+
    " INNER JOIN sys.types t ON np.user_type_id = t.user_type_id "+
    " INNER JOIN sys.all_objects ao "+
        " ON np.object_id = ao.object_id "+
" WHERE ao.schema_id = SCHEMA_ID(N'"+escape(this.treeNode.getSchemaName())+"') "+
        " AND ao.name = N'"+escape(this.treeNode.getName())+"' "+
" ORDER BY parameter_id";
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
				imap.put(key, jsb.getString("type"));
			}
		}
		return imap;
	}

	@Override
	public Map<String, JsonObject> getFunAllPar(Connection conn) throws Exception {
		Map<String,JsonObject> jmap = new HashMap<String,JsonObject>();
		
		List<Map<String,Object>> list = this.getFunParameter(conn);
		
		for(Map<String,Object> map : list){
			// A row with a null or empty name, as the return value of a scalar function is listed,
			// gets no entry; the names that remain keep their leading @.
			if(map.get("paramname") == null || map.get("paramname").equals("")){
				continue;
			}
			String name = map.get("paramname").toString();

			JsonObject jsb = new JsonObject();

			jsb.add("type", map.get("typename").toString());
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
