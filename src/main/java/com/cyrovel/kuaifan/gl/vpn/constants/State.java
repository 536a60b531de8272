/*
 * Integer codes for the service connection lifecycle, from CONNECTING through STOPPED.
 */
package com.cyrovel.kuaifan.gl.vpn.constants;

public class State {

    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int STOPPING = 3;
    public static final int STOPPED = 4;

    /**
     * STOPPING, STOPPED and any unknown code count as available to start a new connection.
     */
    public static boolean isAvailable(int state) {
        return state != CONNECTED && state != CONNECTING;
    }
}
