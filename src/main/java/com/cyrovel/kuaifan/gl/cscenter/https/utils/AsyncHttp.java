/*
 * Runs a single form-encoded POST of a prepared body to the URL in a URLModel on an AsyncTask, and
 * reports back through AsyncHttpInterface on the main thread. exec first checks connectivity and
 * the URL; MyRequestTask then calls post in the background. post encodes failures as marker
 * strings, which onPostExecute maps to requestError, while any non-empty reply goes to
 * requestSuccess. setParams must be called before exec, because the body is read when the task
 * runs.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.cscenter.ChatInit;
import com.cyrovel.kuaifan.gl.cscenter.https.model.URLModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AsyncHttp {

    private URLModel model;

    public interface AsyncHttpInterface {
        void requestSuccess(String result);

        void requestError(String error);

        void netError();
    }

    private AsyncHttpInterface taskInterface;

    /**
     * Empty string by default, so a request made without setParams posts an empty body.
     */
    private String params = "";

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * 构造方法
     *
     * @param url           请求地址
     * @param taskInterface 回调
     */
    public AsyncHttp(URLModel url, AsyncHttpInterface taskInterface) {
        this.model = url;
        this.taskInterface = taskInterface;
    }

    @SuppressLint("NewApi")
    public class MyRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return post(AsyncHttp.this.params);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // post returns an empty string both for an empty reply body and for any exception
            // other than a timeout or a bad URL. Those cases reach requestError with an empty
            // message.
            if (TextUtils.isEmpty(result)) {
                /*
                 * 如果结果为空，则结束本次任务
                 */
                super.cancel(true);
                taskInterface.requestError("");  //UI接口
                return;
            }

            // A reply whose body is exactly timeout or urlexception is also taken as an error,
            // because post uses those words as markers.
            if(result.equals("timeout")){
                taskInterface.requestError("请求超时");
            }else if(result.equals("urlexception")){
                taskInterface.requestError("接口路径错误");
            }else{
                taskInterface.requestSuccess(result); //UI接口
            }
        }

    }

    /*
     * 通过HttpURLConnection发送POST请求并返回结果
     */
    private String post(String params) {
        StringBuffer sb = new StringBuffer("");
        String returns;
        try {

            URL url = new URL(model.getUrl());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");
            con.setUseCaches(false);// 设置是否使用缓存
            con.setInstanceFollowRedirects(true);// 设置这个连接是否可以被重定向
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Content_Length", this.params.getBytes().length + "");
            // getTimeout is used as seconds. For example, a timeout of 15 gives 15000 ms for both
            // connecting and reading.
            con.setConnectTimeout(model.getTimeout() * 1000);
            con.setReadTimeout(model.getTimeout() * 1000);
            con.connect();
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.write(params.getBytes("utf-8"));
            dos.flush();
            dos.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            // Lines are joined without separators because readLine drops line breaks, so a reply
            // spread over several lines arrives as one string.
            while ((line = in.readLine()) != null) {
                String newLine = new String(line.getBytes(), "utf-8");
                sb.append(newLine);
            }

            returns = sb.toString();
            in.close();
            con.disconnect();
            return returns;

        }catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SocketTimeoutException) {
                return "timeout";
            } else if (e instanceof MalformedURLException) {
                return "urlexception";
            }
            return "";
        }

    }

    /*
     * 执行本次获取的Task
     */
    public void exec() {
        // With no context or no active network, netError is the only callback and no task starts.
        // A null model is checked only after connectivity.
        if (isNetWorkConnected(ChatInit.getContext())) {
            if (model == null) {
                taskInterface.requestError("请求地址为不存在");
            } else if (model.getUrl().equals("")) {
                taskInterface.requestError("请求地址为空");
            } else {
                new MyRequestTask().execute();
            }
        } else {
            taskInterface.netError(); //UI接口
        }
    }

    /**
     * 判断是否连接了网络
     *
     * @param context
     * @return
     */
    private boolean isNetWorkConnected(Context context) {
        // Returns true only when an active network exists and reports itself available; a null
        // context counts as offline.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

}
