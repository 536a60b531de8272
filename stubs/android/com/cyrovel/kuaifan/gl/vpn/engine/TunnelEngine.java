/*
 * Stand-in for the native packet-moving tunnel engine that runs on the phone.
 * It moves no packets: it opens a TCP connection to the line server, holds it while running
 * and reports whether the server could be reached. stop() closes the connection.
 */
package com.cyrovel.kuaifan.gl.vpn.engine;

import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class TunnelEngine {

    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * Called on the engine's thread, with the engine that reports.
     */
    public interface Listener {
        void onConnected(TunnelEngine engine);

        void onFailed(TunnelEngine engine, String reason);
    }

    private final VpnService service;
    private final String host;
    private final int port;
    /**
     * The cipher settings of the line. The native engine encrypted the tunnel with them; the
     * stand-in sends nothing, so it only keeps them.
     */
    private final String password;
    private final String method;
    private final Listener listener;
    private volatile SocketChannel channel;
    private volatile boolean running;

    public TunnelEngine(VpnService service, String host, int port, String password, String method,
                        Listener listener) {
        this.service = service;
        this.host = host;
        this.port = port;
        this.password = password;
        this.method = method;
        this.listener = listener;
    }

    /**
     * Connects to the line server on a background thread and keeps the connection open.
     */
    public void start() {
        running = true;
        new Thread(() -> {
            boolean ok;
            String reason = "";
            try {
                channel = SocketChannel.open();
                // The engine's own connection must not be routed into the tunnel.
                service.protect(channel.socket());
                channel.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                ok = true;
            } catch (Exception e) {
                ok = false;
                reason = e.toString();
            }
            if (!running) {
                close();
                return;
            }
            if (ok) {
                listener.onConnected(this);
            } else {
                running = false;
                close();
                listener.onFailed(this, reason);
            }
        }, "TunnelEngine").start();
    }

    public void stop() {
        running = false;
        close();
    }

    private void close() {
        SocketChannel c = channel;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
