package com.hh.frame.create_dbobj.treeMr.base;

/**
 * The two views of a connection's tree: the data view, rooted at ROOT, and the administrator's,
 * rooted at ADMIN_ROOT.
 */
public enum ViewType {
    DATA, DBA
}
