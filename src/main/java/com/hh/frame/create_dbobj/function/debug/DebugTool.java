/*
 * Picks a debugger from the connection's database type and forwards every operation to it. hhdb
 * gets HHdbDebug with the procedure id, oracle gets OraDebug built from the bean alone, and any
 * other type leaves the delegate null. The superclass constructor still opens its own connRun
 * here, apart from the delegate's connections, and close() releases both.
 */
package com.hh.frame.create_dbobj.function.debug;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.ConnUtil;

import java.util.List;
import java.util.Map;

public class DebugTool extends AbsDebug {
    /**
     * Receives every forwarded call and keeps its own connections and state.
     */
    private AbsDebug debug = null;

    public DebugTool(JdbcBean jdbcBean, String procId) throws Exception {
        super(jdbcBean, procId);
        DBTypeEnum dbType = DriverUtil.getDbType(jdbcBean);
        if (dbType == DBTypeEnum.hhdb) {
            debug = new HHdbDebug(jdbcBean, procId);
        } else if (dbType == DBTypeEnum.oracle) {
            debug = new OraDebug(jdbcBean);
        }
    }

    @Override
    public int stepOver() throws Exception {
        return debug.stepOver();
    }

    @Override
    public String getSource() throws Exception {
        return debug.getSource();
    }

    @Override
    public int contineGo() throws Exception {
        return debug.contineGo();
    }

    @Override
    public List<Integer> getBreakPoints() throws Exception {
        return debug.getBreakPoints();
    }

    @Override
    public void setBreakPoints(List<Integer> lines) throws Exception {
        debug.setBreakPoints(lines);
    }

    @Override
    public void rmBreakPoints(List<Integer> lines) throws Exception {
        debug.rmBreakPoints(lines);
    }

    @Override
    public void runProc(String proc, Object... param) throws Exception {
        debug.runProc(proc, param);
    }

    @Override
    public List<Map<String, String>> getVarNames() throws Exception {
        return debug.getVarNames();
    }

    @Override
    public String getVarValue(String name) throws Exception {
        return debug.getVarValue(name);
    }

    @Override
    public List<Map<String, String>> getStack() throws Exception {
        return debug.getStack();
    }

    @Override
    public void stop() throws Exception {
        debug.stop();
    }

    @Override
    public void close() {
        // The delegate closes first, then the connection this wrapper's own constructor opened.
        debug.close();
        ConnUtil.close(connRun);
    }

    /**
     * Exposes the delegate so callers can reach members only a concrete debugger has, such as
     * isEnd or getInfo.
     */
    public AbsDebug getDebug() {
        return debug;
    }
}
