/*
 * Resets the pay password for the signed-in mobile number in two server steps. The code button
 * posts an SMS request for Global.mobile and starts a background countdown that disables and
 * relabels the button each second. The submit button checks the code and both password fields
 * locally, then posts the new password with the token, SMS code and mobile. Both requests use the
 * user_forget_imprestpsd type, and their replies arrive at two separate Handlers. A successful
 * reset broadcasts pay_password_set and closes the screen.
 */
package com.melveren.user;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PayPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from Global.mobile in initView; sendSMS reads the number back from this view rather
     * than from Global.
     */
    private TextView tvPhone;
    private EditText etCode;
    /**
     * Acts as the send-code button; the countdown thread disables it and rewrites its label, and
     * the final UI task re-enables it.
     */
    private TextView tvCode;
    private EditText etPassword;
    private TextView tvSubmit;
    private EditText etPasswordAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before BaseActivity's onCreate runs, so it is already in place while
        // the superclass code executes.
        setContentView(R.layout.activity_pay_password);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        tvPhone = ((TextView) findViewById(R.id.payPassword_tvPhone));
        etCode = ((EditText) findViewById(R.id.payPassword_etCode));
        tvCode = ((TextView) findViewById(R.id.payPassword_tvCode));
        etPassword = ((EditText) findViewById(R.id.payPassword_etPassword));
        etPasswordAgain = ((EditText) findViewById(R.id.payPassword_etPasswordAgain));
        tvSubmit = ((TextView) findViewById(R.id.payPassword_tvSubmit));
        tvPhone.setText(Global.mobile);
    }

    private void initListener() {
        tvCode.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two views registered in initListener route here; any other id falls through the
        // switch with no effect.
        switch (v.getId()) {
            case R.id.payPassword_tvCode:
                sendSMS();
                break;
            case R.id.payPassword_tvSubmit:
                onSubmit();
                break;
        }
    }

    private void sendSMS() {
        // An empty label means Global.mobile was empty when the screen opened, so neither the
        // request nor the countdown starts.
        if (tvPhone.getText().toString().equals("")) {
            Toast.makeText(this, "本地数据有误,请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // The SMS request is sent before the countdown begins; smsHandler reacts only to FAIL, so
        // a successful send shows nothing beyond the countdown.
        post("mobile=" + tvPhone.getText().toString() + "&type=user_forget_imprestpsd", "/public/index.php/wap/apppassport-appsend", smsHandler);
        // The countdown runs on its own thread so the one-second sleeps do not block the UI; every
        // view change goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass posts one tick and then sleeps about 1 s, so starting from 60 the
                // button counts 60, 59 … 1 over roughly a minute, or until the screen is destroyed.
                while (COUNT_DOWN > 0 && !isDestroyed()) {
                    // Only this thread decrements COUNT_DOWN while it runs; the tick shows the
                    // value before the decrement.
                    final int count = COUNT_DOWN--;
                    runOnUiThread(new Runnable() {
                        @Override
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
                // destroyed; it puts COUNT_DOWN back to 60 so the next tap starts a full minute
                // again.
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

    private void onSubmit() {
        // Checks run in the order code, password, confirmation, and the first failure shows its
        // toast and stops; because the password must be non-empty, an empty confirmation always
        // fails the equality check.
        if (etCode.getText().toString().equals("")) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = etCode.getText().toString();
        String pwd = etPassword.getText().toString();
        String pwd2 = etPasswordAgain.getText().toString();
        if (!pwd2.equals(pwd)) {
            Toast.makeText(this, "确认密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.e("gc129", "type=user_forget_imprestpsd&mobile=" + Global.mobile);
        // The password and SMS code are URL-encoded with Uri.encode before being appended; the
        // reply goes to handler.
        post("new_pwd=" + Uri.encode(pwd) + "&type=user_forget_imprestpsd&token=" + Global.token + "&smscode=" + Uri.encode(code) + "&mobile="
                + Global.mobile, "/public/index.php/wap/apppassport-userforgotpsd", handler);
    }

    /**
     * Seconds left in the countdown; starts at 60 and is reset to 60 on the UI thread after each
     * countdown ends.
     */
    private int COUNT_DOWN = 60;

    /**
     * Handles the SMS reply: every message hides the progress indicator, and only FAIL shows the
     * server text.
     */
    Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(PayPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * FAIL shows the message and leaves the form open for another try; SUCCESS shows the server
     * text, broadcasts pay_password_set, and finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(PayPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Log.e("gc82", msg.obj.toString());
                    Toast.makeText(PayPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("pay_password_set"));
                    finish();
                    break;
            }
        }
    };
}
