package com.cyrovel.kuaifan.gl;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.widget.AlertView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import device.Phone;

import static org.junit.Assert.assertNotNull;

/** Runs the app on the phone against the API server stand-in on the configured port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected ApiServer server;
    protected Phone phone;

    @Before
    public void startServer() {
        GTCApplication.IS_LOGIN = false; // a new process: statics outlive Robolectric's app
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

    protected void reach(Class<? extends Activity> cls) {
        assertNotNull(phone.screen(), phone.waitFor(cls, 20_000));
    }

    protected void type(int id, String text) {
        ((TextView) phone.current().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    private long lastTap;

    /** A tap, a second after the last one (the app's click guard drops faster ones). */
    protected void tap(View v) {
        phone.pump(Math.max(0, lastTap + 1001 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        v.performClick();
        phone.pump(50);
    }

    protected void tap(int id) {
        tap(phone.current().findViewById(id));
    }

    /** Taps OK of the alert on screen. */
    protected void ok() {
        Dialog alert = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertView && d.isShowing()) alert = d;
        }
        assertNotNull(phone.screen(), alert);
        tap(alert.findViewById(R.id.widget_alert_ok));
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
