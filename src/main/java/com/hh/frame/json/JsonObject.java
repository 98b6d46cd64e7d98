package com.hh.frame.json;

public class JsonObject {
    private final com.eclipsesource.json.JsonObject object;

    public JsonObject() {
        this(new com.eclipsesource.json.JsonObject());
    }

    JsonObject(com.eclipsesource.json.JsonObject object) {
        this.object = object;
    }

    public JsonObject add(String name, String value) {
        object.add(name, value);
        return this;
    }

    /**
     * The member's text: a string as it is, a number or other value as JSON writes it, null when
     * the member is missing or null.
     */
    public String getString(String name) {
        com.eclipsesource.json.JsonValue value = object.get(name);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isString() ? value.asString() : value.toString();
    }
}
