/*
 * Walks through the VPN screens as a user would, using VpnCase's login, tap, line choice, connect
 * and confirm steps against the server's line servers. Results are checked through Home's texts,
 * the SPUtil keys the app writes, saved profile 1, the VPNBuilder builders and the server's count
 * of open line connections. Changing line or mode while connected must first show a dialog, and
 * disconnects only after it is confirmed. The boot test starts its own Phone instead of logging
 * in.
 */
package com.cyrovel.kuaifan.gl.vpn;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.SelectorCountryActivity;
import com.cyrovel.kuaifan.gl.service.ListenerService;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.constants.VPNBuilder;
import com.cyrovel.kuaifan.gl.vpn.database.Profile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the VPN part, one test each, run as a user runs them on the phone. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest extends VpnCase {

    @Test
    public void homeShowsTheLinePromptTheModesAndTheMenu() {
        HomeActivity home = login();
        // Before any line is chosen, Home shows the prompt text where a line name would go.
        assertEquals("请选择线路", text(home, R.id.tv_start_name));
        assertEquals(lang("lan_w17"), text(home, R.id.tv_global));
        assertEquals(lang("lan_w18"), text(home, R.id.tv_cn));
        // A raw lan_ key here would mean the label was never looked up.
        assertFalse(text(home, R.id.tv_global).startsWith("lan_"));
        tap(R.id.iv_menu);
        // The menu is a PopupWindow, read back through the application's shadow.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(lang("lan_w14"), text(menu.getContentView(), R.id.tv_left7));
    }

    @Test
    public void chooseALineAndChooseAnotherWhileConnected() throws Exception {
        HomeActivity home = login();
        tap(R.id.ll_sele_country);
        ListView list = phone.waitFor(SelectorCountryActivity.class, 5_000).findViewById(R.id.lv_country);
        List<String> names = new ArrayList<>();
        List<Boolean> free = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.tv_name));
            free.add(list.getChildAt(i).findViewById(R.id.iv_free).getVisibility() == View.VISIBLE);
        }
        assertEquals(Arrays.asList("Global", "Hong Kong", "Japan", "United States"), names);
        // Only Global shows the free mark.
        assertEquals(Arrays.asList(true, false, false, false), free);
        tapLine("Global");
        phone.waitFor(HomeActivity.class, 2_000);
        assertEquals("Global", text(home, R.id.tv_start_name));
        // key.xianluid holds the line's id and key.sort its row in the list: Global is id 20 at
        // row 0.
        assertEquals("20", SPUtil.getString("key.xianluid"));
        assertEquals(0, SPUtil.getInt("key.sort", -1));
        JSONArray servers = new JSONArray(SPUtil.getString("key.lineList"));
        // The stored server list carries the server's real ports in the server's order.
        assertEquals(server.linePorts().get(1).intValue(), servers.getJSONObject(1).getInt("port"));

        connect(home);
        chooseLine("Hong Kong");
        // Still on after the tap, because the switch waits for the dialog.
        assertTrue("asks before it disconnects", vpnOn());
        confirm(lang("lan_d18"));
        // A connection count of 0 shows the tunnel to the line server was closed, not only the
        // flag cleared.
        until("disconnect", 10_000, () -> !vpnOn() && server.lineConnections() == 0);
        phone.waitFor(HomeActivity.class, 2_000);
        assertEquals("Hong Kong", text(home, R.id.tv_start_name));
        assertEquals("21", SPUtil.getString("key.xianluid"));
        assertEquals("Hong Kong", SPUtil.getString("key.countryname"));
        // Hong Kong is row 1, id 21.
        assertEquals(1, SPUtil.getInt("key.sort", -1));
    }

    @Test
    public void connectWithAFreeLineAndDisconnect() {
        HomeActivity home = login();
        tap(R.id.rl_connect); // no line yet: the list opens
        tapLine("Hong Kong");
        phone.waitFor(HomeActivity.class, 2_000);
        tap(R.id.rl_connect); // a VIP line, the user is not VIP
        // Long enough for a refusal to show; the line server must still see no connection.
        phone.pump(2_500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(vpnOn());
        assertEquals(0, server.lineConnections());
        confirm(lang("lan_a31"));

        chooseLine("Global");
        connect(home);
        assertEquals(1, server.lineConnections());
        // Profile 1 is filled on connect with the line server's host, one of Global's two ports,
        // and the user's own stored password and user id.
        Profile profile = GTCInit.getProfileManager().getProfile(1);
        assertEquals("127.0.0.1", profile.host);
        assertTrue(server.linePorts().subList(0, 2).contains(profile.remotePort));
        assertEquals(SPUtil.getString("key.password"), profile.password);
        assertEquals(SPUtil.getString("key.userid"), profile.uid);
        assertFalse(profile.uid.isEmpty());

        // Tapping the circle while connected disconnects, and the label returns to lan_c4.
        tap(R.id.rl_connect);
        until("disconnect", 10_000, () -> !vpnOn() && server.lineConnections() == 0
                && text(home, R.id.tv_connect).equals(lang("lan_c4")));
    }

    @Test
    public void modeSwitchPicksTheRoutesAndAsksWhileConnected() {
        HomeActivity home = login();
        chooseLine("Global");
        // The mode key starts at 1 and the switch sets it to 2, which the connect below turns into
        // the global route.
        assertEquals(1, SPUtil.getInt("key.raoxingmdoe", 1));
        tap(R.id.fl_sw);
        assertEquals(2, SPUtil.getInt("key.raoxingmdoe", 1));
        connect(home);
        assertEquals("global", GTCInit.getProfileManager().getProfile(1).route);
        assertEquals(Collections.singletonList("0.0.0.0/0"), routes(VPNBuilder.globalBuilder));
        assertFalse(addresses(VPNBuilder.globalBuilder).isEmpty());
        assertTrue(addresses(VPNBuilder.cnBuilder).isEmpty());

        // Switching back while connected asks first; the mode returns to 1 only after the confirm
        // and the disconnect.
        tap(R.id.fl_sw);
        assertTrue("asks before it disconnects", vpnOn());
        confirm("系统提示");
        until("disconnect", 10_000, () -> !vpnOn() && server.lineConnections() == 0);
        assertEquals(1, SPUtil.getInt("key.raoxingmdoe", 1));
    }

    @Test
    public void freeTimeOnceThenRefused() {
        HomeActivity home = login();
        // Free time is not yet taken and the user is not VIP.
        assertEquals("0", SPUtil.getString("key.receive"));
        assertFalse(SPUtil.getBoolean("key.isvip", false));
        String expire = SPUtil.getString("key.expire");
        tap(R.id.bt_login);
        // getfree, then the user info again: the new expiry and VIP come from getuserinfo
        until("free days", 10_000, () -> SPUtil.getBoolean("key.isvip", false)
                && text(home, R.id.bt_login).equals(lang("lan_c13")));
        assertEquals("1", SPUtil.getString("key.receive"));
        // The expiry changed, read back from the refreshed user info.
        assertFalse(expire.equals(SPUtil.getString("key.expire")));

        int toasts = ShadowToast.shownToastCount();
        // key.receive is now 1, so this tap is refused without a request.
        tap(R.id.bt_login);
        phone.pump(1_500);
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // no request, so no answer's toast
        assertEquals(lang("lan_c3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheServiceWhenTheVpnWasOn() {
        // A fresh phone with no login stands for the device after a restart.
        phone = Phone.start();
        // left from before the restart: consent given, profile 1 on a line server
        ShadowVpnService.setPrepareResult(null);
        Profile profile = GTCInit.getProfileManager().getProfile(1);
        profile.host = "127.0.0.1";
        profile.remotePort = server.linePorts().get(0);
        GTCInit.getProfileManager().updateProfile(profile);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

        RuntimeEnvironment.getApplication().sendBroadcast(boot); // the VPN was off
        phone.pump(1_000);
        // With key.vpnstate false, the boot broadcast leaves the service unstarted.
        assertNull(phone.service(AccelVpnService.class));

        // With the flag on, the same broadcast starts the service, which connects to the saved
        // profile's server.
        SPUtil.putBoolean("key.vpnstate", true);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        until("service connected", 10_000, () -> phone.service(AccelVpnService.class) != null
                && server.lineConnections() == 1);
    }

    @Test
    public void listenerServiceRunsInTheForegroundAfterTheLogin() {
        login();
        // The login started this service; the test did not.
        ListenerService service = phone.service(ListenerService.class);
        assertNotNull(service);
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());
    }
}
