/*
 * Debugs a PL/SQL anonymous block on Oracle through two JDBC sessions: connRun runs the block on a
 * worker thread, and connCtrl drives it through the server-side adp_debug package. The constructor
 * turns on plsql_debug for connRun. runProc then starts the debuggee, launches the block and
 * attaches connCtrl using the returned debuggee id. connCtrl is assigned in runProc, so the step,
 * breakpoint, variable, output and compile calls come after it. Each breakpoint change ends by
 * re-reading the server's breakpoint list into breakPointsMaps, which the removal methods use to
 * turn a line back into a breakpoint id.
 */
package com.hh.frame.create_dbobj.function.debug;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.swingui.view.util.PopPaneUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 *  <p><b>Oracle数据库调试</b>
 */
public class OraDebug extends AbsDebug {

    /**
     * Block text after formatting; runProc runs it on connRun, and getSource returns it.
     */
    private String finalProc;
    /**
     * Id returned by adp_debug.start_debugee; it stays "-1" until runProc has started the
     * debuggee.
     */
    private String debuggeeId="-1";
    /**
     * Breakpoints keyed by program name, then by line, giving the breakpoint id. Breakpoints in
     * the anonymous block are filed under "Script". getBreakPoints rebuilds this map on every
     * call.
     */
    private Map<String,Map<String,String>> breakPointsMaps= new LinkedHashMap<>();
    /**
     * <p>构造函数
     *
     * @param jdbcBean 数据库连接信息
     * @throws Exception 操作中的异常
     */
    public OraDebug(JdbcBean jdbcBean) throws Exception {
        super(jdbcBean,"");
        // Enables debug info for the session that will run the block, so that block can be stepped
        // and stopped at breakpoints.
        SqlExeUtil.executeUpdate(this.connRun, "alter session set plsql_debug=true");
    }
    @Override
    public String getSource() throws SQLException {
        return finalProc;
    }

    /**
     * Order matters here: the debuggee id is obtained and the block is launched on connRun before
     * connCtrl attaches to that id.
     */
    @Override
    public void runProc(String proc, Object ... param) throws Exception {

        // A call with no extra arguments passes an empty array, not null, so the text still goes
        // through String.format. Any literal % in it must then be written as %%. For example,
        // "aa:= %s" with 2 becomes "aa:= 2".
        if (param != null) {
            this.finalProc = String.format(proc, param);
        }
        try {
            // Any failure here, including an empty result, is reported only as the fixed message,
            // and the cause is dropped.
            debuggeeId = SqlQueryUtil.selectOneColumn(this.connRun,"select adp_debug.start_debugee from dual").get(0);
        } catch (Exception e) {
            throw new Exception("不能获取运行窗口");
        }
        // A fresh connection becomes the control session. The earlier value of connCtrl is
        // replaced without being closed here.
        this.connCtrl = ConnUtil.getConn(jdbcBean);
        // The block runs on its own thread because executeUpdate does not return while the block
        // is paused. If it fails, both connections are closed. The error popup is skipped once
        // stop() has set stopRequested.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SqlExeUtil.executeUpdate(connRun,finalProc);
                } catch (Exception e) {
                    close();
                    e.printStackTrace();
                    if (!stopRequested) {
                        PopPaneUtil.error(e.getMessage());
                    }
                }
            }

        }).start();
        // Pauses so the worker thread has submitted the block on connRun before the control
        // session enables output and attaches.
        Thread.sleep(500);

        //打印调试信息
        CallableStatement sta = connCtrl.prepareCall("{call sys.dbms_output.enable(30000)}");
        sta.execute();
        sta.close();

        // Attaches this control session to the debuggee started on connRun, using debuggeeId.
        sta = connCtrl.prepareCall("{call adp_debug.start_debugger(?)}");
        sta.setString(1, debuggeeId);
        sta.execute();
        sta.close();


    }


    /**
     * <p> 单步进入
     *
     * @throws Exception 操作异常
     */
    public int stepInto() throws Exception {
        // The server returns the new current line as text. It is trimmed and parsed, and -1 stands
        // for a null value.
        List<String> list=SqlQueryUtil.selectOneColumn(connCtrl, "select adp_debug.step_into from dual");
        if(null!=list && list.get(0)!=null) {
            return Integer.parseInt(list.get(0).trim());
        }else{
            return -1;
        }
    }

    /**
     * <p> 单步执行
     *
     * @throws Exception 操作异常
     */
    @Override
    public int stepOver() throws Exception {
        // Same contract as stepInto, but it steps over calls instead of entering them.
        List<String> list=SqlQueryUtil.selectOneColumn(connCtrl, "select adp_debug.step from dual");
        if(null!=list&& list.get(0)!=null
        ){
            System.out.println("stepOver return="+list.get(0));
            return Integer.parseInt(list.get(0).trim());
        }else{
            return -1;
        }
    }

    /**
     * <p>单步继续
     */
    @Override
    public int contineGo() throws SQLException {
        // -1 when no line value comes back, as in stepOver.
        List<String> list=SqlQueryUtil.selectOneColumn(connCtrl, "select adp_debug.continue from dual");
        if(null==list || list.get(0)==null){
            return -1;
        }
        System.out.println("contineGo return="+list.get(0));
        return Integer.parseInt(list.get(0).trim());
    }


    /**
     * <p>获取断点
     */
    @Override
    public List<Integer> getBreakPoints()throws Exception {
         // The map is replaced before the query, so a failed query leaves it empty rather than
         // stale.
         breakPointsMaps=new LinkedHashMap<>();
         List<Integer> bpList = new ArrayList<>();
         List<String> list = SqlQueryUtil.selectOneColumn(connCtrl, "select adp_debug.breakpoints from dual");
         if(null==list){
             return new ArrayList<>();
         }
        if (null != list.get(0)) {
            // Entries are separated by "|". For example, "3,6,<ANONYMOUS>|4,9,FN_MYMONTH" gives
            // lines [6, 9] and the map {Script={6=3}, FN_MYMONTH={9=4}}.
            String[] breaks = list.get(0).split("\\|");
            for (String breakInfo : breaks) {
                // breakInfo = "BreakId,BreakLine,OraBreakName,..."
                String id=breakInfo.split(",")[0].trim();
                String line=breakInfo.split(",")[1].trim();
                String name=breakInfo.split(",")[2].trim();
                // Anonymous-block names are folded to "Script", the key used by
                // rmBreakPoints(List).
                name = name.toUpperCase().contains("<ANONYMOUS>") ? "Script" : name;
                bpList.add(Integer.valueOf(line));
                Map<String, String> map = breakPointsMaps.get(name);
                map = null == map ? new HashMap<>() : map;
                // Keyed by the line as a string, so lookups must use Integer.toString of the line.
                map.put(line,id);
                breakPointsMaps.put(name, map);
            }
        }
        System.out.println(breakPointsMaps);
        return bpList;

    }

    /**
     * <p> 设置断点
     *
     * @param lines 断点所在行的行号集合
     */
    @Override
    public void setBreakPoints(List<Integer> lines) throws Exception {
        // Sets one breakpoint per line in the current block and stops at the first reply
        // containing "set_breakpoint:". Lines already set stay set. The finally block re-reads the
        // server list, so the map matches the server even after a failure.
        try {
            for (Integer line : lines) {
                // The line number is formatted straight into the SQL. For example, 6 becomes
                // set_breakpoint(6).
                String info=SqlQueryUtil.selectOneColumn(connCtrl,String.format("select adp_debug.set_breakpoint(%s) as info from dual",line)).get(0);
                System.out.println("["+info+"]");
                if(info.contains("set_breakpoint:")){
                    throw new Exception(info);
                }
            }
        }finally {
            getBreakPoints();
        }

    }


    /**
     * <p>设置断点
     * @param lines 断点所在行的行号集合
     * @param name 设置断点的过程名称
     * @param owner
     * @param type
     * @param ns
     * @throws Exception
     */
    public void setBreakPoints(List<Integer> lines, String name, String owner,String type,String ns) throws Exception {
        // Sets breakpoints in a named stored program. owner, type and ns are bound as given; the
        // callers shown pass "FUNCTION"/"TOP_LEVEL" and "PACKAGE_BODY"/"PACKAGE_BODY". Failure
        // handling and the refresh follow the single-argument version.
        try {
            for (Integer line : lines) {
                CallableStatement sta = connCtrl.prepareCall("{ ? = call adp_debug.set_breakpoint(?,?,?,?,?) }");
                sta.registerOutParameter(1, Types.VARCHAR);
                sta.setInt(2, line);
                sta.setString(3, name);
                sta.setString(4, owner);
                sta.setString(5, type);
                sta.setString(6, ns);
                sta.execute();
                String info = sta.getString(1);
                sta.close();
                System.out.println(info);
                if(info.contains("set_breakpoint:")){
                    throw new Exception(info);
                }
            }
        }finally {
            getBreakPoints();
        }
    }

    @Override
    public void rmBreakPoints(List<Integer> lines) throws Exception {
        try {
            for (Integer line : lines) {
                 // Looks up the breakpoint id under "Script" using the line as a string. This
                 // needs a prior getBreakPoints, which each set and remove call does in its
                 // finally block. Any reply without "breakpoint deleted" is thrown as the error
                 // text.
                 String info=SqlQueryUtil.selectOneColumn(connCtrl, String.format("select adp_debug.delete_bp(%s) from dual",breakPointsMaps.get("Script").get(line.toString()))).get(0);
                if(!info.contains("breakpoint deleted")){
                    throw new Exception(info);
                }
            }
        }finally {
            getBreakPoints();
        }

    }




    /**
     * 删除断点
     * @param name 设置断点的过程名称
     * @param line 断点所在行的行号
     * @throws Exception
     */
    public void rmBreakPoints(String name, Integer line) throws Exception{
        try {
            // Same lookup as above, but under the given program name, which must match the name
            // the server reports, for example "FN_MYMONTH".
            String info = SqlQueryUtil.selectOneColumn(connCtrl, String.format("select adp_debug.delete_bp(%s) from dual", breakPointsMaps.get(name).get(line.toString()))).get(0);
            if (!info.contains("breakpoint deleted")) {
                throw new Exception(info);
            }
        }finally {
            getBreakPoints();
        }

    }

    @Override
    public List<Map<String, String>> getVarNames() throws Exception {
        // Returns an empty list; values are read one name at a time through getVarValue.
        return new ArrayList<>();
    }

    @Override
    public String getVarValue(String name) throws Exception {
        // The name is quoted into a SQL string literal, so o'k becomes 'o''k'.
        List<String> values = SqlQueryUtil.selectOneColumn(connCtrl,String.format("select adp_debug.print_var('%s') from dual",quote(name)));
        return values.get(0);
    }

    public String showStack() throws Exception {
        List<String> list = SqlQueryUtil.selectOneColumn(connCtrl, "select adp_debug.get_stack from dual");
        System.out.println("stack->" + list.get(0));
        // The result is one comma-separated line; an empty string stands for no value.
        if(null!=list && list.get(0)!=null) {
            // 查询结果：pno=0,ln=18,nt=,nm=<ANONYMOUS>,ft=,fm=,wnm=,wfm=
            return list.get(0);
        }else {
            return "";
        }
    }

    public void showOutput() throws Exception {
        // Polls get_dblog until it returns "EOF". A null or missing row is printed as an empty
        // "dbms->" line and polled again, so this call returns only once "EOF" arrives.
        while (true){
            List<String> lines = SqlQueryUtil.selectOneColumn(connCtrl,"select adp_debug.get_dblog from dual");
            if(lines.size()==0 ||  lines.get(0)==null){
                System.out.println("dbms->");
                continue;
            }
           String  info=lines.get(0);
            if(info.equals("EOF")){
                break;
            }
            System.out.println("dbms->" + info);
        }
    }

    @Override
    public List<Map<String, String>> getStack() throws Exception {
        // Returns null; stack text is read as a string through showStack instead.
        return null;
    }

    @Override
    public void stop() throws Exception {
        // Set before the abort so that, when the aborted block makes the worker thread fail, the
        // thread closes the connections without the error popup.
        stopRequested = true;
        CallableStatement sta = connCtrl.prepareCall("{call adp_debug.abort}");
        sta.execute();
        sta.close();
    }

    /**
     * <p>关闭连接
     */
    @Override
    public void close() {
        // The worker thread also calls close when the block fails, so this can run more than once
        // in a session.
        ConnUtil.close(connCtrl);
        ConnUtil.close(connRun);
    }


    /**
     * 编译有调试信息的代码
     * @param type
     * @param name
     * @throws Exception
     */
    public void addDebugInfo(String type,String name) throws Exception {
        Statement update=connCtrl.createStatement();
        // type and name are joined into the DDL unquoted. For example, ("FUNCTION", "FN_MYMONTH")
        // gives ALTER FUNCTION FN_MYMONTH COMPILE DEBUG.
        update.execute("ALTER "+ type + " "+ name + " COMPILE DEBUG");
        update.close();
    }


    /**
     * 判断当前子函数是否是有调试信息的版本
     * @param type
     * @param name
     * @return
     * @throws Exception
     */
    public boolean isDebugable(String type,String name) throws Exception {
        try {
            // The match is on the user's own objects, so type and name must be in the stored case,
            // as in "FUNCTION" and "FN_MYMONTH".
            String sql="select plsql_debug from user_plsql_object_settings where type='"+quote(type)+"'"+" and name='"+quote(name)+"'";
            List<String> settings = SqlQueryUtil.selectOneColumn(connCtrl, sql);
            if (settings.size() > 0 && settings.get(0) != null) {
                // Only the exact value "TRUE" counts. No row, a null value and any query error all
                // give false.
                return settings.get(0).equals("TRUE");
            }
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }

        return false;
    }

    // 转义SQL字符串字面量中的单引号
    private static String quote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
