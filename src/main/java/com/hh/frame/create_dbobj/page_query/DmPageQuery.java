/*
 * Lists one page of a schema's tables, views, routines or sequences as tree nodes from the
 * ALL_TABLES, ALL_VIEWS and ALL_OBJECTS catalog views, following the same flow as the other page
 * queries: pick the group, number rows with ROW_NUMBER in a derived table, keep the page's Row_Id
 * range, and add nodes plus a More node on a full page. Functions and procedures are listed
 * together under the function group, and each row's own object_type decides its node type and
 * icon.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DmPageQuery extends AbsPageQuery{

    public DmPageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        String icon = null;
        TreeMrType type = null;
        // Set in every branch; only the function group turns it on, so the row loop picks FUNCTION
        // or PROCEDURE from each row.
        boolean isFuncOrProc = false;
        // With pageSize 100 and 250 children loaded, pageNum is 3 (250 / 100 + 1), meaning rows
        // 201 to 300.
        int pageNum = treeMrNode.getChildSize() / pageSize + 1;
        List<Map<String, String>> lists = new ArrayList<>();
        String schemaName = escapeLiteral(treeMrNode.getSchemaName());
        TreeMrType group = groupOf(treeMrNode);
        switch (group){
            // A schema node loads the next page of tables. Node types with no case add nothing.
            case SCHEMA:
            case TABLE_GROUP:
                // The join to all_tab_COMMENTS on owner and name means only tables with a matching
                // row there are listed.
                String sql = String.format("SELECT name, Row_Id FROM\n" +
                        "(select t.table_name name, ROW_NUMBER() OVER(Order by t.table_name) Row_Id\n" +
                        "from all_tables t,all_tab_COMMENTS tc \n" +
                        "where t.table_name=tc.table_name \n" +
                        "and t.owner=tc.owner and t.owner='%s' \n" +
                        "order by t.table_name) as t ", schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                isFuncOrProc = false;
                break;
            case VIEW_GROUP:
                // Views must match an ALL_OBJECTS row of type VIEW, and any name also in
                // user_mviews for the schema object of type SCH is left out; the escaped schema
                // fills both placeholders.
                sql = String.format("SELECT name, Row_Id FROM\n" +
                        "(select a.view_name name, ROW_NUMBER() OVER(Order by a.view_name) Row_Id\n" +
                        "from all_views a,all_objects c \n" +
                        "where a.owner='%s' and a.owner=c.owner and c.object_name=a.view_name and c.object_type='VIEW'\n" +
                        "and not exists(\n" +
                        "select 1 from user_mviews b where b.schid in(select " +
                        "object_id " +
                        "from all_objects where object_name='%s' and object_type='SCH') \n" +
                        "and b.mview_name= a.view_name)\n" +
                        "order by a.view_name) as t ", schemaName,schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                isFuncOrProc = false;
                break;
            case FUNCTION_GROUP:
                // FUNCTION and PROCEDURE objects come back together, ordered by name, with
                // object_id as each node id.
                sql = String.format("SELECT name,type,id, Row_Id FROM\n" +
                        "(select  object_name as name, object_type type,object_id id, ROW_NUMBER() OVER(Order by object_name) Row_Id \n" +
                        "from all_objects where owner='%s' and object_type in ('FUNCTION', 'PROCEDURE') order by object_name) as t ",
                        schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.FUNCTION;
                icon = "function.png";
                isFuncOrProc = true;
                break;
            case SEQUENCE_GROUP:
                sql = String.format("SELECT name, Row_Id FROM\n" +
                        "(select object_name as name, ROW_NUMBER() OVER(Order by object_name) Row_Id \n" +
                        "from all_objects where owner='%s' and object_type='SEQUENCE' order by object_name) as t ",
                        schemaName);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.SEQUENCE;
                icon = "sequence.png";
                isFuncOrProc = false;
                break;
        }
        for (Map<String, String> map : lists) {
            if(isFuncOrProc){
                // Any object_type other than FUNCTION, including a null one, becomes a procedure
                // node.
                type = "FUNCTION".equals(map.get("type"))?TreeMrType.FUNCTION:TreeMrType.PROCEDURE;
                icon = "FUNCTION".equals(map.get("type"))?"function.png":"procedure.png";
            }
            TreeMrNode node = new TreeMrNode(map.get("name"), map.get("id"),type,icon);
            tms.add(node);
        }
        // A full page means a More node; its id is the group name, so groupOf resumes the same
        // listing.
        if(lists.size() == pageSize){
            TreeMrNode node = new TreeMrNode("More", group.name(), TreeMrType.MORE, "more.png");
            tms.add(node);
        }
    }

    private String getPageQuerySql(String sql,int pageNum,int pageSize){
        // Example: pageNum 3 and pageSize 100 append where Row_Id > 200 AND Row_Id <= 300.
        return String.format("%s where Row_Id > %d AND Row_Id <= %d",
                sql,(pageNum-1)*pageSize,pageNum*pageSize);
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
