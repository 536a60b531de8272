package com.cyrovel.kuaifan.gl.vpn;

import android.app.Dialog;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.SelectorCountryActivity;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.widget.DotProgressView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** Shared steps of the VPN tests: what a user does on Home (server, phone and login from AppRun). */
abstract class VpnCase extends AppRun {

    /** The device login, then Home once it has settled. */
    HomeActivity login() {
        HomeActivity home = deviceLogin();
        // settled: the service is bound and the ads (the connect tap needs them) have answered
        until("Home settling", 10_000, () -> ((ViewGroup) home.findViewById(R.id.rl_adview)).getChildCount() > 0
                && phone.service(AccelVpnService.class) != null);
        phone.pump(300);
        return home;
    }

    /** Taps at once, without AppRun's wait for the click guard (no VPN step taps a guarded view twice). */
    @Override
    protected void tap(int id) {
        phone.current().findViewById(id).performClick();
        phone.pump(100);
    }

    /** Opens the line list from Home's line box and taps the line named so. */
    void chooseLine(String name) {
        tap(R.id.ll_sele_country);
        tapLine(name);
    }

    /** On the line list, taps the line named so. */
    void tapLine(String name) {
        SelectorCountryActivity selector = phone.waitFor(SelectorCountryActivity.class, 5_000);
        assertNotNull(phone.screen(), selector);
        ListView list = selector.findViewById(R.id.lv_country);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                list.performItemClick(row, i, i);
                phone.pump(200);
                return;
            }
        }
        fail("no line " + name + " in\n" + phone.screen());
    }

    /** Taps the connect circle and waits until Home shows the connection done: 100 % and lan_c6. */
    void connect(HomeActivity home) {
        tap(R.id.rl_connect);
        DotProgressView progress = home.findViewById(R.id.dotProgressView);
        until("connect", 20_000, () -> vpnOn() && progress.getProgress() == 100
                && text(home, R.id.tv_connect).equals(lang("lan_c6")));
    }

    static boolean vpnOn() {
        return SPUtil.getBoolean("key.vpnstate", false);
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String lang(String key) {
        return com.cyrovel.kuaifan.gl.GTCLang.getString(key);
    }

    /** The dialog now showing: checks its title and taps OK. */
    void confirm(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.widget_alert_title)).getText().toString());
        dialog.findViewById(R.id.widget_alert_ok).performClick();
        phone.pump(100);
    }

    /** The routes a VPN builder received, as "address/prefix". */
    static List<String> routes(VpnService.Builder builder) {
        List<String> out = new ArrayList<>();
        for (RouteInfo r : ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes")) {
            out.add(r.getDestination().toString());
        }
        return out;
    }

    static List<LinkAddress> addresses(VpnService.Builder builder) {
        return ReflectionHelpers.getField(builder, "mAddresses");
    }
}
