/*
 * Foreign-key view of a table: it passes type R so DmConstraint returns only foreign keys.
 */
package com.hh.frame.dbobj2.dm.tab;

import java.sql.Connection;
import java.util.List;

/**
 * 达梦表上的外键约束.
 */
public class DmFK extends DmConstraint {
    public DmFK(Connection conn, String schema, String table, List<String> names) {
        super(conn, schema, table, names, "R");
    }
}
