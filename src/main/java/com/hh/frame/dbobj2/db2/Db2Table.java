/*
 * Reads one DB2 table's columns, check constraints, primary, foreign and unique constraints and
 * indexes from the SYSCAT views, as whole lists or as one named object's row. Every query binds
 * schema then table first; constraint queries also bind the TABCONST type code, and single-object
 * lookups bind the name last through one, which returns an empty map when nothing matches.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DB2 一张表的列、约束和索引；一行的键即 Db2AttrMr 对应组的表头，对象的属性是该对象的那一行
 */
public class Db2Table {
    private static final String COLUMN = "SELECT COLNAME column_name, TABNAME table_name, TABSCHEMA table_schema, TYPENAME column_type,"
            + " LENGTH \"length\", SCALE scale, \"DEFAULT\" default_value, NULLS is_null_value, REMARKS \"comment\""
            + " FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND TABNAME = ?";
    /** 约束（SYSCAT.TABCONST），列取自 %s（检查约束 SYSCAT.COLCHECKS，其余 SYSCAT.KEYCOLUSE），按 %s 排序 */
    private static final String CONSTRAINT = "SELECT c.CONSTNAME constraint_name, c.TABSCHEMA schema_name, c.TABNAME table_name,"
            + " (SELECT LISTAGG(k.COLNAME, ', ') WITHIN GROUP (ORDER BY k.%s) FROM %s k"
            + " WHERE k.CONSTNAME = c.CONSTNAME AND k.TABSCHEMA = c.TABSCHEMA AND k.TABNAME = c.TABNAME) column_name,"
            + " c.OWNER owner, c.DEFINER definer, c.REMARKS \"comment\""
            + " FROM SYSCAT.TABCONST c WHERE c.TABSCHEMA = ? AND c.TABNAME = ? AND c.TYPE = ?";
    private static final String INDEX = "SELECT INDNAME index_name, OWNER owner, TABNAME table_name, COLNAMES column_name,"
            + " CREATE_TIME create_time, DEFINER definer, REMARKS \"comment\" FROM SYSCAT.INDEXES WHERE TABSCHEMA = ? AND TABNAME = ?";
    private final Connection conn;
    private final String schema;
    private final String table;

    public Db2Table(Connection conn, String schema, String table) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
    }

    public List<Map<String, String>> getAllColumn() throws SQLException {
        // Ordering by COLNO keeps the columns in table order.
        return SqlQueryUtil.selectStrMapList(conn, COLUMN + " ORDER BY COLNO", schema, table);
    }

    public Map<String, String> getColumnProp(String name) throws SQLException {
        return one(COLUMN + " AND COLNAME = ?", name);
    }

    public List<Map<String, String>> getAllCheckKey() throws SQLException {
        // The code K is used twice: to pick the COLCHECKS subquery and as the bound c.TYPE value.
        return SqlQueryUtil.selectStrMapList(conn, constraintSql("K") + " ORDER BY c.CONSTNAME", schema, table, "K");
    }

    public Map<String, String> getCheckKeyProp(String name) throws SQLException {
        return one(constraintSql("K") + " AND c.CONSTNAME = ?", "K", name);
    }

    /**
     * 主键、外键或唯一约束组（按组或对象的节点类型）
     */
    public List<Map<String, String>> getAllConstraint(TreeMrType type) throws SQLException {
        // The same code both shapes the column subquery and is bound as c.TYPE, after schema and
        // table.
        String code = code(type);
        return SqlQueryUtil.selectStrMapList(conn, constraintSql(code) + " ORDER BY c.CONSTNAME", schema, table, code);
    }

    public Map<String, String> getConstraintProp(TreeMrType type, String name) throws SQLException {
        String code = code(type);
        return one(constraintSql(code) + " AND c.CONSTNAME = ?", code, name);
    }

    public List<Map<String, String>> getAllIndex() throws SQLException {
        return SqlQueryUtil.selectStrMapList(conn, INDEX + " ORDER BY INDNAME", schema, table);
    }

    public Map<String, String> getIndexProp(String name) throws SQLException {
        return one(INDEX + " AND INDNAME = ?", name);
    }

    /** SYSCAT.TABCONST.TYPE：P 主键，F 外键，U 唯一 */
    private static String code(TreeMrType type) {
        // Group and object nodes map to the same code; any other type, unique ones included, gives
        // U.
        switch (type) {
            case PRIMARY_KEY_GROUP:
            case PRIMARY_KEY:
                return "P";
            case FOREIGN_KEY_GROUP:
            case FOREIGN_KEY:
                return "F";
            default:
                return "U";
        }
    }

    private static String constraintSql(String code) {
        // Check constraints list their columns by name from COLCHECKS; key constraints list them
        // in key order from KEYCOLUSE, so a two-column primary key comes out as e.g. "ID, CODE" in
        // COLSEQ order.
        return "K".equals(code) ? String.format(CONSTRAINT, "COLNAME", "SYSCAT.COLCHECKS") : String.format(CONSTRAINT, "COLSEQ", "SYSCAT.KEYCOLUSE");
    }

    /** 本表中一个对象的那一行，没有时为空 */
    private Map<String, String> one(String sql, Object... params) throws SQLException {
        // Schema and table fill the first two placeholders and the caller's values follow, e.g.
        // ("K", name) becomes (schema, table, "K", name).
        Object[] all = new Object[params.length + 2];
        all[0] = schema;
        all[1] = table;
        System.arraycopy(params, 0, all, 2, params.length);
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql, all);
        return row == null ? new LinkedHashMap<>() : row;
    }
}
