/*
 * Login screen that checks that the account and password are filled in, posts them to the login
 * endpoint, and on success stores the token and mobile number before opening MainActivity. The
 * handler field receives the post result: SUCCESS sets Global.token and Global.mobile and writes
 * both to the "userinfo" preferences, while FAIL shows the reply text as a toast. Other taps open
 * the password-reset screen with type "1", open BindingVillageActivity for registration, or toggle
 * the remember icon.
 */
package com.zaldario.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.Des;
import com.melveren.user.PasswordForgetActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private EditText etUser,etPassword;
    private TextView tvForget,tvLogin,tvRegister;
    private ImageView imgRemember;

    /**
     * Toggled by the remember icon; within this class, only the icon image depends on it.
     */
    private  boolean isRemember = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initListener();
    }

    private void initView(){
        etUser = (EditText) findViewById(R.id.login_etUser);
        etPassword = (EditText) findViewById(R.id.login_etPassword);
        tvForget = (TextView) findViewById(R.id.login_tvForget);
        tvLogin = (TextView) findViewById(R.id.login_tvLogin);
        tvRegister = (TextView) findViewById(R.id.login_tvRegister);
        imgRemember = (ImageView) findViewById(R.id.login_imgRemember);
    }

    private void initListener(){
        tvForget.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        imgRemember.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click; only the forget and register branches use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login_tvForget:
                intent.setClass(LoginActivity.this, PasswordForgetActivity.class).putExtra("type", "1");
                startActivity(intent);
                break;

            case R.id.login_tvLogin:
                onLogin();
                break;

            case R.id.login_tvRegister:
                intent.setClass(LoginActivity.this, BindingVillageActivity.class);
                startActivity(intent);
                break;
            case R.id.login_imgRemember:
                isRemember = !isRemember;
                imgRemember.setImageResource(isRemember?R.drawable.icon_select1:R.drawable.icon_select0);
                break;
            default:
                break;
        }
    }

    private void onLogin(){
        // The empty checks stop the request before post is called; input made only of spaces still
        // passes.
        if (etUser.getText().toString().equals("")) {
            Toast.makeText(LoginActivity.this,"请输入账号",Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(LoginActivity.this,"请输入密码",Toast.LENGTH_SHORT).show();
            return;
        }

        // Uri.encode escapes the account and password so characters such as & or = cannot split
        // the form body, e.g. the password a&b is sent as a%26b.
        String param = "account=" + Uri.encode(etUser.getText().toString()) + "&type=1&password=" + Uri.encode(etPassword.getText().toString());
        post(param,"/public/index.php/wap/apppassport-login",handler);
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // hideProgress runs before the switch, so the progress indicator is dismissed for
            // success, failure and any other message code.
            hideProgress();
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.SUCCESS:
                    SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // The reply object goes through Des.decrypt to give the token kept in memory,
                    // while the preferences receive it again through Des.encrypt.
                    Global.token = Des.decrypt(msg.obj.toString());
                    // The stored mobile number is the account text as it reads in the field when
                    // the reply arrives.
                    Global.mobile = etUser.getText().toString();
                    editor.putString("token",Des.encrypt(Global.token));
                    editor.putString("mobile",etUser.getText().toString());
                    // commit writes the preferences synchronously, before the screen switches.
                    editor.commit();

                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes the login screen, so going back from MainActivity does not
                    // return here.
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
