/*
 * Checks the rules under the VPN jobs one at a time. These cover ServerManager's reachability
 * check, AccelVpnService's state sequence and routes when driven directly through a
 * ServiceController, connecting when Home got no ads, and a VIP line after free days. Refused
 * ports come from ServerSockets that are opened and closed at once, so nothing listens there.
 */
package com.cyrovel.kuaifan.gl.vpn;

import android.content.Intent;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.gtcsocket.CKServer;
import com.cyrovel.kuaifan.gl.gtcsocket.CheckServerComplete;
import com.cyrovel.kuaifan.gl.gtcsocket.ServerManager;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.constants.Action;
import com.cyrovel.kuaifan.gl.vpn.constants.State;
import com.cyrovel.kuaifan.gl.vpn.constants.VPNBuilder;
import com.cyrovel.kuaifan.gl.vpn.database.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the VPN jobs rest on: server checks, the service's states, routes by mode, the VIP gate. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest extends VpnCase {

    @Test
    public void serverCheckReportsEachServerThenCompletes() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // An array, so the callback can hand its thread back to the test.
        Thread[] reporter = new Thread[1];
        ServerManager manager = new ServerManager();
        manager.init(new CheckServerComplete() {
            @Override
            public void checkResult(boolean result, String key) {
                events.add(key + "=" + result);
            }

            @Override
            public void checkComplete() {
                events.add("complete");
                reporter[0] = Thread.currentThread();
                done.countDown();
            }
        });
        int refused;
        // Binds a free port and then closes it, leaving a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        // This socket stays open for the whole check, so the connect to a is accepted.
        try (ServerSocket up = new ServerSocket(0)) {
            manager.checkServer(Arrays.asList(ck("a", up.getLocalPort()), ck("b", refused)));
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        // Gives any event after complete time to arrive, so the exact list below also catches
        // extras.
        Thread.sleep(100);
        // One result per server in list order, then complete exactly once.
        assertEquals(Arrays.asList("a=true", "b=false", "complete"), events);
        assertNotSame(Thread.currentThread(), reporter[0]); // off the caller's thread
    }

    private static CKServer ck(String key, int port) {
        CKServer s = new CKServer();
        s.address = "127.0.0.1";
        s.key = key;
        s.port = port;
        return s;
    }

    @Test
    public void serviceStopsOnARefusedServerAndConnectsWithCnRoutesUntilRevoked() throws Exception {
        Profile profile = GTCInit.getProfileManager().getProfile(1);
        profile.host = "127.0.0.1";
        try (ServerSocket closed = new ServerSocket(0)) {
            profile.remotePort = closed.getLocalPort();
        }
        // CN mode, checked below against the cn_route_1 resource.
        profile.route = "CN";
        GTCInit.getProfileManager().updateProfile(profile);
        ServiceController<AccelVpnService> controller = Robolectric.buildService(AccelVpnService.class).create();
        // The binder from onBind is the channel through which the service reports its states.
        AccelVpnService.VpnBinder binder = (AccelVpnService.VpnBinder) controller.get()
                .onBind(new Intent(Action.SERVICE));
        List<Integer> states = new ArrayList<>();
        binder.setCallback(states::add);

        // The first start goes to the refused port.
        controller.startCommand(0, 1);
        until("stop on refusal", 10_000, () -> states.contains(State.STOPPED));
        // Exactly CONNECTING then STOPPED: the service gives up, stops itself and leaves the VPN
        // flag off.
        assertEquals(Arrays.asList(State.CONNECTING, State.STOPPED), states);
        assertFalse(vpnOn());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        profile.remotePort = server.linePorts().get(0);
        GTCInit.getProfileManager().updateProfile(profile);
        states.clear();
        // The same service instance gets a second start id, now aimed at a live line server.
        controller.startCommand(0, 2);
        until("connect", 10_000, () -> binder.getState() == State.CONNECTED && server.lineConnections() == 1);
        assertEquals(Arrays.asList(State.CONNECTING, State.CONNECTED), states);
        assertTrue(vpnOn());
        List<String> cn = Arrays.asList(GTCInit.getContext().getResources().getStringArray(R.array.cn_route_1));
        // CN mode puts the resource's route list on the cn builder, and the global builder gets no
        // addresses.
        assertEquals(cn, routes(VPNBuilder.cnBuilder));
        assertEquals("26.26.26.1/24", addresses(VPNBuilder.cnBuilder).get(0).toString());
        assertTrue(addresses(VPNBuilder.globalBuilder).isEmpty());

        controller.get().onRevoke();
        // onRevoke sets STOPPED and clears the flag before it returns; the line connection closes
        // afterwards.
        assertEquals(State.STOPPED, binder.getState());
        assertFalse(vpnOn());
        until("line closed", 10_000, () -> server.lineConnections() == 0);
    }

    @Test
    public void connectsWhenTheConnectAdIsOnButHomeGotNoAds() {
        // Starts at the login screen so the ad switches arrive before Home opens.
        startAt(QuitLoginActivity.class);
        until("the ad switches", 10_000, () -> SPUtil.getString("key.advindexconn").equals("1"));
        // Home's ad request now fails, so VpnCase.login cannot be used, since it waits for ads.
        server.setFail("adv", true);
        tap(R.id.bt_login_device);
        HomeActivity home = reach(HomeActivity.class);
        // Waits only for the bound service, the part of login() that still applies here.
        until("service bound", 10_000, () -> phone.service(AccelVpnService.class) != null);
        chooseLine("Global");
        connect(home);
        assertEquals(1, server.lineConnections());
    }

    @Test
    public void aVipLineConnectsOnceTheUserIsVip() {
        HomeActivity home = login();
        tap(R.id.bt_login); // free days make the user VIP
        until("VIP", 10_000, () -> SPUtil.getBoolean("key.isvip", false));
        chooseLine("Japan");
        connect(home);
        assertEquals(1, server.lineConnections());
        // The profile's port must be the server's fifth or sixth line port, the pair this test
        // expects for Japan.
        assertNotEquals(-1, server.linePorts().subList(4, 6).indexOf(GTCInit.getProfileManager().getProfile(1).remotePort));
    }
}
