package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries that give their rows as maps or strings. Each binds its trailing params to the "?" marks
 * of the SQL in order.
 */
public class SqlQueryUtil {

    /**
     * Rows as mutable maps of text values, keyed by the column label in lower case.
     */
    public static List<Map<String, String>> selectStrMapList(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * The first row of selectStrMapList, null when there is none.
     */
    public static Map<String, String> selectOneStrMap(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = selectStrMapList(conn, sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Rows as maps of the driver's objects, keyed by the column label (useLabel) or name as the
     * driver reports it.
     */
    public static List<Map<String, Object>> select(boolean useLabel, Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(useLabel ? md.getColumnLabel(i) : md.getColumnName(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static List<Map<String, Object>> select(Connection conn, String sql, Object... params) throws SQLException {
        return select(true, conn, sql, params);
    }

    /**
     * The first row of select, null when there is none.
     */
    public static Map<String, Object> selectOne(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = select(true, conn, sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first column of every row, as text.
     */
    public static List<String> selectOneColumn(Connection conn, String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
