/*
 * Stand-in for the app's backend API server, which cannot be had: a small working replacement on
 * the JDK's com.sun.net.httpserver (plain Java, no Android), listening on 127.0.0.1 only. It keeps
 * accounts, lines, packs, orders and chats in memory and computes each answer from the request.
 * Endpoints are /api/<key>: module requests and replies are GTCKey-encrypted JSON, chat requests
 * and replies (send, upload, receive, close, and the service desk's "agent") are plain JSON. Zips,
 * the update apk and uploaded images are served under /files/. The line servers are TCP listeners
 * that it opens on 127.0.0.1; they accept and hold connections.
 */
package apiserver;

import com.cyrovel.kuaifan.gl.GTCKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's HTTP protocol from memory. Each request goes through handle, which picks file
 * serving, the HTML pay list, or JSON dispatch through answer and chat. All mutable account, order
 * and chat state is read and changed only while holding this object's monitor. The files map and
 * the failing set are concurrent because handle reads them without that lock.
 */
public class ApiServer {

    /** Every key the app requests (module, Util.getModel and chat keys); each is in the URL list. */
    static final List<String> KEYS = Arrays.asList("geturl", "geturlDefaultl", "getcountry", "reg",
            "ulogin", "ureg", "getuserinfo", "getfree", "up", "route", "yuyanbao", "linezip", "line",
            "pingurl", "adv", "package", "addorder", "checkGoogle", "paylist", "bindusername",
            "bindusername1", "getAnApps", "send", "upload", "receive", "close");
    /**
     * These bodies and replies skip GTCKey. "agent" is reachable but is not in KEYS, so the URL
     * list never advertises it.
     */
    static final List<String> PLAIN = Arrays.asList("send", "upload", "receive", "close", "agent");
    /**
     * The id of the first seeded line, returned as "global" by linezip.
     */
    static final String GLOBAL_LINE = "20";
    static final int FREE_DAYS = 3;
    /**
     * The 24L forces long arithmetic, so FREE_DAYS * DAY (3 × 86,400,000 = 259,200,000 ms) and
     * multiples for packs of hundreds of days do not overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Picked round-robin by chat number: chat 1 gets Lily, chat 2 gets Anna, chat 4 gets Lily
     * again.
     */
    static final String[] AGENTS = {"Lily", "Anna", "Grace"};
    /**
     * getAnApps compares the client's md5 against the md5 of this list's JSON.
     */
    static final List<String> APPS = Arrays.asList("com.android.vending", "com.google.android.gms");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    /**
     * Names checked against both the /api/ key and the /files/ name, so one entry can fail either
     * kind of path.
     */
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    /**
     * Everything under /files/: the zips, one apk per setLatest call, and uploaded chat images
     * under "chat/".
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<ServerSocket> lineListeners = new ArrayList<>();
    private final Set<Socket> lineClients = ConcurrentHashMap.newKeySet();
    /**
     * Serialized into xianlu.zip once in the constructor, so that zip holds the lines as they were
     * at startup.
     */
    private final List<Map<String, Object>> lines = new ArrayList<>();
    private final List<Map<String, Object>> packs = new ArrayList<>();
    /**
     * Insertion order makes find return the earliest matching user.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    /**
     * Keyed by the logid as a string. Ids are global across chats, so a logid alone identifies its
     * chat.
     */
    private final Map<String, Msg> msgs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * urlList and urlMd5 always change together in setKefu, so geturl compares against the md5 of
     * exactly the text it sends.
     */
    private String urlList, urlMd5, latest = "1.0.0", lastOrder;
    private boolean must;
    /**
     * seq numbers both users and order suffixes, so the first user is "10001" and ids skip
     * wherever an order took a number. chatSeq and logSeq start at 0, so the first chat and the
     * first message are 1.
     */
    private int seq = 10000, chatSeq, logSeq;

    static class User {
        /**
         * session is issued once in newUser and never rotated, so every login of an account
         * returns the same sessionid.
         */
        String id, device, name, pass, session;
        /**
         * type 0 is a device guest and 1 is an email account. bind starts equal to type, and
         * bindusername1 sets it to 1 on the guest.
         */
        int type, bind;
        /**
         * Epoch milliseconds. A new user starts at its creation time, so it is not VIP until time
         * is added.
         */
        long expiry;
        /**
         * Set by getfree, so the free days can be taken only once per user.
         */
        boolean received;
    }

    static class Order {
        String id, user, purchase;
        /**
         * The pack map itself is shared with packs, not copied.
         */
        Map<String, Object> pack;
        long created;
        boolean paid;
    }

    static class Chat {
        String id, user, agent;
        boolean closed;
        final List<Msg> list = new ArrayList<>();
    }

    static class Msg {
        int id;
        Chat chat;
        /**
         * True for service-desk messages. receive returns only these.
         */
        boolean agent;
        /**
         * type "1" is text and "2" is an image, set by upload, whose content is then the image
         * URL.
         */
        String type, content, time;
    }

    private ApiServer(int port) throws IOException {
        // Binding to port 0 lets the OS choose a port. base reads the real port back, and every
        // URL built later uses base, so base must be set before setKefu and the seeding.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        setKefu(null);
        // Lines are seeded before xianlu.zip is built because the zip embeds them, and seeding
        // opens the eight line listeners.
        seedLines();
        seedPacks();
        // Read relative to the working directory. dir returns a TreeMap, so the zip's entry order
        // and md5 do not depend on directory listing order.
        Map<String, byte[]> lang = dir("src/main/assets/lang");
        if (lang.isEmpty()) {
            lang.put("config.txt", "[{\"langname\":\"中文\",\"langkey\":\"CN\"},{\"langname\":\"English\",\"langkey\":\"EN\"}]".getBytes(UTF_8));
            lang.put("CN.txt", "{\"lan_a34\":\"确定\"}".getBytes(UTF_8));
            lang.put("EN.txt", "{\"lan_a34\":\"OK\"}".getBytes(UTF_8));
        }
        files.put("lang.zip", zip(lang));
        Map<String, byte[]> route = dir("src/main/assets/route");
        // Without route assets no route.zip exists, and the route key answers 404 until setZip
        // supplies one.
        if (!route.isEmpty()) files.put("route.zip", zip(route));
        files.put("xianlu.zip", zip(Collections.singletonMap("xianlu.txt",
                Json.write(ok("content", lines)).getBytes(UTF_8))));
        // Creates the apk for the default "1.0.0" so the update URL always resolves.
        setLatest(latest, false);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        // Started last so no request sees a half-built server.
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static ApiServer start(int port) {
        try {
            // Port 0 picks a free port, readable afterwards through port().
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops the HTTP server and closes the line servers and their connections. */
    public void stop() {
        // Closing each listener makes its blocked accept throw and its loop return. Closing the
        // clients ends their read loops, and shutdownNow interrupts whatever is left.
        http.stop(0);
        for (ServerSocket s : lineListeners) close(s);
        for (Socket s : lineClients) close(s);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The port of api_server in src/main/res/values/config.xml (relative to the working dir). */
    public static int configuredPort() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/config.xml")), UTF_8);
            Matcher m = Pattern.compile("name=\"api_server\"[^>]*>\\s*https?://[^<:/]+:(\\d+)").matcher(xml);
            if (m.find()) return Integer.parseInt(m.group(1));
            throw new IllegalStateException("no port in api_server of config.xml");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs on args[0] (default configuredPort()); args[1] = latest version, args[2] "must". */
    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : configuredPort());
        // Example: args "9000 2.0.0 must" serves on 9000 and offers 2.0.0 as a forced update.
        if (args.length > 1) s.setLatest(args[1], args.length > 2 && args[2].equals("must"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("API server on " + s.base + ", line servers " + s.linePorts());
        // Joining the current thread blocks forever, so the process runs until killed, and the
        // shutdown hook then stops the server.
        Thread.currentThread().join();
    }

    // ---- hooks for tests ----

    /** While on, /api/key (or /files/key) answers HTTP 500. */
    public void setFail(String key, boolean fail) {
        if (fail) failing.add(key);
        else failing.remove(key);
    }

    /** Puts a `kefu` (customer-service page) address into the URL list, or takes it out (null). */
    public synchronized void setKefu(String url) {
        // The whole list is rebuilt on every call, so a null url simply leaves kefu out. The kefu
        // entry's "default" is empty, unlike the API entries, whose default repeats their own URL.
        Map<String, Object> list = new LinkedHashMap<>();
        for (String k : KEYS) {
            String u = base + "/api/" + k;
            list.put(k, map("url", u, "timeout", 10, "retry", 3, "interval", 2000, "default", u));
        }
        if (url != null) list.put("kefu", map("url", url, "timeout", 10, "retry", 3, "interval", 2000, "default", ""));
        urlList = Json.write(list);
        // The md5 covers the exact JSON text that geturl sends as content, so a client that stores
        // the content and its md5 gets up 0 on its next call.
        urlMd5 = md5(urlList.getBytes(UTF_8));
    }

    /** The version that `up` offers (with an apk served for it); must makes it a forced update. */
    public synchronized void setLatest(String version, boolean must) {
        latest = version;
        this.must = must;
        try {
            // The apk is a zip holding only version.txt, named app-<version>.apk to match the URL
            // that up returns. Apks from earlier calls stay in files.
            files.put("app-" + version + ".apk", zip(Collections.singletonMap("version.txt", version.getBytes(UTF_8))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves a zip of these entries under /files/name (lang.zip, route.zip, xianlu.zip) from now on. */
    public void setZip(String name, Map<String, String> entries) throws IOException {
        Map<String, byte[]> b = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) b.put(e.getKey(), e.getValue().getBytes(UTF_8));
        // Replaces the zip under that name. route, yuyanbao and linezip hash the stored bytes on
        // each request, so new content gives a new md5 immediately.
        files.put(name, zip(b));
    }

    /** A service-desk reply into a chat: the logid, or null for an unknown or closed chat. */
    public synchronized String agentReply(String chartid, String text) {
        Chat c = chats.get(chartid);
        // Adds a message with agent true and type "1", which the user's next receive returns.
        return c == null || c.closed ? null : String.valueOf(add(c, true, "1", text).id);
    }

    public synchronized boolean isChatClosed(String chartid) {
        Chat c = chats.get(chartid);
        return c != null && c.closed;
    }

    /** An email account (usertype 1); returns its userid. */
    public synchronized String addAccount(String email, String password) {
        // Unlike ureg, this does no duplicate-name check, and the device is empty.
        return newUser("", email, password, 1).id;
    }

    public synchronized String lastOrderId() {
        return lastOrder;
    }

    public List<Integer> linePorts() {
        List<Integer> l = new ArrayList<>();
        // Four seeded lines with two servers each give eight ports, in seeding order.
        for (ServerSocket s : lineListeners) l.add(s.getLocalPort());
        return l;
    }

    /** Connections to the line servers that are open now. */
    public int lineConnections() {
        return lineClients.size();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                // The path after "/files/", e.g. "chat/5.png", is the key in files. The failing
                // check runs before the lookup.
                byte[] b = files.get(path.substring(7));
                if (failing.contains(path.substring(7))) send(ex, 500, "failing".getBytes(UTF_8), "text/plain");
                else if (b == null) send(ex, 404, "not found".getBytes(UTF_8), "text/plain");
                else send(ex, 200, b, path.endsWith(".apk") ? "application/vnd.android.package-archive"
                        : path.endsWith(".zip") ? "application/zip" : "image/" + path.substring(path.lastIndexOf('.') + 1));
                return;
            }
            // Paths outside /api/ get the empty key and fall through to 404.
            String key = path.startsWith("/api/") ? path.substring(5) : "";
            if (failing.contains(key)) {
                send(ex, 500, ("failing: " + key).getBytes(UTF_8), "text/plain");
            } else if (key.equals("paylist")) {
                payList(ex);
            } else if (!KEYS.contains(key) && !PLAIN.contains(key)) {
                send(ex, 404, "unknown endpoint".getBytes(UTF_8), "text/plain");
            } else {
                boolean plain = PLAIN.contains(key);
                String body = new String(readAll(ex.getRequestBody()), UTF_8);
                // Module bodies are trimmed and decrypted first. Plain keys are parsed as sent.
                if (!plain) body = GTCKey.decryptParams(body.trim());
                Map<String, Object> req = null;
                // Any malformed JSON, including the parser's index errors on truncated text, is a
                // RuntimeException here, and so is a top-level value that is not an object; either
                // way req stays null and the reply is a 400.
                try {
                    Object o = Json.parse(body);
                    if (o instanceof Map) req = cast(o);
                } catch (RuntimeException ignored) {
                }
                Map<String, Object> reply;
                // answer and chat change users, orders and chats, so all of them run under this
                // monitor, the same one the test hooks and payList use.
                synchronized (this) {
                    reply = req == null ? fail(400, "bad request") : answer(key, req);
                }
                String out = Json.write(reply);
                // HTTP status is 200 even for failures: the real outcome is the "status" field
                // inside the JSON.
                send(ex, 200, (plain ? out : GTCKey.encryptParams(out)).getBytes(UTF_8),
                        plain ? "application/json; charset=utf-8" : "text/plain");
            }
        } catch (RuntimeException e) {
            // Any other RuntimeException, for example from GTCKey or from Long.parseLong on a
            // pack's time, becomes an HTTP 500 carrying the exception text.
            send(ex, 500, String.valueOf(e).getBytes(UTF_8), "text/plain");
        } finally {
            // Runs after every branch, including the early return for /files/.
            ex.close();
        }
    }

    private Map<String, Object> answer(String key, Map<String, Object> req) {
        long now = System.currentTimeMillis();
        User u;
        switch (key) {
            case "geturl":
            case "geturlDefaultl":
                // up is 0 only when the client's md5 equals the current one. A missing md5
                // compares as "" and so always gets 1.
                return ok("up", urlMd5.equals(str(req, "md5")) ? 0 : 1, "content", urlList, "md5", urlMd5);
            case "getcountry":
                return ok("code", country(str(req, "longitude"), str(req, "latitude")));
            case "reg": {
                String dev = str(req, "deviceid");
                if (dev.isEmpty()) return fail(400, t(req, "缺少设备号", "Missing device id"));
                // A guest is found by device id, so repeating reg on the same device returns the
                // same userid and session instead of creating another guest.
                u = find(x -> x.type == 0 && dev.equals(x.device));
                // A new guest's password is 8 random bytes as 16 hex characters.
                return login(u != null ? u : newUser(dev, null, token(8), 0));
            }
            case "ulogin":
                // The name is matched ignoring case, the password exactly, and only email accounts
                // (type 1) qualify.
                u = find(x -> x.type == 1 && x.name.equalsIgnoreCase(str(req, "username")) && x.pass.equals(str(req, "password")));
                return u == null ? fail(403, t(req, "账号或密码错误", "Wrong account or password")) : login(u);
            case "ureg": {
                String name = str(req, "username"), pass = str(req, "password");
                if (name.isEmpty() || pass.isEmpty()) return fail(400, t(req, "账号和密码不能为空", "Account and password are required"));
                if (find(x -> x.type == 1 && x.name.equalsIgnoreCase(name)) != null)
                    return fail(409, t(req, "该邮箱已被注册", "This email is already registered"));
                // A new account is logged in at once, and its device id may be empty.
                return login(newUser(str(req, "deviceid"), name, pass, 1));
            }
            case "up": {
                // Example: version "1.0" against latest "1.2" compares as -1, so up is 1. must is
                // reported only together with up.
                boolean up = compare(str(req, "version"), latest) < 0;
                return ok("up", up ? 1 : 0, "must", up && must ? 1 : 0,
                        "content", up ? t(req, "发现新版本 " + latest, "New version " + latest + " is available") : "",
                        "url", up ? base + "/files/app-" + latest + ".apk" : "");
            }
            case "route":
            case "yuyanbao":
            case "linezip": {
                // route maps to route.zip, yuyanbao to lang.zip, and linezip to xianlu.zip.
                String name = key.equals("route") ? "route.zip" : key.equals("yuyanbao") ? "lang.zip" : "xianlu.zip";
                if (!files.containsKey(name)) return fail(404, t(req, "没有文件", "No files"));
                // The md5 is of the exact stored bytes, which zip keeps stable for the same
                // content.
                Map<String, Object> r = ok("md5", md5(files.get(name)), "url", base + "/files/" + name);
                if (key.equals("linezip")) r.put("global", GLOBAL_LINE);
                return r;
            }
            case "line":
                return ok("content", lines);
            case "pingurl":
                // Both URLs reach this same server, once by IP and once by localhost.
                return ok("list", Arrays.asList(map("url", base), map("url", "http://localhost:" + port())));
            case "adv": {
                List<Object> l = new ArrayList<>();
                // Six ad slots, each shown, with param "unit-" plus the slot name.
                for (String s : new String[]{"login_bottom", "reg_bottom", "index_bottom", "index_free", "index_conn", "buy_bottom"})
                    l.add(map("sign", s, "show", "1", "param", "unit-" + s));
                return ok("list", l);
            }
            case "package":
                return ok("list", packs);
            case "getAnApps": {
                // Computed on each call from APPS, so up is 0 only when the client already holds
                // this exact list's md5.
                String md5 = md5(Json.write(APPS).getBytes(UTF_8));
                return ok("up", md5.equals(str(req, "md5")) ? 0 : 1, "md5", md5, "list", APPS);
            }
            case "send":
            case "upload":
            case "receive":
            case "close":
            case "agent":
                return chat(key, req);
        }
        // the rest belongs to a signed-in user
        u = users.get(str(req, "userid"));
        // Every key below needs an existing userid with its matching sessionid. A missing field
        // reads as "", which matches no user.
        if (u == null || !u.session.equals(str(req, "sessionid")))
            return fail(401, t(req, "用户不存在或会话无效", "Unknown user or session"));
        switch (key) {
            case "getuserinfo":
                return ok("daoqi", date(u.expiry), "usertype", u.type, "receive", u.received ? "1" : "0",
                        "isbind", u.bind, "is_vip", u.expiry > now ? 1 : 0);
            case "getfree": {
                if (u.received) {
                    Map<String, Object> r = ok("isok", 0, "receive", "1");
                    r.put("msg", t(req, "已领取过", "Already received"));
                    return r;
                }
                u.received = true;
                // Time is added to whichever is later, now or the current expiry. Expired: now + 3
                // days. Two days still left: 5 days from now.
                u.expiry = Math.max(now, u.expiry) + FREE_DAYS * DAY;
                return ok("isok", 1, "receive", "1", "daoqi", date(u.expiry));
            }
            case "addorder": {
                Map<String, Object> p = pack(str(req, "packageid"));
                if (p == null) return fail(404, t(req, "套餐不存在", "Unknown pack"));
                Order o = new Order();
                // "KF", the 14-digit local time, then the next seq. Because seq also numbers
                // users, order suffixes are unique but not consecutive.
                o.id = "KF" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + (++seq);
                o.user = u.id;
                o.pack = p;
                o.created = now;
                orders.put(o.id, o);
                lastOrder = o.id;
                return ok("ordersid", o.id);
            }
            case "checkGoogle": {
                Order o = orders.get(str(req, "ordersid"));
                // An order can be checked only by the user who created it.
                if (o == null || !o.user.equals(u.id)) return fail(404, t(req, "订单不存在", "Unknown order"));
                if (o.paid) return fail(409, t(req, "订单已支付", "Order already paid"));
                Map<String, Object> p = null;
                try {
                    // paymentid holds a JSON object as a string. If it does not parse, or is not
                    // an object, p stays null and the check fails with 402.
                    Object x = Json.parse(str(req, "paymentid"));
                    if (x instanceof Map) p = cast(x);
                } catch (RuntimeException ignored) {
                }
                // All three must hold: productId equals the pack id, purchaseState is "0", and
                // developerPayload is this order id. str turns a parsed Long 0 into "0", so a
                // numeric state passes too.
                if (p == null || !str(o.pack, "packageid").equals(str(p, "productId")) || !"0".equals(str(p, "purchaseState"))
                        || !o.id.equals(str(p, "developerPayload")))
                    return fail(402, t(req, "支付验证失败", "The payment could not be verified"));
                o.paid = true;
                o.purchase = str(p, "orderId");
                // The pack's "time" is its day count: kf_month adds 30 × DAY to the later of now
                // and the current expiry.
                u.expiry = Math.max(now, u.expiry) + Long.parseLong(str(o.pack, "time")) * DAY;
                return ok("ordersid", o.id, "daoqi", date(u.expiry));
            }
            case "bindusername":
            case "bindusername1": {
                // The password is read from "password" if that field is present, else from "pas".
                String pass = req.containsKey("password") ? str(req, "password") : str(req, "pas");
                User to = find(x -> x.type == 1 && x.name.equalsIgnoreCase(str(req, "username")) && x.pass.equals(pass));
                // bindusername1 also requires that binduserid is the account found, i.e. the id
                // that the confirming bindusername step returned.
                if (to == null || key.equals("bindusername1") && !to.id.equals(str(req, "binduserid")))
                    return fail(403, t(req, "账号或密码错误", "Wrong account or password"));
                if (to == u) return fail(409, t(req, "已是该账号", "This is already your account"));
                // The first step only checks the account and returns a confirmation message.
                // Nothing changes until bindusername1.
                if (key.equals("bindusername")) {
                    Map<String, Object> r = ok("binduserid", to.id);
                    r.put("msg", t(req, "确定把本设备的剩余时间转到账号 " + to.name + " 吗？",
                            "Move this device's remaining time to " + to.name + "?"));
                    return r;
                }
                // The guest's remaining time, clamped at 0, is added to the account. Example: 5
                // days left on the guest and the account expired gives the account now + 5 days.
                to.expiry = Math.max(now, to.expiry) + Math.max(0, u.expiry - now);
                // Any remaining time is taken from the guest, and an already expired guest keeps
                // its past expiry.
                u.expiry = Math.min(u.expiry, now);
                u.bind = 1;
                // The reply is the target account's login, so the client switches to it.
                Map<String, Object> r = login(to);
                r.put("daoqi", date(to.expiry));
                return r;
            }
        }
        return fail(404, "unknown endpoint");
    }

    private Map<String, Object> chat(String key, Map<String, Object> req) {
        String cid = str(req, "chartid");
        Chat c = chats.get(cid);
        // send with chartid empty or "0" opens a new chat, and any other send must name an
        // existing one.
        if (key.equals("send") && (cid.isEmpty() || cid.equals("0"))) {
            c = new Chat();
            c.id = String.valueOf(++chatSeq);
            c.user = str(req, "userid");
            c.agent = AGENTS[(chatSeq - 1) % AGENTS.length];
            chats.put(c.id, c);
        } else if (key.equals("receive")) {
            // logid is the last message the client has seen. receive returns the agent messages
            // after it, and closed chats can still be polled because this branch returns before
            // the closed check.
            Msg from = msgs.get(str(req, "logid"));
            c = from != null ? from.chat : null;
            if (from == null) // no known logid: the user's latest open chat
                for (Chat x : chats.values()) if (x.user.equals(str(req, "userid")) && !x.closed) c = x;
            if (c == null) return fail(404, "unknown chat");
            List<Object> l = new ArrayList<>();
            for (Msg m : c.list)
                if (m.agent && (from == null || m.id > from.id))
                    l.add(map("logid", String.valueOf(m.id), "chartid", c.id, "kfname", c.agent,
                            "msgtype", m.type, "content", m.content, "time", m.time));
            return ok("chartid", c.id, "list", l);
        }
        if (c == null) return fail(404, "unknown chat");
        if (c.closed) return fail(410, "chat closed");
        switch (key) {
            case "send":
                // Stores the user's message with msgtype defaulting to "1". The reply's logid is
                // what a later upload uses.
                return chatReply(add(c, false, str(req, "msgtype").isEmpty() ? "1" : str(req, "msgtype"), str(req, "msg")));
            case "upload": {
                // upload attaches an image to a message that already exists in this chat, so a
                // send must come first.
                Msg m = msgs.get(str(req, "logid"));
                if (m == null || m.chat != c) return fail(404, "unknown message");
                String data = str(req, "data");
                // Accepts a data URL such as "data:image/png;base64,AAAA": the head is
                // "data:image/png;base64". Without a comma, the whole string is decoded and the
                // head is empty.
                int comma = data.indexOf(',');
                String head = comma < 0 ? "" : data.substring(0, comma);
                byte[] img;
                try {
                    // The MIME decoder tolerates line breaks in the base64. Anything else invalid
                    // gives a 400.
                    img = Base64.getMimeDecoder().decode(data.substring(comma + 1));
                } catch (IllegalArgumentException e) {
                    return fail(400, "bad image data");
                }
                // Named by message id, e.g. chat/7.png. A head with neither png nor gif gives
                // .jpeg.
                String name = "chat/" + m.id + (head.contains("png") ? ".png" : head.contains("gif") ? ".gif" : ".jpeg");
                files.put(name, img);
                // The message becomes type "2", with the served URL as its content.
                m.type = "2";
                m.content = base + "/files/" + name;
                Map<String, Object> r = chatReply(m);
                r.put("url", m.content);
                return r;
            }
            case "close":
                // After this, send, upload, close and agent on this chat get 410.
                c.closed = true;
                return ok("chartid", c.id);
            default: // agent
                // Only "agent" reaches this branch. It posts a service-desk message through the
                // plain endpoint.
                return ok("logid", String.valueOf(add(c, true, str(req, "msgtype").isEmpty() ? "1" : str(req, "msgtype"), str(req, "msg")).id));
        }
    }

    private Msg add(Chat c, boolean agent, String type, String content) {
        Msg m = new Msg();
        // logSeq is shared by all chats, which receive relies on when it compares ids.
        m.id = ++logSeq;
        m.chat = c;
        m.agent = agent;
        m.type = type;
        m.content = content;
        m.time = date(System.currentTimeMillis());
        c.list.add(m);
        // Keyed by the string form so request fields can look it up directly.
        msgs.put(String.valueOf(m.id), m);
        return m;
    }

    private Map<String, Object> chatReply(Msg m) {
        return ok("logid", String.valueOf(m.id), "chartid", m.chat.id, "kfname", m.chat.agent);
    }

    /** GET paylist?lang=&uid=&type=: an HTML page of the user's orders, newest first. */
    private void payList(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // Pairs without '=' or with an empty name are skipped. Values are URL-decoded and names
        // are not.
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        // Only lang=CN gives the Chinese page. Any other value, or none, gives English.
        boolean cn = "CN".equals(q.get("lang"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(cn ? "充值记录" : "Payment records").append("</title></head><body>");
        int code = 200;
        synchronized (this) {
            User u = users.get(q.get("uid"));
            List<Order> mine = new ArrayList<>();
            // Inserting at index 0 reverses insertion order, so the newest order comes first.
            for (Order o : orders.values()) if (u != null && o.user.equals(u.id)) mine.add(0, o);
            if (u == null) {
                code = 404;
                h.append("<p>").append(cn ? "用户不存在" : "Unknown user").append("</p>");
            } else if (mine.isEmpty()) {
                h.append("<p>").append(cn ? "暂无订单" : "No orders yet").append("</p>");
            } else {
                h.append(cn ? "<table border=\"1\"><tr><th>订单号</th><th>套餐</th><th>价格</th><th>天数</th><th>时间</th><th>状态</th></tr>"
                        : "<table border=\"1\"><tr><th>Order</th><th>Pack</th><th>Price</th><th>Days</th><th>Time</th><th>State</th></tr>");
                for (Order o : mine) {
                    // bizhong "1" shows the USD price and anything else the THB price, so
                    // kf_quarter (bizhong "2") shows ฿329.
                    String price = "1".equals(o.pack.get("bizhong")) ? "$" + o.pack.get("money_usd") : "฿" + o.pack.get("money_thb");
                    h.append("<tr><td>").append(o.id).append("</td><td>").append(o.pack.get("name")).append("</td><td>")
                            .append(price).append("</td><td>").append(o.pack.get("time")).append("</td><td>")
                            .append(date(o.created)).append("</td><td>")
                            .append(o.paid ? (cn ? "已支付" : "Paid") : (cn ? "未支付" : "Unpaid")).append("</td></tr>");
                }
                h.append("</table>");
            }
        }
        // An unknown user still gets a full HTML page, with status 404.
        send(ex, code, h.append("</body></html>").toString().getBytes(UTF_8), "text/html; charset=utf-8");
    }

    // ---- seed ----

    private void seedLines() throws IOException {
        // Columns are id, name, description and sort order.
        String[][] seed = {{"20", "Global", "Free line", "0"}, {"21", "Hong Kong", "VIP line", "1"},
                {"22", "Japan", "VIP line", "2"}, {"23", "United States", "VIP line", "3"}};
        for (String[] s : seed) {
            List<Object> servers = new ArrayList<>();
            // Two servers per line, with ids like "201" and "202". Each gets its own listener
            // port, and the first is marked main.
            for (int j = 1; j <= 2; j++)
                servers.add(map("id", s[0] + j, "name", s[1] + " " + j, "ip", "127.0.0.1", "port", String.valueOf(listen()),
                        "moreip", 0, "main", j == 1 ? "1" : "0", "weight", "1"));
            lines.add(map("id", s[0], "name", s[1], "content", s[2], "sort", Integer.parseInt(s[3]), "range", 20, "list", servers));
        }
    }

    /** A line server: accepts on an ephemeral port and holds each connection until the peer closes it. */
    private int listen() throws IOException {
        // Loopback only, backlog 50, and a port chosen by the OS.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        lineListeners.add(ss);
        // The accept loop runs on the shared pool. When stop closes the socket, accept throws and
        // the loop returns.
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    lineClients.add(s);
                    pool.execute(() -> {
                        try (InputStream in = s.getInputStream()) {
                            byte[] b = new byte[4096];
                            while (in.read(b) >= 0) ;
                        } catch (IOException ignored) {
                        } finally {
                            // Removed before closing so lineConnections drops as soon as the peer
                            // goes.
                            lineClients.remove(s);
                            close(s);
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
        return ss.getLocalPort();
    }

    private void seedPacks() {
        // Columns: id, name, days, money, money_usd, money_thb, bizhong, save, hot.
        String[][] seed = {{"kf_month", "Monthly", "30", "3.99", "3.99", "129", "1", "0", "0"},
                {"kf_quarter", "Quarterly", "90", "9.99", "9.99", "329", "2", "10", "0"},
                {"kf_halfyear", "Half-year", "180", "17.99", "17.99", "599", "1", "20", "0"},
                {"kf_year", "Yearly", "365", "29.99", "29.99", "999", "1", "35", "1"}};
        for (String[] s : seed)
            packs.add(map("packageid", s[0], "name", s[1], "content", s[2] + " days of VIP lines", "time", s[2], "money", s[3],
                    "money_usd", s[4], "money_thb", s[5], "bizhong", s[6], "save", Integer.parseInt(s[7]), "hot", s[8]));
    }

    private Map<String, Object> pack(String id) {
        // Matches the id exactly. An unknown id gives null, which addorder answers with 404.
        for (Map<String, Object> p : packs) if (p.get("packageid").equals(id)) return p;
        return null;
    }

    // ---- accounts ----

    private User newUser(String device, String email, String pass, int type) {
        User u = new User();
        u.id = String.valueOf(++seq);
        u.device = device;
        // A guest is named after its id, e.g. "Guest10001".
        u.name = email != null ? email : "Guest" + u.id;
        u.pass = pass;
        u.type = type;
        // bind starts as 0 for guests and 1 for email accounts.
        u.bind = type;
        u.session = token(16);
        // Expiry equal to the creation time means no VIP time yet, and getfree or a purchase
        // extends from now.
        u.expiry = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private User find(Predicate<User> p) {
        // Returns the first user in insertion order that matches, or null.
        for (User u : users.values()) if (p.test(u)) return u;
        return null;
    }

    private static Map<String, Object> login(User u) {
        // The reply includes the stored password, and the client receives it on every login.
        return ok("userid", u.id, "username", u.name, "password", u.pass, "sessionid", u.session,
                "usertype", u.type, "isbind", u.bind);
    }

    // ---- helpers ----

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        // Two hex characters per byte, so token(16) gives a 32-character session.
        return hex(b);
    }

    static String country(String lon, String lat) {
        // Missing fields read as "" and fail to parse, which gives the CN default below.
        try {
            double x = Double.parseDouble(lon), y = Double.parseDouble(lat);
            // Boxes are tested in order, so where TH and CN overlap (latitude 18 to 20.5) the
            // answer is TH. Example: longitude 100.5, latitude 13.7 gives TH, and 116.4, 39.9
            // gives CN.
            if (x >= 97 && x <= 106 && y >= 5 && y <= 20.5) return "TH";
            if (x >= 73 && x <= 135 && y >= 18 && y <= 54) return "CN";
            if (x >= -125 && x <= -66 && y >= 24 && y <= 50) return "US";
            return "OTHER";
        } catch (NumberFormatException e) {
            return "CN"; // no position: the default region
        }
    }

    static int compare(String a, String b) {
        // Compares dot-separated parts as numbers, padding the shorter side with 0. "1.10" vs
        // "1.9" compares 10 with 9 and gives 1, "1.0" vs "1.0.0" gives 0, and a non-numeric part
        // counts as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(i < x.length ? x[i] : "0"), num(i < y.length ? y[i] : "0"));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String t(Map<String, Object> req, String cn, String en) {
        // Only an exact "CN" chooses Chinese.
        return "CN".equals(str(req, "lang")) ? cn : en;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        // Missing keys give "". Numbers use String.valueOf, so a parsed Long 5 gives "5" but a
        // Double gives "5.0".
        return v == null ? "" : String.valueOf(v);
    }

    static String date(long t) {
        // Local time zone. A new formatter is made per call because SimpleDateFormat is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value, and each key must be a String.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("status", 200, "msg", "");
        // status 200 and an empty msg come first, and pairs passed in override them.
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(int status, String msg) {
        return map("status", status, "msg", msg);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    static String md5(byte[] b) {
        try {
            // 16 digest bytes give 32 lowercase hex characters.
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x on a negative byte prints it unsigned, so -1 gives "ff".
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<String, byte[]> dir(String path) throws IOException {
        Map<String, byte[]> m = new TreeMap<>();
        File[] fs = new File(path).listFiles();
        // Only plain files directly in the folder are read. A missing folder yields an empty map.
        if (fs != null) for (File f : fs) if (f.isFile()) m.put(f.getName(), Files.readAllBytes(f.toPath()));
        return m;
    }

    /** A zip of the entries with a fixed time, so the same content gives the same md5. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                // Every entry gets the same fixed timestamp, so identical entries in the same
                // order always give identical zip bytes.
                ze.setTime(1577836800000L);
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until read returns -1, collecting the whole request body.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells the HTTP server there is no body. An empty array is still written, which is
        // harmless.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** Minimal JSON: parse to Map/List/String/Long/Double/Boolean/null, and write those back. */
    static final class Json {
        /**
         * s is the input and i the read position, which every helper advances.
         */
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            // Anything but whitespace after the first complete value is an error.
            if (j.i != s.length()) throw new IllegalArgumentException("text after JSON at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }

        private Object value() {
            ws();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                // An empty object returns at once, so the loop below always needs a key.
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            // Literals are matched by prefix: String.valueOf(null) is "null", so the three checks
            // cover true, false and null.
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (Object w : new Object[]{true, false, null})
                if (s.startsWith(String.valueOf(w), i)) {
                    i += String.valueOf(w).length();
                    return w;
                }
            // Scans any run of number characters without checking their order. A bad run such as
            // "1-2" fails in Double.valueOf with a NumberFormatException.
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + i);
            // A plain integer becomes a Long and anything else a Double: "12" gives 12L, "1e5" and
            // "1.5" give Doubles.
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            // An unterminated string runs past the end and throws an index exception, which
            // callers treat like any other parse error.
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                c = s.charAt(i++);
                if (c == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "nrtbf".indexOf(c);
                    // n, r, t, b and f map to control characters. Any other escaped character,
                    // such as " or \ or /, stands for itself.
                    b.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    // A comma goes before every entry except the first, detected by the opening
                    // brace being the last character written.
                    if (b.charAt(b.length() - 1) != '{') b.append(',');
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                for (Object o : (List<?>) v) {
                    // The same rule for lists, using the opening bracket.
                    if (b.charAt(b.length() - 1) != '[') b.append(',');
                    write(b, o);
                }
                b.append(']');
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                // null, numbers and booleans are written with toString, unquoted.
                b.append(v);
            } else {
                // Everything else, including Strings, is written as its quoted text.
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
