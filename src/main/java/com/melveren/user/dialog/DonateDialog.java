/*
 * Collects a positive whole-number point amount. The constructor sets the content view, then looks
 * up the input and the confirm button. A confirm click parses the input and forwards it to the
 * hosting DonateActivity's doSubmit.
 */
package com.melveren.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.DonateActivity;
import com.melveren.user.R;

public class DonateDialog extends Dialog{
    private View root;
    private TextView tvConfirm;
    private EditText etScore;
    private Context mContext;
    public DonateDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mContext=context;
        root = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_donate, null);
        // setContentView must run before initView, because Dialog.findViewById searches the
        // content view and finds nothing before it is set.
        super.setContentView(root);
        initView();
        initListener();
    }

    private void initView() {
        etScore=(EditText)findViewById(R.id.donate_etScore);
        tvConfirm=(TextView)findViewById(R.id.donate_tvConfirm);
    }

    private void initListener() {
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // empty or non-numeric input counts as invalid
                int score;
                try {
                    score = Integer.parseInt(etScore.getText().toString());
                } catch (NumberFormatException e) {
                    score = 0;
                }
                // Only positive values go on: "5" submits "point=5", while "0", "-3" or "abc" fall
                // through to the toast.
                if(score>0){
                    // The exact class name must match, so with any other context nothing is sent
                    // and the dialog stays open.
                    if(mContext.getClass().getSimpleName().equals("DonateActivity")){
                        ((DonateActivity)mContext).doSubmit("point="+etScore.getText().toString());
                        dismiss();
                    }
                }else{
                    Toast.makeText(mContext,"请输入有效数字",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
