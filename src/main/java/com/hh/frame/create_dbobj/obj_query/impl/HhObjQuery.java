/*
 * Reuses the PostgreSQL-family query builder for this database by passing the hh prefix to
 * PgObjQuery; it adds no SQL of its own.
 */
package com.hh.frame.create_dbobj.obj_query.impl;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.util.List;

public class HhObjQuery extends PgObjQuery{

    public HhObjQuery(JdbcBean jdbcBean, String querySchemaName, List<TreeMrType> queryTypeList, String keyWord) {
        super(jdbcBean,querySchemaName,queryTypeList,keyWord, HHdbPgsqlPrefixEnum.hh);
    }
}
