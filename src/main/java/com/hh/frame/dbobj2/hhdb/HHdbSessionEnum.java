package com.hh.frame.dbobj2.hhdb;

/**
 * The kinds of object a schema holds, as HHdbSchema lists them.
 */
public enum HHdbSessionEnum {
    table, view, mview, function, sequence, type
}
