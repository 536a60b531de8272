package com.cyrovel.kuaifan.gl.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.model.URLModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers for requests (URL models, the common request fields), the device and the route file.
 */
public class Util {

    /** The route file the VPN service reads, in the app's files directory. */
    public static final String ROUTE_FILE = "route.txt";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * Builds the request settings of a key from the cached URL list (key.allurl). Each entry is
     * {"url":"a,b","timeout":10,"retry":3,"interval":2000,"default":"c"}. Before the list is
     * cached, "geturl" and "geturlDefaultl" come from the api_server setting.
     *
     * @return a new model, or null when the key is unknown
     */
    public static URLModel getModel(String key) {
        String all = SPUtil.getString("key.allurl");
        if (!TextUtils.isEmpty(all)) {
            try {
                JSONObject item = new JSONObject(all).optJSONObject(key);
                if (item != null) {
                    return createModel(key, item.optString("url"), item.optString("default"),
                            item.optInt("timeout", 10), item.optInt("retry", 3), item.optLong("interval", 2000));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ("geturl".equals(key) || "geturlDefaultl".equals(key)) {
            String server = GTCInit.getContext().getString(R.string.api_server);
            return createModel(key, server + "/api/" + key, "", 10, 3, 2000);
        }
        return null;
    }

    private static URLModel createModel(String key, String url, String def, int timeout, int retry, long interval) {
        URLModel model = new URLModel();
        model.setKey(key);
        model.setUrl(url);
        model.setUrlArray(url.split(","));
        model.setDefaultArray(TextUtils.isEmpty(def) ? null : def.split(","));
        model.setTimeout(timeout);
        model.setRetryCount(retry);
        model.setIntervalTime(interval);
        return model;
    }

    /**
     * The fields every request carries.
     */
    public static JSONObject baseJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("userid", SPUtil.getString("key.userid"));
            json.put("sessionid", SPUtil.getString("key.session"));
            String deviceId = getIMEI();
            json.put("deviceid", TextUtils.isEmpty(deviceId) ? getInstallId() : deviceId);
            PackageInfo info = getPackageInfo();
            json.put("version", info == null ? "" : info.versionName);
            json.put("lang", SPUtil.getString("key.lang", "CN"));
            json.put("zibanben", GTCInit.APP_ZIBANBEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** The id the splash writes to .gtc/c.txt on external storage, or "". */
    private static String getInstallId() {
        File file = new File(Environment.getExternalStorageDirectory() + "/.gtc", "c.txt");
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int len = in.read(data);
            return len > 0 ? new String(data, 0, len, "UTF-8").trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static PackageInfo getPackageInfo() {
        Context context = GTCInit.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @param className full class name of a service
     * @return whether that service is running
     */
    public static boolean isServiceWorked(String className) {
        ActivityManager manager = (ActivityManager) GTCInit.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the customer-service page ("kefu" in the URL list), or "" when there is none
     */
    public static String haveKefu() {
        URLModel model = getModel("kefu");
        if (model == null || TextUtils.isEmpty(model.getUrl())) {
            return "";
        }
        return model.getUrlArray()[0];
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * @return the phone's device id, or "" without the permission or an id
     */
    public static String getIMEI() {
        Context context = GTCInit.getContext();
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * String.format of the text of a language key, e.g. ("lan_a95", price).
     */
    public static String getFormatString(String key, Object... args) {
        return String.format(GTCLang.getString(key), args);
    }

    /**
     * Copies the route file of a mode ("CN", "global") to the file the VPN service reads: the one
     * downloaded into files/route/ if there is one, else the one shipped in assets/route/.
     */
    public static void copyFile(String routeName) {
        Context context = GTCInit.getContext();
        File downloaded = new File(context.getFilesDir(), "route/" + routeName + ".txt");
        try (InputStream in = downloaded.isFile() ? new FileInputStream(downloaded)
                : context.getAssets().open("route/" + routeName + ".txt");
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), ROUTE_FILE))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
