/*
 * Base for the per-dialect search for database objects whose names match a keyword. getInstance
 * picks the dialect subclass. The constructor stores the schema, the type list and three LIKE
 * patterns of the keyword, and looks up the database version. A subclass supplies getSqlMap, with
 * one SQL per object type, and can build its name filter with likeKeyWord. doQuery hands the
 * object to ObjQueryThread, which fills resList in the background and sets isDone at the end.
 * stop() sets isDone early, and callers read resList and getDone to follow progress.
 */
package com.hh.frame.create_dbobj.obj_query;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.obj_query.impl.Db2ObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.DmObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.HhObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.InformixObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.KingbaseObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.MysqlObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.OceanBaseObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.OracleObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.OscarObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.PgObjQuery;
import com.hh.frame.create_dbobj.obj_query.impl.SqlServerObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.version.VersionBean;
import com.hh.frame.dbobj2.version.VersionUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsObjQuery {

    protected JdbcBean jdbcBean;
    // 要查询的用户 (原样保存, 各查询类按方言转义)
    protected String querySchemaName;
    protected List<TreeMrType> queryTypeList;
    protected String keyWord;
    public String upKeyWord;
    public String lowerKeyWord;
    protected VersionBean version;
    protected boolean ignoreCase;
    /**
     * false until stop() is called or ObjQueryThread finishes its loop. It also stays false when
     * doQuery returns early or the thread cannot be created.
     */
    protected Boolean isDone = false;
    // 存储最终结果
    public List<Map<String, String>> resList = new ArrayList<>();


    /**
     * Any type without a case, such as mariadb or cirrodata, throws. Each subclass constructor
     * runs the base constructor, so the version lookup happens here.
     */
    public static AbsObjQuery getInstance(DBTypeEnum dbTypeEnum, JdbcBean jdbcBean, String querySchemaName,
                                          List<TreeMrType> queryTypeList, String keyWord) throws Exception {
        switch (dbTypeEnum) {
            case hhdb:
                return new HhObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case pgsql:
                return new PgObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case oracle:
                return new OracleObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case sqlserver:
                return new SqlServerObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case db2:
                return new Db2ObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case dm:
                return new DmObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case mysql:
                return new MysqlObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case oscar:
                return new OscarObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case kingbase:
                return new KingbaseObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case informix:
                return new InformixObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            case oceanbase:
                return new OceanBaseObjQuery(jdbcBean, querySchemaName, queryTypeList, keyWord);
            default:
                throw new Exception("数据库暂未适配");
        }
    }

    /**
     * Marks the search done; ObjQueryThread's loop reads the flag and queries no further type.
     */
    public void stop() {
        this.isDone = true;
    }

    public Boolean getDone() {
        return isDone;
    }

    /**
     * Types in queryTypeList with no entry in this map are skipped by ObjQueryThread.
     */
    public abstract Map<TreeMrType, String> getSqlMap();

    /**
     * querySchemaName and keyWord must be non-null. The values are kept as given (each query class
     * escapes them for its dialect), and the keyword is wrapped in % for LIKE. For example, "o'k"
     * becomes keyWord "%o'k%", upKeyWord "%O'K%" and lowerKeyWord "%o'k%". The database version is
     * looked up here, at construction.
     */
    public AbsObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList,
                       String keyWord) {
        this.jdbcBean = jdbcBean;
        this.querySchemaName = querySchemaName;
        this.queryTypeList = queryTypeList;
        this.keyWord = "%" + keyWord + "%";
        this.upKeyWord = "%" + keyWord.toUpperCase() + "%";
        this.lowerKeyWord = "%" + keyWord.toLowerCase() + "%";
        this.version = VersionUtil.getDbVersion(jdbcBean);
    }


    // 开启一个线程，对指定类型逐一查询
    public void doQuery() {
        // Stripping the added % signs tests the raw keyword: "  " becomes "%  %", the substring is
        // "  ", and that is blank, so no search starts and resList stays empty.
        if (StringUtils.isBlank(keyWord.substring(1, keyWord.length() - 1))) {
            return;
        }
        try {
            // The thread's constructor opens the connection and calls getSqlMap on the calling
            // thread. A failure there is only printed, so no search runs.
            new ObjQueryThread(this).start();
        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyword filter on the name column, quotes doubled: with ignoreCase the keyword as given,
     * upper-cased and lower-cased, otherwise as given.
     */
    protected String likeKeyWord(String column) {
        // Example with ignoreCase, keyword "Ab" and column name: " AND (name LIKE '%Ab%' OR name
        // LIKE '%AB%' OR name LIKE '%ab%')".
        if (ignoreCase) {
            return " AND (" + column + " LIKE '" + keyWord.replace("'", "''") + "' OR " + column + " LIKE '" + upKeyWord.replace("'", "''")
                    + "' OR " + column + " LIKE '" + lowerKeyWord.replace("'", "''") + "')";
        }
        return " AND " + column + " LIKE '" + keyWord.replace("'", "''") + "'";
    }

    public List<TreeMrType> getQueryTypeList() {
        return queryTypeList;
    }

    public List<Map<String, String>> getResList() {
        return resList;
    }

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    /**
     * likeKeyWord reads the flag when it is called, so it must be set before getSqlMap builds the
     * SQL, which happens when doQuery creates the thread.
     */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }
}
