/*
 * Probes servers with plain TCP connects: checkServer starts one background thread, which submits
 * a connect per server to a cached pool so they run in parallel, then waits on the results in list
 * order and reports each through the callback. Call init before checkServer, since the callback is
 * read once when a check starts.
 */
package com.cyrovel.kuaifan.gl.gtcsocket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks whether servers accept a TCP connection. The servers of one call are tried at the same
 * time off the UI thread; the results go to the {@link CheckServerComplete} given to init.
 */
public class ServerManager {

    /**
     * Connect timeout in milliseconds, so a server that never answers is reported false after
     * about three seconds.
     */
    private static final int TIMEOUT = 3000;
    private CheckServerComplete complete;

    public void init(CheckServerComplete complete) {
        this.complete = complete;
    }

    public void checkServer(List<CKServer> servers) {
        CheckServerComplete callBack = complete;
        new Thread(() -> {
            ExecutorService executor = Executors.newCachedThreadPool();
            List<Future<Boolean>> results = new ArrayList<>();
            for (CKServer server : servers) {
                results.add(executor.submit(() -> connect(server)));
            }
            executor.shutdown();
            // get blocks in list order, so a slow first server holds back the reports of later
            // ones; a failed or interrupted wait counts as false.
            for (int i = 0; i < servers.size(); i++) {
                boolean ok;
                try {
                    ok = results.get(i).get();
                } catch (Exception e) {
                    ok = false;
                }
                callBack.checkResult(ok, servers.get(i).key);
            }
            callBack.checkComplete();
        }).start();
    }

    private static boolean connect(CKServer server) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.address, server.port), TIMEOUT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
