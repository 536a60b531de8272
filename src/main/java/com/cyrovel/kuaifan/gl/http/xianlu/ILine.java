/*
 * Keeps a cached server-line list in xianlu.txt under a folder named after the app version, and
 * picks a server from it. The constructor starts a request through AbsModule.init. The zip path
 * gets a url, an md5 and a global id, and downloads the zip only when the md5 changed; the plain
 * path writes the response body directly. checkXianlu pings every unique server of the selected
 * line and groups main servers by delay. It then passes each group in turn to ServerManager until
 * one has a reachable server, and makes a weighted random pick. getFastIp and pingXianLu run
 * simpler ping races that share the static fast value under the class lock.
 */
package com.cyrovel.kuaifan.gl.http.xianlu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.gtcsocket.CKServer;
import com.cyrovel.kuaifan.gl.gtcsocket.CheckServerComplete;
import com.cyrovel.kuaifan.gl.gtcsocket.ServerManager;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.IpPort;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.model.XianLu;
import com.cyrovel.kuaifan.gl.utils.ILog;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ILine extends AbsModule {
    /**
     * Servers reported reachable by ServerManager in the current stage; checkComplete uses its
     * size to decide between falling back and calling weightDone.
     */
    static ArrayList<XianLu> xianLuAvailableList = new ArrayList<>();//可用线路检测
    /**
     * Main servers whose delay is below fast + range; viceListGroup clears and refills it with
     * vice servers for stage 3.
     */
    static ArrayList<XianLu> xianLuArrayList = new ArrayList<>();//主上浮线路list
    /**
     * Main servers whose delay is at or above fast + range, checked only when the floating group
     * yields nothing reachable.
     */
    static ArrayList<XianLu> xianLuNoFloatArrayList = new ArrayList<>();//主不上浮线路list
    /**
     * Reachable servers repeated by weight, so that a uniform random index favours heavier
     * servers.
     */
    static ArrayList<XianLu> xianLuWeightList = new ArrayList<>();//权重线路幅度
    /**
     * ip:port pairs already submitted in checkXianlu; contains() compares through IpPort.equals,
     * so a repeated pair is pinged only once.
     */
    static ArrayList<IpPort> ipList = new ArrayList<>();//防止线路重复
    /**
     * Ping futures for servers whose main field is exactly "1", in file order.
     */
    static ArrayList<Future<XianLu>> mainList = new ArrayList<>();//主线路
    /**
     * Ping futures for every other server, read only when both main groups fail.
     */
    static ArrayList<Future<XianLu>> viceList = new ArrayList<>();//副线路
    /**
     * Shared by every check round; doneResult re-registers checkComplete through init before
     * starting stage 1.
     */
    private static ServerManager serverManager = new ServerManager();

    /**
     * Chooses the branch in doneSuccess and requestFailed, and the md5 key used by doneZip and
     * downZip.
     */
    private int requestType = LineRequestType.LINE_ZIP;
    private LineCallBack callBack;

    private Context context;

    public final static String TAG = "ILine";

    /**
     * Finished-ping counter for pingXianLu, compared against pingTotal under the class lock.
     */
    static int pingFinishCount = 0;
    static volatile int pingTotal = 0;
    /**
     * Lowest delay seen in the current ping race; -1 means no result yet, which the "fast < 0"
     * tests rely on. getFastIp, checkXianlu and pingXianLu each reset it before starting.
     */
    public static float fast = -1;
    /**
     * total is the server count for getFastIp; each pingIP raises index once in finally, and the
     * thread that makes them equal calls pingDone.
     */
    public static int total;
    public static int index;
    /**
     * Server JSON with the lowest delay from TaskPing or pingXianLu.
     */
    private static JSONObject pingJSON = null;

    /**
     * Server JSON with the lowest delay from getFastIp; createModel builds its XianLu from it.
     */
    public static JSONObject fastJSON = null;

    /**
     * The request starts inside the constructor, so the callback must be passed here; a type other
     * than LINE_ZIP or LINE_COMMON starts nothing.
     */
    public ILine(int type, LineCallBack lineCallBack) {
        callBack = lineCallBack;
        requestType = type;
        context = GTCInit.getContext();
        if (requestType == LineRequestType.LINE_ZIP) {
            zipPull();
        } else if (requestType == LineRequestType.LINE_COMMON) {
            commonPull();
        }
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setCallBack(LineCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Takes the zip route only when Util.getModel("linezip") is non-null; otherwise it switches to
     * the plain line request.
     */
    private void zipPull() {
        requestType = LineRequestType.LINE_ZIP;
        if (Util.getModel("linezip") != null) {
            super.init("linezip", createParams());
        } else commonPull();
    }

    public void spareZipPull() {

    }

    /**
     * Resets requestType first, so the response and any failure are then handled as the plain line
     * type.
     */
    public void commonPull() {
        requestType = LineRequestType.LINE_COMMON;
        super.init("line", createParams());
    }

    @Override
    public void doneSuccess(String response) {
        // Zip responses carry only metadata and go to doneZip; plain responses are the line list
        // itself and are cached as is.
        ILog.e(TAG, "requestType:" + requestType);
        if (requestType == LineRequestType.LINE_ZIP) {
            doneZip(response);
        } else if (requestType == LineRequestType.LINE_COMMON) {
            try {
                File filesDir = context.getFilesDir();
                PackageInfo packageInfo = Util.getPackageInfo();
                // The cache path includes versionName, so a file written by another app version is
                // not read by getXianluTxt.
                File versionDir = new File(filesDir + "/" + packageInfo.versionName);
                if (!versionDir.exists()) {
                    versionDir.mkdir();
                }
                String xianluPath = versionDir + "/xianlu.txt";
                File xianluFile = new File(xianluPath);
                if (!xianluFile.exists()) {
                    xianluFile.createNewFile();
                }
                // Replaces the whole file with the response bytes in the platform default charset.
                try (FileOutputStream fos = new FileOutputStream(xianluFile)) {
                    fos.write(response.getBytes());
                }
                if (callBack != null) {
                    callBack.pullResult(true);
                }
            } catch (Exception e) {
                if (callBack != null) {
                    callBack.pullResult(false);
                }
            }

        }
    }

    @Override
    public void doneFailed(String errorInfo) {
        requestFailed();
    }

    @Override
    public void networkError() {
        requestFailed();
    }

    /**
     * Zip failures, including IOExceptions from downZip, are reported as requestErr(1); plain
     * failures are reported as pullResult(false).
     */
    private void requestFailed() {
        if (requestType == LineRequestType.LINE_ZIP) {
            callBack.requestErr(1);
        } else if (requestType == LineRequestType.LINE_COMMON) {
            if (callBack != null) {
                callBack.pullResult(false);
            }
        }
    }

    private void doneZip(String response) {
        try {
            // A missing url, global or md5 key throws JSONException, which falls back to
            // commonPull and re-requests the plain line list.
            JSONObject jsonObject = new JSONObject(response);
            String url = jsonObject.getString("url");
            // Stores the global line id that getFastIp later looks up, with "20" as its default
            // there.
            SPUtil.putString("global", jsonObject.getString("global"));
            String md5;
            if (requestType == LineRequestType.LINE_ZIP) {
                md5 = SPUtil.getString("key.line_zipmd5", "");
            } else {
                md5 = SPUtil.getString("key.line_sparezipmd5", "");
            }
            String retMd5 = jsonObject.getString("md5");
            // When the stored md5 matches the returned one, the cached xianlu.txt is taken as
            // current and no download happens.
            if (!md5.equals(retMd5)) {
                ILog.e(TAG, "!md5.equals(retMd5)");
                // The download runs on its own thread so doneZip returns at once; pullResult is
                // then called from that thread.
                Thread thread = new Thread(() -> {
                    downZip(url, 10, retMd5);
                });
                thread.start();
            } else {
                ILog.e(TAG, "md5==retMd5");
                if (callBack != null) {
                    callBack.pullResult(true);
                }
            }

        } catch (JSONException e) {
            commonPull();
        }
    }

    /**
     * timeout is in seconds; with 10 the connect and read timeouts are each 10000 ms.
     */
    private void downZip(String url, int timeout, String md5) {
        int BUFFER_SIZE = 1024;         //每次读的数据长度
        byte buffer[] = new byte[BUFFER_SIZE];
        int count = 0;                  //每次返回的字节数
        try {
            InputStream inputStream;
            URL urlLink = new URL(url);
            URLConnection urlConnection = urlLink.openConnection();
            urlConnection.setConnectTimeout(1000 * timeout);
            urlConnection.setReadTimeout(1000 * timeout);
            inputStream = urlConnection.getInputStream();
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);//得到zip压缩文件输入流
            ZipEntry ze;
            // Each non-directory entry is written to the same xianlu.txt, so if the zip holds
            // several files, the last one is what remains.
            while ((ze = zipInputStream.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    File filesDir = context.getFilesDir();
                    PackageInfo packageInfo = Util.getPackageInfo();
                    File versionDir = new File(filesDir + "/" + packageInfo.versionName);
                    if (!versionDir.exists()) {
                        versionDir.mkdir();
                    }
                    String xianluPath = versionDir + "/xianlu.txt";
                    File xianluFile = new File(xianluPath);
                    // createNewFile is a no-op when the file exists; the FileOutputStream below
                    // truncates it anyway.
                    xianluFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(xianluFile);
                    // read returns -1 at the end of the current entry, so this copies only that
                    // entry in 1024-byte chunks.
                    while ((count = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    fos.close();
                }
                zipInputStream.closeEntry();
                ILog.e(TAG, "线路下载成功");
                // The md5 is saved only after an entry is processed; an IOException before this
                // point keeps the old md5, so the next pull downloads again.
                if (requestType == LineRequestType.LINE_ZIP) {
                    SPUtil.putString("key.line_zipmd5", md5);
                } else {
                    SPUtil.putString("key.line_sparezipmd5", md5);
                }
            }
            zipInputStream.close();
            if (callBack != null) {
                callBack.pullResult(true);
            }
        } catch (IOException e) {
            requestFailed();
        }
    }

    /**
     * Builds the two query parameters sent with both request types: the build's zibanben value and
     * the location code stored under key.location.
     */
    private URLParams[] createParams() {
        URLParams[] params = new URLParams[2];
        URLParams zibanbenParam = new URLParams();
        zibanbenParam.setKey("zibanben").setValue(GTCInit.APP_ZIBANBEN);
        params[0] = zibanbenParam;
        URLParams codeParam = new URLParams();
        codeParam.setKey("code").setValue(SPUtil.getString("key.location"));
        params[1] = codeParam;
        return params;
    }

    /**
     * Request types held in requestType; the gap between 1 and 3 is part of the values as defined.
     */
    public class LineRequestType {
        public static final int LINE_ZIP = 1;
        public static final int LINE_COMMON = 3;
    }

    /**
     * Returns the cached file with every line ending in "\n", or "" when the file is absent or
     * cannot be read; JSON parsing by callers fails on "", and each of them catches that.
     */
    public static String getXianluTxt() {
        String result = "";
        try {
            Context context = GTCInit.getContext();
            PackageInfo packageInfo = Util.getPackageInfo();
            String path = context.getFilesDir() + "/" + packageInfo.versionName + "/xianlu.txt";
            File file = new File(path);
            if (!file.exists()) {
                return result;
            }
            try (FileInputStream is = new FileInputStream(file)) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String s = "";
                while ((s = br.readLine()) != null) {
                    result = result + s + "\n";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }



    /**
     * Uses the line id under key.xianluid, or the first line's id when none is stored, and returns
     * a random server of that line. It returns null when no id matches or anything fails,
     * including an empty list, where nextInt(0) throws.
     */
    public static XianLu getDefaultXianLu() {
        try {
            String xianluTxt = getXianluTxt();
            String xlId = SPUtil.getString("key.xianluid");
            JSONObject jsonObject = new JSONObject(xianluTxt);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            if (xlId.equals("")) {
                xlId = jsonArray.getJSONObject(0).getString("id");
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String lineId = obj.getString("id");
                if (lineId.equals(xlId)) {
                    JSONArray servers = obj.getJSONArray("list");
                    Random random = new Random();
                    obj = servers.getJSONObject(random.nextInt(servers.length()));
                    XianLu xianLu = new XianLu();
                    xianLu.setTypeName(obj.getString("name"));
                    xianLu.setIp(obj.getString("ip"));
                    // Only the first of a comma-separated port list is used, so "8000,8001" gives
                    // 8000.
                    xianLu.setPort(Integer.parseInt(obj.getString("port").split(",")[0]));
                    xianLu.setIptype(obj.getInt("moreip"));
                    xianLu.setId(obj.getString("id"));
                    xianLu.setName(obj.getString("name"));
                    xianLu.setMain(obj.getString("main"));
                    xianLu.setDelay(0);
                    xianLu.setCanuse(0);
                    xianLu.setIp(obj.getString("ip"));
                    return xianLu;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Races a ping against every server of the global line; the fastest server ends up in fastJSON
     * for createModel. callBack.pingDone is reached on every path: directly when nothing is
     * pinged, otherwise from the last pingIP thread.
     */
    public static void getFastIp(PingCallBack callBack) {
        try {
            String xianluTxt = getXianluTxt();
            JSONObject jsonObject = new JSONObject(xianluTxt);
            String globalId = SPUtil.getString("global", "20");
            ILog.e(TAG, "global: " + globalId);
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String id = obj.getString("id");
                if (id.equals(globalId)) {
                    // Makes the global line the selected one, so checkXianlu, getDefaultXianLu and
                    // pingXianLu use it afterward.
                    SPUtil.putString("key.xianluid", globalId);
                    SPUtil.putString("key.countryname", obj.getString("name"));
                    JSONArray servers = obj.getJSONArray("list");
                    if (servers.length() > 0) {
                        // The race state is reset before any thread starts, so pingIP never sees
                        // values from an earlier race.
                        fast = -1;
                        fastJSON = null;
                        index = 0;
                        total = servers.length();
                        for (int j = 0; j < servers.length(); j++) {
                            JSONObject server = servers.getJSONObject(j);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    pingIP(server, callBack);
                                }
                            }).start();
                        }
                    } else {
                        callBack.pingDone();
                    }
                    return;
                }
            }
            callBack.pingDone();
        } catch (Exception e) {
            callBack.pingDone();
        }
    }

    public interface PingCallBack {
        void pingDone();
    }

    /**
     * Reads ping output until the first line where "ms" appears after position 0, then parses the
     * text after the last '=' with " ms" removed. For example, "time=23.4 ms" gives 23.4. A return
     * for an empty ip still passes through finally, so that server is counted.
     */
    public static void pingIP(JSONObject obj, PingCallBack back) {
        try {
            if (TextUtils.isEmpty(obj.getString("ip"))) {
                return;
            }
            InputStream is = execPing(obj.getString("ip")).getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer msg = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("ms") > 0) {
                    msg.append(line);
                    break;
                }
            }
            //有延迟返回
            String result = msg.toString();
            float delay = 0;
            // With no "=" in the line, the delay is a random value from 200 to 279 rather than a
            // measured one.
            if (result.contains("=")) {
                delay = Float.parseFloat(result.substring(result.lastIndexOf("=") + 1, result.length()).replace(" ms", ""));
            } else {
                Random random = new Random();
                delay = 200 + random.nextInt(80);
            }
            // The class lock is shared with TaskPing and pingXianLu, so the compare and the update
            // of fast happen together.
            synchronized (ILine.class) {
                if (fast < 0 || fast > delay) {
                    fast = delay;
                    fastJSON = obj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The increment and the check happen under the lock, so exactly one thread sees index
            // equal total and calls pingDone.
            synchronized (ILine.class) {
                index += 1;
                if (index == total) {
                    back.pingDone();
                }
            }
        }
    }

    /**
     * Runs ping with an argument array rather than a shell, and rejects hosts beginning with "-"
     * so they cannot be read as options. The arguments send one packet with a 24-byte payload and
     * a 4-second deadline.
     */
    private static Process execPing(String ip) throws IOException {
        if (ip.startsWith("-")) {
            throw new IOException("invalid host: " + ip);
        }
        return Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "1", "-w", "4", "-s", "24", ip});
    }

    /**
     * Returns null when no getFastIp race has recorded a winner, or when the winner's JSON lacks a
     * field or has a non-numeric port.
     */
    public static XianLu createModel() {
        if (fastJSON == null) {
            ILog.e(TAG, " createModel fastJSON ==null");
            return null;
        }
        try {
            XianLu xianLu = new XianLu();
            xianLu.setTypeName("");
            xianLu.setIp(fastJSON.getString("ip"));
            xianLu.setPort(Integer.parseInt(fastJSON.getString("port").split(",")[0]));
            xianLu.setIptype(fastJSON.getInt("moreip"));
            xianLu.setId(fastJSON.getString("id"));
            xianLu.setName(fastJSON.getString("name"));
            xianLu.setDelay(0);
            xianLu.setCanuse(0);
            return xianLu;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Clears every shared list first, because doneResult, checkComplete and weightDone read them
     * as the state of this run only. Any parse failure, empty cache or unmatched line id gives
     * getDefaultXianLu instead.
     */
    public static void checkXianlu(PingCheckCallBack back) {

        // A cached pool starts every ping at once; shutdown below still lets the submitted tasks
        // finish.
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            //获取线路文件
            String xianluTxt = getXianluTxt();
            //获取线路ID
            String xlId = SPUtil.getString("key.xianluid", "");
            ILog.e(TAG, "xlId: " + xlId);
            xianLuArrayList.clear();
            xianLuWeightList.clear();
            ipList.clear();
            xianLuAvailableList.clear();
            xianLuNoFloatArrayList.clear();
            mainList.clear();
            viceList.clear();
            if (!TextUtils.isEmpty(xianluTxt)) {
                JSONObject jsonObject = new JSONObject(xianluTxt);
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                boolean isDefaultLine = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String lineId = obj.getString("id");
                    if (lineId.equals(xlId)) {
                        // The line's range is saved so that doneResult on the other thread can
                        // read it, with 20 as its default there.
                        int range = obj.getInt("range");
                        SPUtil.putInt("range", range);//将区间保存
                        JSONArray servers = obj.getJSONArray("list");
                        fast = -1;
                        pingJSON = null;
                        for (int j = 0; j < servers.length(); j++) {
                            JSONObject server = servers.getJSONObject(j);
                            String ip = server.getString("ip");
                            int port = Integer.parseInt(server.getString("port").split(",")[0]);
                            IpPort ipPort = new IpPort(ip, port);
                            if (!ipList.contains(ipPort)) {
                                ipList.add(ipPort);
                                if (server.getString("main").equals("1")) {//主线路
                                    Future<XianLu> future = executorService.submit(new TaskPing(server));
                                    mainList.add(future);
                                } else {//副线路
                                    Future<XianLu> future = executorService.submit(new TaskPing(server));
                                    viceList.add(future);
                                }
                            }
                        }
                        executorService.shutdown();
                        // Waiting on the futures is handed to another thread, so checkXianlu
                        // returns while the pings are still running.
                        getResult(back);
                        isDefaultLine = false;
                        break;
                    }
                }
                if (isDefaultLine) {
                    back.pingCheckDone(getDefaultXianLu());
                }
            } else {
                back.pingCheckDone(getDefaultXianLu());
            }
        } catch (Exception e) {
            e.printStackTrace();
            back.pingCheckDone(getDefaultXianLu());
        }
    }

    /**
     * A single-thread executor runs the grouping so that the futures are awaited off the caller's
     * thread.
     */
    private static void getResult(PingCheckCallBack back) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(doneResult(back));
        executorService.shutdown();
    }

    /**
     * Stores the callback statically, because the static checkComplete and viceListGroup need it
     * once ServerManager reports back.
     */
    private static Runnable doneResult(PingCheckCallBack pingCheckCallBack) {
        ILine.pingCheckCallBack = pingCheckCallBack;
        return () -> {
            writeData("----------开始-------------");
            writeData("mainList.size(): " + mainList.size());
            writeData("viceList.size(): " + viceList.size());
            ILog.e(TAG, "mainList.size(): " + mainList.size());
            ILog.e(TAG, "viceList.size(): " + viceList.size());
            for (Future<XianLu> future : mainList) {
                try {

                    // Polls until this future is done, taking the futures in submission order.
                    while (true) {
                        if (future.isDone() && !future.isCancelled()) {
                            // 从Future对象上获取任务的返回值
                            int range = SPUtil.getInt("range", 20);
                            ILog.e(TAG, "fast: " + fast);
                            writeData("fast: " + fast);
                            // fast holds the lowest delay recorded so far by finished pings. With
                            // fast 30 and range 20, a delay of 45 goes to the floating group and a
                            // delay of 50 to the non-floating group.
                            if (future.get().getDelay() < fast + range) {
                                xianLuArrayList.add(future.get());
                            } else {
                                xianLuNoFloatArrayList.add(future.get());
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writeData("主线路分组异常: " + e.getMessage());
                    // An exception from get ends grouping and returns the default line.
                    pingCheckCallBack.pingCheckDone(getDefaultXianLu());
                    return;
                }
            }
            ILog.e(TAG, "xianLuArrayList.size(): " + xianLuArrayList.size());
            ILog.e(TAG, "xianLuNoFloatArrayList.size(): " + xianLuNoFloatArrayList.size());
            writeData("主上浮线路数量：" + xianLuArrayList.size());
            writeData("主不上浮线路数量：" + xianLuNoFloatArrayList.size());
            // The stage is set before checks start, so checkResult maps each key to the list being
            // checked.
            now_check = 1;
            serverManager.init(checkComplete);
            ILog.e(TAG, "开始检测主上浮线路");
            writeData("开始检测主上浮线路");
            // Empty groups are skipped so that ServerManager is never handed an empty list.
            if (xianLuArrayList.size() == 0) {
                //开始检测主不上浮线路
                if (xianLuNoFloatArrayList.size() == 0) {
                    ILog.e(TAG, "主不浮线路为空，切副线路");
                    writeData("主不浮线路为空，切副线路");
                    now_check = 3;
                    viceListGroup();
                } else {
                    ILog.e(TAG, "主上浮线路为空，切主不上浮线路");
                    writeData("主上浮线路为空，切主不上浮线路");
                    now_check = 2;
                    checkServer(serverManager, xianLuNoFloatArrayList);
                }
            } else {
                checkServer(serverManager, xianLuArrayList);
            }
        };
    }

    /**
     * Vice servers are not split by delay; all of them go into xianLuArrayList, which stage-3
     * checkResult indexes.
     */
    private static void viceListGroup() {
        ILog.e(TAG, "检测副线路");
        writeData("检测副线路");
        xianLuArrayList.clear();
        xianLuNoFloatArrayList.clear();
        if (viceList.size() == 0) {
            XianLu defaultXianLu = getDefaultXianLu();
            pingCheckCallBack.pingCheckDone(defaultXianLu);
            ILog.e(TAG, "没有副线路");
        } else {
            for (Future<XianLu> future : viceList) {
                try {
                    while (true) {
                        if (future.isDone() && !future.isCancelled()) {
                            xianLuArrayList.add(future.get());
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writeData("副线路分组异常： " + e.getMessage());
                    XianLu defaultXianLu = getDefaultXianLu();
                    pingCheckCallBack.pingCheckDone(defaultXianLu);
                    return;
                }
            }
            writeData("副线路 xianLuArrayList： " + xianLuArrayList.size());
            checkServer(serverManager, xianLuArrayList);
        }
    }

    /**
     * Callable run by the checkXianlu pool. It returns the default line instead of a measurement
     * when the ip is empty or any step fails.
     */
    static class TaskPing implements Callable<XianLu> {
        private JSONObject jsonObject;

        //通过构造方法，获取要ping的ip地址

        public TaskPing(JSONObject obj) {
            jsonObject = obj;
        }

        private XianLu ping(JSONObject obj) {
            XianLu xianLu;
            try {
                if (obj.getString("ip").isEmpty()) {
                    return getDefaultXianLu();
                }
                InputStream is = execPing(obj.getString("ip")).getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer msg = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.indexOf("ms") > 0) {
                        msg.append(line);
                        break;
                    }
                }
                String result = msg.toString();
                float delay = 0;
                if (result.contains("=")) {
                    delay = Float.parseFloat(result.substring(result.lastIndexOf("=") + 1, result.length()).replace(" ms", ""));
                } else {
                    Random random = new Random();
                    delay = 200 + random.nextInt(80);
                }
                ILog.e(TAG, "delay: " + delay);
                xianLu = new XianLu();
                xianLu.setDelay((int) delay);
                xianLu.setIp(obj.getString("ip"));
                xianLu.setId(obj.getString("id"));
                xianLu.setMain(obj.getString("main"));
                xianLu.setWeight(obj.getString("weight"));
                // moreip 1 reads port as a single int; any other value takes the first entry of a
                // comma-separated list.
                if (obj.getInt("moreip") == 1) {
                    xianLu.setPort(obj.getInt("port"));
                } else {
                    xianLu.setPort(Integer.parseInt(obj.getString("port").split(",")[0]));
                }
                xianLu.setCanuse(0);
                xianLu.setIptype(obj.getInt("moreip"));
                xianLu.setName(obj.getString("name"));
                // Records the fastest server for the delay threshold that doneResult applies.
                synchronized (ILine.class) {
                    if (fast < 0 || fast > delay) {
                        fast = delay;
                        pingJSON = obj;
                    }
                }
            } catch (Exception e) {
                return getDefaultXianLu();
            }
            return xianLu;
        }

        @Override
        public XianLu call() throws Exception {
            return ping(jsonObject);
        }
    }

    /**
     * Check stage: 1 is floating main servers, 2 is non-floating main servers and 3 is vice
     * servers; checkComplete moves it forward.
     */
    private static int now_check = 1;
    private static PingCheckCallBack pingCheckCallBack;

    /**
     * Each key is the index that checkServer assigned, so key "2" in stage 1 means
     * xianLuArrayList.get(2).
     */
    private static CheckServerComplete checkComplete = new CheckServerComplete() {
        @Override
        public void checkResult(boolean result, String key) {

            if (now_check == 1) {
                if (result) {
                    xianLuAvailableList.add(xianLuArrayList.get(Integer.parseInt(key)));
                }
            } else if (now_check == 2) {
                if (result) {
                    xianLuAvailableList.add(xianLuNoFloatArrayList.get(Integer.parseInt(key)));
                }
            } else if (now_check == 3) {
                if (result) {
                    xianLuAvailableList.add(xianLuArrayList.get(Integer.parseInt(key)));
                }
            }
        }

        @Override
        public void checkComplete() {

            // A stage with any reachable server ends the search in weightDone; only a stage with
            // none moves to the next one.
            if (xianLuAvailableList.size() == 0) {

                if (now_check == 1) {
                    now_check = 2;
                    // With no non-floating main servers, stage 2 is skipped and the vice servers
                    // are checked instead.
                    if (xianLuNoFloatArrayList.size() == 0) {
                        //开始检测副线路
                        ILog.e(TAG, "主不上浮线路为空 切副线路");
                        writeData("主不上浮线路为空 切副线路");
                        now_check = 3;
                        viceListGroup();//副线路分组
                    } else {
                        writeData("开始检测主不上浮线路: " + xianLuNoFloatArrayList.size());
                        ILog.e(TAG, "开始检测主不上浮线路: " + xianLuNoFloatArrayList.size());
                        checkServer(serverManager, xianLuNoFloatArrayList); //开始检测主不上浮线路
                    }
                } else if (now_check == 2) {

                    writeData("主不上浮线路全不通 ,,,切副线路");
                    now_check = 3;
                    viceListGroup(); //副线路分组
                } else if (now_check == 3) {
                    ILog.e(TAG, "副线路全部不通");
                    // Once vice servers also fail, the default line is reported.
                    XianLu xianLu = getDefaultXianLu();
                    pingCheckCallBack.pingCheckDone(xianLu);
                }
            } else {
                weightDone(pingCheckCallBack);
            }
        }
    };


    /**
     * Only iptype 1 uses its weight field. A (iptype 1, weight "3") and B (iptype 0) give [A, A,
     * A, B], so A wins 3 times in 4.
     */
    public static void weightDone(PingCheckCallBack back) {
        Random random = new Random();
        for (int i = 0; i < xianLuAvailableList.size(); i++) {
            XianLu xianLu = xianLuAvailableList.get(i);
            String weight = xianLu.getWeight();
            ILog.e(TAG, "weight: " + weight);
            if (xianLu.getIptype() == 1) {
                for (int w = 0; w < Integer.parseInt(weight); w++) {
                    xianLuWeightList.add(xianLu);
                }
            } else {
                xianLuWeightList.add(xianLu);
            }
        }
        writeData("xianLuWeightList.size(): " + xianLuWeightList.size() + "-------------------------------------------------------");
        ILog.e(TAG, "xianLuWeightList.size(): " + xianLuWeightList.size());
        int index = random.nextInt(xianLuWeightList.size());
        XianLu xianLu = xianLuWeightList.get(index);
        back.pingCheckDone(xianLu);
    }

    /**
     * 检测线路
     */
    public static void checkServer(ServerManager serverManager, ArrayList<XianLu> serverList) {
        // Each CKServer key is the server's index in serverList, which checkComplete parses back
        // to find the XianLu.
        ArrayList<CKServer> serverIpList = new ArrayList<>();
        for (int i = 0; i < serverList.size(); i++) {
            String ip = serverList.get(i).getIp();
            int port = serverList.get(i).getPort();
            CKServer ckServer = new CKServer();
            ckServer.address = ip;
            ckServer.port = port;
            ckServer.key = i + "";
            serverIpList.add(ckServer);
        }
        serverManager.checkServer(serverIpList);
    }

    /**
     * Pings every server of the selected line (default "20") on its own thread and reports the
     * lowest delay through PingIdCallBack, with pingJSON holding that server.
     */
    public static void pingXianLu(PingIdCallBack callBack) {
        String xianluTxt = getXianluTxt();
        String id = SPUtil.getString("key.xianluid", "20");
        JSONObject obj;
        try {
            JSONArray jsonArray = new JSONObject(xianluTxt).getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = jsonArray.getJSONObject(i);
                String lineId = obj.getString("id");
                if (lineId.equals(id)) {
                    JSONArray servers = obj.getJSONArray("list");
                    // The counters are reset before any thread starts; pingTotal is volatile and
                    // is also read under the class lock.
                    fast = -1;
                    pingFinishCount = 0;
                    pingTotal = servers.length();
                    pingJSON = null;
                    for (int j = 0; j < servers.length(); j++) {
                        JSONObject server = servers.getJSONObject(j);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // This early return still passes through finally, so an empty
                                    // ip counts toward pingTotal.
                                    if (TextUtils.isEmpty(server.getString("ip"))) {
                                        return;
                                    }
                                    InputStream is = execPing(server.getString("ip")).getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                    StringBuffer msg = new StringBuffer();
                                    String line = "";
                                    while ((line = reader.readLine()) != null) {
                                        if (line.indexOf("ms") > 0) {
                                            msg.append(line);
                                            break;
                                        }
                                    }
                                    //有延迟返回
                                    String s = msg.toString();
                                    float delay = 0;
                                    if (s.contains("=")) {
                                        // The same parse as pingIP: the text after the last '='
                                        // with " ms" removed, so "time=8.1 ms" gives 8.1.
                                        delay = Float.parseFloat(s.substring(s.lastIndexOf("=") + 1, s.length()).replace(" ms", ""));
                                    } else {
                                        Random random = new Random();
                                        delay = 200 + random.nextInt(80);
                                    }
                                    synchronized (ILine.class) {
                                        if (fast < 0 || fast > delay) {
                                            fast = delay;
                                            pingJSON = server;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Each thread counts once; the one that reaches pingTotal
                                    // reports fast, which stays -1 if no ping produced a delay.
                                    synchronized (ILine.class) {
                                        pingFinishCount += 1;
                                        if (pingFinishCount == pingTotal) {
                                            callBack.pingDone(fast);
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the lowest delay found by pingXianLu.
     */
    public interface PingIdCallBack {
        void pingDone(float delay);
    }

    /**
     * Receives the chosen server, or null when the default lookup finds none.
     */
    public interface PingCheckCallBack {
        void pingCheckDone(XianLu xianLu);
    }

    /**
     * Results of a line-list pull; requestErr is called with code 1 here.
     */
    public interface LineCallBack {
        void pullResult(boolean success);

        void requestErr(int errCode);
    }

    public static void writeData(String data) {
    }

    //将字符串写入到文本文件中
    private static void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFilePath(filePath, fileName);

        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.seek(file.length());
            raf.write(strContent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    //生成文件
    private static File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    //生成文件夹
    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }

}
