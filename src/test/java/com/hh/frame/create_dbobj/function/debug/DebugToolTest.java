/*
 * Drives DebugTool through one debugging session of a plpgsql function on the hhdb server: the
 * function is created and its oid read, then a run is started with arguments, stepped, its
 * variables read, breakpoints set and removed, continued to a breakpoint, stopped and closed. The
 * row helper reads the current line from the top stack frame, and the source is split into lines
 * so that 1-based row maps to its source text. runProc must come before any stepping or stack
 * reads, and close runs in finally so connRun is released even when an assertion fails.
 */
package com.hh.frame.create_dbobj.function.debug;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DebugToolTest {

    private static int row(DebugTool debug) throws Exception {
        // The top frame (index 0) carries the current 1-based line number as a string, which is
        // parsed here.
        return Integer.parseInt(debug.getStack().get(0).get("row"));
    }

    @Test
    public void stepsThroughAPlpgsqlFunctionOnTheHhdbStandIn() throws Exception {
        JdbcBean bean = TestDb.hhdb();
        String oid;
        try (Connection conn = TestDb.conn(bean)) {
            // The row numbers checked below are positions in this body text, so changing its line
            // breaks moves every expected row.
            SqlExeUtil.executeUpdate(conn, "create or replace function public.dbg_calc(a int, b int) returns int as $$\n"
                    + "declare\n  s int := 0;\nbegin\n  s := a + b;\n  s := s * 2;\n  s := s + 1;\n  return s;\nend;\n$$ language plpgsql");
            oid = SqlQueryUtil.selectOneColumn(conn, "select 'public.dbg_calc(int,int)'::regprocedure::oid").get(0);
        }
        DebugTool debug = new DebugTool(bean, oid);
        try {
            // The two %s slots take 2 and 200; the run pauses at the first executable statement, s
            // := a + b, with the arguments shown in the frame's value.
            debug.runProc("select public.dbg_calc(%s, %s)", 2, 200);
            // The limit of -1 keeps trailing empty strings, so a row number still indexes the
            // right line at the end of the source.
            List<String> lines = Arrays.asList(debug.getSource().split("\n", -1));
            assertEquals("  s := a + b;", lines.get(row(debug) - 1));
            assertEquals("a=2, b=200", debug.getStack().get(0).get("value"));

            debug.stepOver();
            assertEquals("  s := s * 2;", lines.get(row(debug) - 1));
            Map<String, String> s = new HashMap<>();
            s.put("name", "s");
            s.put("type", "integer");
            // After stepping over s := a + b the variable holds 2 + 200 = 202; the map must match
            // name, type and value exactly.
            s.put("value", "202");
            assertTrue(debug.getVarNames().contains(s));

            // indexOf is 0-based, so adding 1 turns it into the debugger's 1-based row.
            int returnLine = lines.indexOf("  return s;") + 1;
            debug.setBreakPoints(Arrays.asList(returnLine, returnLine - 1));
            assertTrue(debug.getBreakPoints().containsAll(Arrays.asList(returnLine, returnLine - 1)));
            debug.rmBreakPoints(Arrays.asList(returnLine - 1));
            // a breakpoint that is gone is removed again without an error, and nothing else goes
            debug.rmBreakPoints(Arrays.asList(returnLine - 1));
            assertFalse(debug.getBreakPoints().contains(returnLine - 1));
            assertTrue(debug.getBreakPoints().contains(returnLine));

            // Continuing stops at the return breakpoint, where s has become 202 * 2 = 404 and then
            // 404 + 1 = 405.
            debug.contineGo();
            assertEquals(returnLine, row(debug));
            assertEquals("405", debug.getVarValue("s"));
            debug.stop();
            // The pause lets the stop take effect before isEnd is read; false there means the run
            // was cut off rather than finished.
            Thread.sleep(300);
            assertFalse("the routine was stopped before it returned", ((HHdbDebug) debug.getDebug()).isEnd);
        } finally {
            debug.close();
        }
        // close also closes connRun, the connection the routine ran on.
        assertTrue(debug.connRun.isClosed());
    }
}
