package com.cyrovel.kuaifan.gl.vpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.SuperHomeActivity;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.constants.Action;
import com.cyrovel.kuaifan.gl.vpn.constants.State;
import com.cyrovel.kuaifan.gl.vpn.database.Profile;
import com.cyrovel.kuaifan.gl.widget.AlertView;

/**
 * Home screen base that drives the VPN: it binds {@link AccelVpnService} while alive and passes
 * its states to {@link #initStatus(int)} as 0 stopped, 1 connected, 3 connecting.
 */
public abstract class AbsHomeActivity extends SuperHomeActivity {

    /**
     * Request code of the VPN consent; the subclass handles its result in onActivityResult.
     */
    private static final int REQUEST_CONNECT = 1;

    protected AlertView alertDialog;
    /**
     * The bound service; null until bound.
     */
    protected AccelVpnService.VpnBinder bgService;
    protected final Preferences preferences = new Preferences();

    /**
     * Saves the profile that the service loads on its next start.
     */
    public static class Preferences {
        public void setProfile(Profile profile) {
            GTCInit.getProfileManager().updateProfile(profile);
            SPUtil.putInt(AccelVpnService.KEY_PROFILE_ID, profile.id);
        }
    }

    private final AccelVpnService.StateCallback stateCallback = state -> {
        switch (state) {
            case State.CONNECTING:
                initStatus(3);
                break;
            case State.CONNECTED:
                changeSwitch(true);
                initStatus(1);
                break;
            case State.STOPPED:
                changeSwitch(true);
                initStatus(0);
                break;
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bgService = (AccelVpnService.VpnBinder) service;
            bgService.setCallback(stateCallback);
            stateCallback.stateChanged(bgService.getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertDialog = new AlertView(this);
        alertDialog.setTitle(GTCLang.getString("lan_b2"));
        Intent intent = new Intent(this, AccelVpnService.class);
        intent.setAction(Action.SERVICE);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bgService != null) {
            bgService.setCallback(null);
            bgService = null;
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Asks for the VPN consent; when none is needed it goes on as if it had been given.
     */
    protected void prepareStartService() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CONNECT);
        } else {
            onActivityResult(REQUEST_CONNECT, RESULT_OK, null);
        }
    }

    /**
     * Starts the service, which connects with the saved profile.
     */
    protected void serviceLoad() {
        startService(new Intent(this, AccelVpnService.class));
    }

    protected void serviceStop() {
        if (bgService != null) {
            bgService.stop();
        }
    }

    /**
     * The user refused the consent: nothing was started, so the mode switch is free again.
     */
    protected void cancelStart() {
        changeSwitch(true);
    }

    /**
     * Enables or disables the mode switch.
     */
    protected void changeSwitch(boolean enable) {
        findViewById(R.id.fl_sw).setEnabled(enable);
    }

    protected abstract void initStatus(int status);

    /**
     * Called to connect: fills the profile and then calls {@link #prepareStartService()}.
     */
    protected abstract void setProfile();
}
