/*
 * Reads the columns, indexes and constraints of one Oracle table, fixed by owner and table name at
 * construction. Each group has one base query ending in the owner/table filter. The list methods
 * append an ORDER BY to it and getProp appends a name filter, so a property row has exactly the
 * list's keys. getCreateSql calls DBMS_METADATA inside a dictionary query, so the DDL type can be
 * chosen from each row.
 */
package com.hh.frame.dbobj2.ora.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 表下的列, 索引与约束, 读 ALL_TAB_COLUMNS, ALL_INDEXES, ALL_CONSTRAINTS 等视图.
 */
public class OraTable {
    // DATA_DEFAULT 是 LONG, 注释用标量子查询取而不做连接
    private static final String COLUMN_SQL = "SELECT C.COLUMN_NAME AS \"column_name\", C.DATA_TYPE || CASE "
            + "WHEN C.DATA_TYPE IN ('CHAR', 'VARCHAR2', 'NCHAR', 'NVARCHAR2') THEN '(' || C.CHAR_LENGTH || ')' "
            + "WHEN C.DATA_TYPE = 'RAW' THEN '(' || C.DATA_LENGTH || ')' "
            + "WHEN C.DATA_TYPE = 'NUMBER' AND C.DATA_PRECISION IS NOT NULL THEN '(' || C.DATA_PRECISION || ',' || C.DATA_SCALE || ')' "
            + "END AS \"data_type\", C.NULLABLE AS \"is_null_value\", C.DATA_DEFAULT AS \"default_value\", (SELECT M.COMMENTS "
            + "FROM ALL_COL_COMMENTS M WHERE M.OWNER = C.OWNER AND M.TABLE_NAME = C.TABLE_NAME AND M.COLUMN_NAME = C.COLUMN_NAME) "
            + "AS \"comment\" FROM ALL_TAB_COLUMNS C WHERE C.OWNER = ? AND C.TABLE_NAME = ?";
    // LOB 段的索引 (INDEX_TYPE LOB) 由 Oracle 自己管理, 不列出
    private static final String INDEX_SQL = "SELECT I.INDEX_NAME AS \"index_name\", I.OWNER AS \"owner\", I.INDEX_TYPE AS \"type\", "
            + "I.UNIQUENESS AS \"uniqueness\", (SELECT LISTAGG(K.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY K.COLUMN_POSITION) "
            + "FROM ALL_IND_COLUMNS K WHERE K.INDEX_OWNER = I.OWNER AND K.INDEX_NAME = I.INDEX_NAME) AS \"column_name\", "
            + "I.TABLESPACE_NAME AS \"table_space\", I.STATUS AS \"status\" FROM ALL_INDEXES I "
            + "WHERE I.INDEX_TYPE <> 'LOB' AND I.TABLE_OWNER = ? AND I.TABLE_NAME = ?";
    // type 是 Oracle 的约束类型: C 检查, P 主键, U 唯一, R 外键; SEARCH_CONDITION 是 LONG, 放在最后
    private static final String CONSTRAINT_SQL = "SELECT C.CONSTRAINT_NAME AS \"constraint_name\", C.CONSTRAINT_TYPE AS \"type\", "
            + "(SELECT LISTAGG(K.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY K.POSITION) FROM ALL_CONS_COLUMNS K "
            + "WHERE K.OWNER = C.OWNER AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME) AS \"column_name\", "
            + "C.R_OWNER || NVL2(C.R_OWNER, '.', '') || C.R_CONSTRAINT_NAME AS \"r_constraint\", C.DELETE_RULE AS \"delete_rule\", "
            + "C.STATUS AS \"status\", C.DEFERRABLE AS \"deferrable\", C.SEARCH_CONDITION AS \"condition\" FROM ALL_CONSTRAINTS C "
            + "WHERE C.OWNER = ? AND C.TABLE_NAME = ?";

    private final Connection conn;
    private final String owner;
    private final String tableName;

    public OraTable(Connection conn, String owner, String tableName) {
        this.conn = conn;
        this.owner = owner;
        this.tableName = tableName;
    }

    /** 全部列: column_name, data_type, is_null_value, default_value, comment */
    public List<Map<String, String>> getAllColumn() throws SQLException {
        // data_type appends the length in characters for character types and in bytes for RAW.
        // NUMBER gets (precision,scale) only when a precision is set. For example, VARCHAR2 with
        // CHAR_LENGTH 20 gives VARCHAR2(20). A plain NUMBER or a DATE stays bare, because the CASE
        // yields null and || treats null as empty. Rows are ordered by COLUMN_ID, the table's own
        // column order.
        return SqlQueryUtil.selectStrMapList(conn, COLUMN_SQL + " ORDER BY C.COLUMN_ID", owner, tableName);
    }

    /** 全部索引: index_name, owner, type, uniqueness, column_name, table_space, status */
    public List<Map<String, String>> getAllIndex() throws SQLException {
        // Filters on TABLE_OWNER, so an index owned by another user on this table is still listed,
        // with that user under owner. column_name joins the key columns in position order, e.g.
        // DEPT_ID,HIRE_DATE.
        return SqlQueryUtil.selectStrMapList(conn, INDEX_SQL + " ORDER BY I.INDEX_NAME", owner, tableName);
    }

    /** 全部约束: constraint_name, type, column_name, r_constraint, delete_rule, status, deferrable, condition */
    public List<Map<String, String>> getAllConstraint() throws SQLException {
        // column_name lists columns in POSITION order. r_constraint is R_OWNER.R_CONSTRAINT_NAME
        // for foreign keys and null for other constraints: NVL2 gives '' there, which Oracle
        // treats as null, and every part is null.
        return SqlQueryUtil.selectStrMapList(conn, CONSTRAINT_SQL + " ORDER BY C.CONSTRAINT_NAME", owner, tableName);
    }

    /** 列 (COLUMN), 索引 (INDEX) 或约束 (其余类型) 的属性, 即其列表行; 不存在时为空 */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        String sql;
        // Any type other than COLUMN or INDEX falls to the constraint query, so an unrelated type
        // still gets a constraint lookup by that name.
        if (type == TreeMrType.COLUMN) {
            sql = COLUMN_SQL + " AND C.COLUMN_NAME = ?";
        } else if (type == TreeMrType.INDEX) {
            sql = INDEX_SQL + " AND I.INDEX_NAME = ?";
        } else {
            sql = CONSTRAINT_SQL + " AND C.CONSTRAINT_NAME = ?";
        }
        // Parameters bind as owner, then table name, then the object name appended at the end.
        Map<String, String> row = SqlQueryUtil.selectOneStrMap(conn, sql, owner, tableName, name);
        return row == null ? new LinkedHashMap<>() : row;
    }

    /** 索引 (INDEX) 或约束 (其余类型) 的 DDL; 外键用 DBMS_METADATA 的 REF_CONSTRAINT */
    public String getCreateSql(TreeMrType type, String name) throws SQLException {
        // DECODE picks the DDL type per row inside SQL, so the caller does not need to know the
        // constraint type. The index branch passes the index's own owner to GET_DDL, which can
        // differ from the table owner.
        String sql = type == TreeMrType.INDEX
                ? "SELECT DBMS_METADATA.GET_DDL('INDEX', I.INDEX_NAME, I.OWNER) FROM ALL_INDEXES I "
                + "WHERE I.TABLE_OWNER = ? AND I.TABLE_NAME = ? AND I.INDEX_NAME = ?"
                : "SELECT DBMS_METADATA.GET_DDL(DECODE(C.CONSTRAINT_TYPE, 'R', 'REF_CONSTRAINT', 'CONSTRAINT'), C.CONSTRAINT_NAME, C.OWNER) "
                + "FROM ALL_CONSTRAINTS C WHERE C.OWNER = ? AND C.TABLE_NAME = ? AND C.CONSTRAINT_NAME = ?";
        // Only the first row's value is returned; the call expects the filter to match one object.
        return SqlQueryUtil.selectOneColumn(conn, sql, owner, tableName, name).get(0);
    }
}
