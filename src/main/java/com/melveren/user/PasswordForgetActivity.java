/*
 * Resets a forgotten login or payment password using the phone number and an SMS code. The
 * required "type" extra picks which password, with "1" meaning login. sendSMS posts the phone
 * number, with smsHandler taking the reply, and starts a 60-second countdown on tvCode. onSubmit
 * checks the fields and posts the new password, code, phone and the type string for the chosen
 * password, with handler taking the reply. On success, handler signs the user out if a token is
 * held and sends them to LoginActivity, then closes the screen.
 */
package com.melveren.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 *
 * 忘记密码
 */
public class PasswordForgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Seconds left on the resend countdown. The background thread decrements it, and the UI thread
     * sets it back to 60 when the countdown ends.
     */
    private int COUNT_DOWN = 60;
    private String type = "";

    private EditText etPhone;
    private EditText etCode;
    private TextView tvCode;
    private EditText etPassword;
    private EditText etPasswordAgain;
    private TextView tvSubmit;

    private ImageView imgBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forget);

        Intent intent = getIntent();
        // Without type the screen cannot choose a title or a request type, so it closes before any
        // views are set up.
        if (!intent.hasExtra("type")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            type = intent.getStringExtra("type"); // 1:登录密码 其他:支付密码
        }

        initView();
        initListener();
    }

    private void initView() {
        etPhone = (EditText) findViewById(R.id.forgetPassword_etPhone);
        etCode = (EditText) findViewById(R.id.forgetPassword_etCode);
        tvCode = (TextView) findViewById(R.id.forgetPassword_tvCode);
        etPassword = (EditText) findViewById(R.id.forgetPassword_etPassword);
        etPasswordAgain = (EditText) findViewById(R.id.forgetPassword_etPasswordAgain);
        tvSubmit = (TextView) findViewById(R.id.forgetPassword_tvSubmit);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);

        tvTitle.setText(type.equals("1") ? "忘记登录密码" : " 忘记支付密码");
    }

    private void initListener() {
        tvCode.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgetPassword_tvCode:
                sendSMS();
                break;
            case R.id.forgetPassword_tvSubmit:
                onSubmit();
                break;
            case R.id.title_imgBack:
                finish();
                break;
        }
    }

    private void sendSMS() {
        // Only emptiness is checked here; the number's format is left to the server.
        if (etPhone.getText().toString().equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The countdown starts right after this request is sent, and it runs even if smsHandler
        // later reports a failure.
        post("mobile=" + etPhone.getText().toString() + "&type=user_forget_password", "/public/index.php/wap/apppassport-appsend", smsHandler);

        // Counts down on a background thread, which alone decrements COUNT_DOWN while it runs and
        // stops once the screen is destroyed. Disabling tvCode stops a second countdown from
        // starting while one is running.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (COUNT_DOWN > 0 && !isDestroyed()) {
                    // Each tick shows the value before its decrement: 60 shows "重发(60)".
                    final int count = COUNT_DOWN--;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tvCode.setEnabled(false);
                            tvCode.setText("重发(" + count + ")");
                            tvCode.setTextColor(Color.parseColor("#161616"));
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs once the loop ends, whether the count reached 0 or the screen was
                // destroyed. It restores the count, the white text, the enabled state and the
                // resend label.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        COUNT_DOWN = 60;
                        tvCode.setTextColor(Color.parseColor("#FFFFFF"));
                        tvCode.setEnabled(true);
                        tvCode.setText("重新发送");
                    }
                });
            }
        }).start();
    }
    /**
     * The checks stop at the first failure: phone, code and password must be non-empty, then the
     * confirmation must equal the password. Unlike the change-password screen, there is no minimum
     * length check.
     */
    private void onSubmit() {
        if (etPhone.getText().toString().equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etCode.getText().toString().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = etPhone.getText().toString();
        String code = etCode.getText().toString();
        String password = etPassword.getText().toString();
        if (!etPasswordAgain.getText().toString().equals(password)) {
            Toast.makeText(this, "确认密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("gc129", "type=" +(type.equals("1") ? "user_forget_password" : "user_forget_imprestpsd")
                + "&mobile=" + phone);
        // A type of "1" sends user_forget_password, and any other value sends
        // user_forget_imprestpsd. The password and the code go through Uri.encode, so characters
        // such as & or = stay inside their values.
        post("new_pwd=" + Uri.encode(password)
                        + "&type=" +(type.equals("1") ? "user_forget_password" : "user_forget_imprestpsd")
                        + "&token=" + Global.token + "&smscode=" + Uri.encode(code) + "&mobile=" + phone,
                "/public/index.php/wap/apppassport-userforgotpsd",
                handler);
    }

    /**
     * Only failures are acted on. A successful send just hides the progress indicator, and the
     * countdown has already started in sendSMS.
     */
    Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(PasswordForgetActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc82", msg.obj.toString());
                    // The server's reply text is shown as the success message.
                    Toast.makeText(PasswordForgetActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();

                    if (!Global.token.equals("")) { //已登录则清除登录信息并重新登录
                        // A non-empty Global.token means a session exists, so the login screen is
                        // started. The token is then cleared in memory, token and mobile are
                        // blanked in "userinfo" through commit, which writes synchronously, and a
                        // "change_password" broadcast goes out. With no token, none of this runs.
                        Intent intent = new Intent();
                        intent.setClass(PasswordForgetActivity.this, LoginActivity.class);
                        startActivity(intent);
                        SharedPreferences userInfo = getSharedPreferences("userinfo", MODE_PRIVATE); // 存在则打开它，否则创建新的Preferences
                        SharedPreferences.Editor editor = userInfo.edit();
                        Global.token = "";
                        editor.putString("token", "");
                        editor.putString("mobile", "");
                        editor.commit();

                        sendBroadcast(new Intent("change_password"));
                    }

                    // The screen closes on every success, whether or not the user was signed in.
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(PasswordForgetActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
