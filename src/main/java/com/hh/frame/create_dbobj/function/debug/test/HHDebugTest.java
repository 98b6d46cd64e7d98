/*
 * Drives an HHdbDebug session over a call to public.func_add with arguments 2 and 200. It steps,
 * sets and removes breakpoints, and reads the stack and variable names between steps. At the end
 * it runs one stepOver on a separate thread while the main thread reads the stack, then closes the
 * session in finally.
 */
package com.hh.frame.create_dbobj.function.debug.test;

import com.hh.frame.create_dbobj.function.debug.HHdbDebug;
import com.hh.frame.test.FrameTestUtil;

import java.util.Arrays;

import org.hhdbsql.util.HHSQLException;
import org.junit.Test;

public class HHDebugTest {


    @Test
    public void debugTest() throws Exception {
        HHdbDebug debug=null;
        try {
            debug = new HHdbDebug(FrameTestUtil.getJdbcBean(),"82059");
            // The %s placeholders are filled from the arguments, giving func_add (2,200).
            debug.runProc("SELECT * FROM public.func_add (%s,%s);", 2, 200);
            System.out.println(debug.getSource());
            System.out.println(debug.getStack());

            System.out.println(debug.stepOver());
            System.out.println(debug.getStack());
            System.out.println(debug.getBreakPoints());
            debug.setBreakPoints(Arrays.asList(5,6));
            System.out.println(debug.getBreakPoints());
            debug.rmBreakPoints(Arrays.asList(5));
            System.out.println(debug.getBreakPoints());
            System.out.println(debug.getStack());
            System.out.println(debug.getVarNames());
            System.out.println(debug.getStack());
            System.out.println(debug.stepOver());
            System.out.println(debug.getStack());
            HHdbDebug finalDebug = debug;
            // The step runs on its own thread, so the main thread can still read the stack. An
            // HHSQLException there is reported as the debug connection closing, and any other
            // exception is printed.
            new Thread(()->{
                try {
                    System.out.println(1111);
                    System.out.println(finalDebug.stepOver());
                } catch (HHSQLException e) {
                    System.out.println("关闭调试连接");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            // Gives the background step a short head start before the stack is read.
            Thread.sleep(100);
            System.out.println(debug.getStack());
        }finally {
            if (debug != null) debug.close();
        }

    }
}
