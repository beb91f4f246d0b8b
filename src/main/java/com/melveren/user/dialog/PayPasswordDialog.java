/*
 * Asks for a payment password. The constructor sets the content view, looks up the field and three
 * text buttons, and routes them to onClick. Change and forget open the password screens with a
 * "type" extra of "2". Confirm checks the field and passes the password to the hosting
 * GoodsAddOrderActivity.
 */
package com.melveren.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.GoodsAddOrderActivity;
import com.melveren.user.PasswordChangeActivity;
import com.melveren.user.PasswordForgetActivity;
import com.melveren.user.R;

public class PayPasswordDialog extends Dialog implements View.OnClickListener {
    private EditText etPassword;
    private TextView tvForget,tvChange,tvConfirm;
    private View root;
    private Context mContext;
    public PayPasswordDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mContext=context;
        root = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_pay_password, null);
        // Must come before initView, since Dialog.findViewById searches the content view set here.
        super.setContentView(root);
        initView();
        initListener();
    }

    private void initView() {
        etPassword=(EditText)findViewById(R.id.pay_etPassword);
        tvForget=(TextView)findViewById(R.id.pay_tvForget);
        tvChange=(TextView)findViewById(R.id.pay_tvChange);
        tvConfirm=(TextView)findViewById(R.id.pay_tvConfirm);
    }

    private void initListener() {
        tvForget.setOnClickListener(this);
        tvChange.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One Intent is created per click and is filled only by the change and forget cases. The
        // dialog stays open while those screens start.
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.pay_tvChange:{
                intent.setClass(mContext, PasswordChangeActivity.class).putExtra("type","2");
                mContext.startActivity(intent);
                break;
            }
            case R.id.pay_tvConfirm:{
                onConfirm();
                break;
            }
            case R.id.pay_tvForget:{
                intent.setClass(mContext, PasswordForgetActivity.class).putExtra("type","2");
                mContext.startActivity(intent);
                break;
            }
        }
    }

    private void onConfirm() {
        // An empty field shows a toast and returns, leaving the dialog open. Whitespace is not
        // trimmed, so " " counts as entered.
        if(etPassword.getText().toString().equals("")){
            Toast.makeText(mContext,"请输入支付密码",Toast.LENGTH_SHORT).show();
            return;
        }
        // The exact class name must match; with another context nothing is submitted and the
        // dialog stays open.
        if(mContext.getClass().getSimpleName().equals("GoodsAddOrderActivity")){
            ((GoodsAddOrderActivity)mContext).onSubmit(etPassword.getText().toString());
            dismiss();
        }
    }
}
