package com.cyrovel.kuaifan.gl.gtcsocket;

/**
 * A server to check: its address and port, and the key that the result is reported under.
 */
public class CKServer {
    public String address;
    public int port;
    public String key;
}
