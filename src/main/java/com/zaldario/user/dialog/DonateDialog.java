/*
 * Dialog that asks for a points amount and, when hosted by DonateActivity, passes it on for
 * submission. The constructor sets the content view before initView so that findViewById can find
 * the inflated widgets, and initListener must run after initView because it uses tvConfirm.
 */
package com.zaldario.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.DonateActivity;
import com.zaldario.user.R;

public class DonateDialog extends Dialog {

    private TextView tvConfirm;
    private EditText etScore;

    private View root;
    private Context mContext;

    public DonateDialog(Context mContext) {
        super(mContext, R.style.CustomDialog);
        this.mContext = mContext;

        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_donate, null);
        super.setContentView(root);
        initView();
        initListener();
    }

    private void initView() {
        etScore = (EditText) findViewById(R.id.donate_etScore);
        tvConfirm = (TextView) findViewById(R.id.donate_tvConfirm);
    }

    private void initListener() {
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int score;
                try {
                    score = Integer.parseInt(etScore.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or non-numeric input counts as invalid
                    score = 0;
                }
                // Only a positive whole number passes: "0", "-5", empty text or a value beyond int
                // range all end up as 0 here and show the toast.
                if (score > 0) {
                    // The host is matched by simple class name, and with any other host the click
                    // does nothing and the dialog stays open. The raw field text is sent, so
                    // typing "050" parses as 50 but submits "point=050".
                    if (mContext.getClass().getSimpleName().equals("DonateActivity")) {
                        ((DonateActivity) mContext).doSubmit("point=" + etScore.getText().toString());
                        dismiss();
                    }
                } else {
                    Toast.makeText(mContext, "请输入有效数字", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
