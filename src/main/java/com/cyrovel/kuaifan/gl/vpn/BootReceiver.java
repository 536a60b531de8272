/*
 * Starts the proxy service through Utils.startSsService on any broadcast delivered to it, without
 * checking the intent's action. It also reads and toggles this receiver's enabled state in the
 * package manager, which decides whether the system delivers broadcasts to it at all.
 */
package com.cyrovel.kuaifan.gl.vpn;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrovel.kuaifan.gl.vpn.utils.Utils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.startSsService(context);
    }

    /**
     * Returns true only for the explicit ENABLED state. The default, manifest-declared state
     * counts as false here.
     */
    public boolean getEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, BootReceiver.class);
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED ==
                pm.getComponentEnabledSetting(cn);
    }

    /**
     * DONT_KILL_APP keeps the app's running process alive while the component state changes.
     */
    public void setEnabled(Context context, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, BootReceiver.class);
        pm.setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
