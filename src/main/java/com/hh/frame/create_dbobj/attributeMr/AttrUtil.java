package com.hh.frame.create_dbobj.attributeMr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.attributeMr.mr.AbsAttributeMr;
import com.hh.frame.dbobj2.version.VersionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that split a JDBC URL into host, port and database name and turn property maps
 * into attribute/value rows for display.
 */
public class AttrUtil {
	/**
	 * 根据数据库连接信息获取其 ip 端口和数据库名
	 */
	public static Map<String, String> connInformation(JdbcBean jdbcBean) {
		DBTypeEnum type = DriverUtil.getDbType(jdbcBean);
		Map<String, String> map = new HashMap<>();
		// An unrecognised driver gives an empty map, so later get("ip") and similar calls return
		// null.
		if (type == null) {
			return map;
		}
		switch (type) {
		case hhdb:
		case pgsql:
		case mysql:
		case db2:
		case dm:
			String address = jdbcBean.getDbUrl().split("//")[1];
			map.put("ip", address.split(":")[0]);
			map.put("port", address.split(":")[1].split("/")[0]);
			/* 数据库名后可能带有 ? 开头的连接参数 需去除 */
			String[] portAndDb = address.split(":")[1].split("/");
			String fullDbName = portAndDb.length > 1 ? portAndDb[1] : "";
			int index = fullDbName.indexOf("?");
			String realDbName = index > -1 ? fullDbName.substring(0, index) : fullDbName;
			map.put("dbName", realDbName);
			break;
		case oracle:
			// The thin form "jdbc:oracle:thin:@h:1521/svc" splits into [jdbc, oracle, thin, @h,
			// 1521/svc]. Element 3 after "@" is the host ("@//h" gives the same), and element 4
			// holds port/service; the SID form "jdbc:oracle:thin:@h:1521:sid" has the SID as element 5.
			String[] strings = jdbcBean.getDbUrl().split(":");
			map.put("ip", strings[3].split("@")[1].replace("//", ""));
			map.put("port", strings[4].split("/")[0]);
			map.put("dbName", strings.length > 5 ? strings[5] : strings[4].split("/")[1]);
			break;
		case sqlserver:
			// jdbc:sqlserver://203.0.113.10:1433;databaseName=sampledb
			String[] segments = jdbcBean.getDbUrl().split(";");
			// The databaseName (or database) property names the database. Without it the name is
			// "master".
			map.put("dbName", "master");
			for (int i = 1; i < segments.length; i++) {
				if (segments[i].matches("(?i)database(Name)?=.*")) {
					map.put("dbName", segments[i].split("=")[1]);
				}
			}
			// The first segment splits into [jdbc, sqlserver, //host, port].
			map.put("ip", segments[0].split(":")[2].replace("//", ""));
			map.put("port", segments[0].split(":")[3]);
			break;
		default:
			break;
		}
		return map;
	}

	/**
	 * 将封装的 map 转化为 List<Map<String,String>>，便于在前端渲染
	 */
	public static List<Map<String, String>> map2List(Map<String, String> data, AbsAttributeMr attributeMr) {
		List<Map<String, String>> resData = new ArrayList<>();
		// Each entry becomes one row. Its label is translated through getLang and its value is
		// kept as is. Row order follows the iteration order of data.
		data.forEach((k, v) -> resData.add(new HashMap<String, String>(2) {
			private static final long serialVersionUID = -5699162987010587015L;

			{
				put("attribute", attributeMr.getLang(k));
				put("value", v);
			}
		}));
		return resData;
	}

	/**
	 * 根节点 获取数据库 属性
	 */
	public static Map<String, String> getRootInfo(JdbcBean jdbcBean, VersionBean dbVersion) {
		// dbVersion must be non-null. Host, port and database come from the URL, not from a live
		// connection.
		Map<String, String> loginInfo = AttrUtil.connInformation(jdbcBean);
		return new HashMap<String, String>(5) {
			private static final long serialVersionUID = 7813112118552984685L;

			{
				put("server_host", loginInfo.get("ip"));
				put("port", loginInfo.get("port"));
				put("username", jdbcBean.getUser());
				put("database", loginInfo.get("dbName"));
				put("database_version", dbVersion.getVersionText());
			}
		};
	}
}
