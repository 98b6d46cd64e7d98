package com.hh.frame.create_dbobj.treeMr.test;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.create_dbobj.treeMr.base.ViewType;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * The README's example: prints a database's tree as the UI's data view shows it, level after
 * level down to the columns of the tables. Arguments: JDBC URL, user, schema (for MySQL the
 * database) and, when there is one, the password. Only the given schema is opened.
 */
public class TreeMrExample {

    public static void main(String[] args) throws Exception {
        JdbcBean jdbcBean = new JdbcBean();
        jdbcBean.setDbUrl(args[0]);
        jdbcBean.setClazz(DriverUtil.getDriverClass(DriverUtil.getDbType(jdbcBean)));
        jdbcBean.setUser(args[1]);
        jdbcBean.setSchema(args[2]);
        jdbcBean.setPassword(args.length > 3 ? args[3] : "");
        AbsTreeMr treeMr = AbsTreeMr.genTreeMr(jdbcBean).orElseThrow(() -> new IllegalArgumentException("no tree for " + args[0]));
        try (Connection conn = ConnUtil.getConn(jdbcBean)) {
            print(treeMr, conn, treeMr.getRootNode(args[0], ViewType.DATA), 0, args[2]);
        }
    }

    private static void print(AbsTreeMr treeMr, Connection conn, TreeMrNode node, int depth, String schema) {
        System.out.println(StringUtils.repeat("  ", depth) + node.getName() + " [" + node.getType() + "]");
        if (node.getType() == TreeMrType.SCHEMA && !node.getName().equals(schema)) {
            return;
        }
        for (TreeMrNode child : treeMr.getChildNode(node, conn)) {
            print(treeMr, conn, child, depth + 1, schema);
        }
    }
}
