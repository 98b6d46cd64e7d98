package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class SqlExeUtil {

    /**
     * Runs one statement, binding params to its "?" marks; returns the update count.
     */
    public static int executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            SqlQueryUtil.bind(ps, params);
            ps.execute();
            return ps.getUpdateCount();
        }
    }

    /**
     * Runs the statements as one JDBC batch.
     */
    public static int[] batchExecute(Connection conn, List<String> sqls) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.addBatch(sql);
            }
            return st.executeBatch();
        }
    }
}
