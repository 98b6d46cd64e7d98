/*
 * Abstract base for the per-database attribute managers that serve tree-node attribute views.
 * genAttrMr picks a subclass from the database type that DriverUtil reports for a JdbcBean.
 * Callers then pass a node and their own open connection to ask for attribute rows, for the table
 * header of those rows, or for create SQL. A static block merges this class's language resources
 * into LangMgr under the class name. getLang reads that one domain, so every subclass shares the
 * same set of labels. versionBean is left empty here for subclasses to fill.
 */
package com.hh.frame.create_dbobj.attributeMr.mr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.attributeMr.AttrMrNode;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.lang.LangMgr;
import com.hh.frame.lang.LangUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * 属性管理器抽象类
 *
 */
public abstract class AbsAttributeMr {
	private static final String DOMAIN_NAME = AbsAttributeMr.class.getName();
	static {
		// Runs once when the class loads, so the labels are merged before any getLang call can
		// run.
		LangMgr.merge(DOMAIN_NAME, LangUtil.loadLangRes(AbsAttributeMr.class));
	}
	/** 连接数据库的连接信息 */
	protected JdbcBean jdbcBean;
	/** 数据库版本 */
	protected VersionBean versionBean;

	/**
	 * 构造方法
	 */
	public AbsAttributeMr(JdbcBean jdbcBean) {
		this.jdbcBean = jdbcBean;
	}

	/**
	 * 得到属性管理器实例
	 */
	public static AbsAttributeMr genAttrMr(JdbcBean jdbc) {
		DBTypeEnum type = DriverUtil.getDbType(jdbc);
		if (type == null) {
			// A null type, or any type without a case below, gives null, so callers must check the
			// result.
			return null;
		}
		switch (type) {
		case hhdb:
		case pgsql:
			return new HhAndPgAttrMr(jdbc);
		case oracle:
			return new OracleAttrMr(jdbc);
		case mysql:
			return new MysqlAttrMr(jdbc);
		case db2:
			return new Db2AttrMr(jdbc);
		case sqlserver:
			return new SqlServerAttrMr(jdbc);
		case dm:
			return new DmAttrMr(jdbc);
		default:
			break;
		}
		return null;
	}

	/**
	 * 获取属性
	 */
	public abstract List<Map<String, String>> getAttribution(AttrMrNode attrMrNode, Connection conn) throws Exception;

	/**
	 * 根据传入参数类型获取对应表头
	 */
	public abstract Map<String, String> getTableHeader(AttrMrNode attrMrNode);

	/**
	 * 获取 create 语句
	 */
	public abstract String getCreateSql(AttrMrNode attrMrNode, Connection conn) throws Exception;
	
	/**
	 * 根据多语言Key和对应的命名空间获取对应语言的值
	 */
	public String getLang(String key) {
		// Each key is looked up in this base class's domain, whichever subclass calls it.
		return LangMgr.getValue(DOMAIN_NAME, key);
	}
}
