/*
 * Stand-in for HHDB's JDBC driver exception org.hhdbsql.util.HHSQLException (HHDB's driver, a fork
 * of PostgreSQL's, cannot be had here). The code only catches it, so it is PostgreSQL's
 * PSQLException under HHDB's name.
 */
package org.hhdbsql.util;

import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

public class HHSQLException extends PSQLException {

    public HHSQLException(String msg, PSQLState state) {
        super(msg, state);
    }
}
