/*
 * Lists one page of a PostgreSQL-style schema's tables, views, routines or sequences as tree
 * nodes, reading the system catalogs through a name prefix chosen from the connection's database
 * type. Each group's catalog query is ordered by name and cut to one page with LIMIT and OFFSET.
 * Routines are listed together, and each row is sorted by return type and kind into trigger,
 * aggregate, procedure or plain function nodes; the kind column depends on the server's major
 * version, read on every call.
 */
package com.hh.frame.create_dbobj.page_query;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HhPgPageQuery extends AbsPageQuery {

    /**
     * Catalog name prefix, formatted into the queries as <prefix>_class, <prefix>_namespace and so
     * on; set once in the constructor.
     */
    HHdbPgsqlPrefixEnum prefix;


    public HhPgPageQuery(JdbcBean jdbcBean) {
        super(jdbcBean);
        DBTypeEnum type = DriverUtil.getDbType(jdbcBean);
        // Only a pgsql connection gets the pg prefix; every other database type falls back to hh.
        prefix = type==DBTypeEnum.pgsql?HHdbPgsqlPrefixEnum.pg:HHdbPgsqlPrefixEnum.hh;

    }

    @Override
    public void getTreeNodes(Connection conn, TreeMrNode treeMrNode, List<TreeMrNode> tms) {
        // Read on each call, though only the function group uses it.
        VersionBean versionBean = VersionUtil.getDbVersion(conn);
        String icon = null;
        TreeMrType type = null;
        boolean isFuncOrProc = false;
        int pageNum = treeMrNode.getChildSize() / pageSize + 1;
        List<Map<String, String>> lists = new ArrayList<>();
        // The result is placed after nspname = with no quotes around it, so it must already be a
        // complete literal; the hh or pgsql dialect passed matches the prefix.
        String schemaLiteral = SqlStrUtil.dealSingleQuote(prefix==HHdbPgsqlPrefixEnum.hh?DBTypeEnum.hhdb:DBTypeEnum.pgsql,treeMrNode.getSchemaName());
        TreeMrType group = groupOf(treeMrNode);
        switch (group){
            case SCHEMA:
            case TABLE_GROUP:
                // ORDER BY relname keeps page boundaries stable between calls, so each
                // LIMIT/OFFSET page continues where the last one ended.
                String sql = String.format("SELECT c.relname AS name FROM %s_class c, %s_namespace nsp\n" +
                        "WHERE nsp.nspname = %s and c.relnamespace = nsp.oid\n" +
                        "\tAND c.relkind in('r', 'p') ORDER BY c.relname\n", prefix, prefix, schemaLiteral);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.TABLE;
                icon = "poptables.png";
                isFuncOrProc = false;
                break;
            case VIEW_GROUP:
                sql =
                        String.format("SELECT c.relname as name FROM %s_class c, %s_namespace nsp\n" +
                                "WHERE nsp.nspname = %s and c.relnamespace = nsp.oid\n" +
                                "AND c.relkind = 'v'::%s ORDER BY c.relname",prefix, prefix,schemaLiteral,"char");
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.VIEW;
                icon = "view.png";
                isFuncOrProc = false;
                break;
            case FUNCTION_GROUP:
                int bigVer = versionBean.getBigVer();
                // newer servers report prokind, older ones only proisagg
                String baseSql = "SELECT p.proname as name, typ.typname as type,  p.oid id, " +
                        (bigVer > 10 ? "p.prokind" : "p.proisagg") + " as kind FROM %s_proc p " +
                        "JOIN %s_type typ ON typ.oid = prorettype\n" +
                        "WHERE p.pronamespace IN (select oid from %s_namespace where nspname = %s)\n" +
                        "ORDER BY p.proname";
                 sql = String.format(baseSql,prefix,prefix,prefix,schemaLiteral);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.FUNCTION;
                // This icon never reaches a node: the row loop below replaces type and icon for
                // every row of this group.
                icon = "view.png";
                isFuncOrProc = true;
                break;
            case SEQUENCE_GROUP:
                sql = String.format("SELECT c.relname as name FROM %s_class c, %s_namespace nsp\n" +
                        "WHERE nsp.nspname = %s and c.relnamespace = nsp.oid\n" +
                        "AND c.relkind = 'S'::char ORDER BY c.relname",prefix, prefix, schemaLiteral);
                lists = queryData(conn,getPageQuerySql(sql, pageNum, pageSize));
                type = TreeMrType.SEQUENCE;
                icon = "sequence.png";
                isFuncOrProc = false;
                break;
        }
        for (Map<String, String> map : lists) {
            if(isFuncOrProc){
                // A trigger return type wins over kind; otherwise kind is the prokind or proisagg
                // value, and a null kind would make the string switch throw NullPointerException.
                String kind = "trigger".equals(map.get("type")) ? "trigger" : map.get("kind");
                switch (kind){
                    // Both a and t become aggregate functions, p a procedure, and any other value
                    // a plain function.
                    case "a":
                    case "t":
                        type = TreeMrType.AGGREGATE_FUNCTION;
                        icon = "function.png";
                        break;
                    case "trigger":
                        type = TreeMrType.TRIGGER_FUNCTION;
                        icon = "trigger_function.png";
                        break;
                    case "p":
                       type = TreeMrType.PROCEDURE;
                       icon = "procedure.png";
                       break;
                    default:
                        type = TreeMrType.FUNCTION;
                        icon = "function.png";
                        break;
                }
            }
            TreeMrNode node = new TreeMrNode(map.get("name"), map.get("id"),type,icon);
            tms.add(node);
        }
        // A full page adds a More node carrying the group name, which groupOf turns back into this
        // group.
        if(lists.size() == pageSize){
            TreeMrNode node = new TreeMrNode("More", group.name(), TreeMrType.MORE, "more.png");
            tms.add(node);
        }
    }

    private String getPageQuerySql(String sql,int pageNum,int pageSize){
        // Example: pageNum 3 and pageSize 100 append limit 100 offset 200, the rows after the
        // first 200.
        return String.format("%s limit %d offset %d", sql,pageSize,(pageNum-1)*pageSize);
    }
}
