package com.hh.frame.common.base;

/**
 * The catalog prefix of a PostgreSQL-like database: pg_class on PostgreSQL, hh_class on HHDB.
 */
public enum HHdbPgsqlPrefixEnum {
    pg, hh
}
