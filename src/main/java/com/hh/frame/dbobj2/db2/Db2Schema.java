/*
 * Lists one DB2 schema's tables, views, functions, procedures, triggers and sequences as string
 * maps, and fetches one such object's row. Every public method funnels into list, which picks a
 * column list per TreeMrType and a FROM clause either written inline for tables or taken from the
 * matching Db2SessionEnum. The schema given at construction is always the first bound parameter;
 * an object name, when present, is the second.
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
 * DB2 一个模式下的表、视图、函数、存储过程、触发器和序列；一行的键即 Db2AttrMr 对应组的表头
 */
public class Db2Schema {
    /** 序列的数据类型名 */
    static final String SEQ_TYPE = "(SELECT MIN(d.TYPENAME) FROM SYSCAT.DATATYPES d WHERE d.TYPEID = SYSCAT.SEQUENCES.DATATYPEID)";
    /**
     * Shared by functions and procedures; %1$s is filled with "function" or "procedure", so the
     * keys become function_name/function_type or procedure_name/procedure_type.
     */
    private static final String ROUTINE = "SELECT ROUTINEID id, ROUTINENAME %1$s_name, ROUTINESCHEMA schema_name, OWNER owner, OWNERTYPE user_type,"
            + " RETURN_TYPESCHEMA return_typeschema, RETURN_TYPEMODULE return_typemodule, RETURN_TYPENAME return_typename,"
            + " FUNCTIONTYPE %1$s_type, PARM_COUNT param_count, LANGUAGE \"language\", DEFINER definer, REMARKS \"comment\"";
    private final Connection conn;
    private final String schema;

    public Db2Schema(Connection conn, String schema) {
        this.conn = conn;
        this.schema = schema;
    }

    public List<Map<String, String>> getAllTable() throws SQLException {
        return list(TreeMrType.TABLE, null);
    }

    public List<Map<String, String>> getAllView() throws SQLException {
        return list(TreeMrType.VIEW, null);
    }

    public List<Map<String, String>> getAllFunction() throws SQLException {
        return list(TreeMrType.FUNCTION, null);
    }

    public List<Map<String, String>> getAllProcedure() throws SQLException {
        return list(TreeMrType.PROCEDURE, null);
    }

    public List<Map<String, String>> getAllTrigger() throws SQLException {
        return list(TreeMrType.TRIGGER, null);
    }

    public List<Map<String, String>> getAllSequence() throws SQLException {
        return list(TreeMrType.SEQUENCE, null);
    }

    /**
     * 表、视图、函数、存储过程、触发器或序列的属性：组中该对象的一行（重载的例程取第一个）
     */
    public Map<String, String> getProp(TreeMrType type, String name) throws SQLException {
        // Routines can be overloaded under one name, so several rows may match; only the first is
        // kept, and no match gives an empty map.
        List<Map<String, String>> rows = list(type, name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * 该模式下一种对象的行，name 不为 null 时只取该名称的
     */
    private List<Map<String, String>> list(TreeMrType type, String name) throws SQLException {
        String select;
        // Stays null only for tables, which have no Db2SessionEnum entry and use SYSCAT.TABLES
        // directly.
        Db2SessionEnum kind = null;
        switch (type) {
            case TABLE:
                select = "SELECT TABLEID id, TABNAME table_name, TABSCHEMA schema_name, TBSPACE tablespace_name, OWNER owner,"
                        + " CREATE_TIME create_time, ALTER_TIME alter_time, REMARKS \"comment\"";
                break;
            case VIEW:
                select = "SELECT VIEWNAME view_name, VIEWSCHEMA schema_name, OWNER owner, VIEWCHECK view_check, READONLY readonly,"
                        + " VALID valid, TEXT \"define\"";
                kind = Db2SessionEnum.view;
                break;
            case FUNCTION:
                select = String.format(ROUTINE, "function");
                kind = Db2SessionEnum.function;
                break;
            case PROCEDURE:
                select = String.format(ROUTINE, "procedure");
                kind = Db2SessionEnum.procedure;
                break;
            case TRIGGER:
                select = "SELECT TRIGNAME trigger_name, TRIGSCHEMA schema_name, TABNAME table_name, TRIGTIME trigger_time,"
                        + " TRIGEVENT trigger_event, VALID valid, REMARKS \"comment\"";
                kind = Db2SessionEnum.trigger;
                break;
            case SEQUENCE:
                select = "SELECT SEQNAME sequence_name, DEFINER definer, OWNER owner, SEQTYPE \"type\", \"INCREMENT\" \"increment\","
                        + " \"START\" start_value, \"MAXVALUE\" max_value, \"MINVALUE\" min_value, \"CYCLE\" is_cycle,"
                        + " \"ORDER\" is_order, " + SEQ_TYPE + " type_name";
                kind = Db2SessionEnum.sequence;
                break;
            default:
                // Any other node type has no query here and is rejected.
                throw new IllegalArgumentException(String.valueOf(type));
        }
        // Both branches end with the schema placeholder and any kind filter, so a name condition
        // can follow with AND; e.g. a trigger lookup gives " FROM SYSCAT.TRIGGERS WHERE TRIGSCHEMA
        // = ? AND TRIGNAME = ?". Tables keep types T and U.
        String from = kind == null ? " FROM SYSCAT.TABLES WHERE TYPE IN ('T','U') AND TABSCHEMA = ?" : kind.from();
        String nameCol = kind == null ? "TABNAME" : kind.nameCol;
        // Listing orders by the name column; a lookup by name drops ORDER BY and binds the name
        // after the schema.
        return name == null ? SqlQueryUtil.selectStrMapList(conn, select + from + " ORDER BY " + nameCol, schema)
                : SqlQueryUtil.selectStrMapList(conn, select + from + " AND " + nameCol + " = ?", schema, name);
    }
}
