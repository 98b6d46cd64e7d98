/*
 * Lists one page of a MySQL schema's tables, views, functions or procedures as tree nodes when a
 * node in the object tree is expanded. getTreeNodes works out the page from how many children the
 * node already has and picks a catalog query by the node's group. It pages that query with
 * getPageQuerySql, runs it through the inherited queryData, and appends one node per returned name
 * to the caller's list. Schema names go through escapeLiteral before they are put into the SQL
 * text, and a full page adds a trailing More node.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MysqlPageQuery extends AbsPageQuery{
    public MysqlPageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        // The server's major version decides which catalog the function and procedure listings
        // read from.
        VersionBean versionBean = VersionUtil.getDbVersion(conn);
        String sql, icon = null;
        TreeMrType type = null;
        // next page follows the children already loaded
        int pageNum = treeMrNode.getChildSize()/pageSize+1;
        List<Map<String, String>> lists = new ArrayList<>();
        TreeMrType group = groupOf(treeMrNode);
        // A group not handled here leaves lists empty, so no object nodes are added.
        switch (group) {
            case SCHEMA:
            case TABLE_GROUP:
                sql = String.format("SELECT table_name as name FROM information_schema.TABLES\n" +
                        "WHERE TABLE_SCHEMA = '%s' AND TABLE_TYPE = 'BASE TABLE'\n" +
                        "order by table_name", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                break;
            case VIEW_GROUP:
                sql = String.format("SELECT TABLE_NAME as name FROM INFORMATION_SCHEMA.VIEWS\n" +
                        "WHERE TABLE_SCHEMA='%s' order by TABLE_NAME", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                break;
            case FUNCTION_GROUP:
                // mysql.proc no longer exists in MySQL 8, so from that version routines come from
                // information_schema.ROUTINES; both queries alias the column to name for the loop
                // below.
                if (versionBean.getBigVer() >= 8)
                    sql = String.format("select specific_name as name from information_schema.ROUTINES where routine_schema = '%s'\n" +
                            "and routine_type = 'FUNCTION' order by specific_name", escapeLiteral(treeMrNode.getSchemaName()));
                else
                    sql = String.format("select name from mysql.proc where db = '%s'\n" +
                            "and type = 'FUNCTION' order by name", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.FUNCTION;
                icon = "function.png";
                break;
            case PROCEDURE_GROUP:
                if (versionBean.getBigVer() >= 8)
                    sql = String.format("select specific_name as name from information_schema.ROUTINES where routine_schema = '%s'\n" +
                            "and routine_type = 'PROCEDURE' order by specific_name", escapeLiteral(treeMrNode.getSchemaName()));
                else
                    sql = String.format("select name from mysql.proc where db = '%s'\n" +
                            "and type = 'PROCEDURE' order by name", escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.PROCEDURE;
                icon = "procedure.png";
                break;
        }
        for (Map<String, String> map:lists) {
            TreeMrNode node = new TreeMrNode(map.get("name"), type, icon);
            tms.add(node);
        }
        // a full page means there may be more entries to load
        if (lists.size() == pageSize) {
            TreeMrNode node = new TreeMrNode("More", group.name(), TreeMrType.MORE, "more.png");
            tms.add(node);
        }
    }

    private String getPageQuerySql(String sql, int pageNum, int pageSize){
        // LIMIT takes the offset and then the row count; e.g. page 3 with pageSize 50 gives LIMIT
        // 100, 50, which returns rows 101 to 150.
        return String.format("%s LIMIT %d, %d", sql, (pageNum-1)*pageSize, pageSize);
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first because MySQL string literals treat them as escapes by
        // default, then single quotes are doubled; a null value is returned as is, and
        // String.format then prints it as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
