package com.hh.frame.common;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.TestDb;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FoundationTest {

    @Test
    public void driverUtilTellsTheTypeOfEachUrlForm() throws Exception {
        Map<String, DBTypeEnum> urls = new LinkedHashMap<>();
        urls.put("jdbc:hhdb://127.0.0.1:5432/hhdb", DBTypeEnum.hhdb);
        urls.put("jdbc:postgresql://127.0.0.1:5432/test?ssl=false", DBTypeEnum.pgsql);
        urls.put("jdbc:mysql://127.0.0.1:3306/test", DBTypeEnum.mysql);
        urls.put("jdbc:mariadb://127.0.0.1:3306/test", DBTypeEnum.mariadb);
        urls.put("jdbc:oracle:thin:@127.0.0.1:1521/orcl", DBTypeEnum.oracle);
        urls.put("jdbc:sqlserver://127.0.0.1:1433;databaseName=master", DBTypeEnum.sqlserver);
        urls.put("jdbc:db2://127.0.0.1:50000/SAMPLE", DBTypeEnum.db2);
        urls.put("jdbc:dm://127.0.0.1:5236", DBTypeEnum.dm);
        urls.put("jdbc:oscar://127.0.0.1:2003/osrdb", DBTypeEnum.oscar);
        urls.put("jdbc:kingbase8://127.0.0.1:54321/test", DBTypeEnum.kingbase);
        urls.put("jdbc:informix-sqli://127.0.0.1:9088/db:INFORMIXSERVER=ol", DBTypeEnum.informix);
        urls.put("jdbc:oceanbase://127.0.0.1:2881/test", DBTypeEnum.oceanbase);
        urls.put("jdbc:unknown://127.0.0.1/x", null);
        urls.put("not a url", null);
        urls.forEach((url, type) -> assertEquals(url, type, DriverUtil.getDbType(TestDb.bean(DBTypeEnum.mysql, url, "u", null))));
        assertNull(DriverUtil.getDbType(new JdbcBean()));
        try (Connection my = TestDb.conn(TestDb.mysql("test")); Connection pg = TestDb.conn(TestDb.pgsql("test"))) {
            assertEquals(DBTypeEnum.mysql, DriverUtil.getDbType(my));
            assertEquals(DBTypeEnum.pgsql, DriverUtil.getDbType(pg));
        }
        assertEquals(DBTypeEnum.oracle, DriverUtil.getOceanBaseMode("SYS@oracle_tenant#cluster"));
        assertEquals(DBTypeEnum.mysql, DriverUtil.getOceanBaseMode("root@mysql_tenant#cluster"));
    }

    @Test
    public void sqlQueryUtilLowerCasesLabelsAndBindsParameters() throws Exception {
        try (Connection pg = TestDb.conn(TestDb.pgsql("test")); Connection my = TestDb.conn(TestDb.mysql("test"))) {
            Map<String, String> row = SqlQueryUtil.selectOneStrMap(pg, "select ?::text as \"Quoted\", ?::int + 1 as \"N\"", "a'b", 2);
            assertEquals("a'b", row.get("quoted"));
            assertEquals("3", row.get("n"));
            assertEquals("x", SqlQueryUtil.selectStrMapList(my, "select ? as NAME", "x").get(0).get("name"));
            assertEquals(1, SqlQueryUtil.select(pg, "select 1 as \"Mixed\"").get(0).get("Mixed"));
            assertNull(SqlQueryUtil.selectOneStrMap(pg, "select 1 where 1 = ?", 2));
        }
    }
}
