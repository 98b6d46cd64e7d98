package com.hh.frame.json;

/**
 * Reads JSON text; the parsing is handed on to minimal-json.
 */
public class Json {

    public static JsonValue parse(String text) {
        return new JsonValue(com.eclipsesource.json.Json.parse(text));
    }
}
