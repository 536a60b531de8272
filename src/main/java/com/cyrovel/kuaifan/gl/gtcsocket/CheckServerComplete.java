package com.cyrovel.kuaifan.gl.gtcsocket;

/**
 * Results of {@link ServerManager#checkServer}, called on a background thread: one checkResult
 * per server, in the order of the list, then checkComplete once.
 */
public interface CheckServerComplete {
    void checkResult(boolean result, String key);

    void checkComplete();
}
