/*
 * Downloads an APK from the url extra on a background thread and shows progress in an ongoing
 * notification with a custom layout. When done, it clears stored preferences and app user data and
 * launches the package installer on the file. The download thread and the Handler share progress,
 * lastRate, canceled and fileName. The thread posts what=1 when the percentage rises by at least
 * one and what=0 when the stream ends, and the Handler then updates the notification or finishes
 * up. A missing url or any exception during download cancels the notification, broadcasts a fail
 * action and stops the service.
 */
package com.cyrovel.kuaifan.gl.http.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.utils.CacheUtils;
import com.cyrovel.kuaifan.gl.utils.ILog;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

    /**
     * Every notify and cancel call uses this one id, so each update replaces the same
     * notification.
     */
    private static final int NOTIFY_ID = 0;
    /**
     * Set in onCreate to files/.accel_update/. Both downFile and installApk build the APK path
     * from it and fileName.
     */
    private String savePath;
    private String apkUrl = "";
    private Notification.Builder builder = null;
    /*Notification声明*/
    private NotificationChannel mChannel = null;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * Set by the download thread before writing and read by installApk, so the installer only
     * finds a file once a download has begun.
     */
    private String fileName;
    /**
     * Ends the download loop. The thread sets it at end of stream, and cancelDownload and
     * failDownload also set it.
     */
    private boolean canceled;
    private int progress = 0;
    /**
     * The last percentage sent to the Handler, which limits progress messages to one per whole
     * percent.
     */
    private int lastRate = 0;
    private Context mContext = this;
    /**
     * Holds the progress text and bar. It is changed in place, and the same notification is
     * re-posted to show the change.
     */
    RemoteViews remoteView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        savePath = getFilesDir() + "/.accel_update/";
    }

    /**
     * Runs after a completed download: removes the notification, broadcasts the downcomplete
     * action and stops the service. Setting canceled also ends the download loop if it is still
     * running.
     */
    private void cancelDownload() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(NOTIFY_ID);
        sendBroadcast(new Intent("com.cyrovel.kuaifan.gl.action.downcomplete"));
        canceled = true;
        stopSelf();
    }

    /**
     * Same teardown as cancelDownload but with a failure broadcast. It is called for a missing url
     * and from the download thread on any exception.
     */
    private void failDownload() {
        if (mNotificationManager != null)
            mNotificationManager.cancel(NOTIFY_ID);
        sendBroadcast(new Intent("com.cyrovel.fastlink.gl.action.downfail"));
        canceled = true;
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like a missing url.
        apkUrl = intent == null ? null : intent.getStringExtra("url");
        if (TextUtils.isEmpty(apkUrl)) {
            failDownload();
        } else {
            // The manager must be set before createNotification, which uses it to post the first
            // notification.
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            createNotification();
            downFile();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotification() {

        String tickerText = GTCLang.getString("lan_b10");

        // From Android 8.0 a notification channel is required, so one is created with low
        // importance. Older versions set the time, color and ticker instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("vpn_channel", "Booster",
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(this)
                    .setChannelId("vpn_channel")
                    .setContentTitle(tickerText)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_small);
        }else {
            builder = new Notification.Builder(this)
                    .setWhen(0) //设置该通知发生的时间
                    .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                    .setTicker("Booster")
                    .setContentTitle(tickerText)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0))
                    .setSmallIcon(R.drawable.ic_small);
        }
        mNotification = builder.build();
        // The ongoing and no-clear flags keep the notification from being swiped away during the
        // download.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.flags |= Notification.FLAG_NO_CLEAR;
        // 自定义界面与布局相关--------------------
        remoteView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
        remoteView.setTextViewText(R.id.tv_progress, GTCLang.getString("lan_b11"));
        remoteView.setProgressBar(R.id.notificationProgress, 100, 0, false);
        // Replacing contentView swaps in the custom layout, whose tv_progress and
        // notificationProgress views the Handler updates later.
        mNotification.contentView = remoteView;
        mNotificationManager.notify(NOTIFY_ID, mNotification);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //下载完成
                case 0:
                    // Preferences and user data are wiped, and cancelDownload stops the service,
                    // before the installer is started.
                    SPUtil.clear();
                    CacheUtils.clearAppUserData();
                    cancelDownload();
                    installApk();
                    break;
                //更新下载进度
                case 1:
                    int progressRate = msg.arg1;
                    // Below 100 the custom view is updated and the same notification is re-posted.
                    // At 100 or above, the service stops and posts a plain notification built from
                    // builder.
                    if (progressRate < 100) {
                        remoteView.setTextViewText(R.id.tv_progress, GTCLang.getString("lan_b12") + progressRate+"%");
                        remoteView.setProgressBar(R.id.notificationProgress, 100, progressRate, false);
                        mNotificationManager.notify(NOTIFY_ID, mNotification);
                    } else {
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                        mNotification.contentView = null;
                        PendingIntent pendingintent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
                        mNotification.contentIntent = pendingintent;
                        stopSelf();
                        mNotificationManager.notify(NOTIFY_ID, builder.build());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        ILog.e("installApk", "onDestroy");
        super.onDestroy();
    }

    /**
     * 下载线程
     */
    private void downFile() {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(savePath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The name is "up" plus the current milliseconds plus ".apk", so each download
                    // writes a new file.
                    fileName = "up"+System.currentTimeMillis()+".apk";
                    File apkFile = new File(savePath, fileName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    int read;
                    do {
                        read = is.read(buffer);
                        count += read;
                        // Percentage of the reported content length read so far. For example,
                        // 51200 of 204800 bytes gives 0.25 × 100 = 25.
                        progress = (int) (((float) count / length) * 100);
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = progress;
                        // A message is sent only once progress exceeds lastRate by at least one,
                        // so small reads on a large file do not flood the Handler.
                        if (progress >= lastRate + 1) {
                            mHandler.sendMessage(msg);
                            lastRate = progress;
                        }
                        // A read of -1 at end of stream posts the completion message and leaves
                        // the loop before the write, so only bytes actually read reach the file.
                        if (read <= 0) {
                            mHandler.sendEmptyMessage(0);
                            canceled = true;
                            break;
                        }
                        fos.write(buffer, 0, read);
                    } while (!canceled);
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    failDownload();
                }
            }
        }.start();
    }

    private void installApk() {
        File apkfile = new File(savePath, fileName);
        // Returns without action if no file was downloaded under the current fileName.
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上。解决file:///XXX exposed beyond app through ClipData.Item.getUri() 问题
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority is the package name plus .fileprovider. getUriForFile throws unless a
            // provider with that authority is declared and its configured paths include the update
            // directory.
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkfile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }
}
