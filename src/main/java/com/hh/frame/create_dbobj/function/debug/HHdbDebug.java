/*
 * Drives the hhdb pldbg debugger functions over two connections. The constructor marks the
 * procedure for debugging on connRun. runProc starts the call on that connection in a background
 * thread, reads a port number from the statement's warnings and attaches to it from a new
 * connCtrl, keeping the session number. Every later step, breakpoint, variable and stack query
 * goes through connCtrl with that session, so runProc must come first. isEnd, set when the call
 * returns, switches getStack and getInfo from live stack data to the final result.
 */
package com.hh.frame.create_dbobj.function.debug;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HHdbDebug extends AbsDebug {
    private int portNum = -1;
    private int sessionNum = -1;
    /**
     * Written by the background thread when the debugged call returns and read by others, hence
     * volatile.
     */
    public volatile boolean isEnd = false;
    private Statement stmt;
    private volatile ResultSet rs;

    public HHdbDebug(JdbcBean jdbcBean, String procID) throws Exception {
        super(jdbcBean, procID);
        //开启调式模式，接下来需要使用同一连接！
        SqlQueryUtil.select(connRun, String.format("select pldbg_oid_debug(%s)", procID));
    }

    @Override
    public void runProc(String proc, Object... param) throws Exception {
        // With no extra arguments param is an empty array, not null, so proc still passes through
        // String.format and any literal % in it must be written %%.
        if (param != null) {
            proc = String.format(proc, param);
        }
        stmt = connRun.createStatement();
        connCtrl = ConnUtil.getConn(jdbcBean);
        String sql = proc;

        // executeQuery blocks until the debugged call finishes, so it runs on its own thread while
        // this one attaches the debugger.
        new Thread(() -> {
            try {
                rs = stmt.executeQuery(sql);
                isEnd = true;
            } catch (SQLException e) {
                e.printStackTrace();
                // 用户停止时连接留给 close()，stop() 还在等中止的回复
                if (!stopRequested) {
                    close();
                    PopPaneUtil.error(e.getMessage());
                }
            }
        }).start();
        // The port arrives as a warning on stmt, and the loop checks again without pausing until
        // one appears.
        Thread.sleep(500);
        SQLWarning warning = stmt.getWarnings();
        //接下来拿端口
        while (warning == null) {//等待到警告输出，就是端口号
            warning = stmt.getWarnings();
        }
        try {
            // The first 11 characters of the message are skipped and the rest must parse as an
            // integer; any failure becomes a generic exception.
            portNum = Integer.parseInt(warning.getMessage().substring(11));
        } catch (Exception e) {
            throw new Exception("不能获取运行窗口");
        }
        //手动连接创建session
        Map<String, Object> map = SqlQueryUtil.selectOne(this.connCtrl, String.format("select pldbg_attach_to_port(%s)", portNum));
        // Every later pldbg call on connCtrl takes this session number.
        this.sessionNum = (Integer) map.get("pldbg_attach_to_port");
    }

    @Override
    public String getSource() throws SQLException {
        Map<String, String> map = SqlQueryUtil.selectOneStrMap(this.connCtrl, String.format("select pldbg_get_source(%s,%s)", sessionNum, procID));
        return map.get("pldbg_get_source");
    }

    /**
     * Runs to the next line and returns the line number where execution pauses.
     */
    @Override
    public int stepOver() throws Exception {
        Map<String, Object> map = SqlQueryUtil.selectOne(this.connCtrl, String.format("select linenumber FROM pldbg_step_over(%s);", sessionNum));
        return (Integer) map.get("linenumber");
    }

    @Override
    public int contineGo() throws SQLException {
        Map<String, Object> map = SqlQueryUtil.selectOne(this.connCtrl, String.format("select linenumber FROM pldbg_continue(%s);", sessionNum));
        return (Integer) map.get("linenumber");
    }

    @Override
    public List<Integer> getBreakPoints() throws Exception {
        List<String> list = SqlQueryUtil.selectOneColumn(this.connCtrl, String.format("select linenumber from pldbg_get_breakpoints(%s);", sessionNum));
        return list.stream().map(Integer::valueOf).collect(Collectors.toList());
    }

    @Override
    public void setBreakPoints(List<Integer> lines) throws Exception {
        // Entries equal to -1 are skipped rather than sent.
        for (Integer line : lines) {
            if (-1 != line) {
                SqlQueryUtil.selectOne(this.connCtrl, String.format("SELECT * FROM pldbg_set_breakpoint(%s,%s,%s); ", sessionNum, procID, line));
            }
        }
    }

    @Override
    public void rmBreakPoints(List<Integer> lines) throws Exception {
        for (Integer line : lines) {
            if (-1 != line) {
                SqlQueryUtil.selectOne(this.connCtrl, String.format("SELECT * FROM pldbg_drop_breakpoint(%s,%s,%s); ", sessionNum, procID, line));
            }
        }
    }

    @Override
    public List<Map<String, String>> getVarNames() throws Exception {
        return SqlQueryUtil.selectStrMapList(connCtrl, String.format("select name,hh_catalog.format_type(dtype, NULL) as type,value from pldbg_get_variables(%s)", sessionNum));
    }

    @Override
    public String getVarValue(String name) throws Exception {
        // 转义单引号，避免变量名破坏SQL
        String safeName = name == null ? null : name.replace("'", "''");
        List<String> values = SqlQueryUtil.selectOneColumn(this.connCtrl, String.format("select value from pldbg_get_variables(%s) where name='%s'", sessionNum, safeName));
        // A name with no matching variable gives null.
        if (values.size() == 0) {
            return null;
        }
        return values.get(0);
    }

    @Override
    public List<Map<String, String>> getStack() throws Exception {
        List<Map<String, String>> stack = new ArrayList<>();
        // After the call has ended there is no live stack, so the list stays empty. getInfo runs
        // either way and prints warnings plus, after the end, the result rows.
        if (!isEnd) {
            stack = SqlQueryUtil.selectStrMapList(this.connCtrl, String.format("SELECT targetname as name,args as value,linenumber as row FROM pldbg_get_stack(%s) ORDER BY level", sessionNum));
        }
        this.getInfo();
        return stack;
    }

    @Override
    public void stop() throws Exception {
        // The flag must be set before the abort, because the abort makes the background query fail
        // and its handler checks this flag before closing anything.
        stopRequested = true;
        SqlQueryUtil.selectOne(this.connCtrl, String.format("SELECT * FROM pldbg_abort_target(%s); ", sessionNum));
    }

    @Override
    public void close() {
        // Closes the result, the statement and both connections in that order. The first exception
        // stops the rest and is printed and shown in an error popup.
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            ConnUtil.close(connCtrl);
            ConnUtil.close(connRun);
        } catch (Exception e) {
            e.printStackTrace();
            PopPaneUtil.error(e.getMessage());
        }
    }

    /**
     * Needs stmt from runProc. Joins every warning message one per line and, after the end,
     * appends each remaining row's label=value pairs with no separator. Rows are consumed, so a
     * later call finds none. The text is printed and returned.
     */
    public String getInfo() throws Exception {
        StringBuffer str = new StringBuffer();
        SQLWarning warn = stmt.getWarnings();
        if (warn != null) {
            warn.forEach(warnItem -> str.append(warnItem.getMessage() + "\n"));
        }
        StringBuffer sb = new StringBuffer();
        if (isEnd) {
            while (rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    sb.append(rsmd.getColumnLabel(i + 1) + "=" + rs.getString(i + 1));
                }
            }
        }
        str.append(StringUtils.isNotBlank(sb.toString()) ? sb.toString() : "");
        System.out.println(str);
        return str.toString();
    }
}
