package com.obletix.client.script.runtime;

import java.util.List;

/**
 * Describes a parameter of a script method: a free value of a given type, or one of a list of
 * choices, with an optional default.
 */
public class ScriptMethodParameter {

    public enum Type {
        String,
        Integer
    }

    public final String name;
    public final Type type;
    public final List<String> choices;
    public final String defaultValue;

    public ScriptMethodParameter(String name, Type type) {
        // A null default means the parameter has no default value.
        this(name, type, (String) null);
    }

    public ScriptMethodParameter(String name, Type type, String defaultValue) {
        // Free-value parameters have null choices.
        this(name, type, null, defaultValue);
    }

    public ScriptMethodParameter(String name, List<String> choices) {
        this(name, choices, null);
    }

    public ScriptMethodParameter(String name, List<String> choices, String defaultValue) {
        // A choice parameter is always of type String, whatever its choices look like.
        this(name, Type.String, choices, defaultValue);
    }

    private ScriptMethodParameter(String name, Type type, List<String> choices, String defaultValue) {
        this.name = name;
        this.type = type;
        this.choices = choices;
        this.defaultValue = defaultValue;
    }
}
