/*
 * Base for stored-procedure debuggers: it holds the JDBC settings, the procedure id and two
 * connections, and declares the run, step, breakpoint, variable and stack operations each
 * database-specific debugger supplies. The constructor opens connRun at once, while connCtrl stays
 * null until a subclass opens it.
 */
package com.hh.frame.create_dbobj.function.debug;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

abstract class AbsDebug {
    protected JdbcBean jdbcBean;
    protected Connection connCtrl = null;
    protected Connection connRun = null;
    protected String procID;
    /**
     * Set when the user stops a run, so that error handling can tell a requested abort from a real
     * failure.
     */
    protected boolean stopRequested = false;

    public AbsDebug(JdbcBean jdbcBean, String procID) throws Exception {
        this.jdbcBean = jdbcBean;
        this.procID = procID;
        connRun = ConnUtil.getConn(jdbcBean);
    }

    public abstract void runProc(String proc, Object... param) throws Exception;

    public abstract int stepOver() throws Exception;

    public abstract String getSource() throws Exception;

    public abstract int contineGo() throws Exception;

    public abstract List<Integer> getBreakPoints() throws Exception;

    public abstract void setBreakPoints(List<Integer> lines) throws Exception;

    public abstract void rmBreakPoints(List<Integer> lines) throws Exception;

    public abstract List<Map<String, String>> getVarNames() throws Exception;

    public abstract String getVarValue(String name) throws Exception;

    public abstract List<Map<String, String>> getStack() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void close();

    /**
     * Counts newlines, then adds one when non-empty text doesn't end in a newline: a\nb gives 2,
     * a\n gives 1, empty text gives 0.
     */
    public int getTotalLine() throws Exception {
        char[] chars = getSource().toCharArray();
        int lines = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                lines++;
            }
        }
        return chars.length > 0 && chars[chars.length - 1] != '\n' ? lines + 1 : lines;
    }
}
