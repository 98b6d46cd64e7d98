/*
 * Unique-constraint view of a table: it passes type U so DmConstraint returns only unique
 * constraints.
 */
package com.hh.frame.dbobj2.dm.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 达梦表上的唯一约束.
 */
public class DmUK extends DmConstraint {
    public DmUK(Connection conn, String schema, String table, List<String> names) {
        super(conn, schema, table, names, "U");
    }
}
