/*
 * Base screen for the app's activities: it binds the shared title bar, shows and hides a loading
 * dialog, and posts form requests to the server on a background thread. post and postWithoutWait
 * both encrypt the query string with Des and send it as one "parameter" field to the apiUrl
 * resource plus a path. They map the JSON reply's state to a Message code and send that Message to
 * the caller's Handler. post opens the progress dialog first, so the caller's handler has to call
 * hideProgress; postWithoutWait opens none.
 */
package com.melveren.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melveren.user.dialog.ProgressDialog;
import com.melveren.user.util.Des;
import com.melveren.user.util.JsonUtil;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseActivity extends FragmentActivity{

	protected TextView tvTitle;
	protected ImageView imgBack;

	protected int page=1;
	
	protected ProgressDialog progress;   //加载动画框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses call setContentView before super.onCreate, so these lookups find the title
		// views in their layout; a layout without them leaves both fields null and the setup below
		// is skipped.
		tvTitle = (TextView)findViewById(R.id.title_tvTitle);
		imgBack = (ImageView)findViewById(R.id.title_imgBack);
		
		if (tvTitle != null) {
			this.tvTitle.setText(getTitle());
		}
		if (imgBack != null) {
			this.imgBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Each call makes a new dialog and keeps only the newest one in progress, which is the one
	 * hideProgress dismisses.
	 */
	protected void openProgress() {
		progress = new ProgressDialog(this);
		progress.show();
	}
	
	protected void hideProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}
	
	/**
	 * url is a query string such as "region_id=1&type=1", not an address; the host comes from
	 * R.string.apiUrl and apiUrl is the path appended to it.
	 */
	protected void post(final String url,final String apiUrl,final Handler handler) {
		openProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("ok236",url.replaceAll("token=[^&]*", "token=***"));
				// A fixed ip_address pair is appended before encryption, so the server always gets
				// it inside the encrypted parameter.
				String param=Des.encrypt(url+"&ip_address=203.0.113.15");
				Log.e("ok241",param);
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder builder =new FormBody.Builder();
				builder.add("parameter",param);
				FormBody formBody=builder.build();
				Request request=new Request.Builder().url(getString(R.string.apiUrl)+apiUrl).post(formBody).build();
				// msg is filled on every path below and sent once in finally, so the handler gets
				// one reply per call, on the handler's own thread.
				Message msg=handler.obtainMessage();
				try {
					Response response = client.newCall(request).execute();
					String responseStr=response.body().string();
					ptintResult(responseStr);
					Map<String,Object> responseMap= JsonUtil.Json2Map(responseStr);
					// A reply counts only when it has both state and message; state picks
					// msg.what, and after the switch the message text becomes msg.obj. Example:
					// {"state":"noaddress","message":"x"} gives NEEDBINDADDRESS with obj "x".
					if (responseMap.containsKey("state") && responseMap.containsKey("message")) {
						switch (responseMap.get("state").toString()) {
							case "success":
							{
								msg.what=Constants.SUCCESS;
							}break;
							case "noaddress":
							{
								msg.what=Constants.NEEDBINDADDRESS;
							}break;
							case "nologin":
							{
								msg.what=Constants.FAIL;
								msg.obj="请先登录!";
								// Only a nologin reply that arrives while a token is set clears it
								// and opens LoginActivity; with the token already empty no login
								// screen is started.
								if (!Global.token.equals("")) {
									Global.token="";
									Intent intent=new Intent();
									intent.setClass(BaseActivity.this,LoginActivity.class);
									startActivity(intent);
								}
							}break;
							default:
								msg.what=Constants.FAIL;
								break;
						}
						msg.obj=responseMap.get("message").toString();
					}else {
						msg.what=Constants.FAIL;
						msg.obj="服务器异常";
					}
				} catch (Exception e) {
					// Failures in the call, in reading the body or in parsing all end here.
					msg.what=Constants.FAIL;
					msg.obj=getExceptionString(e);
				}finally {
					// Fallback text, so msg.obj is never null when it reaches the handler.
					if (msg.obj==null) {
						msg.obj="数据异常";
					}
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Same request and reply handling as post, but no progress dialog is opened, so the handler
	 * has none to close.
	 */
	protected void postWithoutWait(final String url,final String apiUrl,final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("ok236",url.replaceAll("token=[^&]*", "token=***"));
				String param=Des.encrypt(url+"&ip_address=203.0.113.15");
				Log.e("ok241",param);
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder builder =new FormBody.Builder();
				builder.add("parameter",param);
				FormBody formBody=builder.build();
				Request request=new Request.Builder().url(getString(R.string.apiUrl)+apiUrl).post(formBody).build();
				Message msg=handler.obtainMessage();
				try {
					Response response = client.newCall(request).execute();
					String responseStr=response.body().string();
					ptintResult(responseStr);
					Map<String,Object> responseMap=JsonUtil.Json2Map(responseStr);
					if (responseMap.containsKey("state") && responseMap.containsKey("message")) {
						switch (responseMap.get("state").toString()) {
							case "success":
							{
								msg.what=Constants.SUCCESS;
							}break;
							case "noaddress":
							{
								msg.what=Constants.NEEDBINDADDRESS;
							}break;
							case "nologin":
							{
								msg.what=Constants.FAIL;
								msg.obj="请先登录!";
								if (!Global.token.equals("")) {
									Global.token="";
									Intent intent=new Intent();
									intent.setClass(BaseActivity.this,LoginActivity.class);
									startActivity(intent);
								}
							}break;
							default:
								msg.what=Constants.FAIL;
								break;
						}
						msg.obj=responseMap.get("message").toString();
					}else {
						msg.what=Constants.FAIL;
						msg.obj="服务器异常";
					}
				} catch (Exception e) {
					msg.what=Constants.FAIL;
					msg.obj=getExceptionString(e);
				}finally {
					if (msg.obj==null) {
						msg.obj="数据异常";
					}
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	//打印长数据
	private void ptintResult(String dataStr){
		// Long replies are logged in 4000-character pieces tagged eeee plus the start offset.
		// Example: 9500 characters log as eeee0 (0–3999), eeee4000 (4000–7999) and eeee8000
		// (8000–9499); exactly 4000 characters take the single-entry branch.
		if (dataStr.length()>4000){
			int index=0;
			while (index<dataStr.length()){
				if(index + 4000 < dataStr.length()) {//剩余长度大于4000
					Log.e("eeee"+index,dataStr.substring(index, index + 4000));
				} else {//剩余长度不大于4000
					Log.e("eeee"+index,dataStr.substring(index, dataStr.length()));
				}
				index+=4000;
			}
		}else {
			Log.e("eeee",dataStr);
		}
	}

	private String getExceptionString(Exception e) {
		// Logs the exception, then maps it to user text: timeout, no network, or unknown followed
		// by the exception's own text.
		Log.e("ok209",e.toString());
		e.printStackTrace();
		if (e instanceof SocketTimeoutException) {
			return "请求超时";
		}else if (e instanceof UnknownHostException) {
			return "没有网络";
		}else {
			return "未知异常"+e.toString();
		}
	}
}
