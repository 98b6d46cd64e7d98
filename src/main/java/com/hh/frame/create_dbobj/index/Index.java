/*
 * Builds and runs CREATE INDEX and drop-index statements on one connection, with quoting and
 * syntax chosen by the database type given to the constructor. getSql maps an IndexEnum value to
 * one statement text. addIndex splits that text on semicolons and hands it to SqlExeUtil. delIndex
 * builds its own drop statement for each database type and runs it. The connection and type are
 * fixed for the life of the instance, and nothing here closes the connection.
 */
package com.hh.frame.create_dbobj.index;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.db.SqlExeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class Index {

    /**
     * Selects the dialect branch in both getSql and delIndex; it is set once in the constructor.
     */
    private final DBTypeEnum dbTypeEnum;
    private final Connection conn;


    /**
     * 构造方法，初始化
     *
     * @param conn       conn
     * @param dbTypeEnum dbTypeEnum
     */
    public Index(Connection conn, DBTypeEnum dbTypeEnum) {
        this.dbTypeEnum = dbTypeEnum;
        this.conn = conn;
    }

    /**
     * 拼接SQL
     */
    public String getSql(String schema, String indexName, String tableName, String column, IndexEnum indexType) {
        // The BTREE_* constants share a branch with NORMAL_INDEX or UNIQUE_INDEX, so both
        // spellings give the same SQL. Within each branch, mysql wraps schema and table in
        // backticks, db2 also qualifies the index name with the schema, and every other type gets
        // a double-quoted schema and table with a bare index name.
        switch (indexType) {
            case BTREE_UNIQUE:
            case UNIQUE_INDEX:
                if (DBTypeEnum.mysql.equals(dbTypeEnum)) {
                    return String.format("CREATE UNIQUE INDEX %s ON `%s`.`%s`(%s);", indexName, schema, tableName, column);
                } else if (DBTypeEnum.db2.equals(dbTypeEnum)) {
                    // Example: schema S, index I, table T and column C give CREATE UNIQUE INDEX
                    // "S"."I" ON "S"."T"(C); for db2.
                    return String.format("CREATE UNIQUE INDEX \"%s\".\"%s\" ON \"%s\".\"%s\"(%s);", schema, indexName, schema, tableName, column);
                }
                return String.format("CREATE UNIQUE INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case BTREE_NORMAL:
            case NORMAL_INDEX:
                if (DBTypeEnum.mysql.equals(dbTypeEnum)) return String.format("CREATE INDEX %s ON `%s`.`%s`(%s);", indexName, schema, tableName, column);
                if (DBTypeEnum.db2.equals(dbTypeEnum)) {
                    return String.format("CREATE INDEX \"%s\".\"%s\" ON \"%s\".\"%s\"(%s);", schema, indexName, schema, tableName, column);
                }
                return String.format("CREATE INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            // REVERSE and every case below except HASH ignore the database type and always use the
            // double-quoted form.
            case REVERSE:
                return String.format("CREATE INDEX %s ON \"%s\".\"%s\"(%s) REVERSE;", indexName, schema, tableName, column);
            case HASH:
                // HASH puts USING HASH before ON for mysql and after the table for the other
                // types, and it leaves schema and table unquoted.
                if (dbTypeEnum == DBTypeEnum.mysql)
                    return String.format("CREATE INDEX %s USING HASH ON %s.%s(%s);", indexName, schema, tableName, column);
                return String.format("CREATE INDEX %s ON %s.%s USING HASH(%s);", indexName, schema, tableName, column);
            case CLUSTERED:
                return String.format("CREATE CLUSTERED INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case UNIQUE_CLUSTERED:
                return String.format("CREATE UNIQUE CLUSTERED INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case NONCLUSTERED:
                return String.format("CREATE NONCLUSTERED INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case UNIQUE_NONCLUSTERED:
                return String.format("CREATE UNIQUE NONCLUSTERED INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case MAIN_XML:
                return String.format("CREATE PRIMARY XML INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            case SPACE:
                return String.format("CREATE SPATIAL INDEX %s ON \"%s\".\"%s\"(%s);", indexName, schema, tableName, column);
            // Every current IndexEnum constant has a case above, so this branch is reached only if
            // a constant is added without a matching case.
            default:
                return null;
        }
    }

    /**
     * Each getSql result ends in exactly one semicolon, so split drops the empty trailing piece
     * and leaves one element. For example "CREATE INDEX I ON ...;" becomes a one-element array,
     * which goes through executeUpdate. The batch path handles text holding more than one
     * statement.
     */
    public void addIndex(String schema, String indexName, String tableName, String column, IndexEnum indexType) throws SQLException {
        String sql = getSql(schema, indexName, tableName, column, indexType);
        String[] sqls = sql.split(";");
        for (int i = 0; i < sqls.length; i++) {
            sqls[i] = sqls[i].replace(";", "");
        }
        if (sqls.length > 1) {
            SqlExeUtil.batchExecute(conn, Arrays.asList(sqls));
        } else {
            SqlExeUtil.executeUpdate(conn, sqls[0]);
        }
    }

    /**
     * 删除索引
     *
     * @param tableName tableName
     * @param indexName indexName
     */
    public void delIndex(String schema, String tableName, String indexName) throws SQLException {
        String sql = "";
        // hhdb, pgsql, oracle, db2 and dm drop the index by its schema-qualified name alone. mysql
        // drops it through ALTER TABLE, so it needs the table name. sqlserver qualifies the index
        // with both schema and table.
        switch (dbTypeEnum) {
            case hhdb:
            case pgsql:
            case oracle:
            case db2:
            case dm:
                sql = String.format("drop index \"%s\".\"%s\"", schema, indexName);
                break;
            case mysql:
                sql = String.format("alter table `%s`.`%s` drop index %s", schema, tableName, indexName);
                break;
            case sqlserver:
                sql = String.format("drop index \"%s\".\"%s\".\"%s\"", schema, tableName, indexName);
                break;
            default:
                break;
        }
        SqlExeUtil.executeUpdate(conn, sql);
    }


}
