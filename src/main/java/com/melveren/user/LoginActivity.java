/*
 * Login screen that checks the account and password fields and posts them URL-encoded to the login
 * endpoint through the inherited post helper. The reply arrives in handler. On success, the reply
 * is decrypted with Des into Global.token, stored re-encrypted together with the mobile number in
 * the "userinfo" preferences, and MainActivity opens. On failure, the reply text is shown as a
 * toast. The other controls open the forgot-password or registration screens, toggle the remember
 * icon, launch or download the merchant app, or close the screen.
 */
package com.melveren.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.Des;
import com.melveren.user.util.DownloadAppUtil;
import com.melveren.user.version.UpdateAppUtil;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText etUser, etPassword;
    private TextView tvForget, tvLogin, tvRegister,tvDownload;
    private ImageView imgRemember,imgBack;
    private boolean isRemember = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initListener();
    }

    private void initView() {
        etUser = (EditText) findViewById(R.id.login_etUser);
        etPassword = (EditText) findViewById(R.id.login_etPassword);
        tvForget = (TextView) findViewById(R.id.login_tvForget);
        tvLogin = (TextView) findViewById(R.id.login_tvLogin);
        tvRegister = (TextView) findViewById(R.id.login_tvRegister);
        imgRemember = (ImageView) findViewById(R.id.login_imgRemember);
        tvDownload = (TextView) findViewById(R.id.login_tvDownload);
        imgBack = (ImageView) findViewById(R.id.login_imgBack);

    }

    private void initListener() {
        tvForget.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        imgRemember.setOnClickListener(this);
        tvDownload.setOnClickListener(this);
        imgBack.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // One Intent shared by every branch; only the forget and register branches fill it in and
        // start it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login_tvForget:
                intent.setClass(this, PasswordForgetActivity.class)
                        .putExtra("type", "1");
                startActivity(intent);
                break;
            case R.id.login_tvLogin:
                onLogin();
                break;
            case R.id.login_tvRegister:
                intent.setClass(this, BindingVillageActivity.class);
                startActivity(intent);
                break;
            case R.id.login_imgRemember:
                isRemember = !isRemember;
                // Each tap flips the flag and swaps the icon to match, so an even number of taps
                // returns to the unselected icon.
                imgRemember.setImageResource(isRemember ? R.drawable.icon_select1 : R.drawable.icon_select0);
                break;
            case R.id.login_tvDownload:
                // 申请权限
                if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    //安卓APP商家端下载
                    if (UpdateAppUtil.isAvilible(this, "com.melveren.service")) {
                        // With write permission granted, launch the merchant package if it is
                        // installed; otherwise download its APK for automatic install.
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.melveren.service");
                        startActivity(launchIntent);
                    } else {
                        DownloadAppUtil.downloadForAutoInstall(this, "https://app-host.example/upload/apk/merchant_service.apk", "com.melveren.service.apk", "小羊拼团商家端");
                    }
                } else {
                    try {
                        // Without write permission, request both read and write storage access
                        // with request code 1; any exception from the request is reported as a
                        // toast.
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", 1, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                    } catch (Exception e) {
                        Toast.makeText(this, "权限未开通", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case R.id.login_imgBack:
                this.finish();
                break;
        }
    }

    /**
     * Rejects an empty account or password with a toast and returns before any request is sent.
     */
    private void onLogin() {
        if (etUser.getText().toString().equals("")) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uri.encode escapes both fields, so an & or = typed into a field cannot break the form
        // body; for example "a&b" is sent as "a%26b".
        post("account=" + Uri.encode(this.etUser.getText().toString()) + "&type=1&password=" + Uri.encode(etPassword.getText().toString()), "/public/index.php/wap/apppassport-login", handler);

    }

    /**
     * Receives the login result. Progress is hidden first, so the spinner clears on both success
     * and failure.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            LoginActivity.this.hideProgress();
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();

                    // msg.obj carries the token in encrypted form. It is decrypted for in-memory
                    // use and encrypted again before it is saved.
                    Global.token  = Des.decrypt( msg.obj.toString());
                    Global.mobile = LoginActivity.this.etUser.getText().toString();

                    edit.putString("token", Des.encrypt( Global.token ));
                    edit.putString("mobile", LoginActivity.this.etUser.getText().toString());

                    // commit writes the preferences synchronously, so they are saved before
                    // MainActivity starts.
                    edit.commit();

                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing here keeps the login screen from staying under MainActivity.
                    LoginActivity.this.finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(LoginActivity.this, msg.obj.toString(),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }


    };
}
