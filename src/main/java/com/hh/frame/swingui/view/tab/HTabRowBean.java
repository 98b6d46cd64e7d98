package com.hh.frame.swingui.view.tab;

import java.util.Map;

/**
 * One row of a UI table, keeping the row as it was loaded.
 */
public class HTabRowBean {
    private final Map<String, String> oldRow;

    public HTabRowBean(Map<String, String> oldRow) {
        this.oldRow = oldRow;
    }

    public Map<String, String> getOldRow() {
        return oldRow;
    }
}
