/*
 * Gives every fragment a post helper that encrypts a query string with Des.encrypt, sends it as a
 * form request on a new thread, and reports the outcome to the caller's Handler as a Message. The
 * state field of the JSON reply decides the Message: success gives Constants.SUCCESS, noaddress
 * gives NEEDBINDADDRESS, and other states give FAIL, with the message field as obj. A nologin
 * reply also clears Global.token and opens LoginActivity. page is shared paging state that
 * subclasses reset and put into their query strings.
 */
package com.melveren.user.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.melveren.user.Constants;
import com.melveren.user.Global;
import com.melveren.user.LoginActivity;
import com.melveren.user.R;
import com.melveren.user.util.Des;
import com.melveren.user.util.JsonUtil;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseFragment extends Fragment {

    /**
     * Page number for paged requests, starting at 1. Subclasses set it back to 1 on refresh and
     * append it to the query they pass to post.
     */
    public int page = 1;

    /**
     * url holds key=value pairs joined by &, not an address. The address is the apiUrl string
     * resource followed by apiUrl. The caller learns the outcome only through handler, on the
     * thread that handler is bound to.
     */
    protected void post(final String url, final String apiUrl, final Handler handler){
        // Read here, while the fragment is attached: the worker thread may run after it detaches.
        final String host = getString(R.string.apiUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the token is masked so it never reaches the log
                Log.e("ok236", url.replaceAll("token=[^&]*", "token=***"));
                // A fixed ip_address pair is appended to the whole query before it is encrypted.
                // The result is sent as the single form field named parameter.
                String parameter = Des.encrypt(url + "&ip_address=203.0.113.15");
                Log.e("ok241", parameter);
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter", parameter);
                FormBody formBody = builder.build();
                Request request = new Request.Builder().url(host + apiUrl).post(formBody).build();
                Message message = handler.obtainMessage();
                try {
                    Response response = client.newCall(request).execute();
                    String res = response.body().string();

                    // logcat truncates long lines, so the response is logged in chunks
                    if (res.length() > 4000){
                        for (int i = 0; i < res.length(); i+=4000) {
                            if (i + 4000 < res.length()){
                                Log.e("eeee" + i, res.substring(i, i + 4000));
                            }else{
                                Log.e("eeee" + i, res.substring(i, res.length()));
                            }
                        }
                    }else{
                        Log.e("eeee", res);
                    }


                    Map<String, Object> map = JsonUtil.Json2Map(res);
                    // equals is called on the value of state, so a reply with no state field
                    // throws here and ends in the catch block below. That block replaces the
                    // result with its generic failure text.
                    if (map.get("state").equals("success")){
                        message.what = Constants.SUCCESS;
                        message.obj = map.get("message").toString();
                    }else if(map.get("state").equals("noaddress")){
                        message.what = Constants.NEEDBINDADDRESS;
                        message.obj = map.get("message").toString();
                    }else if(map.get("state").equals("error")){
                        message.what = Constants.FAIL;
                        message.obj = map.get("message").toString();
                    }else if (map.get("state").equals("nologin")){
                        message.what = Constants.FAIL;
                        message.obj = "请先登录!";

                        // Only a nologin reply that arrives while a token is set clears the token
                        // and opens the login screen. Once the token is empty, later nologin
                        // replies only report FAIL.
                        if (!Global.token.equals("")){
                            Global.token = "";

                            Intent intent = new Intent();
                            intent.setClass(getContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    }else{
                        message.what = Constants.FAIL;
                        message.obj = map.get("message").toString();
                    }
                }catch (Exception e){
                    message.what = Constants.FAIL;
                    message.obj = "请求超时或服务器异常";
                }finally {
                    // Lets every handler call msg.obj.toString() without first checking for null.
                    if (message.obj == null){
                        message.obj = "数据异常";
                    }
                    handler.sendMessage(message);
                }
            }
        }).start();

    }
}
