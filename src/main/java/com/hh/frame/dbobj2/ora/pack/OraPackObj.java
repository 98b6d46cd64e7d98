/*
 * Inspects one Oracle package: its subprogram names split into functions and procedures, its
 * PL/SQL type names, and the objects it depends on. The subprogram queries always read the PACKAGE
 * header rows of ALL_PROCEDURES. getRefs uses the stored kind, so a packbody instance reports the
 * body's dependencies. Every query binds the owner and package name fixed at construction.
 */
package com.hh.frame.dbobj2.ora.pack;

import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.dbobj2.ora.OraSessionEnum;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle 包头 (pack) 或包体 (packbody): 包里的函数, 存储过程与类型, 及其引用的对象.
 */
public class OraPackObj {
    // 有返回值 (POSITION 0 的参数) 的子程序是函数
    private static final String SUBPROGRAM_SQL = "SELECT DISTINCT P.PROCEDURE_NAME FROM ALL_PROCEDURES P "
            + "WHERE P.OWNER = ? AND P.OBJECT_NAME = ? AND P.OBJECT_TYPE = 'PACKAGE' AND P.PROCEDURE_NAME IS NOT NULL "
            + "AND %s EXISTS (SELECT 1 FROM ALL_ARGUMENTS A WHERE A.OBJECT_ID = P.OBJECT_ID "
            + "AND A.SUBPROGRAM_ID = P.SUBPROGRAM_ID AND A.POSITION = 0 AND A.DATA_LEVEL = 0) ORDER BY P.PROCEDURE_NAME";

    private final Connection conn;
    private final String owner;
    /**
     * Only getRefs reads kind; the three-argument constructor sets it to pack.
     */
    private final OraSessionEnum kind;
    private final String packageName;

    public OraPackObj(Connection conn, String owner, String packageName) {
        this(conn, owner, OraSessionEnum.pack, packageName);
    }

    public OraPackObj(Connection conn, String owner, OraSessionEnum kind, String packageName) {
        this.conn = conn;
        this.owner = owner;
        this.kind = kind;
        this.packageName = packageName;
    }

    /** 包头里的函数名 */
    public List<String> getFunNames() throws SQLException {
        // The empty placeholder leaves a plain EXISTS, which selects subprograms that have a
        // POSITION 0 argument. DISTINCT folds overloads of one name into a single entry.
        return SqlQueryUtil.selectOneColumn(conn, String.format(SUBPROGRAM_SQL, ""), owner, packageName);
    }

    /** 包头里的存储过程名 */
    public List<String> getProcNames() throws SQLException {
        // The placeholder becomes NOT EXISTS. A name overloaded as both a function and a procedure
        // appears in both lists.
        return SqlQueryUtil.selectOneColumn(conn, String.format(SUBPROGRAM_SQL, "NOT"), owner, packageName);
    }

    /** 包头里声明的 PL/SQL 类型名 (ALL_PLSQL_TYPES, Oracle 12.1 起) */
    public List<String> getTypeNames() throws SQLException {
        // Bound to the same owner and package name as the subprogram queries and sorted by type
        // name.
        return SqlQueryUtil.selectOneColumn(conn, "SELECT TYPE_NAME FROM ALL_PLSQL_TYPES WHERE OWNER = ? AND PACKAGE_NAME = ? "
                + "ORDER BY TYPE_NAME", owner, packageName);
    }

    /**
     * 包头或包体引用的对象 (ALL_DEPENDENCIES), 名称到种类; 别的用户的对象名写作 "用户.名称".
     * 树上没有节点类型的种类 (如 JAVA CLASS, NON-EXISTENT) 不列出.
     */
    public LinkedHashMap<String, OraSessionEnum> getRefs() throws SQLException {
        // TYPE is filtered with kind's dictionary type, e.g. PACKAGE BODY for packbody, so header
        // and body dependencies are kept apart.
        List<Map<String, String>> rows = SqlQueryUtil.selectStrMapList(conn, "SELECT REFERENCED_OWNER AS \"ref_owner\", "
                + "REFERENCED_NAME AS \"ref_name\", REFERENCED_TYPE AS \"ref_type\" FROM ALL_DEPENDENCIES "
                + "WHERE OWNER = ? AND NAME = ? AND TYPE = ? ORDER BY REFERENCED_OWNER, REFERENCED_NAME", owner, packageName, kind.getObjectType());
        LinkedHashMap<String, OraSessionEnum> refs = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            // Dictionary types without a constant give null and are skipped.
            OraSessionEnum refKind = OraSessionEnum.fromObjectType(row.get("ref_type"));
            if (refKind != null) {
                // A same-owner reference keeps its bare name, and others get the owner prefix:
                // owner HR referencing SYS.DBMS_OUTPUT yields the key SYS.DBMS_OUTPUT. If two rows
                // give the same key, the later kind replaces the earlier one while the key keeps
                // its first position.
                String name = owner.equals(row.get("ref_owner")) ? row.get("ref_name") : row.get("ref_owner") + "." + row.get("ref_name");
                refs.put(name, refKind);
            }
        }
        return refs;
    }
}
