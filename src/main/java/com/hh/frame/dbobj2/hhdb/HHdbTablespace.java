/*
 * Reads tablespace rows from the server's catalogs, whose table and function names are built by
 * formatting the prefix into every %1$s slot of one query. getAllTableSpace and getProp both run
 * that query. A null name makes the COALESCE filter compare each spcname with itself, so every row
 * passes, while a given name keeps only the matching row.
 */
package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tablespaces of a PostgreSQL or HHDB server; catalog names take the prefix.
 */
public class HHdbTablespace {
    private final Connection conn;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbTablespace(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.prefix = prefix;
    }

    /**
     * One row per tablespace: tablespace_name, owner, location, comment. A null name gives all.
     */
    private List<Map<String, String>> select(String name) throws SQLException {
        String sql = String.format("SELECT t.spcname AS tablespace_name, %1$s_get_userbyid(t.spcowner) AS owner,\n" +
                " %1$s_tablespace_location(t.oid) AS location, d.description AS comment\n" +
                "FROM %1$s_tablespace t LEFT JOIN %1$s_shdescription d ON d.objoid = t.oid\n" +
                "WHERE t.spcname = COALESCE(?, t.spcname) ORDER BY t.spcname", prefix);
        return SqlQueryUtil.selectStrMapList(conn, sql, name);
    }

    public List<Map<String, String>> getAllTableSpace() throws SQLException {
        return select(null);
    }

    public Map<String, String> getProp(String name) throws SQLException {
        List<Map<String, String>> rows = select(name);
        // An unknown name yields no rows, so callers get a new empty map rather than null and can
        // call get on it freely.
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }
}
