/*
 * Maps each schema object kind to its catalog view and columns, and builds the shared FROM/WHERE
 * clause that Db2Session, Db2Schema and Db2SessionObj extend.
 */
package com.hh.frame.dbobj2.db2;

/**
 * DB2 模式下的对象种类，及其所在的 SYSCAT 视图、模式列与名称列。
 */
public enum Db2SessionEnum {
    view("SYSCAT.VIEWS", "VIEWSCHEMA", "VIEWNAME", ""),
    function("SYSCAT.ROUTINES", "ROUTINESCHEMA", "ROUTINENAME", " AND ROUTINETYPE = 'F'"),
    procedure("SYSCAT.ROUTINES", "ROUTINESCHEMA", "ROUTINENAME", " AND ROUTINETYPE = 'P'"),
    trigger("SYSCAT.TRIGGERS", "TRIGSCHEMA", "TRIGNAME", ""),
    sequence("SYSCAT.SEQUENCES", "SEQSCHEMA", "SEQNAME", "");

    final String catalog;
    final String schemaCol;
    final String nameCol;
    /** 同一视图中区分种类的附加条件 */
    final String filter;

    Db2SessionEnum(String catalog, String schemaCol, String nameCol, String filter) {
        this.catalog = catalog;
        this.schemaCol = schemaCol;
        this.nameCol = nameCol;
        this.filter = filter;
    }

    /** 本模式下该种类对象的查询条件，名称另加时以 ? 绑定 */
    String from() {
        // The leading space lets callers append it directly; e.g. function gives " FROM
        // SYSCAT.ROUTINES WHERE ROUTINESCHEMA = ? AND ROUTINETYPE = 'F'", to which a name
        // condition is added with AND.
        return String.format(" FROM %s WHERE %s = ?%s", catalog, schemaCol, filter);
    }
}
