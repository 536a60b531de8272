/*
 * IUtils.getModel fills it with the first trimmed address of a key and that key's timeout; the
 * fields stay null and 0 until set.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.model;

/**
 * Address and timeout (seconds) of one chat endpoint.
 */
public class URLModel {

    private String url;
    private int timeout;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
