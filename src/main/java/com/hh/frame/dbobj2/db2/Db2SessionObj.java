/*
 * Builds the DDL for one named DB2 view, routine, trigger or sequence, finding its catalog rows
 * through the Db2SessionEnum clause with schema, then name, bound.
 */
package com.hh.frame.dbobj2.db2;

import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * DB2 模式下的一个视图、函数、存储过程、触发器或序列
 */
public class Db2SessionObj {
    private final Connection conn;
    private final String schema;
    private final Db2SessionEnum kind;
    private final String name;

    public Db2SessionObj(Connection conn, String schema, Db2SessionEnum kind, String name) {
        this.conn = conn;
        this.schema = schema;
        this.kind = kind;
        this.name = name;
    }

    /**
     * 视图、例程、触发器取目录中保存的创建语句（TEXT，重载的例程各一条，外部例程没有），序列由 SYSCAT.SEQUENCES 拼出
     */
    public String getCreateSql() throws SQLException {
        String where = kind.from() + " AND " + kind.nameCol + " = ?";
        if (kind != Db2SessionEnum.sequence) {
            List<String> texts = SqlQueryUtil.selectOneColumn(conn, "SELECT TEXT" + where, schema, name);
            // Null TEXT values are skipped and the rest joined with a semicolon and a blank line;
            // no rows gives an empty string.
            return texts.stream().filter(Objects::nonNull).collect(Collectors.joining(";\n\n"));
        }
        Map<String, String> s = SqlQueryUtil.selectOneStrMap(conn, "SELECT \"START\" st, \"INCREMENT\" inc, \"MINVALUE\" minv, \"MAXVALUE\" maxv,"
                + " \"CYCLE\" cyc, \"CACHE\" cch, \"ORDER\" ord, \"PRECISION\" prec,"
                + " " + Db2Schema.SEQ_TYPE + " tname" + where, schema, name);
        // No such sequence gives an empty string.
        if (s == null) {
            return "";
        }
        String type = s.get("tname").trim();
        // e.g. INTEGER, start 1, increment 1, min 1, max 100, CYCLE N, CACHE 20, ORDER N yields
        // CREATE SEQUENCE "S"."Q" AS INTEGER START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 100
        // NO CYCLE CACHE 20 NO ORDER; DECIMAL takes PRECISION with scale 0.
        return String.format("CREATE SEQUENCE %s.%s AS %s START WITH %s INCREMENT BY %s MINVALUE %s MAXVALUE %s %sCYCLE %s %sORDER",
                quote(schema), quote(name), "DECIMAL".equals(type) ? "DECIMAL(" + s.get("prec") + ",0)" : type,
                s.get("st"), s.get("inc"), s.get("minv"), s.get("maxv"), "Y".equals(s.get("cyc")) ? "" : "NO ",
                "0".equals(s.get("cch")) ? "NO CACHE" : "CACHE " + s.get("cch"), "Y".equals(s.get("ord")) ? "" : "NO ");
    }

    private static String quote(String identifier) {
        // Doubles embedded quotes, so a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
