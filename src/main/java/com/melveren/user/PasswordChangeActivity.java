/*
 * Changes either the login or the payment password, chosen by the required "type" extra: "1" means
 * login and any other value means payment. onSubmit checks the three fields, then posts the old,
 * new and confirmation passwords with type and Global.token. The reply comes to handler, which
 * closes the screen on success or shows the server's message on failure.
 */
package com.melveren.user;

import android.content.Intent;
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
 * 修改密码
 */
public class PasswordChangeActivity extends BaseActivity implements View.OnClickListener {

    private String type = "";

    private ImageView imgBack;
    private TextView tvTitle;
    private EditText etPasswordOriginal;
    private EditText etPassword;
    private EditText etPasswordAgain;
    private TextView tvSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        Intent intent = getIntent();
        // Without type the screen cannot tell which password to change, so it closes before any
        // views are set up.
        if (!intent.hasExtra("type")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            type = intent.getStringExtra("type");
        }

        initView();
        initListener();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        etPasswordOriginal = (EditText) findViewById(R.id.changePassword_etPasswordOriginal);
        etPassword = (EditText) findViewById(R.id.changePassword_etPassword);
        etPasswordAgain = (EditText) findViewById(R.id.changePassword_etPasswordAgain);
        tvSubmit = (TextView) findViewById(R.id.changePassword_tvSubmit);

        tvTitle.setText(type.equals("1") ? "修改登录密码" : "修改支付密码");
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_imgBack:
                finish();
                break;
            case R.id.changePassword_tvSubmit:
                onSubmit();
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure: the old password must be non-empty,
     * the new one at least 6 characters, and the confirmation equal to the new one. For example,
     * old "a" and new "12345" fail the length check even if the confirmation matches.
     */
    private void onSubmit() {
        if (etPasswordOriginal.getText().toString().equals("")) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassword.getText().length() < 6) {
            Toast.makeText(this, "请输入6位新密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!etPasswordAgain.getText().toString().equals(etPassword.getText().toString())) {
            Toast.makeText(this, "新密码与确认密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        String oldPwd = etPasswordOriginal.getText().toString();
        String newPwd = etPassword.getText().toString();
        String confirmPwd = etPasswordAgain.getText().toString();

        Log.e("gc77", "type=" + type);

        // The passwords are URL-encoded, so one containing & or = reaches the server as typed.
        post("old_pwd=" + Uri.encode(oldPwd) + "&new_pwd=" + Uri.encode(newPwd) +
                "&confirm_pwd=" + Uri.encode(confirmPwd) + "&type=" + type + "&token=" + Global.token,
                "/public/index.php/wap/apppassport-loadingpsd", handler);

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden for every message before the result is handled.
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc91", msg.obj.toString());
                    // Success shows a fixed message instead of the server reply, then closes the
                    // screen. Failure leaves the screen open with the fields still filled, so the
                    // user can try again.
                    Toast.makeText(PasswordChangeActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(PasswordChangeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
