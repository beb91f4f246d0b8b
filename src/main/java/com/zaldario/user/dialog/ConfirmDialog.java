/*
 * Yes/no confirmation dialog: the constructor inflates the layout and wires both buttons to this
 * class's onClick, after which callers may chain setTitle and setContext before showing it.
 * Pressing the confirm button runs the supplied Callback and then cancels the dialog, while the
 * cancel button only cancels it.
 */
package com.zaldario.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldario.user.R;
import com.melveren.user.version.Callback;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView okBtn, cancelBtn, tvContent, tvTitle;
    Callback callback;

    public ConfirmDialog(Context context, Callback callback) {
        super(context, R.style.CustomDialog);
        this.callback = callback;
        setCustomDialog();
    }

    private void setCustomDialog() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_confirm, null);
        okBtn = (TextView) view.findViewById(R.id.dialog_confirm_sure);
        cancelBtn = (TextView) view.findViewById(R.id.dialog_confirm_cancle);
        tvContent = (TextView) view.findViewById(R.id.dialog_confirm_tvContent);
        tvTitle = (TextView) view.findViewById(R.id.confirm_tvTitle);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        super.setContentView(view);
    }

    /**
     * Returns this so calls can be chained. The title view is made visible only here, so a dialog
     * whose title is never set keeps whatever visibility the layout gives it.
     */
    public ConfirmDialog setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setContext(String str) {
        tvContent.setText(str);
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_confirm_cancle:
                cancel();
                break;
            case R.id.dialog_confirm_sure:
                // The callback runs before cancel(), so it executes while the dialog is still
                // showing.
                callback.callback();
                cancel();
                break;
            default:
                break;
        }
    }

}
