/*
 * Lists the actions offered by the tree's right-click menus, each carrying its display label.
 * TreeMrUtil.createMenuList uses these labels as menu keys, so SEP, which can appear more than
 * once in one menu, has its position appended to keep each key distinct.
 */
package com.hh.frame.create_dbobj.treeMr.base;

/**
 * The entries of the tree's right-click menus, each with its menu label. SEP is a separator.
 */
public enum EventType {

    OPEN("打开"),

    DESIGN("设计"),

    ADD("新建"),

    DELETE("删除"),

    CASCADE_DELETE("级联删除"),

    RENAME("重命名"),

    REFRESH("刷新"),

    REFRESH_DATA("刷新数据"),

    ATTRIBUTE("属性"),

    BACKUP("备份"),

    RESTORE("还原"),

    TRUNCATE("清空表"),

    TRUNCATE_DB("清空数据库"),

    GEN_DATA("生成数据"),

    IMPORT_DATA("导入数据"),

    ADD_TO_PARTITION("转为分区表"),

    ADD_PARTITION("添加分区"),

    REMOVE_PARTITION("移除分区"),

    INSTALL("安装"),

    UNINSTALL("卸载"),

    AUTH("权限"),

    AUTHORIZE_MANAGEMENT("授权管理"),

    DEBUG("调试"),

    RUN("运行"),

    COMPILE("编译"),

    ADD_DEBUG_INFO("添加调试信息"),

    FLASHBACK_TABLE("闪回表"),

    FLASHBACK_RENAME("闪回并重命名"),

    PURGE_OBJECT("清除"),

    PURGE_RECYCLE_BIN("清空回收站"),

    PURGE_DBA_RECYCLE_BIN("清空DBA回收站"),

    SEP("分隔符");

    /**
     * The label is both the menu text and, through createMenuList, the menu key.
     */
    private final String name;

    EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
