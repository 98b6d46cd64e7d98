/*
 * Builds the children and right-click menus of a database object browser tree, with one subclass
 * per database type. genTreeMr reads the database type from the connection settings and returns
 * the matching subclass, or nothing for an unknown type. getRootNode makes the top node, and
 * getChildNode expands any node by calling the subclass's getChildNodeList. Every instance holds
 * the connection settings, the database version read at construction, and a page size that
 * subclasses pass to paged queries. Labels come from getLang, which reads a language resource
 * domain loaded once when the class loads.
 */
package com.hh.frame.create_dbobj.treeMr.mr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.create_dbobj.treeMr.base.ViewType;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;
import com.hh.frame.lang.LangMgr;
import com.hh.frame.lang.LangUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AbsTreeMr {

    private final static String DOMAIN_NAME = AbsTreeMr.class.getName();

    /**
     * Defaults to 100; setPageSize only affects queries started after the call, because subclasses
     * read the field each time they build a page query.
     */
    protected int pageSize = 100;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    static {
        // The domain is keyed by this class's name, so every subclass's getLang call reads the
        // same merged resources.
        LangMgr.merge(DOMAIN_NAME, LangUtil.loadLangRes(AbsTreeMr.class));
    }

    protected JdbcBean jdbc;

    protected VersionBean versionBean;

    public AbsTreeMr(JdbcBean jdbc) {
        this.jdbc = jdbc;
        // The version lookup runs once here, so a subclass constructor can already read
        // versionBean after super(jdbc).
        this.versionBean = VersionUtil.getDbVersion(jdbc);
    }

    /**
     * pgsql and hhdb share one implementation; a null type or any type not listed gives
     * Optional.empty(), so callers must handle a database without a tree.
     */
    public static Optional<AbsTreeMr> genTreeMr(JdbcBean jdbc) {
        DBTypeEnum type = DriverUtil.getDbType(jdbc);
        if (type == null) {
            return Optional.empty();
        }
        AbsTreeMr treeMr;
        switch (type) {
            case pgsql:
            case hhdb:
                treeMr = new HHdbTreeMr(jdbc);
                break;
            case oracle:
                treeMr = new OracleTreeMr(jdbc);
                break;
            case mysql:
                treeMr = new MysqlTreeMr(jdbc);
                break;
            case db2:
                treeMr = new Db2TreeMr(jdbc);
                break;
            case sqlserver:
                treeMr = new SqlServerTreeMr(jdbc);
                break;
            case dm:
                treeMr = new DmTreeMr(jdbc);
                break;
            default:
                return Optional.empty();
        }
        return Optional.of(treeMr);
    }

    public String getLang(String key) {
        return LangMgr.getValue(DOMAIN_NAME, key);
    }

    public abstract List<TreeMrNode> getChildNodeList(TreeMrNode rootNode, Connection conn) throws SQLException;

    /**
     * On SQLException the trace is printed and an empty list is returned rather than the error.
     * Each child gets the parent's schema, table and package names, overwriting whatever
     * getChildNodeList set, so deeper levels can read them.
     */
    public List<TreeMrNode> getChildNode(TreeMrNode rootNode, Connection conn) {
        List<TreeMrNode> resList = new ArrayList<>();
        try {
            resList = this.getChildNodeList(rootNode, conn);
            resList.forEach(item -> {
                item.setSchemaName(rootNode.getSchemaName());
                item.setTableName(rootNode.getTableName());
                item.setPackageName(rootNode.getPackageName());
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resList;
    }

    public abstract Map<String, EventType> getRightMenu(TreeMrNode treeMrNode);

    public abstract Map<String, EventType> getMultiRightMenu(TreeMrNode treeMrNode);

    public TreeMrNode getRootNode(String name, ViewType viewType) {
        DBTypeEnum type = DriverUtil.getDbType(jdbc);
        // For example the type oracle gives the icon "oracle.png"; an undetectable type falls back
        // to "localhost.png".
        String icon = type == null ? "localhost.png" : type.name().toLowerCase() + ".png";
        // A DBA view starts from ADMIN_ROOT and any other view from ROOT, which leads subclasses
        // down different first levels of the tree.
        return new TreeMrNode(name, viewType == ViewType.DBA ? TreeMrType.ADMIN_ROOT : TreeMrType.ROOT, icon);
    }

    public abstract List<Map<String, String>> getSchemas(Connection conn);
}
