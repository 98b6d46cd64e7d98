/*
 * Lists the index kinds that Index.getSql turns into CREATE INDEX text, each with a display label
 * returned by getIndexName.
 */
package com.hh.frame.create_dbobj.index;

public enum IndexEnum {

    BTREE_NORMAL("B-tree Normal"),

    BTREE_UNIQUE("B-tree Unique"),

    REVERSE("Reverse"),

    HASH("Hash"),

    CLUSTERED ("clustered"),

    UNIQUE_CLUSTERED("unique clustered"),

    NONCLUSTERED("nonclustered"),

    UNIQUE_NONCLUSTERED("unique nonclustered"),

    MAIN_XML ("main xml"),

    SPACE("space"),

    NORMAL_INDEX("normal index"),

    UNIQUE_INDEX("unique index");



    /**
     * Human-readable label only; getSql switches on the constant itself, not on this text.
     */
    private final String indexName;

    IndexEnum(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }
}
