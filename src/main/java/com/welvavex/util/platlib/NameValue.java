package com.welvavex.util.platlib;

/**
 * A name and its value, as shown in a popup table row.
 */
public class NameValue {
    public String name;
    public String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
