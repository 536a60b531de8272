package com.cyrovel.kuaifan.gl;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.cscenter.db.DbUtil;
import com.cyrovel.kuaifan.gl.widget.AlertView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import device.Phone;

import static com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener.MIN_CLICK_DELAY_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app on the phone against the API server stand-in on the configured port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected ApiServer server;
    protected Phone phone;

    @Before
    public void startServer() {
        // a new process: statics outlive Robolectric's app, database and screens
        GTCApplication.IS_LOGIN = false;
        ReflectionHelpers.setStaticField(DbUtil.class, "sMessageHelper", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        server = ApiServer.start(ApiServer.configuredPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app and waits for the screen {@code cls}. */
    protected void startAt(Class<? extends Activity> cls) {
        phone = Phone.start();
        reach(cls);
    }

    protected <T extends Activity> T reach(Class<T> cls) {
        T screen = phone.waitFor(cls, 20_000);
        assertNotNull(phone.screen(), screen);
        return screen;
    }

    /** A fresh install: the splash, then the device login, then Home. */
    protected HomeActivity deviceLogin() {
        startAt(QuitLoginActivity.class);
        tap(R.id.bt_login_device);
        return reach(HomeActivity.class);
    }

    /** Pumps the phone (without one, the main looper) until the condition holds; fails with the screen after ms. */
    protected void until(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " did not happen" + (phone == null ? "" : "; screen:\n" + phone.screen()));
            }
            if (phone != null) {
                phone.pump(50);
            } else {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    protected void type(int id, String text) {
        ((TextView) phone.current().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private long lastTap;

    /**
     * A tap more than a second after the last one on the wall clock, which the app's click guard
     * reads when a click reaches it; the last tap's time is read after its click, never before the
     * guard's own reading, so the guard never drops a tap.
     */
    protected void tap(View v) {
        while (System.currentTimeMillis() - lastTap <= MIN_CLICK_DELAY_TIME) {
            phone.pump(20);
        }
        v.performClick();
        lastTap = System.currentTimeMillis();
        phone.pump(50);
    }

    protected void tap(int id) {
        tap(phone.current().findViewById(id));
    }

    /** For each step: types its texts into the fields, taps the button and expects its last text as the toast. */
    protected void checks(int button, int[] fields, String[][] steps) {
        for (String[] s : steps) {
            for (int i = 0; i < fields.length; i++) {
                type(fields[i], s[i]);
            }
            int n = ShadowToast.shownToastCount();
            tap(button);
            assertEquals(s[fields.length], nextToast(n));
        }
    }

    /** Taps an entry of the Home side menu. */
    protected void menu(int id) {
        tap(R.id.iv_menu);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    /** The alert on screen. */
    private Dialog alert() {
        Dialog alert = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertView && d.isShowing()) alert = d;
        }
        assertNotNull(phone.screen(), alert);
        return alert;
    }

    /** Taps OK of the alert on screen. */
    protected void ok() {
        tap(alert().findViewById(R.id.widget_alert_ok));
    }

    /** Taps the cancel button of the alert on screen, which must read {@code label}. */
    protected void cancel(String label) {
        View cancel = alert().findViewById(R.id.widget_alert_cancel);
        assertEquals(label, ((TextView) cancel).getText().toString());
        tap(cancel);
    }

    /** The text of the next toast, waiting for the answer of a request if need be. */
    protected String nextToast(int before) {
        for (long end = System.currentTimeMillis() + 15_000;
             ShadowToast.shownToastCount() == before && System.currentTimeMillis() < end; ) {
            phone.pump(50);
        }
        return ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null;
    }
}
