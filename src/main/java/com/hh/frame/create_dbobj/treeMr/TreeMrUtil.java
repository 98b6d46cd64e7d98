package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the tree managers: menus, and the few catalog questions they ask with a JdbcBean.
 */
public class TreeMrUtil {

    /**
     * The entries in the given order, keyed by their labels; each separator gets a key of its own.
     */
    public static Map<String, EventType> createMenuList(EventType... eventTypes) {
        Map<String, EventType> menu = new LinkedHashMap<>();
        for (int i = 0; i < eventTypes.length; i++) {
            EventType eventType = eventTypes[i];
            menu.put(eventType == EventType.SEP ? eventType.getName() + i : eventType.getName(), eventType);
        }
        return menu;
    }

    /**
     * The database the connection is on; the bean's schema when the driver names none.
     */
    public static String getMysqlDbName(Connection conn, JdbcBean jdbc) throws SQLException {
        String catalog = conn.getCatalog();
        return catalog != null ? catalog : jdbc.getSchema();
    }

    /**
     * The database named by a DB2 URL, jdbc:db2://host:port/NAME:props; ... gives NAME.
     */
    public static String getDb2ServerName(JdbcBean jdbc) {
        String path = jdbc.getDbUrl().split("//")[1];
        return path.substring(path.indexOf('/') + 1).split("[:;?]")[0];
    }

    /**
     * Whether the Oracle user holds the DBA role; false when that cannot be read.
     */
    public static boolean idOracleDba(JdbcBean jdbc) {
        return oracleHasRow(jdbc, "select 1 from user_role_privs where granted_role = 'DBA'");
    }

    public static boolean isPackageBodyExists(JdbcBean jdbc, String schema, String packageName) {
        return oracleHasRow(jdbc, "select 1 from all_objects where owner = ? and object_name = ? and object_type = 'PACKAGE BODY'",
                schema, packageName);
    }

    /**
     * Whether the Oracle function or procedure (type FUNCTION or PROCEDURE) was compiled with
     * debug information.
     */
    public static boolean checkOraFuncOrProcedureIsAddedDebugInfo(JdbcBean jdbc, String type, String name) {
        return oracleHasRow(jdbc, "select 1 from all_probe_objects where object_type = ? and object_name = ? and debuginfo = 'T'",
                type, name);
    }

    private static boolean oracleHasRow(JdbcBean jdbc, String sql, Object... params) {
        Connection conn = null;
        try {
            conn = ConnUtil.getConn(jdbc);
            return !SqlQueryUtil.selectOneColumn(conn, sql, params).isEmpty();
        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            ConnUtil.close(conn);
        }
    }
}
