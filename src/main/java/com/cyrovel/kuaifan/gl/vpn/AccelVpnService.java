/*
 * Runs the tunnel as a foreground VPN service. Every start command refreshes the notification and,
 * when the state allows a start, loads the profile saved under key.profileid, builds the VPN
 * interface and starts a TunnelEngine. Engine callbacks are posted to the main thread and ignored
 * unless they come from the current engine. stopRunner releases the engine and interface, marks
 * the state stopped and ends the service, while onDestroy only releases.
 */
package com.cyrovel.kuaifan.gl.vpn;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.utils.ILog;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.constants.Action;
import com.cyrovel.kuaifan.gl.vpn.constants.State;
import com.cyrovel.kuaifan.gl.vpn.constants.VPNBuilder;
import com.cyrovel.kuaifan.gl.vpn.database.Profile;
import com.cyrovel.kuaifan.gl.vpn.engine.TunnelEngine;
import com.cyrovel.kuaifan.gl.vpn.utils.Utils;

import java.io.IOException;

/**
 * The VPN. Each start command connects with the saved profile (see
 * {@link AbsHomeActivity.Preferences}); a client that binds with {@link Action#SERVICE} gets a
 * {@link VpnBinder} to follow the {@link State} and to stop.
 */
public class AccelVpnService extends VpnService {

    private static final String TAG = "AccelVpnService";
    /**
     * When no id has been saved, startRunner falls back to profile id 1.
     */
    static final String KEY_PROFILE_ID = "key.profileid";
    private static final String CHANNEL_ID = "vpn_service";
    private static final int NOTIFY_ID = 1;

    /**
     * Comma list of the URLs that IWhite stores in key.whitelist; Home sets it before each start.
     */
    public static String WHITE_LIST = "";

    /**
     * Told each state change, on the main thread.
     */
    public interface StateCallback {
        void stateChanged(int state);
    }

    /**
     * What a bound activity uses.
     */
    public class VpnBinder extends Binder {
        public int getState() {
            return state;
        }

        public void setCallback(StateCallback stateCallback) {
            callback = stateCallback;
        }

        public void stop() {
            stopRunner();
        }
    }

    private final VpnBinder binder = new VpnBinder();
    /**
     * Engine callbacks may arrive on other threads; posting through this handler moves state
     * changes onto the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one callback is held; setCallback replaces it and null clears it.
     */
    private StateCallback callback;
    private int state = State.STOPPED;
    private ParcelFileDescriptor vpnInterface;
    private TunnelEngine engine;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && Action.SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The text is chosen from the state before this command, so a first start shows "lan_a52"
        // until onConnected swaps in "lan_c6".
        String text = GTCLang.getString(state == State.CONNECTED ? "lan_c6" : "lan_a52");
        startForeground(NOTIFY_ID, Utils.notification(this, CHANNEL_ID, text));
        // In other states only the notification is refreshed.
        if (State.isAvailable(state)) {
            startRunner();
        }
        return START_NOT_STICKY;
    }

    private void startRunner() {
        // A missing profile stops the service right away, leaving the state STOPPED and removing
        // the notification.
        Profile profile = GTCInit.getProfileManager().getProfile(SPUtil.getInt(KEY_PROFILE_ID, 1));
        if (profile == null) {
            stopRunner();
            return;
        }
        changeState(State.CONNECTING);
        // Fresh builders for this service, holding the routes of both modes.
        VPNBuilder.cnBuilder = null;
        VPNBuilder.globalBuilder = null;
        VPNBuilder.createBuilder(this);
        // Any route other than "cn", compared ignoring case, uses the global builder.
        Builder builder = "cn".equalsIgnoreCase(profile.route) ? VPNBuilder.cnBuilder : VPNBuilder.globalBuilder;
        builder.setSession(profile.name)
                .setMtu(1500)
                .addAddress("26.26.26.1", 24);
        // Null where the host hands out no interface: the engine then runs without one.
        vpnInterface = builder.establish();

        engine = new TunnelEngine(this, profile.host, profile.remotePort,
                profile.password, profile.method, new TunnelEngine.Listener() {
            @Override
            public void onConnected(TunnelEngine source) {
                handler.post(() -> {
                    // engine == source drops callbacks from an engine that was replaced or
                    // released, since release sets engine to null. The CONNECTING check keeps a
                    // repeated onConnected from notifying again.
                    if (engine == source && state == State.CONNECTING) {
                        changeState(State.CONNECTED);
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        manager.notify(NOTIFY_ID, Utils.notification(AccelVpnService.this, CHANNEL_ID,
                                GTCLang.getString("lan_c6")));
                    }
                });
            }

            @Override
            public void onFailed(TunnelEngine source, String reason) {
                ILog.e(TAG, "engine failed: " + reason);
                handler.post(() -> {
                    if (engine == source) {
                        // Only the current engine's failure stops the service; a failure from a
                        // released engine is just logged.
                        stopRunner();
                    }
                });
            }
        });
        engine.start();
    }

    private void stopRunner() {
        // Releasing first means the callback hears STOPPED only after the engine and interface are
        // closed.
        release();
        changeState(State.STOPPED);
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each part is nulled after closing, so a second call, such as onDestroy after stopRunner,
     * does nothing.
     */
    private void release() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vpnInterface = null;
        }
    }

    private void changeState(int newState) {
        state = newState;
        // Stores true only for CONNECTED; every other state writes false.
        SPUtil.putBoolean("key.vpnstate", newState == State.CONNECTED);
        if (callback != null) {
            callback.stateChanged(newState);
        }
    }

    @Override
    public void onRevoke() {
        // When the system revokes the VPN, the service stops the same way as after an engine
        // failure.
        stopRunner();
    }

    @Override
    public void onDestroy() {
        release();
        // Skips a second STOPPED report to the callback when stopRunner already ran.
        if (state != State.STOPPED) {
            changeState(State.STOPPED);
        }
        super.onDestroy();
    }
}
