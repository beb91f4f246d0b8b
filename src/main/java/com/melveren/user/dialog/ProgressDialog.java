/*
 * Shows the dialog_progress layout in the CustomDialog style. The constructor makes it
 * non-cancelable, so the back key does not close it and the caller must dismiss it.
 */
package com.melveren.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melveren.user.R;

public class ProgressDialog extends Dialog {
	private TextView cancelBtn, okBtn, content;
	public ProgressDialog(Context context) {
		super(context, R.style.CustomDialog);
		setCustomDialog();
		this.setCancelable(false);
	}

	private void setCustomDialog() {
		super.setContentView(LayoutInflater.from(this.getContext()).inflate(
				R.layout.dialog_progress, null));
	}
}
