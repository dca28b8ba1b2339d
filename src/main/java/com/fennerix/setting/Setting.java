package com.fennerix.setting;

/**
 * A program setting: its id in settings.properties and the value used when it is not set there.
 */
public class Setting<T> {
    private final String id;
    private final T defaultValue;

    /**
     * The default's type decides how get converts the file's text; a null default returns the text
     * as is.
     */
    public Setting(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String getId() {
        return id;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
