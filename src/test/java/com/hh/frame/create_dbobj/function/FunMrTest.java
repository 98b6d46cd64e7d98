/*
 * Exercises the routine managers MysqlFunMr and PgFunMr against live MySQL-compatible and
 * PostgreSQL servers. setUp builds a fresh objq_fun database and schema of routines that cover
 * parameter modes, sized types, uneven spacing, no parameters and a body that reads a missing
 * table; tearDown closes the two shared connections. Each test wraps a routine in a TreeMrNode
 * carrying the schema name and, for PostgreSQL, the pg_proc oid found by name. It then checks the
 * generated CREATE text, the parameter maps and the plpgsql_check findings. The pars helper
 * flattens the parameter map into a sorted string so assertions can compare a fixed order.
 */
package com.hh.frame.create_dbobj.function;

import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.function.mr.AbsFunMr;
import com.hh.frame.create_dbobj.function.mr.MysqlFunMr;
import com.hh.frame.create_dbobj.function.mr.PgFunMr;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The routine manager on MariaDB and PostgreSQL. */
public class FunMrTest {
    /**
     * Shared by every test; opened once in setUp and closed in tearDown, so no test may close
     * them.
     */
    static Connection my, pg;

    @BeforeClass
    public static void setUp() throws Exception {
        my = TestDb.conn(TestDb.mysql("test"));
        // Dropping and recreating the database first gives every run the same routines whatever an
        // earlier run left; oq_mixed combines lower-case modes, two spaces, a tab and a parameter
        // with no mode, which mysqlRoutines checks the parameter parsing against.
        SqlExeUtil.batchExecute(my, Arrays.asList("DROP DATABASE IF EXISTS objq_fun", "CREATE DATABASE objq_fun",
                "CREATE FUNCTION objq_fun.oq_add(a int, b int) RETURNS int RETURN a + b",
                "CREATE PROCEDURE objq_fun.oq_proc(IN a int, OUT b int, INOUT c int) BEGIN SET b = a; SET c = c + a; END",
                "CREATE PROCEDURE objq_fun.oq_none() SELECT 1",
                "CREATE FUNCTION objq_fun.oq_label(s varchar(20), n decimal(8,2)) RETURNS varchar(40) RETURN s",
                "CREATE PROCEDURE objq_fun.oq_mixed(in x  int, inout\ty date, z varchar(10)) SELECT 1"));
        pg = TestDb.conn(TestDb.pgsql("test"));
        // CASCADE on the drop removes routines left from earlier runs; oq_bad is accepted at
        // creation because plpgsql only checks syntax then, so only plpgsql_check reports the
        // missing table, and oq_sql is a LANGUAGE sql routine used to see checkFunction refuse it.
        SqlExeUtil.batchExecute(pg, Arrays.asList("CREATE EXTENSION IF NOT EXISTS plpgsql_check",
                "DROP SCHEMA IF EXISTS objq_fun CASCADE", "CREATE SCHEMA objq_fun",
                "CREATE FUNCTION objq_fun.oq_calc(a integer, INOUT b integer, OUT c text) LANGUAGE plpgsql AS $$BEGIN b := b + a; c := a::text; END$$",
                "CREATE PROCEDURE objq_fun.oq_proc(a integer) LANGUAGE plpgsql AS $$BEGIN RAISE NOTICE '%', a; END$$",
                "CREATE FUNCTION objq_fun.oq_bad() RETURNS integer LANGUAGE plpgsql AS $$BEGIN RETURN (SELECT x FROM oq_missing); END$$",
                "CREATE FUNCTION objq_fun.oq_sql(a integer) RETURNS integer LANGUAGE sql AS 'SELECT a'"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        my.close();
        pg.close();
    }

    /** A routine node as the tree gives it: the schema name copied down from the parent. */
    static TreeMrNode node(String name, String id, TreeMrType type) {
        // The id is passed through as given: null for the MySQL nodes, which are found by schema
        // and name, and the pg_proc oid when pgFun builds the node.
        TreeMrNode node = new TreeMrNode(name, id, type, null);
        node.setSchemaName("objq_fun");
        return node;
    }

    static PgFunMr pgFun(String name, TreeMrType type) throws Exception {
        // get(0) takes the first row of the oid lookup by schema and name; each name here is
        // created once in objq_fun, so the lookup has one row.
        return new PgFunMr(node(name, SqlQueryUtil.selectOneColumn(pg, "SELECT p.oid FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace"
                + " WHERE n.nspname = 'objq_fun' AND p.proname = ?", name).get(0), type));
    }

    /** getFunAllPar as name -> "out_in type" (type alone where no mode is given). */
    static Map<String, String> pars(AbsFunMr mr, Connection conn) throws Exception {
        Map<String, String> res = new TreeMap<>();
        // The TreeMap sorts by parameter name, so toString gives a fixed order such as {a=IN int,
        // b=OUT int, c=INOUT int}.
        for (Map.Entry<String, JsonObject> e : mr.getFunAllPar(conn).entrySet()) {
            String mode = e.getValue().getString("out_in");
            // A null out_in leaves the type alone, which is why oq_add's parameters read a=int
            // with no mode.
            res.put(e.getKey(), (mode == null ? "" : mode + " ") + e.getValue().getString("type"));
        }
        return res;
    }

    @Test
    public void mysqlRoutines() throws Exception {
        MysqlFunMr fun = new MysqlFunMr(node("oq_add", null, TreeMrType.FUNCTION));
        assertTrue(fun.getDataType().contains("int"));
        // The DDL is passed as the assertion message so a failure shows the text that was
        // generated.
        assertTrue(fun.getCreateSql(my), fun.getCreateSql(my).contains("FUNCTION `oq_add`(a int, b int) RETURNS int"));
        assertEquals("{a=int, b=int}", pars(fun, my).toString());
        assertEquals("{a=int, b=int}", new TreeMap<>(fun.getFunInPar(my)).toString());

        MysqlFunMr proc = new MysqlFunMr(node("oq_proc", null, TreeMrType.PROCEDURE));
        assertTrue(proc.getCreateSql(my).contains("PROCEDURE `oq_proc`(IN a int, OUT b int, INOUT c int)"));
        assertEquals("{a=IN int, b=OUT int, c=INOUT int}", pars(proc, my).toString());
        // getFunInPar keeps IN and INOUT parameters and drops OUT ones, so b is gone while c
        // stays.
        assertEquals("{a=int, c=int}", new TreeMap<>(proc.getFunInPar(my)).toString());

        // sizes with commas, a lower-case mode, words apart by two spaces or a tab and a parameter with no mode (IN)
        assertEquals("{n=decimal(8,2), s=varchar(20)}", pars(new MysqlFunMr(node("oq_label", null, TreeMrType.FUNCTION)), my).toString());
        MysqlFunMr mixed = new MysqlFunMr(node("oq_mixed", null, TreeMrType.PROCEDURE));
        // Modes keep the case they were written in (in, inout), and the parameter with no mode is
        // reported as upper-case IN; decimal(8,2) above shows that the comma inside a size does
        // not split a parameter.
        assertEquals("{x=in int, y=inout date, z=IN varchar(10)}", pars(mixed, my).toString());
        assertEquals("{x=int, y=date, z=varchar(10)}", new TreeMap<>(mixed.getFunInPar(my)).toString());

        MysqlFunMr none = new MysqlFunMr(node("oq_none", null, TreeMrType.PROCEDURE));
        // On MySQL a procedure with an empty parameter list gives an empty map, whereas pgRoutines
        // expects null for the same case on PostgreSQL.
        assertEquals(Collections.emptyMap(), none.getFunAllPar(my));
        assertEquals(Collections.emptyMap(), none.getFunInPar(my));
    }

    @Test
    public void pgRoutines() throws Exception {
        PgFunMr fun = pgFun("oq_calc", TreeMrType.FUNCTION);
        assertTrue(fun.getDataType().contains("int"));
        String ddl = fun.getCreateSql(pg);
        // The rebuilt DDL quotes and qualifies schema and name, returns record because of the OUT
        // parameters, and wraps the body in $BODY$ instead of the $$ used at creation.
        assertEquals("CREATE OR REPLACE FUNCTION \"objq_fun\".\"oq_calc\"(a integer, INOUT b integer, OUT c text) RETURNS record"
                + " AS $BODY$ BEGIN b := b + a; c := a::text; END$BODY$ LANGUAGE plpgsql;", ddl);
        // Running the DDL back shows it is valid SQL that replaces the function in place.
        SqlExeUtil.executeUpdate(pg, ddl);
        // getFunParameter gives the catalog's argument text unchanged in the arguments column of
        // its first row.
        assertEquals("a integer, INOUT b integer, OUT c text", fun.getFunParameter(pg).get(0).get("arguments"));
        assertEquals("{a=IN integer, b=INOUT integer, c=OUT text}", pars(fun, pg).toString());
        assertEquals("{a=integer, b=integer}", new TreeMap<>(fun.getFunInPar(pg)).toString());

        PgFunMr proc = pgFun("oq_proc", TreeMrType.PROCEDURE);
        // PostgreSQL reports the procedure parameter with an explicit IN although it was created
        // without a mode.
        assertEquals("CREATE OR REPLACE PROCEDURE \"objq_fun\".\"oq_proc\"(IN a integer) AS $BODY$ BEGIN RAISE NOTICE '%', a; END$BODY$"
                + " LANGUAGE plpgsql;", proc.getCreateSql(pg));

        // no parameters: no map, no input parameters
        PgFunMr none = pgFun("oq_bad", TreeMrType.FUNCTION);
        // For a routine without parameters getFunAllPar gives null on PostgreSQL, while
        // getFunInPar still gives an empty map.
        assertNull(none.getFunAllPar(pg));
        assertEquals(Collections.emptyMap(), none.getFunInPar(pg));
    }

    @Test
    public void pgCheckFunction() throws Exception {
        // checkFunction returns the plpgsql_check findings as text, here including the server's
        // message for the missing table.
        String findings = pgFun("oq_bad", TreeMrType.FUNCTION).checkFunction(pg);
        assertTrue(findings, findings.contains("relation \"oq_missing\" does not exist"));
        PgFunMr clean = pgFun("oq_calc", TreeMrType.FUNCTION);
        // With nothing to report, checkFunction returns the localized inerrancy text; the next
        // assertion makes sure that text is present.
        assertEquals(clean.getLang("inerrancy"), clean.checkFunction(pg));
        assertFalse(clean.getLang("inerrancy").isEmpty());
        PgFunMr sql = pgFun("oq_sql", TreeMrType.FUNCTION);
        try {
            // A sql-language routine cannot be checked by plpgsql_check, so checkFunction throws
            // with the inerrancy2 text as its message.
            sql.checkFunction(pg);
            fail();
        } catch (Exception e) {
            assertEquals(sql.getLang("inerrancy2"), e.getMessage());
        }
    }

    @Test
    public void hhdbCheckFunctionOnTheStandIn() throws Exception {
        try (Connection hh = TestDb.conn(TestDb.hhdb())) {
            // CREATE OR REPLACE lets the test rerun on the hhdb server without a cleanup step.
            SqlExeUtil.executeUpdate(hh, "CREATE OR REPLACE FUNCTION public.oq_bad() RETURNS integer LANGUAGE plpgsql"
                    + " AS $$BEGIN RETURN (SELECT x FROM oq_missing); END$$");
            // Casting the signature to regprocedure resolves exactly this routine and yields its
            // oid without a name search.
            String oid = SqlQueryUtil.selectOneColumn(hh, "SELECT 'public.oq_bad()'::regprocedure::oid").get(0);
            // PgFunMr is used unchanged for hhdb, so the PostgreSQL check path is run over that
            // connection too.
            String findings = new PgFunMr(node("oq_bad", oid, TreeMrType.FUNCTION)).checkFunction(hh);
            assertTrue(findings, findings.contains("relation \"oq_missing\" does not exist"));
        }
    }
}
