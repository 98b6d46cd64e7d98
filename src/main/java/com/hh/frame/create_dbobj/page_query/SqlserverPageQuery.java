/*
 * Produces one page of tree nodes for a SQL Server schema's tables, views, scalar functions,
 * procedures or sequences. getTreeNodes picks a sysobjects query by the node's group, and each
 * query numbers its rows by name with ROW_NUMBER inside a derived table t. getPageQuerySql then
 * appends a RowId range to that outer select before queryData runs it. Returned rows become
 * TreeMrNode entries in the caller's list, with a trailing More node when the page is full.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlserverPageQuery extends AbsPageQuery {

    public SqlserverPageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        String sql, icon = null;
        TreeMrType type = null;
        // next page follows the children already loaded
        int pageNum = treeMrNode.getChildSize()/pageSize+1;
        List<Map<String, String>> lists = new ArrayList<>();
        TreeMrType group = groupOf(treeMrNode);
        switch (group) {
            case SCHEMA:
            case TABLE_GROUP:
                // sysindexes rows with indid 0 (heap) or 1 (clustered index) occur once per table,
                // so the inner join keeps one row for each user table (xtype 'U') in the named
                // schema.
                sql = String.format("SELECT name, RowId FROM\n" +
                        "(SELECT obj.name,ROW_NUMBER() OVER(Order by obj.name ) AS RowId\n" +
                        "FROM sysobjects obj LEFT JOIN sys.objects o ON obj.name= o.name AND obj.id= o.object_id\n" +
                        "LEFT JOIN sys.schemas s ON o.schema_id = s.schema_id INNER JOIN sysindexes AS i on obj.id = i.id\n" +
                        "WHERE obj.xtype = 'U'AND(i.indid IN (0, 1)) AND s.NAME = '%s') as t ",
                        escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                break;
            case VIEW_GROUP:
                // Views are sysobjects rows of xtype 'V', matched to the schema through o.uid.
                sql = String.format("SELECT name, RowId FROM\n" +
                        "(SELECT o.name,ROW_NUMBER() OVER(Order by o.name ) AS RowId\n" +
                        "FROM sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid   \n" +
                        "where s.name='%s' and xtype='V') as t",
                        escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                break;
            case FUNCTION_GROUP:
                // Only scalar functions (xtype 'FN') are listed; a constant type column and the
                // object id travel with each row, and the id ends up in the node.
                sql = String.format("SELECT name, type, id, RowId FROM\n" +
                        "(SELECT o.name,'FN' type, id,ROW_NUMBER() OVER(Order by o.name ) AS RowId\n" +
                        "FROM sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid   \n" +
                        "where s.name='%s' and xtype='FN') as t ",
                        escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.FUNCTION;
                icon = "function.png";
                break;
            case PROCEDURE_GROUP:
                sql = String.format("SELECT name, type, id, RowId FROM\n" +
                        "(SELECT o.name,'P' type, id,ROW_NUMBER() OVER(Order by o.name ) AS RowId\n" +
                        "FROM sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid   \n" +
                        "where s.name='%s' and xtype='P') as t ",
                        escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.PROCEDURE;
                icon = "procedure.png";
                break;
            case SEQUENCE_GROUP:
                // Sequences are sysobjects rows of xtype 'SO', queried the same way as functions
                // and procedures.
                sql = String.format("SELECT name, type, id, RowId FROM\n" +
                                "(SELECT o.name,'SO' type, id,ROW_NUMBER() OVER(Order by o.name ) AS RowId\n" +
                                "FROM sysobjects o LEFT JOIN sys.schemas s ON s.schema_id=o.uid   \n" +
                                "where s.name='%s' and xtype='SO') as t ",
                        escapeLiteral(treeMrNode.getSchemaName()));
                lists = queryData(conn, getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.SEQUENCE;
                icon = "sequence.png";
                break;
        }
        for (Map<String, String> map:lists) {
            // The table and view queries select no id column, so their nodes get null there.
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
        // The outer select over t has no WHERE yet, so the range is appended as one; RowId starts
        // at 1, so page 3 with pageSize 50 keeps RowId 101 to 150.
        return String.format("%s where ROWID > %d AND ROWID<= %d", sql, (pageNum-1)*pageSize, pageNum*pageSize);
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Single quotes are doubled to keep the schema name inside its literal; null is returned
        // unchanged.
        return value.replace("'", "''");
    }
}
