/*
 * Three Oracle debugging runs against the same database, each starting a block with runProc and
 * closing both connections in finally. Two runs call pkg_dbgd.tst_1 and one calls fn_mymonth. They
 * combine initial stepInto, breakpoints in the block and in stored code, continue, stepping, and
 * reading of variables, stack and dbms_output. showOutput is called after most moves because it
 * blocks until the server sends "EOF" for the pending output.
 */
package com.hh.frame.create_dbobj.function.debug.test;

import com.hh.frame.create_dbobj.function.debug.OraDebug;
import com.hh.frame.test.FrameTestUtil;

import java.util.Arrays;

import org.junit.Test;

public class OraDebugTest {


    @Test
    public void debugTest() throws Exception {
        OraDebug debug=null;
     try {
         debug = new OraDebug(FrameTestUtil.getJdbcBean());
           // Formatted with 2 and 4, the fifth line reads "aa:= 2;" and the sixth reads "v_result
           // := pkg_dbgd.tst_1(4);".
           debug.runProc("declare\n" +
                   "      v_result integer;\n" +
                   "aa number;\n" +
                   "Begin\n" +
                   "  aa:= %s;\n" +
                   "  v_result := pkg_dbgd.tst_1(%s);\n" +
                   "end;\n", 2, 4);
         System.out.println(debug.getSource());

         System.out.println("初始化定位："+debug.stepInto());
         debug.showStack();
         debug.showOutput();
         System.out.println("给当前代码块设置断点");
         debug.setBreakPoints(Arrays.asList(6));
         System.out.println("给包设置断点");
         // Breakpoints in a package body are passed with type and namespace both set to
         // "PACKAGE_BODY".
         debug.setBreakPoints(Arrays.asList(5),"PKG_DBGD",FrameTestUtil.getJdbcBean().getUser().toUpperCase(),"PACKAGE_BODY","PACKAGE_BODY");
         debug.showStack();
         //继续执行到断点
         System.out.println("跳转到代码块断点，当前行："+ debug.contineGo());
         debug.showStack();
         debug.showOutput();
         System.out.println("参数aa:"+debug.getVarValue("aa"));
         System.out.println("进入包，当前行："+debug.stepInto());
         debug.showStack();
         debug.showOutput();
         // i is read after stepInto has entered the package.
         System.out.println("参数i:"+debug.getVarValue("i"));
         System.out.println("下一行，当前行："+ debug.stepOver());
         debug.showStack();
         debug.showOutput();
         // Continues from inside the package to its breakpoint, set earlier.
         System.out.println("跳转到包断点,当前行："+ debug.contineGo());
         debug.showStack();
         debug.showOutput();
     }finally {
          if (debug != null) debug.close();
     }

    }

    @Test
    public void breakPointBeforeFirstStep() throws Exception {
        OraDebug debug=null;
        try {
            debug = new OraDebug(FrameTestUtil.getJdbcBean());
            debug.runProc("declare\n" +
                    "      v_result integer;\n" +
                    "aa number;\n" +
                    "Begin\n" +
                    "  aa:= %s;\n" +
                    "  v_result := pkg_dbgd.tst_1(%s);\n" +
                    "end;\n", 2, 4);
            debug.setBreakPoints(Arrays.asList(7));

            System.out.println(debug.getSource());
            System.out.println("当前行："+debug.stepInto());
            debug.showStack();
            debug.showOutput();
            System.out.println("跳转到下一个断点");
            System.out.println(debug.contineGo());
            debug.showStack();
            debug.showOutput();
            System.out.println("参数i:"+debug.getVarValue("v_result"));

        }finally {
            if (debug != null) debug.close();
        }
    }

    @Test
    public void functionBreakPoints() throws Exception {
        OraDebug debug=null;
        try {
            debug = new OraDebug(FrameTestUtil.getJdbcBean());
            debug.runProc("declare \n" +
                    "  v_result varchar2(200);\n" +
                    "  oridate date;\n" +
                    "begin\n" +
                    "  oridate:= to_date('2021/10/16','yyyy/MM/dd');\n" +
                    "  v_result := fn_mymonth(oridate);\n" +
                    "  dbms_output.put_line('调试结束');\n" +
                    "  dbms_output.put_line(v_result);\n" +
                    "end;");
            System.out.println(debug.getSource());

            System.out.println("给当前代码块设置断点");
            debug.setBreakPoints(Arrays.asList(6,9));
            System.out.println("给子函数设置断点");
            // Without debug info the function can be neither stepped into nor stopped in, so it is
            // recompiled with debug info first when needed.
            if(!debug.isDebugable("FUNCTION","FN_MYMONTH")){
                //函数实体不调试 断点和跟踪都进不去
                System.out.println("重编译FN_MYMONTH为调试版本");
                debug.addDebugInfo("FUNCTION","FN_MYMONTH");
            }
            debug.setBreakPoints(Arrays.asList(9),"FN_MYMONTH",FrameTestUtil.getJdbcBean().getUser().toUpperCase(),"FUNCTION","TOP_LEVEL");
            //获取当前行信息
            System.out.println("当前行："+debug.stepInto());
            debug.showStack();
            debug.showOutput();

            //继续执行到断点
            System.out.println("跳转到代码块断点，当前行："+ debug.contineGo());
            debug.showStack();
            debug.showOutput();
            System.out.println("进入子函数,当前行："+debug.stepInto());
            debug.showStack();
            debug.showOutput();

            System.out.println("跳转到子函数断点");
            // The first contineGo here should reach the function's breakpoint and the second the
            // block's "end;". After that, v_result holds the returned value.
            System.out.println(debug.contineGo());
            debug.showStack();
            debug.showOutput();
            System.out.println(debug.contineGo());
            debug.showStack();
            debug.showOutput();
            System.out.println("参数v_result:"+debug.getVarValue("v_result"));
            debug.showOutput();
            System.out.println("we are done");
        }finally {
            if (debug != null) debug.close();
        }

    }

}
