// Stand-in for authlib (host): a signed profile property.
package com.mojang.authlib.properties;

public class Property {
    private final String value;

    public Property(String name, String value) {
        this(name, value, null);
    }

    /**
     * The name and signature are dropped here, whereas authlib keeps both.
     */
    public Property(String name, String value, String signature) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
