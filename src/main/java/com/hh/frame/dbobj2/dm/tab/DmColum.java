/*
 * Lists the columns of one Dameng table from all_tab_columns joined with all_col_comments, and
 * reshapes each row into fixed keys with a type string built by dataType. getProp calls getColumns
 * with a column name and takes the first row; DmTable calls getColumns with null to get every
 * column.
 */
package com.hh.frame.dbobj2.dm.tab;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 达梦一张表的列.
 */
public class DmColum {
    private final Connection conn;
    private final String schema;
    private final String table;

    public DmColum(Connection conn, String schema, String table) {
        this.conn = conn;
        this.schema = schema;
        this.table = table;
    }

    /**
     * 一列的属性; 没有该列时为空.
     */
    public Map<String, String> getProp(String name) throws SQLException {
        List<Map<String, String>> rows = getColumns(name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * 列的行 (name 为 null 时是全部列): column_name, data_type (带长度或精度), is_null_value (Y/N),
     * default_value, comment, column_id.
     */
    List<Map<String, String>> getColumns(String name) throws SQLException {
        String sql = "select c.column_name, c.data_type, c.data_length, c.data_precision, c.data_scale, c.nullable, "
                + "c.data_default, m.comments, c.column_id from all_tab_columns c left join all_col_comments m "
                + "on m.owner = c.owner and m.table_name = c.table_name and m.column_name = c.column_name "
                + "where c.owner = ? and c.table_name = ?";
        // With a name, the column_name filter is appended and no ordering is added; with null,
        // every column is returned ordered by column_id.
        List<Map<String, String>> rows = name == null
                ? SqlQueryUtil.selectStrMapList(conn, sql + " order by c.column_id", schema, table)
                : SqlQueryUtil.selectStrMapList(conn, sql + " and c.column_name = ?", schema, table, name);
        List<Map<String, String>> res = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // Raw keys are renamed, nullable to is_null_value and data_default to default_value,
            // while data_length, precision and scale are folded into data_type.
            Map<String, String> col = new LinkedHashMap<>();
            col.put("column_name", row.get("column_name"));
            col.put("data_type", dataType(row));
            col.put("is_null_value", row.get("nullable"));
            col.put("default_value", row.get("data_default"));
            col.put("comment", row.get("comments"));
            col.put("column_id", row.get("column_id"));
            res.add(col);
        }
        return res;
    }

    /**
     * NUMBER(10,2)、VARCHAR(50) 之类的写法; 其余类型不带括号.
     */
    private static String dataType(Map<String, String> row) {
        String type = row.get("data_type");
        String precision = row.get("data_precision");
        String scale = row.get("data_scale");
        if (type == null) {
            return null;
        }
        // matches needs the whole type name to fit the pattern, so NUMBER with precision 10 and
        // scale 2 gives NUMBER(10,2), and with scale null or "0" it gives NUMBER(10).
        if (precision != null && type.matches("NUMBER|NUMERIC|DECIMAL|DEC")) {
            return type + "(" + precision + (scale == null || "0".equals(scale) ? "" : "," + scale) + ")";
        }
        // Character and binary types take data_length, so VARCHAR2 with length 50 gives
        // VARCHAR2(50); the pattern covers CHAR, VARCHAR, NCHAR, NVARCHAR2, CHARACTER, BINARY,
        // VARBINARY and RAW.
        if (row.get("data_length") != null && type.matches("N?(VAR)?CHAR(ACTER)?2?|(VAR)?BINARY|RAW")) {
            return type + "(" + row.get("data_length") + ")";
        }
        return type;
    }
}
