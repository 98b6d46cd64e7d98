/*
 * Wraps a query as a subquery to fetch one page or count its rows, for each supported dialect.
 * pageNum is 1-based, and a trailing semicolon is removed first because the query is placed inside
 * parentheses. Unsupported types throw a RuntimeException.
 */
package com.hh.frame.create_dbobj.obj_query;

import com.hh.frame.common.base.DBTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class ObjPageQueryUtil {

    public static String getPageQuerySql(DBTypeEnum dbTypeEnum, String sql, int pageNum, int pageSize) {
        sql = StringUtils.removeEnd(sql, ";");

        switch (dbTypeEnum) {
            case oracle:
            case dm:
                // Page 2 of size 10 keeps rn from 11 to 20, because 2*10 >= rn and (2-1)*10 < rn.
                return String.format(
                        "select * from (SELECT a.*,rownum rn FROM  (%s) a) WHERE %d*%d >= rn and (%d-1)*%d < rn", sql,
                        pageSize, pageNum, pageNum, pageSize);
            case mysql:
            case mariadb:
                // 子查询需要手动给别名
                return String.format("SELECT * FROM  (%s) a  LIMIT %d, %d", sql, (pageNum - 1) * pageSize, pageSize);
            case pgsql:
            case hhdb:
            case oscar:
            case cirrodata:
            case kingbase:
                // 子查询需要手动给别名
                return String.format("SELECT * FROM  (%s) a limit %d offset %d", sql, pageSize, (pageNum - 1) * pageSize);
            case db2:
            case sqlserver:
                // 原sql作为子查询，按行号分页
                return String.format(
                        "SELECT t.* FROM (SELECT a.*,ROW_NUMBER() OVER(ORDER BY a.NAME ) AS ROWID FROM  (%s) a) as t where ROWID > %d AND ROWID<= %d",
                        sql, (pageNum - 1) * pageSize, pageNum * pageSize);
            case informix:
                // informix数据库和其他数据库不同，为skip跳过数量，limit为取数
                // 跳过之前页数的值，比如：2页10条数据，skip 10,limit 10
                return String.format("SELECT SKIP %d LIMIT %d * FROM (%s) a", (pageNum - 1) * pageSize, pageSize,
                        sql);
            default:
                throw new RuntimeException("暂不支持的数据库类型");
        }
    }

    public static String getCountQuerySql(String sql) {
        sql = StringUtils.removeEnd(sql, ";");
        return String.format("SELECT COUNT(1) FROM (%s) a", sql);
    }
}
