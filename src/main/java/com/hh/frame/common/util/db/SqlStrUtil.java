package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;

public class SqlStrUtil {

    /**
     * The text as a complete SQL string literal, quotes included: a'b gives 'a''b'. MySQL also
     * reads a backslash as an escape, so there it is doubled too.
     */
    public static String dealSingleQuote(DBTypeEnum type, String str) {
        String s = str.replace("'", "''");
        if (type == DBTypeEnum.mysql || type == DBTypeEnum.mariadb) {
            s = s.replace("\\", "\\\\");
        }
        return "'" + s + "'";
    }
}
