/* Stand-in for the phone's service manager (a Robolectric shadow of ContextImpl). */
package device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part (Robolectric, not the app): while a {@link Phone} runs, the app's own services are
 * started, stopped, bound and unbound by that phone, as the system does on a device. Robolectric
 * by itself only records those calls (and hands a bound connection a null binder). Without a
 * running phone everything is Robolectric's default.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName recorded = super.startService(service);
        ComponentName started = Phone.active == null ? null : Phone.active.startService(service);
        return started != null ? started : recorded;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        super.startForegroundService(service);
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean recorded = super.stopService(service);
        return Phone.active != null && Phone.active.stopService(service) || recorded;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (Phone.active != null && Phone.active.bindService(service, conn)) {
            return true;
        }
        return super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (Phone.active == null || !Phone.active.unbindService(conn)) {
            super.unbindService(conn);
        }
    }

    /** Each test starts without a phone. */
    @Resetter
    public static void reset() {
        Phone.active = null;
    }
}
