/*
 * Check-constraint view of a table: it passes type C so DmConstraint returns only check
 * constraints.
 */
package com.hh.frame.dbobj2.dm.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 达梦表上的检查约束.
 */
public class DmCK extends DmConstraint {
    public DmCK(Connection conn, String schema, String table, List<String> names) {
        super(conn, schema, table, names, "C");
    }
}
