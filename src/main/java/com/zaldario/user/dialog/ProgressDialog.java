/*
 * Non-cancelable waiting dialog that only inflates the progress layout as its content; showing and
 * dismissing it is left to the caller.
 */
package com.zaldario.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldario.user.R;

public class ProgressDialog extends Dialog {

    private TextView cancelBtn, content, okBtn;

    public ProgressDialog(Context context) {
        super(context, R.style.CustomDialog);

        setCustomDialog();
        // setCancelable(false) also blocks the back key, not just outside touches.
        setCancelable(false);//禁止点击外部关闭dialog
    }

    private void setCustomDialog() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_progress, null);
        super.setContentView(view);
    }
}
