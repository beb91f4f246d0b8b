/*
 * Base class for the app's fragments, giving them a shared page counter and post(), which sends an
 * encrypted form request on a new thread and reports the result to the caller's Handler. The
 * caller supplies query-string parameters, an endpoint path and a Handler. post encrypts the
 * parameters, sends them as one form field to the apiUrl string resource plus the path, maps the
 * JSON "state" to a Constants code, and sends one Message from its finally block. Subclasses set
 * page back to 1 before reloading and pass page in their parameters.
 */
package com.zaldario.user.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zaldario.user.Constants;
import com.zaldario.user.Global;
import com.zaldario.user.LoginActivity;
import com.zaldario.user.R;
import com.melveren.user.util.Des;
import com.melveren.user.util.JsonUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//所有Fragment的父类，里面包含一些公用的方法和属性
public class BaseFragment extends Fragment {
    /**
     * Page number sent with list requests; each subclass's refresh code sets it back to 1 before
     * reloading.
     */
    public int page = 1;

    //自定义函数post请求数据
    protected void post(final String url, final String apiUrl, final Handler handler) {
        // Read here, while the fragment is attached: the worker thread may run after it detaches.
        final String host = getString(R.string.apiUrl);
        //开启子线程请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The ip_address pair is added before encryption, so the server receives it inside
                // the encrypted parameter and not as a separate field.
                String parameter = Des.encrypt(url + "&ip_address=203.0.113.15");
                //请求发送的代码
                OkHttpClient mHttpClient = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", parameter);
                RequestBody postContent = builder.build();
                // The whole request is one form field named "parameter"; the host is the string
                // resource read on the calling thread above, joined with apiUrl.
                Request request = new Request.Builder().url(host + apiUrl).post(postContent).build();
                //请求结果定义接口
                Message message = handler.obtainMessage();
                // Any exception inside, including a NullPointerException when the JSON lacks a
                // "state" or "message" key, is caught below and reported as FAIL with the timeout
                // text.
                try {
                    // execute() blocks this worker thread until the response arrives; network and
                    // I/O failures throw and end up in the catch.
                    Response response = mHttpClient.newCall(request).execute();
                    //请求结果获取
                    String result = response.body().string();
                    // Long bodies are logged in slices of up to 4000 characters: a 9000-character
                    // body gives tags eeee0, eeee4000 and eeee8000, the last slice holding 1000
                    // characters.
                    if (result.length() > 4000) {
                        for (int i = 0; i < result.length(); i += 4000) {
                            if (i + 4000 < result.length())
                                Log.e("eeee" + i, result.substring(i, i + 4000));
                            else
                                Log.e("eeee" + i, result.substring(i, result.length()));
                        }
                    } else {
                        Log.e("eeee", result);
                    }
                    //处理返回值,取结果
                    Map map = JsonUtil.Json2Map(result);
                    //定义返回值
                    if (map.get("state").equals("success")) {
                        message.what = Constants.SUCCESS;
                        message.obj = map.get("message").toString();
                    } else if (map.get("state").equals("noaddress")) {
                        // "noaddress" gets its own code so the caller can tell it apart from an
                        // ordinary failure.
                        message.what = Constants.NEEDBINDADDRESS;
                        message.obj = map.get("message").toString();
                    } else if (map.get("state").equals("error")) {
                        message.what = Constants.FAIL;
                        message.obj = map.get("message").toString();
                    } else if (map.get("state").equals("nologin")) {
                        message.what = Constants.FAIL;
                        message.obj = "请先登录!";
                        // Only a nologin reply that arrives while a token is set clears it and
                        // opens the login screen; later nologin replies see the empty token and
                        // just report failure.
                        if (!Global.token.equals("")) {
                            Global.token = "";
                            Intent intent = new Intent();
                            intent.setClass(getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        message.what = Constants.FAIL;
                        message.obj = map.get("message").toString();
                    }
                } catch (Exception e) {
                    message.what = Constants.FAIL;
                    message.obj = "请求超时或服务器异常";
                } finally {
                    // Ensures obj is never null when sent, so handlers can call msg.obj.toString()
                    // without a check.
                    if (message.obj == null) {
                        message.obj = "数据异常";
                    }
                    // sendMessage queues the message on the handler's looper, so handleMessage
                    // runs on the thread that owns that handler, not on this worker.
                    handler.sendMessage(message);
                }
            }
        }).start();
    }
}
