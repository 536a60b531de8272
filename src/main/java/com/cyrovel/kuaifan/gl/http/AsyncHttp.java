/*
 * Sends one POST request on a background AsyncTask to an address picked at random from the
 * URLModel's comma-separated list, and reports the outcome through AsyncHttpInterface. The caller
 * builds it with a model and a callback, calls setParams to store the body, then calls exec. exec
 * checks connectivity, model and URL, sets requestURL and starts MyRequestTask. Its doInBackground
 * runs post, and its onPostExecute turns the returned string into requestError or requestSuccess.
 * post reports failures with the sentinel strings "timeout", "urlexception" or "", so those
 * literals tie post and onPostExecute together.
 */
package com.cyrovel.kuaifan.gl.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.model.URLModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Random;

public class AsyncHttp {

    private URLModel model;

    // HTTP请求上下文
    private Context context;
    /**
     * Address for the current request, chosen by exec; it may take the form "u|h", which post
     * splits into the connection URL u and a Host header value h.
     */
    private String requestURL = "";

    private Random random;


    // 接口回调
    private AsyncHttpInterface taskInterface;
    // 接口参数
    private String params = "";

    public interface AsyncHttpInterface{
        void requestSuccess(String jsonString);
        void requestError(String msg);
        void netError();
    }

    /**
     * 初始化相关参数
     * @param model         URLModel模型对象
     * @param taskInterface 接口回调
     */
    public AsyncHttp(URLModel model,
                           AsyncHttpInterface taskInterface){
        this.model = model;
        this.taskInterface = taskInterface;

        // Taken once at construction; if it is null, isNetWorkConnected returns false and every
        // exec ends in netError.
        this.context = GTCInit.getContext();
        this.random = new Random();
    }

    /**
     * 设置参数
     * @param param 接口参数
     */
    public void setParams(String param) {
        // The background task reads this field when it runs, so set it before exec.
        String encryptData = GTCKey.encryptParams(param);
        this.params = encryptData;
    }

    /**
     * 使用HttpURLConnection请求数据
     * @param params 接口参数
     *
     * @return  json格式字符串 或者 接口错误信息 例：timeout、urlexception
     */
    private String post(String params){
        String strReturn = "";
        BufferedReader reader = null;
        // 判断是否有virtual host
        boolean hasHost = false;
        String[] urlAndHost = null;
        try{
            URL url = null;
            // indexOf > 0 needs at least one character before "|"; for "u|h" the connection goes
            // to u and h is sent as the Host header, while a leading "|" is left inside the URL.
            if (requestURL.indexOf("|") > 0){
                hasHost = true;
                // 含有virtual host
                urlAndHost = requestURL.split("\\|");
                url = new URL(urlAndHost[0]);
            }else{
                urlAndHost = null;
                url = new URL(requestURL);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content_Length", ""+params.getBytes().length);
            if (hasHost){
                connection.setRequestProperty("Host",urlAndHost[1]);
            }
            // The timeout is read as seconds and converted to milliseconds, e.g. 10 gives 10000
            // ms, applied separately to connect and to read.
            connection.setConnectTimeout(model.getTimeout() * 1000);
            connection.setReadTimeout(model.getTimeout() * 1000);

            connection.connect();
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes(params);
            out.flush();
            out.close();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuffer buffer = new StringBuffer("");

            String lineString = "";

            // readLine drops line breaks, so the returned string is the body lines joined with no
            // separators.
            while ((lineString = reader.readLine()) != null){
                buffer.append(new String(lineString.getBytes(), "utf-8"));
            }

            strReturn = buffer.toString();
            reader.close();

            connection.disconnect();
        }catch (Exception e){
            // Exceptions become sentinels: a timeout gives "timeout", a bad URL gives
            // "urlexception" and any other failure gives "", which onPostExecute maps to messages.
            if (e instanceof SocketTimeoutException){
                strReturn = "timeout";
            }else if (e instanceof MalformedURLException){
                strReturn = "urlexception";
            }else{
                strReturn = "";
            }
        }

        return strReturn;
    }

    /**
     * 执行请求
     */
    public void exec(){
        // Checks run in order: network, then model, then URL; each failure ends in a callback and
        // no task is started.
        if (isNetWorkConnected(context)){
            if (model == null){
                taskInterface.requestError(GTCLang.getString("lan_b18"));
            }else{
                // 接口地址
                String url = model.getUrl();
                if (url.equals("")){
                    taskInterface.requestError("");
                }else{
                    // For "a,b,c" the split gives 3 entries and nextInt(3) picks index 0, 1 or 2
                    // with equal chance; each exec call picks again.
                    String[] urls = url.split(",");
                    this.requestURL = urls[random.nextInt(urls.length)];
                    // A new task is made on every call because an AsyncTask instance can be
                    // executed only once.
                    MyRequestTask httpTask = new MyRequestTask();
                    httpTask.execute();
                }
            }
        }else{
            taskInterface.netError();
        }
    }

    /**
     * 异步相关方法
     */
    public class MyRequestTask extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... params) {
            // Reads the outer class's params field; the varargs argument of this method is not
            // used.
            String jsonString =  post(AsyncHttp.this.params);
            return jsonString;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result, from an empty body or an unclassified exception, is reported as
            // requestError with an empty message.
            if (TextUtils.isEmpty(result)){
                super.cancel(true);
                taskInterface.requestError("");
            }else{
                if (result.equals("timeout")){
                    taskInterface.requestError("请求超时");
                }else if (result.equals("urlexception")){
                    taskInterface.requestError("接口路径错误");
                }else {
                    // Only a non-sentinel response is passed through GTCKey.decryptParams before
                    // it reaches requestSuccess.
                    String resultString = GTCKey.decryptParams(result);
                    taskInterface.requestSuccess(resultString);
                }
            }
        }
    }

    // 判断网络连接状态
    private boolean isNetWorkConnected(Context context) {
        // Returns true only when a context exists, an active network is reported and that network
        // is available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
