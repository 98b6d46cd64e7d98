package com.hh.frame.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LangUtil {

    /**
     * Reads the UTF-8 properties file named after the class, beside it in the resources
     * (AbsTreeMr.class gives AbsTreeMr.properties in its package); an empty map when there is none.
     */
    public static Map<String, String> loadLangRes(Class<?> clazz) {
        Map<String, String> labels = new HashMap<>();
        try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".properties")) {
            if (in == null) {
                return labels;
            }
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            props.stringPropertyNames().forEach(key -> labels.put(key, props.getProperty(key)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return labels;
    }
}
