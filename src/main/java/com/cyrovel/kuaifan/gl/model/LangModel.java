/*
 * Holds one language entry as a display name and a key, with plain accessors and no checks, so
 * either field may be null.
 */
package com.cyrovel.kuaifan.gl.model;

/**
 * One language of lang/config.txt.
 */
public class LangModel {

    private String langName;
    private String langKey;

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }

    public String getLangKey() {
        return langKey;
    }

    public void setLangKey(String langKey) {
        this.langKey = langKey;
    }
}
