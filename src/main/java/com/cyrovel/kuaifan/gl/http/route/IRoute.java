/*
 * Sends the MD5 stored under key.routemd5 to the "route" endpoint. When the reply's md5 differs,
 * it downloads the zip at the reply's url on a new thread and unpacks it into the app's
 * files/route directory. The new MD5 is stored only after every entry is extracted without an
 * IOException, so an interrupted download is retried on the next check. Parse errors, server
 * failures and network errors are ignored.
 */
package com.cyrovel.kuaifan.gl.http.route;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class IRoute extends AbsModule {

    public IRoute() {
        URLParams[] paramsArray = new URLParams[1];
        URLParams md5Params = new URLParams();
        md5Params.setKey("md5");
        md5Params.setValue(SPUtil.getString("key.routemd5"));
        paramsArray[0] = md5Params;
        super.init("route", paramsArray);
    }

    @Override
    public void doneSuccess(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            // If this returns null, equals throws and the empty catch drops the reply without
            // downloading.
            String defMd5 = SPUtil.getString("key.routemd5");
            String newMd5 = jsonObject.getString("md5");
            if (!defMd5.equals(newMd5)) {
                String downurl = jsonObject.getString("url");
                new Thread(() -> downloadRoute(downurl, newMd5)).start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void doneFailed(String content) {
    }

    @Override
    public void networkError() {
    }

    /**
     * 下载更新压缩包
     */
    private void downloadRoute(String strPath, String newMd5) {
        int BUF_SIZE = 1024;
        byte[] buffer = new byte[BUF_SIZE];
        try {
            URL url = new URL(strPath);
            URLConnection urlConnection = url.openConnection();
            ZipInputStream zis = new ZipInputStream(urlConnection.getInputStream());
            File rootFile = new File(GTCInit.getContext().getFilesDir() + "/route/");
            if (!rootFile.exists()) {
                rootFile.mkdir();
            }
            // The trailing separator makes the prefix check below match only paths inside the
            // directory. For example, a sibling such as files/route2/x does not start with
            // files/route/.
            String rootPath = rootFile.getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    String filename = rootFile + "/" + ze.getName();
                    File outFile = new File(filename);
                    // An entry whose resolved path leaves the route directory, such as a name
                    // starting with ../, is skipped and nothing is written for it.
                    if (!outFile.getCanonicalPath().startsWith(rootPath)) {
                        zis.closeEntry();
                        continue;
                    }
                    outFile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(outFile);
                    int readLen;
                    // ZipInputStream returns -1 at the end of each entry, so this copies exactly
                    // one file per pass.
                    while ((readLen = zis.read(buffer)) > 0) {
                        fout.write(buffer, 0, readLen);
                    }
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
            SPUtil.putString("key.routemd5", newMd5);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
