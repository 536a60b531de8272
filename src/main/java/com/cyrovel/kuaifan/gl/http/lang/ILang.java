/*
 * Keeps the downloaded language pack in step with the server. The request sends the stored pack
 * md5; if the md5 in the reply differs, downloadZip runs on a new thread, extracts the zip into
 * the app's files dir under "lang", stores the new md5 and calls langResult(true). A matching md5
 * or an unreadable reply gives langResult(false), and request or download failures go to
 * requestFailed. Callbacks from downloadZip arrive on that background thread.
 */
package com.cyrovel.kuaifan.gl.http.lang;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ILang extends AbsModule {

    private LangCallBack callBack;

    public ILang(LangCallBack callBack) {
        this.callBack = callBack;
        URLParams params = new URLParams();
        params.setKey("md5");
        params.setValue(SPUtil.getString("key.langmd5"));
        super.init("yuyanbao", params);
    }

    @Override
    public void doneSuccess(String body) {
        try {
            JSONObject data = new JSONObject(body);
            final String downloadUrl = data.getString("url");
            String md5 = SPUtil.getString("key.langmd5");
            final String serverMd5 = data.getString("md5");
            if (!md5.equals(serverMd5)) {
                // A timeout of 10 seconds is passed, which downloadZip turns into milliseconds.
                new Thread(() -> downloadZip(downloadUrl, 10, serverMd5)).start();
            } else {
                // false here means no new pack was installed.
                callBack.langResult(false);
            }
        } catch (Exception e) {
            callBack.langResult(false);
        }
    }

    @Override
    public void doneFailed(String msg) {
        callBack.requestFailed(msg);
    }

    @Override
    public void networkError() {
        callBack.requestFailed("");
    }

    /**
     * 下载语言包
     */
    public void downloadZip(String downloadUrl, final int timeout, String serverMd5) {
        byte buffer[] = new byte[1024];
        ZipInputStream zin;
        try {
            URL url = new URL(downloadUrl);
            URLConnection conn = url.openConnection();
            // timeout is in seconds: 10 becomes 10000 ms for both the connect and read limits.
            conn.setConnectTimeout(timeout * 1000);
            conn.setReadTimeout(timeout * 1000);
            InputStream inputStream = conn.getInputStream();
            zin = new ZipInputStream(inputStream);
            File langDir = new File(GTCInit.getContext().getFilesDir() + "/lang");
            if (!langDir.exists()) {
                // Only the single "lang" level is created; deeper folders come from the directory
                // entries below.
                langDir.mkdir();
            }
            int num;
            ZipEntry entry;
            String zipName;
            while ((entry = zin.getNextEntry()) != null) {
                zipName = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entries end with a slash, which is dropped: "values/" becomes
                    // "values" under langDir.
                    zipName = zipName.substring(0, zipName.length() - 1);
                    File folder = new File(langDir + File.separator + zipName);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    zipName = langDir + File.separator + entry.getName();
                    File f = new File(zipName);
                    // skip entries that would be written outside the language directory
                    if (!f.getCanonicalPath().startsWith(langDir.getCanonicalPath() + File.separator)) {
                        zin.closeEntry();
                        continue;
                    }
                    f.createNewFile();
                    // FileOutputStream truncates an existing file, so a file from an older pack is
                    // overwritten rather than appended to.
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        // Copies the current entry in chunks of at most 1024 bytes until the
                        // stream reports its end.
                        while ((num = zin.read(buffer)) > 0) {
                            out.write(buffer, 0, num);
                        }
                    }
                }
                zin.closeEntry();
            }
            zin.close();
            //标记更新完成
            SPUtil.putString("key.langmd5", serverMd5);
            callBack.langResult(true);
        } catch (IOException e) {
            e.printStackTrace();
            // The failure message is looked up through GTCLang by key rather than passed as
            // literal text.
            callBack.requestFailed(GTCLang.getString("lan_b18"));
        }
    }

}
