/*
 * Base class for the app's screens: it wires the shared title bar, holds one progress dialog and
 * provides two background POST helpers. Both helpers add an ip_address field to the caller's query
 * string and pass it through Des.encrypt. They send the result as the single form field
 * "parameter" and turn the JSON reply's state and message into a Message for the caller's Handler.
 * A "nologin" reply also clears Global.token and opens LoginActivity. Subclasses must set their
 * layout before calling onCreate here.
 */
package com.zaldario.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.user.dialog.ProgressDialog;
import com.melveren.user.util.Des;
import com.melveren.user.util.JsonUtil;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * BaseActivity
 * Activity基类
 */
public class  BaseActivity extends FragmentActivity {

    /**
     * Found in onCreate; both stay null when the layout has no title bar.
     */
    protected TextView tvTitle;//标题
    protected ImageView imgBack;//返回按钮
    protected ProgressDialog progress; // 加载数据时显示的ProgressBar
    /**
     * Nothing in this class reads this counter; subclasses reset it.
     */
    protected int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById finds these only if the subclass called setContentView first; otherwise
        // both stay null and the setup below is skipped.
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        if(tvTitle!=null){
            tvTitle.setText(getTitle());
        }
        if(imgBack!=null){
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
    /**
     * 开启一个progress
     */
    protected void openProgress() {
        // Each call creates a new dialog and replaces the field, and hideProgress dismisses only
        // the one held here.
        progress = new ProgressDialog(this);
        progress.show();
    }

    /**
     * 关闭progress
     */
    protected void hideProgress() {
        // The null check and reset make a second call do nothing.
        if(progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
    /**
     * Opens the dialog on the calling thread and does the network work on a new thread. url is a
     * form-style query string, and apiurl is a path appended to the apiUrl string resource.
     * handler always gets exactly one Message, whose obj is never null.
     */
    protected void post(final String url, final String apiurl, final Handler handler) {
        openProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("ok236",hideToken(url));
                String parameter = Des.encrypt(url + "&ip_address=203.0.113.15");
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter",parameter);
                RequestBody body = builder.build();
                Request request = new Request.Builder().url(getString(R.string.apiUrl) + apiurl).post(body).build();
                // Obtained before the try so the finally block can send it whatever fails.
                Message msg  = handler.obtainMessage();
                try {
                    Response response = client.newCall(request).execute();
                    String doc = response.body().string();
                    ptintResult(doc);
                    Map<String,Object> map = JsonUtil.Json2Map(doc);
                    // 判断是否有后台返回的数据（state和message），如果没有则认为出现异常
                    if(map.containsKey("state") && map.containsKey("message")) {
                        switch (map.get("state").toString()) {
                            case "success":
                                msg.what = Constants.SUCCESS;
                                break;
                            case "noaddress":
                                msg.what = Constants.NEEDBINDADDRESS;
                                break;
                            case "nologin": // 未登录：清空本地的Token并跳转到登录界面
                                msg.what = Constants.FAIL;
                                msg.obj = "请先登录!";
                                // Acts only while a token is set, so once one nologin reply clears
                                // it, later ones report failure without opening LoginActivity
                                // again.
                                if(!Global.token.equals("")) {
                                    Global.token = "";
                                    Intent intent = new Intent();
                                    intent.setClass(BaseActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            default:
                                msg.what = Constants.FAIL;
                                break;
                        }
                        // Runs after the switch for every state, so the server's message text
                        // becomes obj.
                        msg.obj = map.get("message").toString();
                    } else {
                        msg.what = Constants.FAIL;
                        msg.obj = "服务器异常";
                    }
                } catch (Exception e) {
                    // Any exception from the call, reading the body or parsing becomes FAIL with
                    // text from getExceptionString.
                    msg.what = Constants.FAIL;
                    msg.obj = getExceptionString(e);
                } finally {
                    // Callers' handlers call msg.obj.toString(), so obj must not be null when the
                    // message is sent.
                    if(msg.obj==null) msg.obj = "数据异常";
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }
    /**
     * 提交数据，不显示progress
     *
     * @param url     请求参数
     * @param apiurl  apiUrl
     * @param handler 接口回调
     */
    protected void postWithoutWait(final String url, final String apiurl, final Handler handler) {
        // Handles the request and reply the same way as post but opens no progress dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("ok236",hideToken(url));
                String parameter = Des.encrypt(url + "&ip_address=203.0.113.15");
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("parameter",parameter);
                RequestBody body = builder.build();
                Request request = new Request.Builder().url(getString(R.string.apiUrl) + apiurl).post(body).build();
                Message msg  = handler.obtainMessage();
                try {
                    Response response = client.newCall(request).execute();
                    String doc = response.body().string();
                    ptintResult(doc);
                    Map<String,Object> map = JsonUtil.Json2Map(doc);
                    // 判断是否有后台返回的数据（state和message），如果没有则认为出现异常
                    if(map.containsKey("state") && map.containsKey("message")) {
                        switch (map.get("state").toString()) {
                            case "success":
                                msg.what = Constants.SUCCESS;
                                break;
                            case "noaddress":
                                msg.what = Constants.NEEDBINDADDRESS;
                                break;
                            case "nologin": // 未登录：清空本地的Token并跳转到登录界面
                                msg.what = Constants.FAIL;
                                msg.obj = "请先登录!";
                                if(!Global.token.equals("")) {
                                    Global.token = "";
                                    Intent intent = new Intent();
                                    intent.setClass(BaseActivity.this,LoginActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            default:
                                msg.what = Constants.FAIL;
                                break;
                        }
                        msg.obj = map.get("message").toString();
                    } else {
                        msg.what = Constants.FAIL;
                        msg.obj = "服务器异常";
                    }
                } catch (Exception e) {
                    msg.what = Constants.FAIL;
                    msg.obj = getExceptionString(e);
                } finally {
                    if(msg.obj==null) msg.obj = "数据异常";
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 日志输出前隐藏Token
     */
    private String hideToken(String str) {
        // Example: with token "abc", "addr_id=5&token=abc" is logged as "addr_id=5&token=***".
        // With no token the text comes back unchanged.
        if(Global.token == null || Global.token.equals("")) {
            return str;
        }
        return str.replace(Global.token, "***");
    }

    /**
     * 由于Log长度有限，做分段处理
     * @param str
     */
    private void ptintResult(String str){
        // Pieces are 4000 characters, tagged with their start offset. Example: a 9000-character
        // reply logs eeee0 (0–4000), eeee4000 (4000–8000) and eeee8000 (8000–9000). Exactly 4000
        // characters are logged in one piece.
        if(str.length() > 4000) {
            for (int i = 0; i < str.length(); i += 4000) {
                int newi = i + 4000;
                if (newi < str.length()) {
                    Log.e("eeee" + i, str.substring(i, newi));
                } else {
                    Log.e("eeee" + i, str.substring(i, str.length()));
                }
            }
        }else {
            Log.e("eeee",str);
        }
    }
    /**
     * 处理请求中的异常
     */
    private String getExceptionString(Exception e) {
        Log.e("ok209",e.toString());
        e.printStackTrace();
        // The timeout check comes first. Anything that is neither a timeout nor an unknown host
        // gives "未知异常" followed by the exception text.
        if (e instanceof SocketTimeoutException) {
            return "请求超时";
        } else if(e instanceof UnknownHostException) {
            return "没有网络";
        } else {
            return "未知异常" + e.toString();
        }
    }
}
