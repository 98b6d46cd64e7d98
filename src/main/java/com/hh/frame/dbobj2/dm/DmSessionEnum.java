package com.hh.frame.dbobj2.dm;

/**
 * 达梦模式下的对象种类: 各自在 ALL_OBJECTS 中的 OBJECT_TYPE, 以及 DBMS_METADATA.GET_DDL 所用的类型
 * (为 null 时取对象自己的 OBJECT_TYPE, 如 FUNCTION/PROCEDURE、CLASS/TYPE).
 */
public enum DmSessionEnum {
    table("TABLE", "TABLE"),
    view("VIEW", "VIEW"),
    // 物化视图在 ALL_OBJECTS 中记为 VIEW (同名条目见 USER_MVIEWS)
    mview("MATERIALIZED_VIEW", "VIEW"),
    function(null, "FUNCTION", "PROCEDURE"),
    sequence("SEQUENCE", "SEQUENCE"),
    type(null, "CLASS", "TYPE"),
    trigger("TRIGGER", "TRIGGER"),
    pack("PACKAGE", "PACKAGE");

    private final String ddlType;
    private final String[] objectTypes;

    DmSessionEnum(String ddlType, String... objectTypes) {
        this.ddlType = ddlType;
        this.objectTypes = objectTypes;
    }

    public String getDdlType() {
        return ddlType;
    }

    public String[] getObjectTypes() {
        return objectTypes;
    }
}
