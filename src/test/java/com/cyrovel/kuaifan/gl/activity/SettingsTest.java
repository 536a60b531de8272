/*
 * Drives the settings-side screens from a signed-in Home or from start-up, with the API server set
 * to report a newer version, to fail a download or to hold an account. Update tests watch
 * phone.outside for intents sent out of the app, such as the installer or a view of the update
 * address, and read the downloaded file back from the app's files folder. The web page test calls
 * the page's WebViewClient and script interface directly, acting as the page would.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.http.update.UpdateService;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Language, about and update, the update dialog of the config screens, bind account, web page. */
public class SettingsTest extends AppRun {

    /**
     * Application context used for system services and the app's files folder.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static TextView row(ListView list, int i) {
        // The adapter builds the row afresh on each call, so its colour reflects the language
        // stored at that moment.
        return list.getAdapter().getView(i, null, list).findViewById(R.id.tv_lang);
    }

    @Test
    public void languageChoiceIsMarkedAndRetextsTheOpenScreens() {
        HomeActivity home = deviceLogin();
        menu(R.id.rl_4);
        ListView list = reach(LangActivity.class).findViewById(R.id.lv_language);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("简体中文", row(list, 0).getText().toString());
        assertEquals(Color.parseColor("#333333"), row(list, 0).getCurrentTextColor()); // none stored yet
        // Choosing row 1 stores EN and returns to Home, whose already open screen shows English
        // text.
        list.performItemClick(row(list, 1), 1, 1);
        reach(HomeActivity.class);
        assertEquals("EN", SPUtil.getString("key.lang"));
        assertEquals("Tap to connect", text(home.getWindow().getDecorView(), R.id.tv_connect));

        menu(R.id.rl_4);
        list = reach(LangActivity.class).findViewById(R.id.lv_language);
        // The stored language's row is highlighted and the other keeps the plain colour.
        assertEquals(Color.parseColor("#01a4ff"), row(list, 1).getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), row(list, 0).getCurrentTextColor());
    }

    @Test
    public void aboutChecksThenDownloadsTheUpdateAndAsksToInstallIt() throws Exception {
        deviceLogin();
        menu(R.id.rl_8);
        reach(NewAboutActivity.class);
        assertEquals("当前版本 1.0.0", text(R.id.tv_code));
        // n counts the toasts shown before the tap, so nextToast(n) checks only what the tap
        // produced.
        int n = ShadowToast.shownToastCount();
        tap(R.id.bt_check);
        assertEquals("已经是最新版本了", nextToast(n));

        // setLatest with false offers 1.1.0 as an optional update, so the dialog keeps its lan_b21
        // button.
        server.setLatest("1.1.0", false);
        tap(R.id.bt_check);
        until("the update dialog", 10_000, () -> phone.screen().contains("发现新版本 1.1.0"));
        assertTrue(phone.screen(), phone.screen().contains(GTCLang.getString("lan_b21"))); // optional: it can be put off
        // Accepting starts the download; once it ends, the installer intent appears in
        // phone.outside.
        ok();
        until("the installer", 15_000, () -> !phone.outside.isEmpty());
        Intent install = phone.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.cyrovel.kuaifan.gl.fileprovider", install.getData().getAuthority());
        File apk = new File(new File(app.getFilesDir(), ".accel_update"), // the app's own folder
                install.getData().getLastPathSegment());
        // The downloaded file is the server's archive for 1.1.0, whose first entry version.txt
        // holds the version.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
            assertEquals("version.txt", zip.getNextEntry().getName());
            assertEquals("1.1.0", new Scanner(zip, "UTF-8").next());
        }
        assertEquals("", SPUtil.getString("key.userid")); // the stored data is cleared for the new version
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The vpn_channel notification channel exists after the download.
        assertNotNull(nm.getNotificationChannel("vpn_channel"));
    }

    @Test
    public void failedDownloadToastsOnTheConfigScreens() {
        deviceLogin();
        server.setLatest("1.1.0", false);
        server.setFail("app-1.1.0.apk", true);
        menu(R.id.rl_8);
        reach(NewAboutActivity.class);
        tap(R.id.bt_check);
        until("the update dialog", 10_000, () -> phone.screen().contains("发现新版本 1.1.0"));
        int n = ShadowToast.shownToastCount();
        ok();
        assertEquals("下载失败", nextToast(n)); // from Home, below the about screen
        assertTrue(phone.outside.isEmpty());

        // restarted by the system without its intent: it stops
        UpdateService restarted = Robolectric.buildService(UpdateService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void forcedUpdateAsksAtEachStartWithoutCancelAndOpensTheAddress() {
        server.setLatest("2.0.0", true);
        // Two starts in a row: the forced dialog comes back each time, with no lan_b21 button to
        // put it off.
        for (int start = 0; start < 2; start++) {
            startAt(QuitLoginActivity.class);
            until("the forced dialog", 10_000, () -> phone.screen().contains("发现新版本 2.0.0"));
            assertFalse(phone.screen(), phone.screen().contains(GTCLang.getString("lan_b21")));
            // key.updatetype is 1 for this forced update and 0 for the optional one below.
            assertEquals(1, SPUtil.getInt("key.updatetype", 0));
            ok();
            assertEquals(Intent.ACTION_VIEW, phone.outside.get(0).getAction());
            assertEquals(SPUtil.getString("key.updateurl"), phone.outside.get(0).getDataString());
            assertTrue(SPUtil.getString("key.updateurl").endsWith("/files/app-2.0.0.apk"));
            // After OK on a forced update no activity is left in front.
            assertTrue(phone.screen(), phone.current() == null);
        }
    }

    @Test
    public void optionalUpdateCanBePutOff() {
        server.setLatest("1.1.0", false);
        startAt(QuitLoginActivity.class);
        until("the update dialog", 10_000, () -> phone.screen().contains("发现新版本 1.1.0"));
        assertEquals(0, SPUtil.getInt("key.updatetype", -1));
        // Putting the update off closes the dialog, and device login then goes on to Home with no
        // outside intent.
        cancel(GTCLang.getString("lan_b21"));
        assertFalse(phone.screen(), phone.screen().contains("发现新版本"));
        tap(R.id.bt_login_device);
        reach(HomeActivity.class);
        assertTrue(phone.outside.isEmpty());
    }

    @Test
    public void bindAccountChecksThenMovesTheDeviceToTheAccount() {
        String id = server.addAccount("ann@mail.cn", "secret1");
        HomeActivity home = deviceLogin();
        home.startActivity(new Intent(home, BindAccountActivity.class));
        reach(BindAccountActivity.class);
        // Each step fills account and password, taps bind and expects the given message: empty
        // account, malformed address, missing password, then the server's refusal of a wrong
        // password.
        String[][] steps = {
                {"", "", GTCLang.getString("lan_b15")},
                {"ann@mail", "", GTCLang.getString("lan_w43")},
                {"ann@mail.cn", "", GTCLang.getString("lan_b16")},
                {"ann@mail.cn", "wrong", "账号或密码错误"}};
        checks(R.id.bt_bing, new int[]{R.id.et_account, R.id.et_pas}, steps);
        type(R.id.et_pas, "secret1");
        tap(R.id.bt_bing);
        // With the right password the server asks for confirmation, naming the account; OK moves
        // the device to it.
        until("the server's question", 10_000, () -> phone.screen().contains("确定把本设备的剩余时间转到账号 ann@mail.cn 吗？"));
        int n = ShadowToast.shownToastCount();
        ok();
        assertEquals(GTCLang.getString("lan_w45"), nextToast(n));
        reach(HomeActivity.class);
        // After binding, the stored user is the account's id with user type 1.
        assertEquals(id, SPUtil.getString("key.userid"));
        assertEquals(1, SPUtil.getInt("key.usertype", 0));
    }

    @Test
    public void webPageShowsTheErrorPanelReloadsAndCopiesSharedText() throws Exception {
        deviceLogin();
        menu(R.id.rl_13);
        WebActivity web = reach(WebActivity.class);
        assertEquals("充值记录", text(R.id.tv_title));
        WebView view = web.findViewById(R.id.webview);
        String url = web.getIntent().getStringExtra("weburl");
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "http://records.example/next"); // a link opens in the page
        assertEquals("http://records.example/next", shadowOf(view).getLastLoadedUrl());
        // An error followed by a finished page hides the web view and shows the error panel;
        // reload loads the first URL again, and a clean finish restores the view.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://records.example/next");
        client.onPageFinished(view, "http://records.example/next");
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(web.findViewById(R.id.ll_error).isShown());
        tap(R.id.tv_reload);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        client.onPageFinished(view, url);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(web.findViewById(R.id.ll_error).isShown());

        // GTCInterface is the object the page's scripts call; shareDescription, reached by
        // reflection, copies the text to the clipboard and toasts lan_w33.
        Object js = shadowOf(view).getJavascriptInterface("GTCInterface");
        Method share = js.getClass().getMethod("shareDescription", String.class);
        share.setAccessible(true);
        int n = ShadowToast.shownToastCount();
        share.invoke(js, "invite code 42");
        assertEquals(GTCLang.getString("lan_w33"), nextToast(n));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
