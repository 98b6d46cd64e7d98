/*
 * Merges this class's language resources into LangMgr once, at class load. getLang looks keys up
 * under AbsMr's name for every subclass.
 */
package com.hh.frame.create_dbobj.function;

import com.hh.frame.lang.LangMgr;
import com.hh.frame.lang.LangUtil;

/**
 * 抽象多语言对象
 */
public abstract class AbsMr {
    static {
        LangMgr.merge(AbsMr.class.getName(), LangUtil.loadLangRes(AbsMr.class));
    }

    public String getLang(String key) {
        return LangMgr.getValue(AbsMr.class.getName(), key);
    }
}
