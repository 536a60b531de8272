/*
 * Mutable state for one request: a URL, timeout and retry settings, a list of candidate URLs with
 * a fallback default list, and progress counters. returnNum and currentNum only grow through their
 * no-argument setters. reset is the only way back: it switches to the default list and zeroes
 * currentNum.
 */
package com.cyrovel.kuaifan.gl.model;

public class URLModel {

    private String url;
    private int timeout;
    private int refreshTime;
    private int retryCount;
    private long intervalTime;
    /**
     * The three boolean flags start false; only setDefault or reset makes isDefault true.
     */
    private boolean isPublic = false;
    private int whatRequest;
    private String[] urlArray;
    private String[] defaultArray;
    private int returnNum = 0;
    private int currentNum = 0;
    private boolean result = false;
    private String key = "";
    private boolean isDefault = false;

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

    public int getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(int refreshTime) {
        this.refreshTime = refreshTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }

    public int getWhatRequest() {
        return whatRequest;
    }

    public void setWhatRequest(int whatRequest) {
        this.whatRequest = whatRequest;
    }

    public int getReturnNum() {
        return returnNum;
    }

    /**
     * Takes no value and only adds one to returnNum.
     */
    public void setReturnNum() {
        this.returnNum++;
    }

    public int getCurrentNum() {
        return currentNum;
    }

    /**
     * Takes no value and adds one; nothing but reset lowers it.
     */
    public void setCurrentNum() {
        this.currentNum++;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String[] getUrlArray() {
        return urlArray;
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show here.
     */
    public void setUrlArray(String[] urlArray) {
        this.urlArray = urlArray;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String[] getDefaultArray() {
        return defaultArray;
    }

    public void setDefaultArray(String[] defaultArray) {
        this.defaultArray = defaultArray;
    }

    /**
     * Switches to the default list and doubles retryCount, e.g. 3 becomes 6. Each call doubles
     * again, and returnNum is left unchanged.
     */
    public void reset() {
        result = false;
        setDefault(true);
        // A retryCount of 0 stays 0, and repeated doubling overflows int into a negative number,
        // e.g. starting from 3 it turns negative on the 30th call.
        retryCount *= 2;
        // urlArray and defaultArray now point to the same array, so writes through either are seen
        // by both.
        setUrlArray(getDefaultArray());
        currentNum = 0;
    }
}
