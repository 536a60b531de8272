/*
 * Tests ISend's image send and the chat message database under AppRun. setUp points the send and
 * upload entries of key.allurl at the test API server; sendImage then drives one shared ISend,
 * pumping the main looper and collecting what its callbacks report. The database test saves,
 * updates and rereads rows through DBMessageHelper, reopening the database in between.
 */
package com.cyrovel.kuaifan.gl.cscenter;

import android.os.Looper;

import com.cyrovel.kuaifan.gl.AppRun;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.ImageMessage;
import com.cyrovel.kuaifan.gl.cscenter.db.DBMessageHelper;
import com.cyrovel.kuaifan.gl.cscenter.db.DbCore;
import com.cyrovel.kuaifan.gl.cscenter.db.DbUtil;
import com.cyrovel.kuaifan.gl.cscenter.https.send.ISend;
import com.cyrovel.kuaifan.gl.cscenter.https.send.SendCallBack;
import com.cyrovel.kuaifan.gl.cscenter.model.DBMessageModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ISend's two-step image send against the API server, and the chat database's round trip. */
public class ChatRulesTest extends AppRun {

    @Before
    public void setUp() {
        String api = "http://127.0.0.1:" + server.port() + "/api/";
        // key.allurl maps each endpoint name to its url; here send and upload both point at the
        // local server.
        SPUtil.putString("key.allurl", "{\"send\":{\"url\":\"" + api + "send\"},\"upload\":{\"url\":\"" + api + "upload\"}}");
    }

    /**
     * Callback reports, cleared at the start of each sendImage.
     */
    private final List<String> calls = new ArrayList<>();
    /** One sender for the whole test. */
    private final ISend send = new ISend(new SendCallBack() {
        @Override
        public void sendSuccess(IMessage model) {
            calls.add("ok " + model.getMessageText());
        }

        @Override
        public void sendFailed(IMessage model) {
            calls.add("failed " + model.getMessageText());
        }
    });

    /** Sends an image into a new chat; gives the callbacks, each with the message text then. */
    private List<String> sendImage(ImageMessage m, byte[] img) throws InterruptedException {
        calls.clear();
        send.setMessageModel(m);
        // The image is passed as a PNG data URI built from the raw bytes.
        send.sendImage("0", "data:image/png;base64," + Base64.getEncoder().encodeToString(img));
        // until the first report, then a little longer for any second one
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (!calls.isEmpty()) {
                // Once any report arrives, the deadline shrinks to 300 ms from now, so a second
                // report is still caught while a single one doesn't wait the full 5 s.
                end = Math.min(end, System.currentTimeMillis() + 300);
            }
        }
        // A copy is returned, so the next call's clear() does not empty a list a test still holds.
        return new ArrayList<>(calls);
    }

    @Test
    public void imageGoesOutEmptyThenUploadedUnderItsLogAndReportsOnce() throws Exception {
        byte[] img = {1, 2, 3, 4, 5};
        ImageMessage m = new ImageMessage();
        List<String> calls = sendImage(m, img);
        // Exactly one success, reporting the text after upload: the image's address, named after
        // the message id.
        assertEquals(1, calls.size());
        assertEquals("ok " + m.getMessageText(), calls.get(0));
        assertEquals(IMessage.MessageStatus.SENDSUCCEED, m.getMsgStatus());
        assertTrue(m.getMessageText(), m.getMessageText().endsWith("/" + m.getMsgId() + ".png"));
        // Fetching that address must give back the same five bytes and nothing more.
        try (DataInputStream in = new DataInputStream(new URL(m.getMessageText()).openStream())) {
            byte[] got = new byte[img.length];
            in.readFully(got);
            assertArrayEquals(img, got);
            assertEquals(-1, in.read());
        }

        server.setFail("upload", true);
        ImageMessage refused = new ImageMessage();
        // With upload failing, the one report is a failure whose text is still null, yet the
        // message already has an id.
        assertEquals(Arrays.asList("failed null"), sendImage(refused, img));
        assertEquals(IMessage.MessageStatus.SENDFAILED, refused.getMsgStatus());
        assertNotNull("the first step went out", refused.getMsgId());

        server.setFail("upload", false); // the same sender, after a failed upload
        ImageMessage next = new ImageMessage();
        List<String> nextCalls = sendImage(next, img);
        // A single success for the next image shows the sender still works after the failure.
        assertEquals(Arrays.asList("ok " + next.getMessageText()), nextCalls);
        assertTrue(next.getMessageText(), next.getMessageText().endsWith("/" + next.getMsgId() + ".png"));
    }

    private static List<Object> columns(DBMessageModel r) {
        // All twelve fields in constructor order, compared as one list so a mismatch shows which
        // field differs.
        return Arrays.asList(r.getId(), r.getChartId(), r.getMsgId(), r.getKfName(), r.getMsgType(),
                r.getMsgStatus(), r.getMsgDirection(), r.getMessageText(), r.getMsgTime(),
                r.getShowTime(), r.getBitmapBase64(), r.getImagePath());
    }

    @Test
    public void storedMessagesReadBackAfterRestart() {
        DBMessageHelper db = DbUtil.getMessageHelper();
        DBMessageModel image = new DBMessageModel(null, "7", "42", "Lily", "SEND_IMAGE", "SENDING",
                "MSG_RIGHT", "", "2024-01-02 03:04:05", true, "QUJD", "/sdcard/a.png");
        DBMessageModel text = new DBMessageModel(null, "8", null, null, "RECEIVE_TEXT", "SENDSUCCEED",
                "MSG_LEFT", "hi", null, false, null, null);
        // save returns the new row id and sets it on the model, which update then relies on.
        long id = db.save(image);
        assertEquals(Long.valueOf(id), image.getId());
        db.save(text);
        image.setMsgStatus("SENDSUCCEED");
        image.setMessageText("http://x/42.png");
        db.update(image);

        // a new session, as after a restart, reads the file and not its cache
        DbCore.init(RuntimeEnvironment.getApplication());
        // Clearing the cached helper makes getMessageHelper build a new one on the reinitialised
        // database.
        ReflectionHelpers.setStaticField(DbUtil.class, "sMessageHelper", null);
        db = DbUtil.getMessageHelper();
        // Rows come back in insert order; the image row carries the update, and nulls and the
        // boolean survive the round trip.
        List<DBMessageModel> rows = db.query("ORDER BY _id");
        assertEquals(columns(image), columns(rows.get(0)));
        assertEquals(columns(text), columns(rows.get(1)));
        // A WHERE clause with a bound argument finds the text row by its chart id.
        assertEquals(columns(text), columns(db.query("WHERE CHART_ID = ?", "8").get(0)));
        db.delete(rows.get(0));
        // An empty clause reads every row; one is left after the delete.
        assertEquals(1, db.query("").size());
    }
}
