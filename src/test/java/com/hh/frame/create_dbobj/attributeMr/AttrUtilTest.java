/*
 * Tests AttrUtil's parsing of JDBC URLs into host, port and database name for several database
 * types, using placeholder user and schema. It also checks that a map becomes translated
 * attribute/value rows, and that URLs which map to no manager yield neither an attribute manager
 * nor a tree manager.
 */
package com.hh.frame.create_dbobj.attributeMr;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.attributeMr.mr.AbsAttributeMr;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class AttrUtilTest {

    /**
     * Joins the three parsed parts with '|' so one assertion checks them together; a part that
     * came back null would print as "null".
     */
    private static String info(DBTypeEnum type, String url) {
        Map<String, String> m = AttrUtil.connInformation(TestDb.bean(type, url, "u", null));
        return m.get("ip") + "|" + m.get("port") + "|" + m.get("dbName");
    }

    /** host, port and database of the slash forms, with and without ?parameters or a database */
    @Test
    public void connInformationSlashUrls() {
        assertEquals("pg.host|5432|test", info(DBTypeEnum.pgsql, "jdbc:postgresql://pg.host:5432/test"));
        assertEquals("pg.host|5432|test", info(DBTypeEnum.pgsql, "jdbc:postgresql://pg.host:5432/test?sslmode=disable"));
        // Without a database in the URL the name comes back as an empty string, not null, so the
        // joined text ends in '|'.
        assertEquals("h3|5236|", info(DBTypeEnum.dm, "jdbc:dm://h3:5236"));
    }

    /** Oracle's thin host:port/service and host:port:SID, SQL Server with databaseName and without a database */
    @Test
    public void connInformationOracleAndSqlServer() {
        assertEquals("ora.host|1521|ORCL", info(DBTypeEnum.oracle, "jdbc:oracle:thin:@ora.host:1521/ORCL"));
        // The colon SID form and the leading-// form give the same three parts as the slash
        // service form.
        assertEquals("ora.host|1521|ORCL", info(DBTypeEnum.oracle, "jdbc:oracle:thin:@ora.host:1521:ORCL"));
        assertEquals("ora.host|1521|ORCL", info(DBTypeEnum.oracle, "jdbc:oracle:thin:@//ora.host:1521/ORCL"));
        assertEquals("203.0.113.10|1433|sampledb",
                info(DBTypeEnum.sqlserver, "jdbc:sqlserver://203.0.113.10:1433;databaseName=sampledb"));
        // Without databaseName the database is reported as master.
        assertEquals("203.0.113.10|1433|master", info(DBTypeEnum.sqlserver, "jdbc:sqlserver://203.0.113.10:1433"));
    }

    /** each entry becomes an attribute/value row, its key translated through the language file */
    @Test
    public void map2ListTranslatesLabels() {
        AbsAttributeMr mr = AbsAttributeMr.genAttrMr(TestDb.bean(DBTypeEnum.dm, "jdbc:dm://h:5236/DAMENG", "u", null));
        List<Map<String, String>> rows = AttrUtil.map2List(Collections.singletonMap("table_name", "T1"), mr);
        assertEquals(1, rows.size());
        String label = rows.get(0).get("attribute");
        assertEquals(mr.getLang("table_name"), label);
        assertNotEquals("table_name", label);
        // The label must be the manager's translation, differ from the raw key and hold a
        // non-ASCII character, so a label left as the key, or any all-ASCII text, fails.
        assertFalse(label.matches("[\\x00-\\x7f]*"));
        assertEquals("T1", rows.get(0).get("value"));
    }

    /** a driver the code does not know, or a known type without managers, gives null / empty */
    @Test
    public void unknownDriverGivesNoManager() {
        // Both beans claim type pgsql, yet neither URL yields an attribute manager or a tree
        // manager.
        for (String url : Arrays.asList("jdbc:nosuchdb://h:1/x", "jdbc:oscar://h:2003/OSRDB")) {
            JdbcBean bean = TestDb.bean(DBTypeEnum.pgsql, url, "u", null);
            assertNull(AbsAttributeMr.genAttrMr(bean));
            assertFalse(AbsTreeMr.genTreeMr(bean).isPresent());
        }
    }
}
