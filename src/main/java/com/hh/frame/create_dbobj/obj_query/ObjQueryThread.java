package com.hh.frame.create_dbobj.obj_query;

import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an object search on its own connection, off the calling thread. The constructor opens the
 * connection and captures the type list and SQL map. run queries the types in list order and adds
 * one name/type entry per result row to the search's resList. It checks the shared isDone flag
 * before each type, and it sets the flag and closes the connection when the loop ends.
 */
public class ObjQueryThread extends Thread {

    private final Map<TreeMrType, String> sqlMap;
    private final List<TreeMrType> typeList;
    private final Connection connection;
    private final AbsObjQuery absObjQuery;

    public ObjQueryThread(AbsObjQuery absObjQuery) throws SQLException, ClassNotFoundException {
        this.absObjQuery = absObjQuery;
        this.connection = ConnUtil.getConn(absObjQuery.jdbcBean);
        this.typeList = absObjQuery.getQueryTypeList();
        this.sqlMap = absObjQuery.getSqlMap();
    }

    @Override
    public void run() {
        for (TreeMrType treeMrType : typeList) {
            // stop() takes effect only between types: a query already running finishes, and its
            // rows are still added.
            if (absObjQuery.isDone) {
                break;
            }
            if (!sqlMap.containsKey(treeMrType)) {
                continue;
            }
            String sql = sqlMap.get(treeMrType);
            List<Map<String, String>> dataList;
            try {
                dataList = SqlQueryUtil.selectStrMapList(connection, sql);
                for (Map<String, String> lineMap : dataList) {
                    Map<String, String> itemMap = new HashMap<>();
                    itemMap.put("name", lineMap.get("name"));
                    itemMap.put("type", treeMrType.name());
                    absObjQuery.resList.add(itemMap);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Set even after a stop so that polling callers see the search as ended, and the
        // connection is closed on every normal exit from the loop.
        absObjQuery.isDone = true;
        ConnUtil.close(connection);
    }
}
