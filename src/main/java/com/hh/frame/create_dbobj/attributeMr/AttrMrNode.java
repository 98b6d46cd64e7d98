package com.hh.frame.create_dbobj.attributeMr;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

/**
 * The tree node whose attributes are shown: its type, name, id (a routine's oid on PostgreSQL and
 * HHDB), and the schema and table it is in.
 */
public class AttrMrNode {
    private final TreeMrType type;
    private final String name;
    private final String id;
    private final String schemaName;
    private final String tableName;

    public AttrMrNode(TreeMrNode treeMrNode) {
        this.type = treeMrNode.getType();
        this.name = treeMrNode.getName();
        this.id = treeMrNode.getId();
        this.schemaName = treeMrNode.getSchemaName();
        this.tableName = treeMrNode.getTableName();
    }

    public TreeMrType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
