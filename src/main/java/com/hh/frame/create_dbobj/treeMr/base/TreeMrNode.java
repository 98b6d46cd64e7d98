package com.hh.frame.create_dbobj.treeMr.base;

/**
 * A node of the object tree. The schema, table and package names are copied down from the parent
 * (AbsTreeMr.getChildNode); a node that is itself a schema, table or package gives its own name.
 */
public class TreeMrNode {
    private final String name;
    private final String id;
    private final TreeMrType type;
    private String icon;
    private String schemaName;
    private String tableName;
    private String packageName;
    /** How many children the caller has loaded; a paged group asks for those after them. */
    private int childSize;

    public TreeMrNode(String name, TreeMrType type, String icon) {
        this(name, null, type, icon);
    }

    public TreeMrNode(String name, String id, TreeMrType type, String icon) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public TreeMrType getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The node's own name for a schema and for the data model node (MySQL's and Oracle's data
     * model is the schema); else the name copied from the parent.
     */
    public String getSchemaName() {
        return type == TreeMrType.SCHEMA || type == TreeMrType.ROOT_DATA_MODEL ? name : schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return type == TreeMrType.TABLE ? name : tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getPackageName() {
        return type == TreeMrType.PACKAGE ? name : packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getChildSize() {
        return childSize;
    }

    public void setChildSize(int childSize) {
        this.childSize = childSize;
    }
}
