/*
 * Shared base for dialect classes that load one page of child nodes under a database tree node;
 * subclasses build the page SQL, run it through queryData and append nodes to the caller's list.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbsPageQuery {
    /**
     * Rows per page, default 100; the shown subclasses divide by it to find the page number, so it
     * must be positive.
     */
    public int pageSize = 100;
    public JdbcBean jdbcBean;

    public AbsPageQuery(JdbcBean jdbcBean){
        this.jdbcBean = jdbcBean;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public abstract void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms);

    /**
     * The group whose next page a node lists: a More node holds the group it continues as its id.
     */
    protected TreeMrType groupOf(TreeMrNode treeMrNode) {
        return treeMrNode.getType() == TreeMrType.MORE ? TreeMrType.valueOf(treeMrNode.getId()) : treeMrNode.getType();
    }

    /**
     * Returns an empty list when the query throws SQLException, after printing the stack trace;
     * the timing uses integer division, so 1999 ms prints 1 second.
     */
    protected List<Map<String, String>> queryData(Connection conn,String sql){
        List<Map<String, String>> lists = new ArrayList<>();
        try {
            long start = System.currentTimeMillis();
            lists = SqlQueryUtil.selectStrMapList(conn, sql);
            System.out.println("查询耗时："+(System.currentTimeMillis()-start)/1000+" 秒");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }
}
