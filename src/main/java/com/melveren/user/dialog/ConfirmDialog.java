/*
 * A yes/no dialog: the constructor inflates the confirm layout and routes both buttons to onClick.
 * setTitle and setContext are chainable setters for the title and message text, and the confirm
 * button runs the supplied Callback before closing the dialog.
 */
package com.melveren.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melveren.user.R;
import com.melveren.user.version.Callback;

public class ConfirmDialog extends Dialog implements View.OnClickListener{
	private TextView okBtn, cancelBtn,tvContent,tvTitle;
    Callback callback;
	public ConfirmDialog(Context context,Callback callback) {
		super(context, R.style.CustomDialog);
		this.callback=callback;
		setCustomDialog();
	}

	
	private void setCustomDialog() {
		View mView = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_confirm, null);
		 okBtn = (TextView) mView.findViewById(R.id.dialog_confirm_sure);
		 cancelBtn = (TextView) mView.findViewById(R.id.dialog_confirm_cancle);
		 tvContent = (TextView) mView.findViewById(R.id.dialog_confirm_tvContent);
		 tvTitle = (TextView) mView.findViewById(R.id.confirm_tvTitle);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        
		super.setContentView(mView);
	}

	public ConfirmDialog setTitle(String str){
		tvTitle.setText(str);
		// Forces the title view visible whatever visibility the layout gave it.
		tvTitle.setVisibility(View.VISIBLE);
		return this;
	}

    public ConfirmDialog setContext(String str){
		tvContent.setText(str);
		return this;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.dialog_confirm_cancle:{
				cancel();
				break;
			}
			// The callback runs before cancel(), so it still sees the dialog open. Cancelling also
			// fires any cancel listener, which dismiss() would not.
			case R.id.dialog_confirm_sure:{
				callback.callback();
				cancel();
				break;
			}
		}
	}
}
