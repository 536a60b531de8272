/*
 * Checks the app's background download and lookup modules against the test server: language packs,
 * route lists, line lists, location, app list, account binding and line pings. Some run as Home or
 * the login screen starts them. Others are built here and passed to ScheduleFactory.createSchedule
 * as their callers do, or are called directly. Callbacks record plain strings in the shared
 * results list, and each test polls that list, files under the app's files dir and SPUtil keys
 * with until. Served zips with escaping entry names, repeated md5s and a truncated pack check the
 * download rules.
 */
package com.cyrovel.kuaifan.gl.http;

import android.content.Context;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.http.anapps.IAnapps;
import com.cyrovel.kuaifan.gl.http.bindusername.BindUserNameCallBack;
import com.cyrovel.kuaifan.gl.http.bindusername.IBindUserName;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.lang.ILang;
import com.cyrovel.kuaifan.gl.http.lang.LangCallBack;
import com.cyrovel.kuaifan.gl.http.location.ILocation;
import com.cyrovel.kuaifan.gl.http.route.IRoute;
import com.cyrovel.kuaifan.gl.http.xianlu.ILine;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The background modules, scheduled as the app schedules them, and the rules of their downloads. */
public class ModulesTest extends AppRun {

    /**
     * This is Robolectric's application; the modules write their packs under its files dir.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    /**
     * Synchronized because callbacks add to it while until reads it from the test thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private final LangCallBack langCallBack = new LangCallBack() {
        @Override
        public void langResult(boolean isUpgrade) {
            // isUpgrade is false when the pack's md5 matches the stored one, so "lang false" marks
            // a skipped download.
            results.add("lang " + isUpgrade);
        }

        @Override
        public void requestFailed(String msg) {
            results.add("lang failed");
        }
    };

    private final ILine.LineCallBack lineCallBack = new ILine.LineCallBack() {
        @Override
        public void pullResult(boolean success) {
            results.add("line " + success);
        }

        @Override
        public void requestErr(int code) {
            results.add("line err " + code);
        }
    };

    @Test
    public void homeFetchesRoutesWhitelistAndAdsAndFallsBackToTheLineList() throws Exception {
        // The zip form of the line list fails, so Home must fall back to the plain line list.
        server.setFail("xianlu.zip", true);
        deviceLogin();
        File lines = new File(files, "1.0.0/xianlu.txt");
        // All four results are awaited together, because Home starts these fetches with no
        // callback the test can join.
        until("routes, whitelist, ads and lines", 20_000, () -> lines.length() > 0
                && !SPUtil.getString("key.routemd5").isEmpty() && !SPUtil.getString("key.whitelist").isEmpty()
                && !SPUtil.getString("key.adv_buy_bottom_param").isEmpty());
        // the zip could not be fetched: the list comes from `line`
        assertEquals("", SPUtil.getString("key.line_zipmd5"));
        assertEquals("Hong Kong", new JSONObject(read(lines)).getJSONArray("content").getJSONObject(1).getString("name"));
        // The route file on disk equals the bundled asset byte for byte.
        assertEquals(read(new File("src/main/assets/route/CN.txt")), read(new File(files, "route/CN.txt")));
        String base = "http://127.0.0.1:" + server.port();
        // The whitelist is stored as one comma-joined string holding both local host forms.
        assertEquals(base + ",http://localhost:" + server.port(), SPUtil.getString("key.whitelist"));
        for (String slot : new String[]{"login_bottom", "reg_bottom", "index_bottom", "index_free", "index_conn", "buy_bottom"}) {
            // Each slot's switch key drops the underscores: login_bottom is read from
            // key.advloginbottom, and its parameter from key.adv_login_bottom_param.
            assertEquals("1", SPUtil.getString("key.adv" + slot.replace("_", "")));
            assertEquals("unit-" + slot, SPUtil.getString("key.adv_" + slot + "_param"));
        }
    }

    @Test
    public void modulesThatTheirCallersSchedule() throws Exception {
        // addAccount returns the new account's user id, which a correct bind must echo back.
        String ann = server.addAccount("ann@mail.cn", "secret1");
        deviceLogin();

        // a new language pack, asked for by a config screen, is loaded at once
        server.setZip("lang.zip", Collections.singletonMap("CN.txt", "{\"lan_c4\":\"开始连接\"}"));
        // Reflection calls languageRequest on whichever screen is current, here Home after the
        // login.
        ReflectionHelpers.callInstanceMethod(phone.current(), "languageRequest");
        // GTCLang answers from the new pack as soon as it is loaded, without a restart.
        until("the new pack", 10_000, () -> "开始连接".equals(GTCLang.getString("lan_c4")));
        assertFalse(SPUtil.getString("key.langmd5").isEmpty());

        // no play services here: the country comes from getcountry without a position
        SPUtil.putString("key.location", "");
        // Constructing ILocation starts the lookup; nothing schedules it.
        new ILocation(found -> results.add("location " + found));
        until("the location", 10_000, () -> results.contains("location true"));
        assertEquals("CN", SPUtil.getString("key.location"));

        ScheduleFactory.createSchedule(new IAnapps((ok, json) -> results.add("apps " + ok)));
        until("the app list", 10_000, () -> results.contains("apps true"));
        String md5 = SPUtil.getString("key.anappsmd5");
        // The first fetch stores the list's md5.
        assertNotEquals("", md5);
        // The second fetch with the same md5 still succeeds but carries "up":0, and the stored md5
        // stays the same.
        ScheduleFactory.createSchedule(new IAnapps((ok, json) -> results.add("apps again " + ok + " " + json.contains("\"up\":0"))));
        until("the unchanged list", 10_000, () -> results.contains("apps again true true"));
        assertEquals(md5, SPUtil.getString("key.anappsmd5"));

        // Keyed by status, so both answers can be checked whichever arrives first.
        Map<Integer, JSONObject> bind = new LinkedHashMap<>();
        BindUserNameCallBack bindCallBack = new BindUserNameCallBack() {
            @Override
            public void requestSuccess(int status, String json) {
                try {
                    bind.put(status, new JSONObject(json));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void requestFailed(String errorInfo) {
                results.add("bind failed");
            }
        };
        ScheduleFactory.createSchedule(new IBindUserName(bindCallBack, "ann@mail.cn", "wrong"));
        ScheduleFactory.createSchedule(new IBindUserName(bindCallBack, "ann@mail.cn", "secret1"));
        // A wrong password is still reported through requestSuccess, with status 403;
        // requestFailed must stay silent for both calls.
        until("both answers", 10_000, () -> bind.size() == 2);
        assertEquals("账号或密码错误", bind.get(403).getString("msg"));
        assertEquals(ann, bind.get(200).getString("binduserid"));
        assertFalse(results.contains("bind failed"));
    }

    @Test
    public void downloadsSkipEntriesOutsideTheirFolderAndUnchangedPacks() throws Exception {
        startAt(QuitLoginActivity.class);
        Map<String, String> lang = new LinkedHashMap<>(), route = new LinkedHashMap<>();
        // An entry named ../ would be written outside the lang and route folders if taken as
        // given.
        lang.put("../evil.txt", "x");
        lang.put("CN.txt", "{\"lan_b2\":\"提示\"}");
        route.put("../../evil.txt", "x");
        route.put("CN.txt", "1.0.1.0/24");
        server.setZip("lang.zip", lang);
        server.setZip("route.zip", route);
        // All three downloads are scheduled together.
        ScheduleFactory.createSchedule(new ILang(langCallBack));
        ScheduleFactory.createSchedule(new IRoute());
        ScheduleFactory.createSchedule(new ILine(ILine.LineRequestType.LINE_ZIP, lineCallBack));
        File lines = new File(files, "1.0.0/xianlu.txt"), cn = new File(files, "route/CN.txt");
        until("the downloads", 10_000, () -> results.contains("lang true") && results.contains("line true")
                && cn.length() == 10); // "1.0.1.0/24", after the screen's own route download
        assertTrue(new File(files, "lang/CN.txt").isFile());
        assertFalse(new File(files, "evil.txt").exists());
        assertFalse(new File(files.getParentFile(), "evil.txt").exists());
        assertTrue(read(lines).contains("Hong Kong"));
        // This time the zip line list was used, so its md5 is stored.
        assertFalse(SPUtil.getString("key.line_zipmd5").isEmpty());

        // the same md5 again: nothing is downloaded
        results.clear();
        // Overwrites the packs by hand; an unchanged md5 must leave these contents alone.
        Files.write(new File(files, "lang/CN.txt").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(cn.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Deleted, so a skipped line download shows as the file staying absent.
        lines.delete();
        ScheduleFactory.createSchedule(new ILang(langCallBack));
        ScheduleFactory.createSchedule(new ILine(ILine.LineRequestType.LINE_ZIP, lineCallBack));
        IRoute routes = new IRoute();
        ScheduleFactory.createSchedule(routes);
        // The line module still reports true though nothing is fetched. isThreadRunResult is
        // polled because IRoute has no callback.
        until("the answers", 10_000, () -> results.contains("lang false") && results.contains("line true")
                && routes.isThreadRunResult());
        // Gives any late write time to land before the files are compared.
        phone.pump(500);
        assertEquals("{}", read(new File(files, "lang/CN.txt")));
        assertEquals("kept", read(cn));
        assertFalse(lines.exists());

        // a pack cut off in its second entry is not taken as the current one
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int cut;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("CN.txt"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            // The cut falls 200 bytes past the end of the first entry, inside the second, since
            // 5000 random bytes barely shrink under deflate.
            cut = zip.size() + 200;
            out.putNextEntry(new ZipEntry("EN.txt"));
            byte[] big = new byte[5000];
            new Random(1).nextBytes(big);
            out.write(big);
        }
        File part = new File(files, "part.zip");
        Files.write(part.toPath(), Arrays.copyOf(zip.toByteArray(), cut));
        String md5 = SPUtil.getString("key.langmd5");
        // Bypasses the server and reads the truncated zip from a file URI; the failure is checked
        // right after the call, without waiting.
        new ILang(langCallBack).downloadZip(part.toURI().toString(), 10, "cut-md5");
        assertTrue(results.contains("lang failed"));
        // key.langmd5 keeps its old value, so the cut pack is not recorded as current.
        assertEquals(md5, SPUtil.getString("key.langmd5"));
    }

    @Test
    public void linePingsReportDoneOnceEveryEntryIsCounted() throws Exception {
        // ids as numbers and as strings; an entry without ip; pings that cannot run count too
        File lines = new File(files, "1.0.0/xianlu.txt");
        // The line file is written directly; no server fetch is involved.
        lines.getParentFile().mkdirs();
        Files.write(lines.toPath(), ("{\"content\":[{\"id\":20,\"name\":\"Global\",\"list\":"
                + "[{\"ip\":\"127.0.0.1\"},{\"ip\":\"\"}]},{\"id\":\"21\",\"name\":\"Hong Kong\",\"list\":"
                + "[{\"ip\":\"127.0.0.1\"},{\"ip\":\"-x\"}]}]}").getBytes(StandardCharsets.UTF_8));
        SPUtil.putString("global", "20");
        // With global set to 20, the search must store 20 in key.xianluid.
        ILine.getFastIp(() -> results.add("fast 20"));
        SPUtil.putString("global", "99"); // no such line
        // An id with no line must still call back instead of hanging.
        ILine.getFastIp(() -> results.add("fast 99"));
        until("both searches", 10_000, () -> results.contains("fast 20") && results.contains("fast 99"));
        // Still 20: the search for the missing id does not overwrite the stored line.
        assertEquals("20", SPUtil.getString("key.xianluid"));

        SPUtil.putString("key.xianluid", "21");
        for (int round = 1; round <= 2; round++) {
            String done = "ping " + round;
            ILine.pingXianLu(delay -> results.add(done));
            // Each round waits for its own report before the next one starts.
            until(done, 10_000, () -> results.contains(done));
        }
        // Gives a duplicate report time to arrive before the count.
        Thread.sleep(300);
        // Four entries are expected: fast 20, fast 99, ping 1 and ping 2, each once.
        assertEquals("each reported once: " + results, 4, results.size());
    }
}
