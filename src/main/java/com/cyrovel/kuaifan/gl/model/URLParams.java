package com.cyrovel.kuaifan.gl.model;

/**
 * Key/value pair whose setters return this, so calls can be chained.
 */
public class URLParams {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public URLParams setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public URLParams setValue(String value) {
        this.value = value;
        return this;
    }
}
