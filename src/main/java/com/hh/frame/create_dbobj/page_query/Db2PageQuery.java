/*
 * Lists one page of a DB2 schema's tables, views, functions, procedures or sequences as tree
 * nodes. getTreeNodes resolves which group to list, wraps a SYSCAT query that numbers rows with
 * ROW_NUMBER, keeps only the requested page's numbers, and appends one node per row plus a More
 * node when the page came back full. A More node stores the group name as its id, so opening it
 * comes back here and continues the same group.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Db2PageQuery extends AbsPageQuery{


    public Db2PageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        String icon = null;
        TreeMrType type = null;
        // The page number follows from the children already loaded: with pageSize 100 and 100
        // children, pageNum is 2, covering rows 101 to 200.
        int pageNum = treeMrNode.getChildSize() / pageSize + 1;
        List<Map<String, String>> lists = new ArrayList<>();
        String schemaName = escapeLiteral(treeMrNode.getSchemaName());
        TreeMrType group = groupOf(treeMrNode);
        switch (group){
            // A schema node loads the next page of tables. Node types with no case add nothing.
            case SCHEMA:
            case TABLE_GROUP:
                // Rows are numbered in the inner select because a window function result cannot be
                // filtered in the same select's WHERE; getPageQuerySql appends its WHERE to the
                // outer select.
                String sql = String.format("SELECT TABNAME as name, ROW_ID FROM\n" +
                        "(SELECT TABNAME, ROW_NUMBER()OVER(ORDER BY TABNAME) ROW_ID FROM SYSCAT.TABLES\n" +
                        "WHERE TYPE in('T','U') AND TABSCHEMA= '%s') AS TMPTABLE", schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                break;
            case VIEW_GROUP:
                sql = String.format("SELECT viewname as name, ROW_ID FROM\n" +
                                "(SELECT viewname, ROW_NUMBER()OVER(ORDER BY viewname) ROW_ID FROM SYSCAT.views\n" +
                                "WHERE viewschema= '%s') AS TMPTABLE", schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                break;
            case FUNCTION_GROUP:
                // Routine queries also return routineid as id, which becomes the node id; table,
                // view and sequence rows have no id column, so their nodes get null.
                sql = String.format("SELECT routinename name,type, id, ROW_ID FROM \n" +
                                "(SELECT routinename,'F' as type, routineid id,  ROW_NUMBER()OVER(ORDER BY routinename) ROW_ID FROM syscat.routines\n" +
                                "WHERE routinetype = 'F' and routineschema = '%s') AS TMPTABLE",
                        schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.FUNCTION;
                icon = "function.png";
                break;
            case PROCEDURE_GROUP:
                sql = String.format("SELECT routinename name,type, id, ROW_ID FROM\n" +
                                "(SELECT routinename,'P' as type, routineid id,  ROW_NUMBER()OVER(ORDER BY routinename) ROW_ID FROM syscat.routines\n" +
                                "WHERE routinetype = 'P' and routineschema = '%s') AS TMPTABLE",
                        schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.PROCEDURE;
                icon = "procedure.png";
                break;
            case SEQUENCE_GROUP:
                sql = String.format("SELECT SEQNAME as name, ROW_ID FROM\n" +
                                "(SELECT SEQNAME, ROW_NUMBER()OVER(ORDER BY SEQNAME) ROW_ID FROM SYSCAT.SEQUENCES\n" +
                                "WHERE SEQSCHEMA= '%s') AS TMPTABLE", schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.SEQUENCE;
                icon = "sequence.png";
                break;
        }
        for (Map<String, String> map : lists) {
            TreeMrNode node = new TreeMrNode(map.get("name"), map.get("id"),type,icon);
            tms.add(node);
        }
        // A full page is the only sign of more rows, so a group with exactly pageSize entries
        // still gets a More node whose next page is empty.
        if(lists.size() == pageSize){
            TreeMrNode node = new TreeMrNode("More", group.name(), TreeMrType.MORE, "more.png");
            tms.add(node);
        }
    }

    /**
     * Example: pageNum 2 and pageSize 100 append where ROW_ID > 100 AND ROW_ID<= 200.
     */
    private String getPageQuerySql(String sql,int pageNum,int pageSize){
        return String.format("%s where ROW_ID > %d AND ROW_ID<= %d", sql,(pageNum-1)*pageSize,pageNum*pageSize);
    }

    /**
     * Doubles single quotes so the schema name stays inside its literal; null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
