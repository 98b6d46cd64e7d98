package com.hh.frame.lang;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The labels of every language domain, a domain being the class that registered them.
 */
public class LangMgr {
    private static final Map<String, Map<String, String>> DOMAINS = new ConcurrentHashMap<>();

    /**
     * Adds the labels to the domain; a key already there takes the new label.
     */
    public static void merge(String domain, Map<String, String> labels) {
        DOMAINS.computeIfAbsent(domain, k -> new HashMap<>()).putAll(labels);
    }

    /**
     * The label of the key in the domain; the key itself when it has none.
     */
    public static String getValue(String domain, String key) {
        return DOMAINS.getOrDefault(domain, new HashMap<>()).getOrDefault(key, key);
    }
}
