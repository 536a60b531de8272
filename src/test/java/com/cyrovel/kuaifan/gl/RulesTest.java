/*
 * Checks the helpers the account flows rely on: GTCKey encryption of request text, GTCLang lookup
 * and pack switching, the URL models Util.getModel reads from key.allurl, and how AbsModule
 * retries, switches to default URLs and reports. The last test runs real requests from
 * ScheduleFactory against a local ApiServer and closed ports, idling the main looper for the
 * answers.
 */
package com.cyrovel.kuaifan.gl;

import android.app.Application;
import android.os.Looper;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.model.URLModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import apiserver.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account jobs rest on: protocol encoding, language packs, URL list, retries. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void keyEncodesWithTheProtocolKeyAndRejectsUnreadableInput() {
        // A fixed ciphertext for a fixed input pins the key and the mode; a change to either
        // breaks this line.
        assertEquals("5kEchboPP3RU/y3+War7Gg==", GTCKey.encryptParams("{\"a\":1}"));
        // Over 120 characters with Chinese text, long enough that a line-wrapping Base64 encoder
        // would split the output.
        String json = "{\"msg\":\"账号或密码错误\",\"list\":\"" + String.join("", Collections.nCopies(40, "abc")) + "\"}";
        String cipher = GTCKey.encryptParams(json);
        assertFalse(cipher.contains("\n"));
        assertEquals(json, GTCKey.decryptParams(cipher));
        // Each unreadable input, the cut-off ciphertext among them, must give an empty string
        // rather than throw.
        for (String bad : new String[]{null, "", "not base64!", "QUJDRA==", cipher.substring(4)}) {
            assertEquals("", GTCKey.decryptParams(bad));
        }
    }

    @Test
    public void langLooksUpPacksWithFallbacks() throws Exception {
        assertEquals("请输入邮箱账号", GTCLang.getString("lan_b15"));
        // A key missing from the pack comes back as itself.
        assertEquals("lan_zz_missing", GTCLang.getString("lan_zz_missing"));
        // getValWithLanguage maps null and empty to an empty string, a known key to its text and
        // any other text to itself.
        assertEquals("", GTCLang.getValWithLanguage(null));
        assertEquals("", GTCLang.getValWithLanguage(""));
        assertEquals("提示", GTCLang.getValWithLanguage("lan_b2"));
        assertEquals("Line 7", GTCLang.getValWithLanguage("Line 7"));

        // An array so the lambdas can write to it; result[1] is true only when switching to XX
        // reports failure.
        boolean[] result = new boolean[2];
        GTCLang.getInstance().setLang("EN", ok -> result[0] = ok);
        GTCLang.getInstance().setLang("XX", ok -> result[1] = !ok);
        assertTrue(result[0] && result[1]);
        assertEquals("Notice", GTCLang.getString("lan_b2")); // a missing pack keeps the language

        File pack = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lang/CN.txt");
        pack.getParentFile().mkdirs();
        // A downloaded CN pack in files/lang that holds only lan_b2.
        Files.write(pack.toPath(), "{\"lan_b2\":\"新提示\"}".getBytes(StandardCharsets.UTF_8));
        GTCLang.getInstance().init(); // key.lang unset: CN, downloaded pack first
        assertEquals("新提示", GTCLang.getString("lan_b2"));
        // The downloaded pack replaces the bundled one rather than adding to it, so lan_b15 is no
        // longer found.
        assertEquals("lan_b15", GTCLang.getString("lan_b15"));
    }

    @Test
    public void modelsComeFromTheCachedList() {
        // With no key.allurl stored, geturl comes from the configured local address and ulogin has
        // no model.
        assertTrue(Util.getModel("geturl").getUrl().matches("http://127\\.0\\.0\\.1:\\d+/api/geturl"));
        assertNull(Util.getModel("ulogin"));
        SPUtil.putString("key.allurl", "{\"a\":{\"url\":\"u1,u2\",\"timeout\":5,\"retry\":4,\"interval\":300,"
                + "\"default\":\"d1,d2\"},\"b\":{\"url\":\"u3\",\"timeout\":10,\"retry\":3,\"interval\":2000,\"default\":\"\"}}");
        URLModel a = Util.getModel("a");
        assertArrayEquals(new String[]{"u1", "u2"}, a.getUrlArray());
        assertArrayEquals(new String[]{"d1", "d2"}, a.getDefaultArray());
        assertEquals(Arrays.asList(5, 4, 300L), Arrays.asList(a.getTimeout(), a.getRetryCount(), a.getIntervalTime()));
        // An empty default gives a null array, not an empty one.
        assertNull(Util.getModel("b").getDefaultArray());
        assertNull(Util.getModel("c"));
        assertTrue(Util.getModel("geturl").getUrl().endsWith("/api/geturl")); // not in the list: the setting
    }

    /** Records what a module reports. */
    static class Probe extends AbsModule {
        final List<String> reports = Collections.synchronizedList(new ArrayList<>());

        Probe(String key) {
            // init looks the key up in key.allurl; the test reads the result back through
            // getModel.
            init(key);
        }

        @Override
        public void doneSuccess(String json) {
            reports.add("ok");
        }

        @Override
        public void doneFailed(String msg) {
            reports.add("failed " + msg);
        }

        @Override
        public void networkError() {
            reports.add("network");
        }
    }

    private static String dead() throws Exception {
        // Binds a free port and closes it at once, so a request to the returned URL finds nothing
        // listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/api/x";
        }
    }

    private static String entry(String key, String url, String def) {
        // Every entry gets timeout 2, retry 2 and interval 100, so failures come quickly.
        return "\"" + key + "\":{\"url\":\"" + url + "\",\"timeout\":2,\"retry\":2,\"interval\":100,\"default\":\"" + def + "\"}";
    }

    @Test
    public void modulesRetrySwitchToDefaultOnceAndReportOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(0);
        try {
            String live = "http://127.0.0.1:" + server.port() + "/api/geturl";
            // toDefault fails on its URL but has a live default, bothDead has two dead lists and
            // noDefault has no default; unknown has no entry at all.
            SPUtil.putString("key.allurl", "{" + entry("toDefault", dead(), live) + ","
                    + entry("bothDead", dead(), dead()) + "," + entry("noDefault", dead(), "") + "}");
            Probe toDefault = new Probe("toDefault"), bothDead = new Probe("bothDead"),
                    noDefault = new Probe("noDefault"), unknown = new Probe("unknown");
            ThreadGroup schedules = new ThreadGroup("schedules"); // their threads are made in it
            // Threads take the group of the thread that creates them, so the schedules started
            // here can be counted by activeCount.
            Thread starter = new Thread(schedules, () -> {
                for (Probe p : new Probe[]{toDefault, bothDead, noDefault, unknown}) {
                    ScheduleFactory.createSchedule(p);
                }
            });
            starter.start();
            starter.join();
            // Polls until 10 s pass or until 600 ms after the three listed probes have each
            // reported.
            long end = System.currentTimeMillis() + 10_000, quiet = Long.MAX_VALUE;
            while (System.currentTimeMillis() < Math.min(end, quiet)) { // answers come on the main looper
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                if (quiet == Long.MAX_VALUE && !toDefault.reports.isEmpty() && !bothDead.reports.isEmpty()
                        && !noDefault.reports.isEmpty()) {
                    quiet = System.currentTimeMillis() + 600; // then no second report may follow
                }
            }
            assertEquals(Arrays.asList("ok"), toDefault.reports);
            assertTrue(toDefault.getModel().isDefault() && toDefault.getModel().getUrl().equals(live));
            // One report only, with an empty message after a plain connection failure.
            assertEquals(Arrays.asList("failed "), bothDead.reports);
            assertEquals(4, bothDead.getThreadIndex()); // the default list gets twice the retries
            assertEquals(Arrays.asList("failed "), noDefault.reports);
            // noDefault stops at threadIndex 2, the retry count of its only list.
            assertEquals(2, noDefault.getThreadIndex());
            // A key absent from the list reports failure with the url_empty text.
            assertEquals(Arrays.asList("failed " + GTCLang.getString("url_empty")), unknown.reports);
            assertEquals("every schedule has stopped", 0, schedules.activeCount());
        } finally {
            server.stop();
        }
    }
}
