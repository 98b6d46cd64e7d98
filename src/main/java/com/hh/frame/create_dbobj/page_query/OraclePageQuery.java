/*
 * Builds one page of tree nodes for an Oracle schema's tables, views, functions and procedures,
 * sequences or recycle bin. getTreeNodes chooses a dictionary query by the node's group, wraps it
 * in a ROWNUM window through getPageQuerySql and loads it with queryData. For each routine it asks
 * the database whether compile errors exist (verifyFun) and records a debug-info flag. For the
 * recycle bin it picks the view by whether the connecting user appears in V$PWFILE_USERS (isDba).
 * Rows become TreeMrNode entries in the caller's list, followed by a More node when the page is
 * full.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.TreeMrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OraclePageQuery extends AbsPageQuery {

    public OraclePageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        String sql, icon = null;
        TreeMrType type = null;
        // These flags tell the row loop to derive type and icon for each row instead of using the
        // values set once in the switch.
        boolean isFuncOrProc = false;
        boolean isRecycleBin = false;
        // next page follows the children already loaded
        int pageNum = treeMrNode.getChildSize()/pageSize+1;
        List<Map<String, String>> lists = new ArrayList<>();
        TreeMrType group = groupOf(treeMrNode);
        switch (group) {
            case SCHEMA:
            case TABLE_GROUP:
                sql = String.format("SELECT T.TABLE_NAME as name FROM SYS.ALL_ALL_TABLES T \n" +
                        "WHERE T.NESTED = 'NO' AND T.SECONDARY = 'N' AND T.OWNER = '%s'\n" +
                        "ORDER BY T.TABLE_NAME", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                isFuncOrProc = false;
                isRecycleBin = false;
                break;
            case VIEW_GROUP:
                sql = String.format("SELECT V.VIEW_NAME as name FROM SYS.ALL_VIEWS V \n" +
                        "WHERE V.OWNER = '%s' ORDER BY V.VIEW_NAME", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                isFuncOrProc = false;
                isRecycleBin = false;
                break;
            case FUNCTION_GROUP:
                // Functions and procedures share one name-ordered page, and objects whose id is
                // still in the recycle bin are excluded.
                sql = String.format("SELECT O.OBJECT_NAME as name, O.OBJECT_TYPE as type, O.OBJECT_ID as id FROM SYS.ALL_OBJECTS O\n" +
                        "WHERE O.OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION') AND O.OWNER = '%s'\n" +
                        "AND O.OBJECT_ID NOT IN (SELECT PURGE_OBJECT FROM RECYCLEBIN)\n" +
                        "ORDER BY O.OBJECT_NAME", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                // For every row, the result of TreeMrUtil.checkOraFuncOrProcedureIsAddedDebugInfo
                // is stored as text under addedDebugInfo in the same map.
                lists.forEach(item-> item.put("addedDebugInfo", String.valueOf(TreeMrUtil.checkOraFuncOrProcedureIsAddedDebugInfo(jdbcBean, item.get("type"), item.get("name")))));
                isFuncOrProc = true;
                isRecycleBin = false;
                break;
            case SEQUENCE_GROUP:
                sql = String.format("SELECT SEQUENCE_NAME as name FROM SYS.ALL_SEQUENCES \n" +
                        "WHERE SEQUENCE_OWNER = '%s' ORDER BY SEQUENCE_NAME ", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.SEQUENCE;
                icon = "sequence.png";
                isFuncOrProc = false;
                isRecycleBin = false;
                break;
            case RECYCLE_BIN_GROUP:
                // Users found by isDba read dba_recyclebin and all others read user_recyclebin;
                // original_name is aliased to name so the loop reads it like the other groups.
                sql = String.format("select original_name name, TYPE from %s order by original_name", isDba(conn, jdbcBean.getUser())?"dba_recyclebin":"user_recyclebin");
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                icon = "sequence.png";
                isFuncOrProc = false;
                isRecycleBin = true;
                break;
        }
        for (Map<String, String> map:lists) {
            if (isFuncOrProc) {
                // Each routine row gets its type from the type column and its icon from verifyFun,
                // lowercased; e.g. a FUNCTION with errors yields function2.png.
                type = "FUNCTION".equals(map.get("type"))? TreeMrType.FUNCTION : TreeMrType.PROCEDURE;
                icon = verifyFun(conn, map.get("name"), type.name()).toLowerCase();
            }
            if (isRecycleBin) {
                // A TABLE entry becomes a recycle-bin table with the table icon; any other type is
                // treated as an index and shown with the constraints icon.
                type = "TABLE".equals(map.get("type"))? TreeMrType.RECYCLE_BIN_TABLE : TreeMrType.RECYCLE_BIN_INDEX;
                icon = "TABLE".equals(map.get("type"))? "poptables.png" : "constraints.png";
            }
            // Only the routine query selects id, so rows from the other groups pass null here.
            TreeMrNode node = new TreeMrNode(map.get("name"), map.get("id"), type, icon);
            tms.add(node);
        }
        // a full page means there may be more entries to load
        if (lists.size() == pageSize) {
            TreeMrNode node = new TreeMrNode("More", group.name(), TreeMrType.MORE, "more.png");
            tms.add(node);
        }
    }

    private String getPageQuerySql(String sql, int pageNum, int pageSize){
        // ROWNUM is numbered over the already ordered inner query, and the outer filter then keeps
        // the window; e.g. page 3 with pageSize 50 keeps rn 101 to 150.
        return String.format("SELECT * FROM ( " +
                "SELECT a.*, rownum rn FROM (%s) a) " +
                "WHERE %d*%d >= rn and (%d-1)*%d < rn", sql, pageSize, pageNum, pageNum, pageSize);
    }

    private boolean isDba(Connection conn, String user){
        try{
            String sql = "select * from V$PWFILE_USERS where username = '%s'";
            // Any row for the user counts as DBA; a SQLException is printed and treated as not
            // DBA.
            return SqlQueryUtil.selectStrMapList(conn, String.format(sql, escapeLiteral(user))).size()>0;
        }catch (SQLException e){
            e.printStackTrace();
        }
        return false;
    }

    // objects with compile errors get the "2" variant of the icon
    private String verifyFun(Connection conn, String name, String type){
        String icon = "";
        try{
            String sql = "select * from user_errors where name = '%s' and type = '%s' ";
            // Any matching row in user_errors appends 2 to the type, e.g. PROCEDURE2; a failed
            // query falls back to the plain type.
            icon = SqlQueryUtil.select(conn,String.format(sql, escapeLiteral(name), escapeLiteral(type))).size()>0?type+2:type;
        }catch (SQLException e){
            e.printStackTrace();
            icon = type;
        }
        return icon+".png";
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Only single quotes are doubled, because Oracle string literals have no backslash
        // escapes.
        return value.replace("'", "''");
    }
}
