/*
 * Payment password prompt: the user either types the password and confirms, which hands it to
 * GoodsAddOrderActivity, or follows the forget or change links to the password screens. Views are
 * looked up after the content view is set, and all three clickable views share this class's
 * onClick.
 */
package com.zaldario.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.GoodsAddOrderActivity;
import com.melveren.user.PasswordChangeActivity;
import com.melveren.user.PasswordForgetActivity;
import com.zaldario.user.R;

public class PayPasswordDialog extends Dialog implements View.OnClickListener {

    private EditText etPassword;
    private TextView tvForget, tvChange, tvConfirm;

    private View root;
    private Context mContext;

    public PayPasswordDialog(Context mContext) {
        super(mContext, R.style.CustomDialog);
        this.mContext = mContext;
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pay_password, null);
        super.setContentView(root);
        initView();
        initListener();
    }

    private void initView() {
        etPassword = (EditText) findViewById(R.id.pay_etPassword);
        tvForget = (TextView) findViewById(R.id.pay_tvForget);
        tvChange = (TextView) findViewById(R.id.pay_tvChange);
        tvConfirm = (TextView) findViewById(R.id.pay_tvConfirm);
    }

    private void initListener() {
        tvForget.setOnClickListener(this);
        tvChange.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A single Intent is built per click; the change and forget branches give it a target
        // class and the extra type "2", while the confirm branch leaves it unused.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.pay_tvChange:
                intent.setClass(mContext,PasswordChangeActivity.class).putExtra("type","2");
                // Starting the other screen does not dismiss this dialog.
                mContext.startActivity(intent);
                break;
            case R.id.pay_tvConfirm:
                onConfirm();
                break;
            case R.id.pay_tvForget:
                intent.setClass(mContext, PasswordForgetActivity.class).putExtra("type", "2");
                mContext.startActivity(intent);
                break;
            default:
                break;
        }
    }


    private void onConfirm() {
        // Only a completely empty field is rejected; whitespace passes through unchanged.
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(mContext, "请输入支付密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // With any other host class the password is not sent and the dialog is not dismissed.
        if (mContext.getClass().getSimpleName().equals("GoodsAddOrderActivity")) {
            ((GoodsAddOrderActivity) mContext).onSubmit(etPassword.getText().toString());
            dismiss();
        }

    }
}
