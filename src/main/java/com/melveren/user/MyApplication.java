/*
 * Sets up the app once per process: it starts the Umeng SDK, wires up push handling, and loads the
 * saved login state into Global. onCreate calls UMConfigure.init before initUpush, so the push
 * agent is set up on a started SDK. It then sets Global.urlHost from the httpHost string resource
 * and reads the "userinfo" preferences. initUpush installs four pieces: a message handler that
 * builds notifications and shows custom messages, a click handler, the vendor registrars, and a
 * registration callback that broadcasts UPDATE_STATUS_ACTION. initUpush creates the handler field,
 * and the custom-message callback posts to it.
 */
package com.melveren.user;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melveren.user.util.Des;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.lang.reflect.Field;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class MyApplication extends Application {

    /**
     * Bound to the main looper in initUpush. dealWithCustomMessage posts through it, so the toast
     * and the click tracking run on the main thread.
     */
    private Handler handler;
    /**
     * Broadcast after every registration attempt, whether it succeeds or fails. The intent carries
     * no extras, so a receiver learns only that registration has finished, not how it went.
     */
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";

    @Override
    public void onCreate() {
        super.onCreate();
        // Writes the name and type of each field that UMConfigure declares to the error log. If
        // the class cannot be found, the stack trace is printed and startup goes on.
        try
        {
            Class<?> UMConfigureClass = Class.forName("com.umeng.commonsdk.UMConfigure");

            Field[] field = UMConfigureClass.getDeclaredFields();
            for(int i = 0; i < field.length; i++){
                Log.e("gc46xxxxxx","ff="+field[i].getName() + "   "+field[i].getType().getName());
            }
        }
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_APPKEY");
        //注册推送服务 每次调用register都会回调该接口
        initUpush();

        Global.urlHost = getString(R.string.httpHost);

        SharedPreferences userInfo = this.getSharedPreferences("userinfo", MODE_PRIVATE); // 存在则打开它，否则创建新的Preferences
        // An empty string means nothing was saved, and then Global.token or Global.mobile keeps
        // whatever value it already holds. The token is stored encoded and goes through
        // Des.decrypt before use. The mobile number is stored and used as is.
        String token = userInfo.getString("token", "");
        String mobile = userInfo.getString("mobile", "");
        if (!token.equals("")) {
            Global.token = Des.decrypt(token);
        }
        if (!mobile.equals("")) {
            Global.mobile = mobile;
        }
//        初始化 生成二维码 zxing
        ZXingLibrary.initDisplayOpinion(this);
    }

    private void initUpush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        // Created before the handlers are registered, so it is never null when
        // dealWithCustomMessage posts to it.
        handler = new Handler(getMainLooper());

        mPushAgent.setNotificationPlaySound(1);

        UmengMessageHandler messageHandler = new UmengMessageHandler() {
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                super.dealWithNotificationMessage(context, uMessage);
            }

            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Log.e("gc95","消息回调");

                        // Marks the message as clicked as soon as it is shown, then shows its
                        // custom payload for the long toast duration.
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // builder_id 1 selects the notification_view layout, filled with the message's
                // title, text and both icons. Any other id falls back to the SDK's own
                // notification.
                switch (msg.builder_id) {
                    case 1:
                        Notification.Builder builder = new Notification.Builder(context);
                        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                        myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon,
                                getLargeIcon(context, msg));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon,
                                getSmallIconId(context, msg));
                        // The builder gets the same small icon as the layout. Auto-cancel removes
                        // the notification once the user taps it.
                        builder.setContent(myNotificationView)
                                .setSmallIcon(getSmallIconId(context, msg))
                                .setTicker(msg.ticker)
                                .setAutoCancel(true);

                        return builder.getNotification();
                    default:
                        //默认为0，若填写的builder_id并不存在，也使用默认。
                        return super.getNotification(context, msg);
                }
            }
        };

        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                super.launchApp(context, msg);
            }

            @Override
            public void openUrl(Context context, UMessage msg) {
                super.openUrl(context, msg);
            }

            @Override
            public void openActivity(Context context, UMessage msg) {
                super.openActivity(context, msg);
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
            }
        };

        mPushAgent.setMessageHandler(messageHandler);
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

        // The vendor channels register after both handlers are set. MiPushRegistar and
        // MeizuRegister each take an app id and a key, while HuaWeiRegister takes only the
        // context.
        MiPushRegistar.register(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        HuaWeiRegister.register(this);
        MeizuRegister.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");

        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回deviceToken deviceToken是推送消息的唯一标志
                Log.e("gc174", "onSuccess deviceToken:" + deviceToken);
                Intent intent = new Intent(UPDATE_STATUS_ACTION);
                sendBroadcast(intent);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e("gc174", "onFailure:" + s + "   " + s1);
                Intent intent = new Intent(UPDATE_STATUS_ACTION);
                sendBroadcast(intent);
            }
        });
    }
}
