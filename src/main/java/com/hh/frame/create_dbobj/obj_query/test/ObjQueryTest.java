/*
 * Runs a MySQL object search by hand: it connects to a local database, asks MysqlObjQuery for
 * tables and views in schema test matching c, and prints names while polling for completion.
 */
package com.hh.frame.create_dbobj.obj_query.test;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.DriverUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.create_dbobj.obj_query.impl.MysqlObjQuery;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.Arrays;

public class ObjQueryTest {
    public static void main(String[] args) throws InterruptedException {
        JdbcBean jdbcBean = new JdbcBean();
        jdbcBean.setDbUrl("jdbc:mysql://localhost:3306/mysql?zeroDateTimeBehavior=CONVERT_TO_NULL&rewriteBatchedStatements=true&useCursorFetch=true&serverTimezone=Asia/Shanghai&&useSSL=false&allowPublicKeyRetrieval=true");
        jdbcBean.setClazz(DriverUtil.getDriverClass(DBTypeEnum.mysql));
        jdbcBean.setPassword("<password>");
        jdbcBean.setUser("root");
        jdbcBean.setSchema("test");
        MysqlObjQuery query = new MysqlObjQuery(jdbcBean,"test",
                                Arrays.asList(TreeMrType.TABLE,TreeMrType.VIEW),"c");
        query.doQuery();
        // Polls getDone once a second; each pass prints the whole result list so far, so names
        // seen earlier are printed again.
        while(!query.getDone()){
            query.getResList().forEach(item->{
                System.out.println(item.get("name"));
            });
            SleepUtil.sleep1000();
        }
        // One last print after getDone turns true.
        query.getResList().forEach(item->{
            System.out.println(item.get("name"));
        });
    }
}
