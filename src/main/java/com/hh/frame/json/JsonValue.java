package com.hh.frame.json;

/**
 * A parsed JSON value, read as an array or an object.
 */
public class JsonValue {
    private final com.eclipsesource.json.JsonValue value;

    JsonValue(com.eclipsesource.json.JsonValue value) {
        this.value = value;
    }

    public JsonArray asArray() {
        return new JsonArray(value.asArray());
    }

    public JsonObject asObject() {
        return new JsonObject(value.asObject());
    }
}
