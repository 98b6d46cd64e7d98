/*
 * Runs one OraDebug session over an anonymous block that calls fn_mymonth. It sets breakpoints in
 * the block and in the function, recompiling the function with debug info if needed, then removes
 * one through each removal overload and steps through the code. The finally block stops the
 * debuggee before closing both connections.
 */
package com.hh.frame.create_dbobj.function.debug.bug;

import com.hh.frame.create_dbobj.function.debug.OraDebug;
import com.hh.frame.test.FrameTestUtil;

import java.util.Arrays;

import org.junit.Test;

public class DebugTest {


    @Test
    public void debugTest() throws Exception {
        OraDebug debug=null;
     try {
         debug = new OraDebug(FrameTestUtil.getJdbcBean());
         debug.runProc("declare \n" +
                 "  v_result varchar2(200);\n" +
                 "  oridate date;\n" +
                 "begin\n" +
                 "  oridate:= to_date('2021/10/16','yyyy/MM/dd');\n" +
                 "  v_result := fn_mymonth(oridate);\n" +
                 "  dbms_output.put_line('调试完成');\n" +
                 "  dbms_output.put_line(v_result);\n" +
                 "end;");
         System.out.println(debug.getSource());

         //设置断点进入不同的函数体
         System.out.println("给当前代码块设置断点");
         // These are lines of the block text: the sixth is the fn_mymonth call and the ninth is
         // "end;".
         debug.setBreakPoints(Arrays.asList(6,9));
         System.out.println("给子函数设置断点");
         if(!debug.isDebugable("FUNCTION","FN_MYMONTH")){
             System.out.println("重编译FN_MYMONTH为调试版本");
             debug.addDebugInfo("FUNCTION","FN_MYMONTH");
         }
         // The owner is the connecting user upper-cased, matching how the server stores object
         // owners.
         debug.setBreakPoints(Arrays.asList(9,11),"FN_MYMONTH",FrameTestUtil.getJdbcBean().getUser().toUpperCase(),"FUNCTION","TOP_LEVEL");
         System.out.println(debug.getBreakPoints());
         debug.rmBreakPoints(Arrays.asList(9));
         System.out.println(debug.getBreakPoints());
         debug.rmBreakPoints("FN_MYMONTH",9);
         System.out.println(debug.getBreakPoints());

         //获取当前行信息
         System.out.println("当前行："+debug.stepInto());
         //继续执行到断点
         System.out.println("跳转到代码块断点，当前行："+ debug.contineGo());
         debug.showStack();
         System.out.println("进入子函数,当前行："+debug.stepInto());
         debug.showStack();
         System.out.println("下一行，当前行："+ debug.stepOver());
         debug.setBreakPoints(Arrays.asList(8));
         debug.showStack();
     }finally {
          if (debug != null) {
              // stop comes before close so the abort goes out over the still-open control
              // connection.
              debug.stop();
              debug.close();
          }
     }

    }
}
