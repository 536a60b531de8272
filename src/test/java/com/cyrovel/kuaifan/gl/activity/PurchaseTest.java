/*
 * Exercises the pack purchase screen against the test API server: each test signs in by device,
 * opens the pack screen from Home's menu and drives taps, store answers and server failure
 * switches. Store answers are built as intents and fed straight into
 * ContainActivity.onActivityResult, the order that addorder creates is read from the server, and
 * kept purchases are read from the app's order database. The server's pack list is reached by
 * reflection, so a test can replace or restore what is on offer. Waits go through until and
 * phone.waitFor, so each step sees the screen after background loads finish.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.database.DBHelper;
import com.cyrovel.kuaifan.gl.vpn.database.Order;
import com.cyrovel.kuaifan.gl.vpn.database.OrderManager;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Buying a pack: pack list, choose and pay, the store's paid answer, payment records. */
public class PurchaseTest extends AppRun {

    @Before
    public void signIn() {
        // Every test here starts from a signed-in device on Home.
        deviceLogin();
    }

    @Test
    public void packListFillsGridAndTopAndReloadsAfterFailure() {
        // The package request fails first so the error panel shows; switching it back and tapping
        // reload proves the same screen loads again without reopening.
        server.setFail("package", true);
        View page = openPacks().getView();
        until("load failure shown", 30_000, () -> page.findViewById(R.id.load_failed).isShown());
        assertEquals(GTCLang.getString("pack_load_failed"), text(page, R.id.tv_error));
        server.setFail("package", false);
        page.findViewById(R.id.tv_reload).performClick();
        until("pay button shown", 10_000, () -> page.findViewById(R.id.btn_pay).isShown());
        GridView grid = page.findViewById(R.id.gv_pack);
        // With the default packs, three fill the grid while Yearly sits alone at the top as the
        // preselected pack, which the pay button, saving and total then follow.
        assertEquals(3, grid.getChildCount());
        assertEquals("Half-year", text(grid.getChildAt(0), R.id.tv_top));
        assertEquals("有效期180天,$17.99", text(grid.getChildAt(0), R.id.tv_tip));
        assertEquals("Quarterly", text(grid.getChildAt(1), R.id.tv_top));
        assertEquals("Monthly", text(grid.getChildAt(2), R.id.tv_top));
        assertTrue(page.findViewById(R.id.rl_item_pack).isShown());
        assertEquals("Yearly", text(page, R.id.tv_top));
        assertEquals("有效期365天,$29.99", text(page, R.id.tv_tip));
        assertEquals("支付 $29.99", text(page, R.id.btn_pay));
        assertEquals("折扣：节省35%", text(page, R.id.tv_save));
        assertEquals("Yearly", text(page, R.id.pay_total));
    }

    @Test
    public void choosingAndPayingEndsUnpaid() throws Exception {
        // A copy of the default packs is kept because offer() with no rows empties the server's
        // list; the copy is put back before the second half.
        List<Map<String, Object>> seed = new ArrayList<>(packs());
        offer();
        View page = openPacks().getView();
        until("pay button shown", 10_000, () -> page.findViewById(R.id.btn_pay).isShown());
        // With nothing on offer, tapping pay only shows the lan_a102 toast.
        page.findViewById(R.id.btn_pay).performClick();
        assertEquals(GTCLang.getString("lan_a102"), ShadowToast.getTextOfLatestToast());

        packs().addAll(seed);
        String expiry = SPUtil.getString("key.expire");
        View again = reopenPacks().getView();
        GridView grid = again.findViewById(R.id.gv_pack);
        // Choosing the grid's second pack switches the pay label to that pack's price and
        // currency, here baht.
        grid.getChildAt(1).findViewById(R.id.rl_item_pack).performClick();
        assertEquals("支付 ฿329", text(again, R.id.btn_pay));
        assertNotNull(payAndGetOrder((ContainActivity) phone.current(), null));
        // The order exists but no store answer is delivered, so no dialog stays open, nothing is
        // kept locally and key.expire is unchanged.
        phone.pump(500);
        assertTrue(phone.current() instanceof ContainActivity && !dialogShown());
        assertTrue(orders().isEmpty());
        assertEquals(expiry, SPUtil.getString("key.expire"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndRefusedOneOffersRepay() throws Exception {
        ContainActivity packs = (ContainActivity) openPacks().getActivity();
        // key.expire is stored encrypted; the decrypted old expiry is the base for the 365-day
        // check at the end.
        String old = GTCKey.decryptParams(SPUtil.getString("key.expire"));
        String first = payAndGetOrder(packs, null);
        // purchaseState 1 is answered first: the app shows validate_order_failed and, after OK,
        // the pay-fail screen for the same Yearly pack.
        packs.onActivityResult(ContainActivity.RC_REQUEST, Activity.RESULT_OK, store("kf_year", 1, first));
        until("alert", 10_000, () -> dialogShown() && ShadowDialog.getLatestDialog() instanceof AlertView);
        assertEquals(GTCLang.getString("validate_order_failed"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.widget_alert_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_ok).performClick();
        PayFailActivity fail = phone.waitFor(PayFailActivity.class, 5_000);
        assertEquals("Yearly", text(fail.getWindow().getDecorView(), R.id.tv_packname));
        // Index 3 of the server's list is the Yearly pack whose price the fail screen must show.
        Map<String, Object> year = packs().get(3);
        assertEquals("$" + year.get("money"), text(fail.getWindow().getDecorView(), R.id.tv_packprice));
        assertEquals("365", text(fail.getWindow().getDecorView(), R.id.tv_packtime));

        fail.findViewById(R.id.btn_repay).performClick();
        // Repay places a new order itself, so payAndGetOrder is given the first id and only waits
        // for a different one.
        String second = payAndGetOrder(packs, first);
        packs.onActivityResult(ContainActivity.RC_REQUEST, Activity.RESULT_OK, store("kf_year", 0, second));
        // Right after the paid answer both purchases are kept locally, the new one second; once
        // the server verifies it, it is removed and only the refused first order remains.
        List<Order> saved = orders();
        assertEquals(2, saved.size());
        assertEquals(second, saved.get(1).orderid);
        PaySuccessActivity done = phone.waitFor(PaySuccessActivity.class, 10_000);
        assertNotNull(done);
        assertEquals(1, orders().size());
        assertEquals(first, orders().get(0).orderid);
        assertEquals(SPUtil.getString("key.username"), text(done.getWindow().getDecorView(), R.id.tv_account));
        until("new expiry", 10_000, () -> !old.equals(GTCKey.decryptParams(SPUtil.getString("key.expire"))));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Whole days between old and new expiry: a 365-day pack moves it by 365 × 86,400,000 ms,
        // so integer division gives exactly 365.
        long days = (f.parse(GTCKey.decryptParams(SPUtil.getString("key.expire"))).getTime()
                - f.parse(old).getTime()) / (24L * 3600 * 1000);
        assertEquals(365, days);
    }

    @Test
    public void payListOpensOnThePaylistAddress() {
        View page = openPacks().getView();
        // Tapping the title opens the payment record page in WebActivity.
        page.findViewById(R.id.tv_title).performClick();
        WebActivity web = phone.waitFor(WebActivity.class, 5_000);
        assertNotNull(web);
        String uid = SPUtil.getString("key.userid");
        assertNotEquals("", uid);
        // The address is built from the configured API port, lang=CN, the stored user id and fixed
        // type values.
        assertEquals("http://127.0.0.1:" + ApiServer.configuredPort() + "/api/paylist?lang=CN&uid=" + uid
                + "&type=2&android_type=1", web.getIntent().getStringExtra("weburl"));
        assertEquals(GTCLang.getString("lan_a10"), web.getIntent().getStringExtra("webtitle"));
    }

    // ---- rules ----

    /** Any hot value but "0" goes to the top, only the first is shown; bizhong "1" is USD, else THB. */
    @Test
    public void hotGridSplitAndPriceByCurrency() throws Exception {
        // Rows a and b have hot 0 and fill the grid with b first; c and d are hot, and c, the
        // first, is shown at the top and preselected. c has bizhong 2, so its 110 shows in baht,
        // while choosing b, bizhong 1, shows $2.5.
        offer("a 0 2 1.5 50", "b 0 1 2.5 80", "c 1 2 3.5 110", "d 2 1 4.5 150");
        View page = openPacks().getView();
        until("pay button shown", 10_000, () -> page.findViewById(R.id.btn_pay).isShown());
        GridView grid = page.findViewById(R.id.gv_pack);
        assertEquals(2, grid.getChildCount());
        assertEquals("b", text(grid.getChildAt(0), R.id.tv_top));
        assertEquals("c", text(page, R.id.tv_top));
        assertEquals("支付 ฿110", text(page, R.id.btn_pay));
        grid.getChildAt(0).findViewById(R.id.rl_item_pack).performClick();
        assertEquals("$2.5", text(page, R.id.tv_paymoney));
        page.findViewById(R.id.rl_item_pack).performClick();
        assertEquals("฿110", text(page, R.id.tv_paymoney));

        // With no hot pack the top row is gone and b, the grid's first entry, is preselected and
        // priced in dollars.
        offer("a 0 2 1.5 50", "b 0 1 2.5 80");
        View plain = reopenPacks().getView();
        assertEquals(View.GONE, plain.findViewById(R.id.rl_item_pack).getVisibility());
        assertEquals("支付 $2.5", text(plain, R.id.btn_pay));
        assertEquals("b", text(plain, R.id.pay_total));
    }

    /** A purchase of another pack than the chosen one is kept but not consumed; an unreachable check keeps it too. */
    @Test
    public void unverifiedPurchasesStaySavedLocally() throws Exception {
        ContainActivity packs = (ContainActivity) openPacks().getActivity();
        String order = payAndGetOrder(packs, null);
        // The store reports kf_month while the chosen pack is Yearly: the purchase is kept as one
        // local row and the loading dialog stays up.
        packs.onActivityResult(ContainActivity.RC_REQUEST, Activity.RESULT_OK, store("kf_month", 0, order));
        phone.pump(1_500);
        assertTrue(dialogShown() && ShadowDialog.getLatestDialog() instanceof Loading);
        assertEquals(1, orders().size());

        // With the check request failing, a matching kf_year answer is kept as a second local row,
        // and the pack screen stays in front once the dialog closes.
        server.setFail("checkGoogle", true);
        packs.onActivityResult(ContainActivity.RC_REQUEST, Activity.RESULT_OK, store("kf_year", 0, order));
        until("dialog closed", 10_000, () -> !dialogShown());
        assertTrue(phone.current() instanceof ContainActivity);
        assertEquals(2, orders().size());
    }

    // ---- helpers ----

    private PackFragment openPacks() {
        // Opens the pack screen from Home's menu; the fragment in fr_contain is the PackFragment
        // under test.
        menu(R.id.rl_2);
        ContainActivity packs = phone.waitFor(ContainActivity.class, 5_000);
        return (PackFragment) packs.getSupportFragmentManager().findFragmentById(R.id.fr_contain);
    }

    /** Back to Home, then the pack screen again (a fresh load). */
    private PackFragment reopenPacks() {
        phone.current().findViewById(R.id.tv_back).performClick();
        phone.waitFor(HomeActivity.class, 5_000);
        PackFragment f = openPacks();
        // Waits for the pay button, so callers get a fully loaded pack list.
        until("pay button shown", 10_000, () -> f.getView().findViewById(R.id.btn_pay).isShown());
        return f;
    }

    /** Taps pay (unless a repay already did) and waits for the order that addorder creates. */
    private String payAndGetOrder(ContainActivity packs, String previous) {
        View page = packs.getSupportFragmentManager().findFragmentById(R.id.fr_contain).getView();
        if (previous == null) {
            until("pay button shown", 10_000, () -> page.findViewById(R.id.btn_pay).isShown());
            page.findViewById(R.id.btn_pay).performClick();
        }
        // The id is taken only when it differs from previous, the pack screen is in front and no
        // dialog is open, so a stale id or a loading dialog is not mistaken for the new order.
        until("new order", 10_000, () -> server.lastOrderId() != null && !server.lastOrderId().equals(previous)
                && phone.current() == packs && !dialogShown());
        return server.lastOrderId();
    }

    /** The store's answer to purchase request RC_REQUEST. */
    private static Intent store(String sku, int state, String payload) throws Exception {
        // The order id goes into developerPayload and into the purchase's orderId and token, tying
        // this answer to the order addorder made.
        JSONObject p = new JSONObject().put("orderId", "GPA.3300-" + payload).put("packageName", "com.cyrovel.kuaifan.gl")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state)
                .put("developerPayload", payload).put("purchaseToken", "token-" + payload);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    }

    private static List<Order> orders() {
        // Reads every order kept in the app's local database, through a fresh DBHelper on each
        // call.
        return new OrderManager(new DBHelper(RuntimeEnvironment.getApplication())).getAllOrder();
    }

    private static boolean dialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The API server stand-in's live list of packs on offer. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> packs() throws Exception {
        // clear and add on the returned list change what the next pack load returns.
        Field f = ApiServer.class.getDeclaredField("packs");
        f.setAccessible(true);
        return (List<Map<String, Object>>) f.get(server);
    }

    /** Offers only these packs: rows of "id hot bizhong usd thb". */
    private void offer(String... rows) throws Exception {
        // Clears first, so offer() with no rows leaves nothing on offer.
        packs().clear();
        for (String row : rows) {
            String[] s = row.split(" ");
            Map<String, Object> p = new LinkedHashMap<>();
            // A row such as "b 0 1 2.5 80" gives packageid, name and content b, hot 0, bizhong 1,
            // money and money_usd 2.5, money_thb 80, and a fixed time of 30.
            for (String[] kv : new String[][]{{"packageid", s[0]}, {"name", s[0]}, {"content", s[0]}, {"time", "30"},
                    {"money", s[3]}, {"money_usd", s[3]}, {"money_thb", s[4]}, {"bizhong", s[2]}, {"hot", s[1]}}) {
                p.put(kv[0], kv[1]);
            }
            p.put("save", 10);
            packs().add(p);
        }
    }
}
