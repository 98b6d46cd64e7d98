/*
 * Checks that Index creates and drops five index kinds on MySQL and PostgreSQL. createAndDrop does
 * the shared work: it makes one index per column, reads each index's uniqueness with a query
 * specific to the database, drops them all, sees the count fall to zero, and confirms that
 * dropping a missing index throws SQLException. Each test first builds table t with columns c0..c4
 * in its own schema or database.
 */
package com.hh.frame.create_dbobj.index;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class IndexTest {
    /**
     * Order matters: index i gets KINDS.get(i) on column ci, and the expected uniqueness list
     * follows this order.
     */
    private static final List<IndexEnum> KINDS = Arrays.asList(IndexEnum.BTREE_NORMAL, IndexEnum.BTREE_UNIQUE,
            IndexEnum.NORMAL_INDEX, IndexEnum.UNIQUE_INDEX, IndexEnum.HASH);

    /**
     * Makes index i0..i4 on columns c0..c4, one of each kind, checks the catalog's answer for each
     * (uniqueness in order: no, yes, no, yes, no), then drops them all.
     */
    private static void createAndDrop(Connection conn, DBTypeEnum type, String schema, String uniqueSql, String countSql) throws SQLException {
        Index index = new Index(conn, type);
        for (int i = 0; i < KINDS.size(); i++) {
            index.addIndex(schema, "i" + i, "t", "c" + i, KINDS.get(i));
        }
        // The catalog rows are sorted by index name; i0..i4 are single digits, so that order
        // equals the order of KINDS.
        assertEquals(Arrays.asList("false", "true", "false", "true", "false"), SqlQueryUtil.selectOneColumn(conn, uniqueSql, schema));
        for (int i = 0; i < KINDS.size(); i++) {
            index.delIndex(schema, "t", "i" + i);
        }
        // A count of 0 for the whole schema needs t to have no other index, which holds since t
        // has no primary key.
        assertEquals("0", SqlQueryUtil.selectOneColumn(conn, countSql, schema).get(0));
        try {
            // i0 was dropped above, so this second drop must reach the server and fail there.
            index.delIndex(schema, "t", "i0");
            fail("dropping a missing index must fail");
        } catch (SQLException expected) {
            // the server's error reaches the caller
        }
    }

    @Test
    public void mysqlIndexesOfEachKind() throws Exception {
        // The setup connection is closed before the test connection opens, so only the schema
        // argument routes the indexes into idx_my.
        try (Connection setup = TestDb.conn(TestDb.mysql("test"))) {
            SqlExeUtil.executeUpdate(setup, "drop database if exists idx_my");
            SqlExeUtil.executeUpdate(setup, "create database idx_my");
            SqlExeUtil.executeUpdate(setup, "create table idx_my.t (c0 int, c1 int, c2 int, c3 int, c4 int)");
        }
        // connected to test: the indexes are made and dropped in idx_my by name
        try (Connection conn = TestDb.conn(TestDb.mysql("test"))) {
            // non_unique is 0 for unique indexes, and the if turns it into the same true/false
            // strings the PostgreSQL query gives.
            createAndDrop(conn, DBTypeEnum.mysql, "idx_my",
                    "select if(non_unique = 0, 'true', 'false') from information_schema.statistics where table_schema = ? and table_name = 't' order by index_name",
                    "select count(*) from information_schema.statistics where table_schema = ?");
        }
    }

    @Test
    public void pgsqlIndexesOfEachKind() throws Exception {
        try (Connection conn = TestDb.conn(TestDb.pgsql("test"))) {
            SqlExeUtil.executeUpdate(conn, "drop schema if exists idx_pg cascade");
            SqlExeUtil.executeUpdate(conn, "create schema idx_pg");
            SqlExeUtil.executeUpdate(conn, "create table idx_pg.t (c0 int, c1 int, c2 int, c3 int, c4 int)");
            // Uniqueness comes from the indexdef prefix, and the boolean cast to text gives true
            // or false.
            createAndDrop(conn, DBTypeEnum.pgsql, "idx_pg",
                    "select (indexdef like 'CREATE UNIQUE%')::text from pg_indexes where schemaname = ? order by indexname",
                    "select count(*) from pg_indexes where schemaname = ?");
            // The PostgreSQL schema is dropped at the end; the MySQL database is dropped at the
            // start of its next run instead.
            SqlExeUtil.executeUpdate(conn, "drop schema idx_pg cascade");
        }
    }
}
