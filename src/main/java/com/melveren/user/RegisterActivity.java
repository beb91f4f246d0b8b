/*
 * Collects a new member's name, mobile number and password and registers them against location
 * values passed in by the caller. onCreate reads four intent extras into fields, and onRegister
 * later sends these together with the form fields. The rule link opens the member-rules article,
 * and the check image toggles the agreement flag that registration requires. Validation stops at
 * the first failing field with a toast, and a successful reply shows the server message and closes
 * the screen.
 */
package com.melveren.user;

import android.content.Intent;
import android.graphics.Paint;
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

import java.util.regex.Pattern;

/**
 * 注册
 * 注册验证信息
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvRegister;
    private EditText etName;
    private EditText etPhone;
    private EditText etPassWord;
    private EditText etPassWord2;
    private TextView tvRule;

    private ImageView imgSelect;
    /**
     * Agreement flag; starts false, so the check image must be tapped before registration is
     * allowed. initView and each toggle keep its icon in step.
     */
    private boolean isRead = false;

    /**
     * Location values copied from the intent; the seat_id extra is stored as sid and sent under
     * that name.
     */
    private String region_id = "";
    private String ser_id = "";
    private String sid = "";
    private String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        // All four extras must be present; if any is missing only a toast is shown, and no views
        // are looked up and no listeners are attached.
        if (!it.hasExtra("region_id") || !it.hasExtra("ser_id") || !it.hasExtra("seat_id") || !it.hasExtra("address")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            return;
        }
        region_id = it.getStringExtra("region_id");
        ser_id = it.getStringExtra("ser_id");
        sid = it.getStringExtra("seat_id");
        address = it.getStringExtra("address");
        initView();
        initListener();
    }

    private void initView() {
        tvRegister = ((TextView) findViewById(R.id.register_tvRegister));
        etName = ((EditText) findViewById(R.id.register_etName));
        etPhone = ((EditText) findViewById(R.id.register_etPhone));
        etPassWord = ((EditText) findViewById(R.id.register_etPassWord));
        etPassWord2 = ((EditText) findViewById(R.id.register_etPassWord2));

        tvRule = ((TextView) findViewById(R.id.register_tvRule));
        imgSelect = ((ImageView) findViewById(R.id.register_imgSelect));

        tvRule.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        imgSelect.setImageResource(isRead ? R.drawable.icon_select1 : R.drawable.icon_select0);
    }

    private void initListener() {
        tvRegister.setOnClickListener(this);
        tvRule.setOnClickListener(this);
        imgSelect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One Intent is built on every click, but only the rule branch uses it.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.register_tvRegister:
                onRegister();
                break;
            case R.id.register_tvRule:
                // Opens article 1 in TextActivity under the member-rules title.
                it.putExtra("article_id", "1").putExtra("title", "会员规则");
                it.setClass(this, TextActivity.class);
                startActivity(it);
                break;
            case R.id.register_imgSelect:
                // 同意阅读协议
                isRead = !isRead;
                imgSelect.setImageResource(isRead ? R.drawable.icon_select1 : R.drawable.icon_select0);
                break;
        }
    }

    private void onRegister() {
        if (etName.getText().toString().equals("")) {
            Toast.makeText(this, "请输入您的姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPhone.getText().toString().equals("")) {
            Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts exactly 11 digits: a 1, then 3, 4, 5, 7 or 8, then nine more digits. For
        // example, 13812345678 matches, while 16012345678 and any 10-digit number fail.
        String regex = "^1[34578]\\d{9}$";
        boolean matches = Pattern.matches(regex, etPhone.getText());
        if (!matches) {
            // Makes the phone field focusable so the user can correct the rejected number.
            etPhone.setFocusable(true);
            Toast.makeText(this, "不符合手机号格式规范", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etPassWord.getText().toString().equals("")) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both fields are compared as plain strings, so leading or trailing spaces count as a
        // mismatch.
        if (!etPassWord2.getText().toString().equals(etPassWord.getText().toString())) {
            Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isRead) {
            Toast.makeText(this, "请阅读并同意协议", Toast.LENGTH_SHORT).show();
            return;
        }
        // Name, mobile, password and address are URL-encoded; cltion, grade_id and type are always
        // sent as 1.
        post("region_id=" + region_id + "&ser_id=" + ser_id + "&sid=" + sid + "&address=" + Uri.encode(address)
                + "&name=" + Uri.encode(etName.getText().toString())
                + "&mobile=" + Uri.encode(etPhone.getText().toString())
                + "&password=" + Uri.encode(etPassWord.getText().toString())
                + "&cltion=1&grade_id=1&type=1",
                "/public/index.php/wap/apppassport-register", handler);
    }

    /**
     * Every reply is logged before branching. FAIL keeps the form open for correction, while
     * SUCCESS shows the server text as a long toast and then finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            Log.e("gc94", msg.obj.toString());
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Toast.makeText(RegisterActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    };
}
