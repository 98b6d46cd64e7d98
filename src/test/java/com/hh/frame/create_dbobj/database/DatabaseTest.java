/*
 * Tests Database, which builds and runs CREATE and DROP DATABASE for several database types from a
 * JsonObject of named options. The MySQL and PostgreSQL cases run on the local servers and read
 * the result back from the catalog. The SQL Server and DB2 cases pass a null connection and
 * compare only the SQL text that getSql builds.
 */
package com.hh.frame.create_dbobj.database;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DatabaseTest {

    /**
     * Builds a JsonObject from alternating name/value arguments; for example
     * ("dbName","x","charSet","y") gives two members, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static JsonObject json(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.add(pairs[i], pairs[i + 1]);
        }
        return json;
    }

    @Test
    public void createsAndDropsMysqlDatabases() throws Exception {
        String sql = "select default_character_set_name cs, default_collation_name co from information_schema.schemata where schema_name = ?";
        try (Connection conn = TestDb.conn(TestDb.mysql("test"))) {
            Database database = new Database(DBTypeEnum.mysql, conn);
            // Dropping first clears leftovers from an earlier run, which relies on deleteDatabase
            // accepting a database that does not exist.
            database.deleteDatabase("db_my_a");
            database.deleteDatabase("db_my_b");
            database.addDatabase(json("dbName", "db_my_a", "charSet", "latin1", "collate", "latin1_bin"));
            // No collate is given here, so only the charset of db_my_b is checked.
            database.addDatabase(json("dbName", "db_my_b", "charSet", "utf8mb4"));
            Map<String, String> a = SqlQueryUtil.selectOneStrMap(conn, sql, "db_my_a");
            assertEquals("latin1", a.get("cs"));
            assertEquals("latin1_bin", a.get("co"));
            assertEquals("utf8mb4", SqlQueryUtil.selectOneStrMap(conn, sql, "db_my_b").get("cs"));
            database.deleteDatabase("db_my_a");
            database.deleteDatabase("db_my_b");
            // After the drop the catalog query finds no row, and selectOneStrMap reports that as
            // null.
            assertNull(SqlQueryUtil.selectOneStrMap(conn, sql, "db_my_a"));
            assertNull(SqlQueryUtil.selectOneStrMap(conn, sql, "db_my_b"));
        }
    }

    @Test
    public void createsAndDropsPgsqlDatabasesWithAndWithoutComment() throws Exception {
        // Owner and comment come from pg_database, the comment through shobj_description.
        String sql = "select pg_get_userbyid(datdba) as owner, shobj_description(oid, 'pg_database') as comment from pg_database where datname = ?";
        try (Connection conn = TestDb.conn(TestDb.pgsql("test"))) {
            Database database = new Database(DBTypeEnum.pgsql, conn);
            database.deleteDatabase("db_pg_a");
            database.deleteDatabase("db_pg_b");
            // The apostrophe checks that the comment text reaches the server intact, since the
            // read-back must equal it exactly.
            database.addDatabase(json("dbName", "db_pg_a", "owner", "root", "spaceName", "pg_default", "comment", "it's first"));
            database.addDatabase(json("dbName", "db_pg_b", "owner", "root", "spaceName", "pg_default"));
            Map<String, String> a = SqlQueryUtil.selectOneStrMap(conn, sql, "db_pg_a");
            assertEquals("root", a.get("owner"));
            assertEquals("it's first", a.get("comment"));
            // With no comment member the catalog comment reads back as null, not as an empty
            // string.
            assertNull(SqlQueryUtil.selectOneStrMap(conn, sql, "db_pg_b").get("comment"));
            database.deleteDatabase("db_pg_a");
            database.deleteDatabase("db_pg_b");
            assertNull(SqlQueryUtil.selectOneStrMap(conn, sql, "db_pg_a"));
            assertNull(SqlQueryUtil.selectOneStrMap(conn, sql, "db_pg_b"));
        }
    }

    @Test
    public void sqlServerSqlReadsItsFileListFromJson() {
        // Each file object carries a name, a path, a size and an auto_incr member that is itself
        // JSON text; init_size is a string in the first file and a number in the second.
        String data = "[{\"file_name\":\"sales\",\"file_path\":\"D:\\\\data\",\"init_size\":\"8\",\"auto_incr\":\"{\\\"maxSize\\\":\\\"100mb\\\",\\\"fileGrowth\\\":\\\"64mb\\\"}\"},"
                + "{\"file_name\":\"sales_log\",\"file_path\":\"E:\\\\log\",\"init_size\":1,\"auto_incr\":\"{\\\"maxSize\\\":\\\"\\\",\\\"fileGrowth\\\":\\\"10%\\\"}\"}]";
        // Only getSql is called, so the null connection is never used to run anything.
        String sql = new Database(DBTypeEnum.sqlserver, null).getSql(json("dbName", "sales", "owner", "sa", "data", data));
        // The first file becomes the .mdf under PRIMARY and the second the .ldf under LOG ON.
        // Sizes are multiplied by 1024 into KB, so 8 gives 8192KB and 1 gives 1024KB. An empty
        // maxSize leaves MAXSIZE out, 64mb is written as 64MB, 10% is kept as it is, and the owner
        // goes into a trailing sp_changedbowner call.
        assertEquals("CREATE DATABASE [sales] ON PRIMARY \n"
                + "( NAME = N'sales', FILENAME = N'D:\\data\\sales.mdf' , SIZE = 8192KB, MAXSIZE = 100MB, FILEGROWTH = 64MB)\n"
                + "LOG ON \n"
                + "( NAME = N'sales_log', FILENAME = N'E:\\log\\sales_log.ldf', SIZE = 1024KB, FILEGROWTH = 10%);\n\n"
                + "EXEC [sales].dbo.sp_changedbowner @loginame = N'sa', @map = false\n", sql);
    }

    @Test
    public void db2SqlNamesOnlyTheGivenOptions() {
        Database database = new Database(DBTypeEnum.db2, null);
        // Each given option adds its clause after the database name, in the order shown, and the
        // db2 prefix starts the command.
        assertEquals("db2 CREATE DATABASE SAMPLE AUTOMATIC STORAGE YES ON '/db2/data' DBPATH ON '/db2/sys'"
                        + " USING CODESET UTF-8 TERRITORY CN COLLATE USING SYSTEM PAGESIZE 32768",
                database.getSql(json("dbName", "SAMPLE", "autoStorage", "YES", "autoStoragePath", "/db2/data", "dbPath", "/db2/sys",
                        "codeSet", "UTF-8", "territory", "CN", "pageSize", "32768")));
        // With only codeSet given, just USING CODESET follows the name, and every other clause is
        // left out.
        assertEquals("db2 CREATE DATABASE SAMPLE USING CODESET UTF-8", database.getSql(json("dbName", "SAMPLE", "codeSet", "UTF-8")));
    }
}
