/*
 * Drives start-up through the AppRun harness, so each test sets the API server's failure switches
 * or the stored preferences before the phone starts and then checks where start-up lands. The
 * checks cover the first screen, the cached key.allurl list, the file written to external storage
 * and whether ListenerService runs.
 */
package com.cyrovel.kuaifan.gl;

import android.os.Environment;

import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.activity.SplashActivity;
import com.cyrovel.kuaifan.gl.service.ListenerService;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import device.Phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up from the splash: the URL list, its fallback, the exit dialog, a stored user. */
public class StartupTest extends AppRun {

    @Test
    public void freshInstallFetchesUrlListAndShowsLoginInChinese() {
        // Starts the app from scratch, so the first screen seen must be the splash before reach
        // moves on to login.
        phone = Phone.start();
        assertTrue(phone.current() instanceof SplashActivity);
        reach(QuitLoginActivity.class);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("还没有账号？") && screen.contains("立即注册")
                && screen.contains("记住密码") && screen.contains("(请输入邮箱账号)"));
        // A non-empty .gtc/c.txt under external storage shows start-up wrote that file on a fresh
        // install.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".gtc/c.txt").length() > 0);
        // the list cached by the real geturl request names the server's endpoints
        assertTrue(SPUtil.getString("key.allurl").contains(":" + server.port() + "/api/ulogin"));
    }

    @Test
    public void failingGeturlFallsBackToDefault() {
        // With geturl failing, start-up still reaches login, and the cached list still names
        // /api/ulogin because it comes from the default list instead.
        server.setFail("geturl", true);
        startAt(QuitLoginActivity.class);
        assertTrue(SPUtil.getString("key.allurl").contains("/api/ulogin"));
    }

    @Test
    public void bothListsFailingShowsExitDialog() {
        server.setFail("geturl", true);
        server.setFail("geturlDefaultl", true);
        phone = Phone.start();
        String exit = GTCLang.getString("lan_b7");
        // Polls in 100 ms steps for up to 20 s; the loop stops early once the lan_b7 text is on
        // screen, so the assertion below reports the screen if it never appears.
        for (long end = System.currentTimeMillis() + 20_000;
             !phone.screen().contains(exit) && System.currentTimeMillis() < end; ) {
            phone.pump(100);
        }
        // its OK ends the process (System.exit), so the dialog is left open
        assertTrue(phone.screen(), phone.current() instanceof SplashActivity && phone.screen().contains(exit));
    }

    @Test
    public void storedUserGoesHomeAndStartsListener() {
        String id = server.addAccount("old@mail.cn", "pw1");
        // Every preference a signed-in user needs is written before onCreate runs again: logout
        // false, the server's account id, user type 1 and its credentials.
        SPUtil.putBoolean("key.logout", false);
        SPUtil.putString("key.userid", id);
        SPUtil.putInt("key.usertype", 1);
        SPUtil.putString("key.username", "old@mail.cn");
        SPUtil.putString("key.password", "pw1");
        RuntimeEnvironment.getApplication().onCreate(); // the process starts with this state
        startAt(HomeActivity.class);
        // A running ListenerService shows start-up acted on the stored user and did not just open
        // Home.
        assertNotNull(phone.service(ListenerService.class));
    }
}
