package com.hh.frame.create_dbobj.function.mr;

import com.hh.frame.create_dbobj.function.AbsMr;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 函数/存储过程管理: 每种数据库一个子类, 对应树上选中的 FUNCTION 或 PROCEDURE 节点.
 */
public abstract class AbsFunMr extends AbsMr {

	/** 选中的树节点: 名称、模式名, PostgreSQL 的 id 为函数的 oid */
	protected TreeMrNode treeNode;
	/** 对象的具体类型, SqlsrverFunMr.getCreateSql 时记下 xtype (FN、IF、TF、P) 供调用方读取 */
	public String ftype;

	/** 可选的参数数据类型 */
	public abstract List<String> getDataType() throws Exception;

	/** 创建脚本 */
	public abstract String getCreateSql(Connection conn) throws Exception;

	/** 检查函数, 返回检查结果 */
	public abstract String checkFunction(Connection conn) throws Exception;

	/** 参数定义的原始行 */
	public abstract List<Map<String, Object>> getFunParameter(Connection conn) throws Exception;

	/** 输入参数: 参数名 -> 类型 */
	public abstract Map<String, String> getFunInPar(Connection conn) throws Exception;

	/** 全部参数: 参数名 -> {type, out_in} */
	public abstract Map<String, JsonObject> getFunAllPar(Connection conn) throws Exception;
}
