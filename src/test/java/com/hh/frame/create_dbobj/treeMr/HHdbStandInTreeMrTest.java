package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.create_dbobj.TestDb;
import org.junit.BeforeClass;

/** HHdbTreeMrTest's walk with the hh prefix, on the HHDB stand-in. */
public class HHdbStandInTreeMrTest extends HHdbTreeMrTest {

    @BeforeClass
    public static void onTheStandIn() throws Exception {
        tearDown();
        prepare(TestDb.hhdb(), "hhdb");
    }
}
