/*
 * Drives the customer-service chat from start to end on a simulated phone: each test logs in by
 * device, taps Home's service icon and then acts on the chat screen while the server answers. The
 * helpers read the chat's RecyclerView in two ways. bound() makes and binds a throwaway holder, so
 * a message can be checked right after it is added. drawn() returns only what the list itself has
 * laid out, so tests poll it through until. openChat sets the chat field that the other instance
 * helpers read, so it must run first.
 */
package com.cyrovel.kuaifan.gl.cscenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.activity.WebActivity;
import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.holder.LeftViewHolder;
import com.cyrovel.kuaifan.gl.cscenter.chatui.input.InputView;
import com.cyrovel.kuaifan.gl.cscenter.db.DbUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The customer-service jobs, run as a user runs them: fresh install, device login, Home. */
public class ChatTest extends AppRun {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; it holds the picked
     * image.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until openChat sets it, so chartId, list, count and type throw if they are called
     * first.
     */
    private CSCenterActivity chat;

    /** Home's customer-service icon, then the chat screen. */
    private CSCenterActivity openChat(Activity home) {
        home.findViewById(R.id.iv_kefu).performClick();
        // If the screen does not come up, the assert's message is phone.screen(), so the failure
        // shows what was on screen instead.
        chat = phone.waitFor(CSCenterActivity.class, 10_000);
        assertNotNull(phone.screen(), chat);
        return chat;
    }

    private String chartId() {
        // This is the id the chat screen was started with; agentReply and isChatClosed on the
        // server are keyed by the same id.
        return chat.getIntent().getStringExtra("chartid");
    }

    private RecyclerView list() {
        return chat.findViewById(R.id.chat_list);
    }

    private int count() {
        return list().getAdapter().getItemCount();
    }

    /** A holder bound now to the message at pos: the list as it draws it next, without a pump. */
    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder bound(int pos) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = list().getAdapter();
        // Creating and binding by hand runs the adapter's own view-type and bind code, so the
        // holder matches a newly added item even before RecyclerView lays it out.
        RecyclerView.ViewHolder h = a.createViewHolder(list(), a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h;
    }

    /** The list's own holder at pos as last drawn, or null. */
    private RecyclerView.ViewHolder drawn(int pos) {
        // Null until the list has laid out that position, which is why callers wait on it through
        // until instead of asserting at once.
        return list().findViewHolderForAdapterPosition(pos);
    }

    private static boolean shown(RecyclerView.ViewHolder h, int id) {
        // A null holder counts as not shown, so polling before layout returns false instead of
        // throwing.
        return h != null && h.itemView.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(RecyclerView.ViewHolder h) {
        return ((TextView) h.itemView.findViewById(R.id.chat_item_content_text)).getText().toString();
    }

    /** Drawn as sent: neither the progress nor the fail icon. */
    private boolean sent(int pos) {
        RecyclerView.ViewHolder h = drawn(pos);
        // A holder that is not yet drawn counts as not sent, so until keeps polling.
        return h != null && !shown(h, R.id.chat_item_progress) && !shown(h, R.id.chat_item_fail);
    }

    private void type(String s) {
        ((EditText) chat.findViewById(R.id.edit_text)).setText(s);
        // The click sends whatever the box holds, including an empty string.
        chat.findViewById(R.id.bt_send).performClick();
    }

    @Test
    public void iconWithoutKefuOpensChatWithItsIdAndAgent() throws Exception {
        openChat(deviceLogin());
        // the server's own answer for this chat id (unknown ids get no JSON)
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/send").openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(("{\"chartid\":\"" + chartId() + "\",\"msg\":\"x\"}").getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole body as one token.
        String reply = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        String kfname = new JSONObject(reply).getString("kfname");
        assertEquals(kfname, chat.getIntent().getStringExtra("kfname"));
        assertEquals(kfname, ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
    }

    @Test
    public void iconWithKefuOpensWebPage() {
        // With a kefu URL set, the icon opens the web screen instead of the chat. Port 1 is never
        // fetched, because the shadow WebView only records the URL.
        server.setKefu("http://127.0.0.1:1/kefu");
        deviceLogin().findViewById(R.id.iv_kefu).performClick();
        WebActivity web = phone.waitFor(WebActivity.class, 10_000);
        assertNotNull(phone.screen(), web);
        WebView view = web.findViewById(R.id.webview);
        // The page URL gets lang=CN appended as a query parameter.
        assertEquals("http://127.0.0.1:1/kefu?lang=CN", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void sendTextShowsSendingThenSent() {
        openChat(deviceLogin());
        type("");
        // Gives any asynchronous handling of the empty send time to add a row before the count is
        // checked.
        phone.pump(300);
        assertEquals("empty sends nothing", 0, count());
        type("hello");
        // There is no pump before this check, so the row must be added by the click itself.
        assertEquals(1, count());
        assertTrue("sending at once", shown(bound(0), R.id.chat_item_progress));
        assertEquals("hello", text(bound(0)));
        // The progress icon clears once the server answers; until fails if that has not happened
        // within 5 s.
        until("sent", 5_000, () -> sent(0));
    }

    @Test
    public void pickedImageShowsLocalCopyThenUploadedUrl() throws Exception {
        openChat(deviceLogin());
        File png = tmp.newFile("pic.png");
        // Writes a real 40×30 PNG to disk, so decoding the picked file succeeds.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Delivers the picker's result as if the user had chosen this file, without starting any
        // picker.
        shadowOf(chat).callOnActivityResult(InputView.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(1, count());
        RecyclerView.ViewHolder local = bound(0);
        assertTrue(shown(local, R.id.chat_item_progress));
        assertTrue(shown(local, R.id.chat_item_content_image));
        // only an image with a URL gets the tap that enlarges it
        assertFalse(local.itemView.findViewById(R.id.chat_item_content_image).hasOnClickListeners());

        until("sent", 5_000, () -> sent(0));
        // After the upload, the same row holds the server URL and so gains the enlarging tap.
        assertTrue(drawn(0).itemView.findViewById(R.id.chat_item_content_image).hasOnClickListeners());
        // The first stored message's text is now the upload URL; a 200 from it shows the server
        // kept the image.
        String url = DbUtil.getMessageHelper().query("").get(0).getMessageText();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    @Test
    public void agentReplyAppearsOnTheLeft() {
        openChat(deviceLogin());
        // The agent's message arrives with no user action, so the test waits for the list to draw
        // a row.
        server.agentReply(chartId(), "How can I help?");
        until("agent reply drawn", 8_000, () -> drawn(0) != null);
        RecyclerView.ViewHolder h = drawn(0);
        // Agent messages are drawn with the left-side holder.
        assertTrue(h instanceof LeftViewHolder);
        assertEquals("How can I help?", text(h));
    }

    @Test
    public void failedSendShowsFailIconAndTapResends() {
        openChat(deviceLogin());
        // The server refuses sends, so the first attempt must end with the fail icon.
        server.setFail("send", true);
        type("again");
        until("fail icon", 5_000, () -> shown(drawn(0), R.id.chat_item_fail));
        server.setFail("send", false);
        // Tapping the fail icon resends the same message once the server accepts again.
        drawn(0).itemView.findViewById(R.id.chat_item_fail).performClick();
        until("sent", 5_000, () -> sent(0));
        // The resend reuses the existing row instead of adding a second one.
        assertEquals(1, count());
    }

    @Test
    public void historyShownWhenReopenedAndLeavingClosesChat() {
        HomeActivity home = deviceLogin();
        openChat(home);
        String first = chartId();
        type("remember me");
        until("sent", 5_000, () -> sent(0));
        // Leaving must close this chat id on the server and return to the same Home instance.
        chat.findViewById(R.id.chat_back).performClick();
        until("chat closed", 5_000, () -> server.isChatClosed(first));
        assertSame(home, phone.current());

        openChat(home);
        // Each opening gets a new chat id from the server.
        assertNotEquals(first, chartId());
        // The earlier message comes back from the saved history, drawn as sent and not sent again.
        until("history drawn as sent", 2_000, () -> sent(0));
        assertEquals(1, count());
        assertEquals("remember me", text(drawn(0)));
    }
}
