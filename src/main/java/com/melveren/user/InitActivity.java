/*
 * Splash screen that waits SPLASH_DISPLAY_LENGHT milliseconds (1000) on a Timer, then opens
 * LoginActivity if Global.token is empty or MainActivity otherwise, and finishes itself.
 */
package com.melveren.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class InitActivity extends Activity {
	/* 定义一个倒计时的全局变量 */
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// Passing true makes the timer thread a daemon; the scheduled task runs on that thread,
		// not on the UI thread.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent mainIntent = new Intent();

				if(Global.token.equals("")){
					mainIntent.setClass(InitActivity.this, LoginActivity.class);
				}else{
					mainIntent.setClass(InitActivity.this, MainActivity.class);
				}
				InitActivity.this.startActivity(mainIntent);
				InitActivity.this.finish();
			}

		}, SPLASH_DISPLAY_LENGHT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops the pending redirect if the activity is destroyed before the
		// delay ends.
		timer.cancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key so it has no effect on this screen; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
