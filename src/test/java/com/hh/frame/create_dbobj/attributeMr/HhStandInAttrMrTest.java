package com.hh.frame.create_dbobj.attributeMr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.TestDb;

/** HhAndPgAttrMrTest's panel with the hh prefix, on the HHDB stand-in. */
public class HhStandInAttrMrTest extends HhAndPgAttrMrTest {

    @Override
    JdbcBean bean() {
        return TestDb.hhdb();
    }
}
