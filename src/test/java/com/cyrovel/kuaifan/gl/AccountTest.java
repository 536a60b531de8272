/*
 * Drives the app through AppRun against a local API server. Each test starts at the login screen,
 * types and taps through an account flow, and checks the toasts, the screen reached and the values
 * kept in SPUtil.
 */
package com.cyrovel.kuaifan.gl;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;

import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.activity.RegisterActivity;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: account login, device login, register and the Home menu. */
public class AccountTest extends AppRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountLoginRememberedAfterLogout() {
        // The returned id is what a successful login must store under key.userid.
        String id = server.addAccount("ann@mail.cn", "secret1");
        startAt(QuitLoginActivity.class);
        // Toast count before the first tap; nextToast(n + k) waits until more than n + k toasts
        // exist and returns the latest.
        int n = ShadowToast.shownToastCount();
        // An empty account gives the lan_b15 toast; an account without a password gives lan_b16.
        tap(R.id.bt_login);
        assertEquals(GTCLang.getString("lan_b15"), nextToast(n));
        type(R.id.et_account, "ann@mail.cn");
        tap(R.id.bt_login);
        assertEquals(GTCLang.getString("lan_b16"), nextToast(n + 1));
        phone.pump(300); // no request went out: nothing else answers
        // Two toasts in all, so neither validation failure produced a later toast.
        assertEquals(n + 2, ShadowToast.shownToastCount());

        type(R.id.et_password, "wrong");
        tap(R.id.bt_login);
        // The server's error message reaches the toast as sent.
        assertEquals("账号或密码错误", nextToast(n + 2));
        type(R.id.et_password, "secret1");
        tap(R.id.bt_login);
        reach(HomeActivity.class);
        assertEquals(id, SPUtil.getString("key.userid"));

        menu(R.id.rl_7); // log out
        reach(QuitLoginActivity.class);
        // Logging out sets key.logout and refills the login screen with the last account and
        // password.
        assertTrue(SPUtil.getBoolean("key.logout", false));
        assertEquals("ann@mail.cn", text(R.id.et_account));
        assertEquals("secret1", text(R.id.et_password));
    }

    @Test
    public void deviceLoginAsksPhoneStateThenClearsCache() throws Exception {
        startAt(QuitLoginActivity.class);
        // Denied, so the device login must first show the lan_login_auth alert.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tap(R.id.bt_login_device);
        assertTrue(phone.screen(), phone.screen().contains(GTCLang.getString("lan_login_auth")));
        ok(); // asks for the permission, which the user allows
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE));
        tap(R.id.bt_login_device);
        reach(HomeActivity.class);
        assertFalse(SPUtil.getString("key.userid").isEmpty());

        // One file in a subdirectory of the internal cache and one in the external cache: two
        // top-level entries, img and b.tmp.
        File a = new File(app.getCacheDir(), "img/a.tmp");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), new byte[]{1});
        Files.write(new File(app.getExternalCacheDir(), "b.tmp").toPath(), new byte[]{1});
        menu(R.id.rl_6);
        // The menu entry only shows an alert; nothing is deleted before OK.
        assertEquals(2, app.getCacheDir().list().length + app.getExternalCacheDir().list().length);
        ok();
        // OK empties both cache directories, the img subdirectory included.
        assertEquals(0, app.getCacheDir().list().length + app.getExternalCacheDir().list().length);
    }

    @Test
    public void registerChecksInOrderThenSignsUp() {
        server.addAccount("taken@mail.cn", "pw1");
        startAt(QuitLoginActivity.class);
        tap(R.id.tv_reg);
        reach(RegisterActivity.class);
        // Each row holds account, password, confirmation and the expected toast; each row fails
        // one check further on, so the rows pin the check order.
        String[][] steps = {
                {"", "", "", "请输入您的邮箱"},
                {"bad@mail", "", "", "请输入正确格式的邮箱"},
                {"new@mail.cn", "", "", GTCLang.getString("lan_b16")},
                {"new@mail.cn", "pw1", "", GTCLang.getString("lan_a66")},
                {"new@mail.cn", "pw1", "pw2", GTCLang.getString("lan_a67")},
                {"taken@mail.cn", "pw1", "pw1", "该邮箱已被注册"}};
        checks(R.id.bt_reg, new int[]{R.id.et_account, R.id.et_password, R.id.et_confirmpassword}, steps);
        // The fields still hold the last row's matching passwords, so changing the account alone
        // makes a valid sign-up.
        type(R.id.et_account, "new@mail.cn");
        tap(R.id.bt_reg);
        reach(HomeActivity.class);
        assertEquals("new@mail.cn", SPUtil.getString("key.username"));
    }
}
