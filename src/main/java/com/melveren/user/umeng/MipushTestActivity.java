/*
 * Receives a notification click through the Umeng base activity, shows a layout, and forwards the
 * message body to the main screen. onMessage reads the "body" extra, logs it, and starts
 * MainActivity with it under "pushData". It then finishes, so this screen does not stay on the
 * back stack.
 */
package com.melveren.user.umeng;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melveren.user.MainActivity;
import com.melveren.user.R;
import com.umeng.message.UmengNotifyClickActivity;

public class MipushTestActivity extends UmengNotifyClickActivity {
    private static String TAG = "com.melveren.user.umeng.MipushTestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_mi);
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String body = intent.getStringExtra("body");
        Log.i(TAG,body);


        // Hand the push payload over to the main screen
        Intent mainIntent = new Intent();
        mainIntent.setClass(MipushTestActivity.this,MainActivity.class);
        mainIntent.putExtra("pushData",body);
        startActivity(mainIntent);
        MipushTestActivity.this.finish();

    }
}
