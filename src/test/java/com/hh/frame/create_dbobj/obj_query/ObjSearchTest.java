/*
 * Runs AbsObjQuery object search against MySQL and PostgreSQL schemas named objq_o'k, so the
 * quoting of schema and keyword is exercised. setUp builds at least one object of each searchable
 * kind. search creates a query, starts doQuery, polls getDone for up to 200 × 50 ms = 10 s and
 * returns the rows as sorted TYPE:name strings. Further tests cover case sensitivity, stopping,
 * closing of the lookup connection, types and databases without SQL, generated SQL for kingbase
 * and informix, and the ObjPageQueryUtil page and count SQL.
 */
package com.hh.frame.create_dbobj.obj_query;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Object search on MariaDB and PostgreSQL, in a schema whose name holds a quote. */
public class ObjSearchTest {
    static final String SCHEMA = "objq_o'k";
    /**
     * Shared connection settings; each use opens and closes its own connection.
     */
    static final JdbcBean MY = TestDb.mysql("test"), PG = TestDb.pgsql("test");

    @BeforeClass
    public static void setUp() throws Exception {
        try (Connection c = TestDb.conn(MY)) {
            // USE makes the unqualified names that follow land in the new database.
            SqlExeUtil.batchExecute(c, Arrays.asList("DROP DATABASE IF EXISTS `objq_o'k`", "CREATE DATABASE `objq_o'k`", "USE `objq_o'k`",
                    "CREATE TABLE oq_parent (id int PRIMARY KEY)",
                    "CREATE TABLE oq_child (id int PRIMARY KEY, pid int, u int, k int, CONSTRAINT oq_fk FOREIGN KEY (pid) REFERENCES oq_parent (id),"
                            + " CONSTRAINT oq_uk UNIQUE (u), CONSTRAINT oq_ck CHECK (k > 0), INDEX oq_idx (k, u))",
                    "CREATE TABLE `oq_o'k` (a int)", "CREATE VIEW oq_v AS SELECT id FROM oq_parent",
                    "CREATE FUNCTION oq_f(a int) RETURNS int RETURN a", "CREATE PROCEDURE oq_p() SELECT 1",
                    "CREATE TRIGGER oq_trg BEFORE INSERT ON oq_child FOR EACH ROW SET NEW.k = 1",
                    "CREATE EVENT oq_ev ON SCHEDULE EVERY 1 DAY DO SELECT 1"));
        }
        try (Connection c = TestDb.conn(PG)) {
            // search_path makes the unqualified objects land in objq_o'k; supplier and pk_vendor
            // give a key named differently from its table.
            SqlExeUtil.batchExecute(c, Arrays.asList("DROP SCHEMA IF EXISTS \"objq_o'k\" CASCADE", "CREATE SCHEMA \"objq_o'k\"",
                    "SET search_path = \"objq_o'k\"", "CREATE TABLE oq_parent (id int PRIMARY KEY)",
                    "CREATE TABLE oq_child (id int CONSTRAINT oq_child_pk PRIMARY KEY, pid int CONSTRAINT oq_fk REFERENCES oq_parent,"
                            + " u int CONSTRAINT oq_uk UNIQUE, k int CONSTRAINT oq_ck CHECK (k > 0))",
                    "CREATE INDEX oq_idx ON oq_child (k)", "CREATE TABLE \"oq_o'k\" (a int)",
                    "CREATE VIEW oq_v AS SELECT id FROM oq_parent", "CREATE MATERIALIZED VIEW oq_mv AS SELECT 1 AS x",
                    "CREATE SEQUENCE oq_seq", "CREATE TYPE oq_type AS (a int)",
                    "CREATE FUNCTION oq_f() RETURNS trigger LANGUAGE plpgsql AS $$BEGIN RETURN NEW; END$$",
                    "CREATE TRIGGER oq_trg BEFORE INSERT ON oq_child FOR EACH ROW EXECUTE FUNCTION oq_f()",
                    "CREATE RULE oq_rule AS ON INSERT TO oq_parent WHERE NEW.id < 0 DO INSTEAD NOTHING",
                    "CREATE TABLE supplier (id int CONSTRAINT pk_vendor PRIMARY KEY)", "DROP SCHEMA IF EXISTS objq_other CASCADE",
                    "CREATE SCHEMA objq_other", "CREATE TABLE objq_other.t (k int)", "CREATE INDEX oq_idx ON objq_other.t (k)"));
        }
    }

    /** Runs a search as the UI does and gives its rows as sorted "TYPE:name". */
    static List<String> search(DBTypeEnum type, JdbcBean bean, List<TreeMrType> types, String keyWord, boolean ignoreCase) throws Exception {
        // The keyword is matched against object names in SCHEMA for each listed type.
        AbsObjQuery query = AbsObjQuery.getInstance(type, bean, SCHEMA, types, keyWord);
        query.setIgnoreCase(ignoreCase);
        query.doQuery();
        // doQuery runs in the background, so completion is polled for up to 10 s before the
        // assertion.
        for (int i = 0; i < 200 && !query.getDone(); i++) {
            Thread.sleep(50);
        }
        assertTrue(query.getDone());
        List<String> res = new ArrayList<>();
        for (Map<String, String> row : query.getResList()) {
            res.add(row.get("type") + ":" + row.get("name"));
        }
        Collections.sort(res);
        return res;
    }

    @Test
    public void mysqlFullSearch() throws Exception {
        // oq_idx has two columns and is listed once
        List<TreeMrType> types = ObjQueryUtil.getFullTypeList(DBTypeEnum.mysql);
        // oq_fk also shows as INDEX because MySQL creates an index for the foreign key column.
        assertEquals(Arrays.asList("FOREIGN_KEY:oq_fk", "FUNCTION:oq_f", "INDEX:oq_fk", "INDEX:oq_idx", "JOB:oq_ev", "PROCEDURE:oq_p",
                "TABLE:oq_child", "TABLE:oq_o'k", "TABLE:oq_parent", "TRIGGER:oq_trg", "UNIQUE_KEY:oq_uk", "VIEW:oq_v"),
                search(DBTypeEnum.mysql, MY, types, "OQ", true));
        // A case-sensitive OQ matches nothing, since every name is lower case.
        assertEquals(Collections.emptyList(), search(DBTypeEnum.mysql, MY, types, "OQ", false));
        // MySQL names every primary key PRIMARY
        assertEquals(Arrays.asList("PRIMARY_KEY:PRIMARY", "PRIMARY_KEY:PRIMARY"),
                search(DBTypeEnum.mysql, MY, Collections.singletonList(TreeMrType.PRIMARY_KEY), "rimar", true));
    }

    @Test
    public void pgFullSearch() throws Exception {
        // with ignoreCase, VIEW and FUNCTION match too, and TRIGGER finds the trigger; oq_idx also
        // stands in objq_other and is listed once
        List<TreeMrType> types = ObjQueryUtil.getFullTypeList(DBTypeEnum.pgsql);
        assertEquals(Arrays.asList("CHECK_KEY:oq_ck", "FOREIGN_KEY:oq_fk", "FUNCTION:oq_f", "INDEX:oq_idx", "M_VIEW:oq_mv",
                "PRIMARY_KEY:oq_child_pk", "PRIMARY_KEY:oq_parent_pkey", "RULE:oq_rule", "SEQUENCE:oq_seq", "TABLE:oq_child",
                "TABLE:oq_o'k", "TABLE:oq_parent", "TRIGGER:oq_trg", "TYPE:oq_type", "UNIQUE_KEY:oq_uk", "VIEW:oq_v"),
                search(DBTypeEnum.pgsql, PG, types, "OQ", true));
        assertEquals(Collections.emptyList(), search(DBTypeEnum.pgsql, PG, types, "OQ", false));
    }

    @Test
    public void keyFoundByItsOwnName() throws Exception {
        List<TreeMrType> keys = Collections.singletonList(TreeMrType.PRIMARY_KEY);
        // The key is found by its own name, pk_vendor; the next line shows the table name supplier
        // does not match.
        assertEquals(Collections.singletonList("PRIMARY_KEY:pk_vendor"), search(DBTypeEnum.pgsql, PG, keys, "vendor", false));
        assertEquals(Collections.emptyList(), search(DBTypeEnum.pgsql, PG, keys, "supplier", false));
    }

    @Test
    public void stopHaltsTheRows() throws Exception {
        // 2000 copies of TABLE make a long run; each copy can add the three matching tables, so
        // 6000 rows is the total for a full run.
        AbsObjQuery query = AbsObjQuery.getInstance(DBTypeEnum.mysql, MY, SCHEMA, Collections.nCopies(2000, TreeMrType.TABLE), "oq");
        query.doQuery();
        // Waits up to 400 × 5 ms = 2 s for the first rows, so stop lands mid-run.
        for (int i = 0; i < 400 && query.getResList().isEmpty(); i++) {
            Thread.sleep(5);
        }
        query.stop();
        Thread.sleep(300);
        // The count is taken 300 ms after stop and again 500 ms later; equal counts show no rows
        // were added after stopping.
        int atStop = query.getResList().size();
        Thread.sleep(500);
        assertEquals(atStop, query.getResList().size());
        assertTrue(atStop < 6000);
    }

    @Test
    public void pgQueryClosesItsLookupConnection() throws Exception {
        // The application name tags the connection so pg_stat_activity can find it.
        JdbcBean bean = TestDb.bean(DBTypeEnum.pgsql, PG.getDbUrl() + "?ApplicationName=objq_lookup", "root", "public");
        // Only the constructor runs; it is expected to open and close its lookup connection
        // itself.
        AbsObjQuery.getInstance(DBTypeEnum.pgsql, bean, SCHEMA, Collections.singletonList(TreeMrType.TABLE), "oq");
        String open = "select count(*) from pg_stat_activity where application_name = 'objq_lookup'";
        try (Connection c = TestDb.conn(PG)) {
            // Polls up to 40 × 50 ms = 2 s for the connection count to reach 0.
            for (int i = 0; i < 40 && !"0".equals(SqlQueryUtil.selectOneColumn(c, open).get(0)); i++) {
                Thread.sleep(50);
            }
            assertEquals("0", SqlQueryUtil.selectOneColumn(c, open).get(0));
        }
    }

    @Test
    public void quoteInKeyword() throws Exception {
        // The quote in the keyword must be escaped so it matches only oq_o'k, on both databases.
        assertEquals(Collections.singletonList("TABLE:oq_o'k"),
                search(DBTypeEnum.mysql, MY, ObjQueryUtil.getFullTypeList(DBTypeEnum.mysql), "o'k", false));
        assertEquals(Collections.singletonList("TABLE:oq_o'k"),
                search(DBTypeEnum.pgsql, PG, ObjQueryUtil.getFullTypeList(DBTypeEnum.pgsql), "o'k", false));
    }

    @Test
    public void oceanBaseMysqlModeOnMariaDb() throws Exception {
        // SEQUENCE has no SQL in MySQL mode and is skipped
        assertEquals(Arrays.asList("TABLE:oq_child", "TABLE:oq_o'k", "TABLE:oq_parent", "VIEW:oq_v"),
                search(DBTypeEnum.oceanbase, MY, Arrays.asList(TreeMrType.TABLE, TreeMrType.VIEW, TreeMrType.SEQUENCE), "oq", false));
    }

    @Test
    public void typesWithoutSqlAndStop() throws Exception {
        List<TreeMrType> types = Arrays.asList(TreeMrType.PACKAGE, TreeMrType.SYNONYM);
        assertEquals(Collections.emptyList(), search(DBTypeEnum.pgsql, PG, types, "oq", true));
        AbsObjQuery query = AbsObjQuery.getInstance(DBTypeEnum.mysql, MY, SCHEMA, types, "oq");
        // No type here has SQL on MySQL; getDone is false until stop, which marks the query done
        // without running anything.
        assertTrue(query.getSqlMap().isEmpty());
        assertFalse(query.getDone());
        query.stop();
        assertTrue(query.getDone());
        try {
            // mariadb is not a supported type for getInstance, which throws with this message.
            AbsObjQuery.getInstance(DBTypeEnum.mariadb, MY, SCHEMA, types, "oq");
            fail();
        } catch (Exception e) {
            assertEquals("数据库暂未适配", e.getMessage());
        }
    }

    @Test
    public void kingbaseAndInformixSqlForEveryType() throws Exception {
        // the constructor only needs a server for the version
        for (DBTypeEnum type : Arrays.asList(DBTypeEnum.kingbase, DBTypeEnum.informix)) {
            List<TreeMrType> types = ObjQueryUtil.getFullTypeList(type);
            // The PostgreSQL connection is used only to read a version; every type gets SQL, with
            // the quote in schema and keyword doubled.
            Map<TreeMrType, String> sqlMap = AbsObjQuery.getInstance(type, PG, SCHEMA, types, "o'k").getSqlMap();
            assertEquals(types.size(), sqlMap.size());
            for (String sql : sqlMap.values()) {
                assertTrue(sql, sql.contains("'objq_o''k'") && sql.contains("'%o''k%'"));
            }
        }
    }

    @Test
    public void pageAndCountSql() throws Exception {
        String sql = "SELECT name FROM t;";
        // The trailing semicolon is removed; page 3 of size 10 keeps rows with 20 < rn <= 30.
        assertEquals("select * from (SELECT a.*,rownum rn FROM  (SELECT name FROM t) a) WHERE 10*3 >= rn and (3-1)*10 < rn",
                ObjPageQueryUtil.getPageQuerySql(DBTypeEnum.oracle, sql, 3, 10));
        assertEquals("SELECT t.* FROM (SELECT a.*,ROW_NUMBER() OVER(ORDER BY a.NAME ) AS ROWID FROM  (SELECT name FROM t) a) as t"
                + " where ROWID > 20 AND ROWID<= 30", ObjPageQueryUtil.getPageQuerySql(DBTypeEnum.sqlserver, sql, 3, 10));
        // SKIP 20 is (3 - 1) × 10 rows skipped before the 10 taken.
        assertEquals("SELECT SKIP 20 LIMIT 10 * FROM (SELECT name FROM t) a", ObjPageQueryUtil.getPageQuerySql(DBTypeEnum.informix, sql, 3, 10));
        assertEquals("SELECT COUNT(1) FROM (SELECT name FROM t) a", ObjPageQueryUtil.getCountQuerySql(sql));
        try {
            // oceanbase has no paging form and raises a RuntimeException with this message.
            ObjPageQueryUtil.getPageQuerySql(DBTypeEnum.oceanbase, sql, 1, 10);
            fail();
        } catch (RuntimeException e) {
            assertEquals("暂不支持的数据库类型", e.getMessage());
        }
        // 25 rows: page 3 of 10 holds the last 5
        String rows = "SELECT a.seq AS name FROM (%s) a WHERE a.seq <= 25 ORDER BY a.seq;";
        // seq_1_to_30 is a MariaDB sequence table; generate_series gives the same 1..30 on
        // PostgreSQL.
        String[][] cases = {{"mysql", "SELECT seq FROM seq_1_to_30"}, {"pgsql", "SELECT generate_series(1, 30) AS seq"}};
        for (String[] c : cases) {
            DBTypeEnum type = DBTypeEnum.valueOf(c[0]);
            try (Connection conn = TestDb.conn(type == DBTypeEnum.mysql ? MY : PG)) {
                String query = String.format(rows, c[1]);
                // Of the 25 rows, page 3 of size 10 holds rows 21 to 25.
                assertEquals(Arrays.asList("21", "22", "23", "24", "25"),
                        SqlQueryUtil.selectOneColumn(conn, ObjPageQueryUtil.getPageQuerySql(type, query, 3, 10)));
                assertEquals("25", SqlQueryUtil.selectOneColumn(conn, ObjPageQueryUtil.getCountQuerySql(query)).get(0));
            }
        }
    }
}
