/*
 * Each constant pairs the keyword placed after SHOW CREATE with the lowercase result column that
 * MysqlSessionObj reads the DDL from; MysqlDatabase.getChildList also switches on these constants.
 */
package com.hh.frame.dbobj2.mysql;

/**
 * MySQL 中可由 SHOW CREATE 取回 DDL 的对象种类; column 为结果中 DDL 所在列(小写).
 */
public enum MysqlSessionEnum {
    function("FUNCTION", "create function"),
    procedure("PROCEDURE", "create procedure"),
    view("VIEW", "create view"),
    trigger("TRIGGER", "sql original statement"),
    table("TABLE", "create table");

    private final String keyword;
    private final String column;

    MysqlSessionEnum(String keyword, String column) {
        this.keyword = keyword;
        this.column = column;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getColumn() {
        return column;
    }
}
