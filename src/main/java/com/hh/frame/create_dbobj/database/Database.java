/*
 * Builds a CREATE DATABASE script from a JsonObject of form values in the dialect of the stored
 * database type, and runs or drops databases over the connection given at construction. getSql
 * picks a builder by type. addDatabase splits the script into statements and executes them.
 * deleteDatabase reads the type from the connection itself, not the stored field. Types outside
 * the switches get an empty script and no drop statement.
 */
package com.hh.frame.create_dbobj.database;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.json.Json;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class Database {
    /**
     * Selects the dialect in getSql only; deleteDatabase asks the connection instead.
     */
    private final DBTypeEnum dbTypeEnum;
    private final Connection conn;

    public Database(DBTypeEnum dbTypeEnum, Connection conn) {
        this.dbTypeEnum = dbTypeEnum;
        this.conn = conn;
    }

    /**
     * hhdb and pgsql share one builder. A script with more than one statement ends each with a
     * semicolon before a newline, and addDatabase splits on that.
     */
    public String getSql(JsonObject data) {
        switch (dbTypeEnum) {
            case hhdb:
            case pgsql:
                return getHhPgSql(data);
            case mysql:
                return getMysqlSql(data);
            case sqlserver:
                return getSqlServerSql(data);
            case db2:
                return getDb2Sql(data);
            default:
                return "";
        }
    }

    /**
     * dbName, owner and spaceName go in unquoted. A non-blank comment adds a second statement on
     * its own line: dbName d with comment x gives 'create database d with owner = ... tablespace =
     * ...;', a newline, then 'comment on database d is ...;' with x passed through
     * dealSingleQuote.
     */
    private String getHhPgSql(JsonObject data) {
        String sql = "create database " + data.getString("dbName") +
                " with owner = " + data.getString("owner") +
                " tablespace = " + data.getString("spaceName") + ";";
        if (StringUtils.isNotBlank(data.getString("comment"))) {
            sql = sql + "\n" + "comment on database " + data.getString("dbName") + " is " + SqlStrUtil.dealSingleQuote(dbTypeEnum, data.getString("comment")) + ";";
        }
        return sql;
    }

    /**
     * charSet and collate are each added only when not blank; dbName shop with charSet utf8mb4 and
     * no collate gives 'create database shop default character set utf8mb4;'.
     */
    private String getMysqlSql(JsonObject data) {
        String sql = "create database " + data.getString("dbName");
        if (StringUtils.isNotBlank(data.getString("charSet"))) {
            sql = sql + " default character set " + data.getString("charSet");
        }
        if (StringUtils.isNotBlank(data.getString("collate"))) {
            sql = sql + " default collate " + data.getString("collate");
        }
        sql = sql + ";";
        return sql;
    }

    /**
     * The data key holds a JSON array string: element 0 is the primary (.mdf) file and element 1
     * the log (.ldf) file. Each element's auto_incr is itself a JSON string carrying maxSize,
     * which is optional, and fileGrowth, which both elements must have.
     */
    private String getSqlServerSql(JsonObject json) {
        String dbName = json.getString("dbName");
        String owner = json.getString("owner");
        String data = json.getString("data");
        JsonArray array = Json.parse(data).asArray();
        JsonObject rowOne = array.get(0).asObject();
        JsonObject rowOneJson = Json.parse(rowOne.getString("auto_incr")).asObject();
        JsonObject rowTwo = array.get(1).asObject();
        JsonObject rowTwoJson = Json.parse(rowTwo.getString("auto_incr")).asObject();
        String name = rowOne.getString("file_name");
        // init_size is multiplied by 1024 and written in KB, so init_size 8 gives SIZE = 8192KB.
        // The file name is placed after file_path and a backslash, then gets its extension.
        StringBuilder builder = new StringBuilder("CREATE DATABASE [").append(dbName).append("] ON PRIMARY ").append("\n")
                .append("( NAME = N'").append(name).append("', FILENAME = N'").append(rowOne.getString("file_path")).append("\\").append(name).append(".mdf' , SIZE = ").append(Integer.parseInt(rowOne.getString("init_size")) * 1024).append("KB");
        String maxSize = rowOneJson.getString("maxSize");
        if (StringUtils.isNotEmpty(maxSize)) {
            builder.append(", MAXSIZE = ").append(maxSize.toUpperCase());
        }
        name = rowTwo.getString("file_name");
        builder.append(", FILEGROWTH = ").append(rowOneJson.getString("fileGrowth").toUpperCase()).append(")").append("\n")
                .append("LOG ON ").append("\n")
                .append("( NAME = N'").append(name).append("', FILENAME = N'").append(rowTwo.getString("file_path")).append("\\").append(name).append(".ldf', SIZE = ").append(Integer.parseInt(rowTwo.getString("init_size")) * 1024).append("KB");
        maxSize = rowTwoJson.getString("maxSize");
        if (StringUtils.isNotEmpty(maxSize)) {
            builder.append(", MAXSIZE = ").append(maxSize.toUpperCase());
        }
        builder.append(", FILEGROWTH = ").append(rowTwoJson.getString("fileGrowth").toUpperCase()).append(");");
        // A non-empty owner adds a second statement after a blank line, with no semicolon of its
        // own. The ');' before those newlines is where addDatabase splits the two.
        if (StringUtils.isNotEmpty(owner)) {
            builder.append("\n\n").append("EXEC [").append(dbName).append("].dbo.sp_changedbowner @loginame = N'").append(owner).append("', @map = false").append("\n");
        }
        return builder.toString();
    }

    /**
     * Every clause, the leading CREATE DATABASE included, is appended only when its value is
     * non-empty, so all-empty input yields an empty string. No semicolon is added, so addDatabase
     * runs the result as one statement.
     */
    private String getDb2Sql(JsonObject data) {
        StringBuilder builder = new StringBuilder();
        String dbName = data.getString("dbName");
        if (StringUtils.isNotEmpty(dbName)) {
            builder.append("db2 CREATE DATABASE ").append(dbName);
        }
        String autoStorage = data.getString("autoStorage");
        if (StringUtils.isNotEmpty(autoStorage)) {
            builder.append(" AUTOMATIC STORAGE ").append(autoStorage);
        }
        String autoStoragePath = data.getString("autoStoragePath");
        if (StringUtils.isNotEmpty(autoStoragePath)) {
            builder.append(" ON '").append(autoStoragePath).append("'");
        }
        String dbPath = data.getString("dbPath");
        if (StringUtils.isNotEmpty(dbPath)) {
            builder.append(" DBPATH ON '").append(dbPath).append("'");
        }
        String codeSet = data.getString("codeSet");
        if (StringUtils.isNotEmpty(codeSet)) {
            builder.append(" USING CODESET ").append(codeSet);
        }
        String territory = data.getString("territory");
        if (StringUtils.isNotEmpty(territory)) {
            builder.append(" TERRITORY ").append(territory);
        }
        String pageSize = data.getString("pageSize");
        if (StringUtils.isNotEmpty(pageSize)) {
            builder.append(" COLLATE USING SYSTEM PAGESIZE ").append(pageSize);
        }
        return builder.toString();
    }

    public void addDatabase(JsonObject json) throws SQLException {
        String sql = getSql(json);
        // Splits at a semicolon followed by optional whitespace and then a newline or the end of
        // the text. split drops trailing empty pieces, so a final ';' leaves no empty statement.
        // The loop then strips any semicolon left at a piece's end.
        String[] sqls = sql.split(";\\s*(\n|$)");
        for (int i = 0; i < sqls.length; i++) {
            sqls[i] = sqls[i].replaceAll(";$", "");
        }
        // Several pieces go through batchExecute, a single one through executeUpdate.
        if (sqls.length > 1) {
            SqlExeUtil.batchExecute(conn, Arrays.asList(sqls));
        } else {
            SqlExeUtil.executeUpdate(conn, sqls[0]);
        }
    }


    /**
     * The name is double-quoted for hhdb, pgsql, sqlserver and db2 and back-quoted for mysql. Only
     * the hhdb, pgsql and mysql forms use IF EXISTS. Any other type executes nothing.
     */
    public void deleteDatabase(String dbName) throws Exception {
        DBTypeEnum type = DriverUtil.getDbType(conn);
        switch (type) {
            case hhdb:
            case pgsql:
                SqlExeUtil.executeUpdate(conn, String.format("DROP DATABASE IF EXISTS \"%s\"", dbName));
                break;
            case mysql:
                SqlExeUtil.executeUpdate(conn, String.format("DROP DATABASE IF EXISTS `%s`", dbName));
                break;
            case sqlserver:
                SqlExeUtil.executeUpdate(conn, String.format("DROP DATABASE \"%s\"", dbName));
                break;
            case db2:
                SqlExeUtil.executeUpdate(conn, String.format("db2 drop database \"%s\"", dbName));
                break;
        }
    }
}
