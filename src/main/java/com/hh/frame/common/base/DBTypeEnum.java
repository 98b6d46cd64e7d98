package com.hh.frame.common.base;

/**
 * The database kinds the tool connects to.
 */
public enum DBTypeEnum {
    hhdb, pgsql, mysql, mariadb, oracle, sqlserver, db2, dm, oscar, kingbase, informix, oceanbase, cirrodata
}
