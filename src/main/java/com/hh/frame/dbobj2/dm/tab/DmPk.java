/*
 * Primary-key view of a table: it passes type P so DmConstraint returns only primary keys.
 */
package com.hh.frame.dbobj2.dm.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 达梦表上的主键约束.
 */
public class DmPk extends DmConstraint {
    public DmPk(Connection conn, String schema, String table, List<String> names) {
        super(conn, schema, table, names, "P");
    }
}
