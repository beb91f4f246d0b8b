/*
 * Splash screen that shows activity_start for one second, then opens LoginActivity when
 * Global.token is empty or MainActivity otherwise, and closes itself.
 */
package com.zaldario.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class InitActivity extends Activity{

    /**
     * Delay in milliseconds before the timer task runs.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1000;// 延迟1秒

    // Timer定时器，使用定时器实现application退出后java进程同时退出
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1.加载布局文件
        setContentView(R.layout.activity_start);

        //  2.创建定时器
        timer = new Timer(true);
        // The true argument makes the Timer thread a daemon, so it does not keep the process
        // alive; the task runs once on that thread after the delay.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                //创建意图
                Intent intent = new Intent();

                if (Global.token.equals("")) {
                    intent.setClass(InitActivity.this, LoginActivity.class);
                } else {
                    intent.setClass(InitActivity.this, MainActivity.class);
                }

                //跳转到下一个Activity
                startActivity(intent);
                //当前页面关闭
                finish();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops the pending task if the screen is destroyed before the second passes,
        // so no redirect fires afterwards.
        timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key so it does nothing on this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
