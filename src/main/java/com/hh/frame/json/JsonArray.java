/*
 * Wraps a minimal-json array and hands out each element, read by index, as a JsonValue.
 */
package com.hh.frame.json;

public class JsonArray {
    private final com.eclipsesource.json.JsonArray array;

    JsonArray(com.eclipsesource.json.JsonArray array) {
        this.array = array;
    }

    public JsonValue get(int index) {
        return new JsonValue(array.get(index));
    }
}
