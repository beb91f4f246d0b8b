/*
 * Main screen with three pages, HomeFragment, MineFragment and AboutFragment, in a ViewPager
 * driven by a bottom bar of three tappable items. Before the layout loads, it makes the status bar
 * translucent and, from Android 6.0, asks for dark status bar icons, with an extra call on MIUI.
 * It sets Global.urlHost and Global.apiUrl from string resources, opens on the middle page, and
 * finishes when a "logout" or "change_password" broadcast arrives. Taps and swipes both go through
 * setSel, which highlights the bottom item and moves the pager.
 */
package com.zaldario.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melveren.user.adapter.ViewPagerAdapter;
import com.zaldario.user.fragment.AboutFragment;
import com.zaldario.user.fragment.HomeFragment;
import com.zaldario.user.fragment.MineFragment;
import com.melveren.user.helper.OSHelper;
import com.melveren.user.util.StatusBarUtil;

public class MainActivity extends BaseActivity implements View.OnClickListener{

    private ViewPager viewPager;
    private TextView tvMune1,tvMune2,tvMune3;
    private LinearLayout llMain1,llMain3;
    private ImageView imgIcon1,imgIcon3;
    private View vMain2;

    private HomeFragment homeFragment;
    private MineFragment mineFragment;
    private AboutFragment aboutFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags and status bar settings are applied before the layout is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor exists only from Lollipop on, which is why it sits inside this
            // check.
            window.setStatusBarColor(Color.TRANSPARENT);

            //6.0以上修改状态栏颜色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // LAYOUT_FULLSCREEN lets content draw under the status bar, and LIGHT_STATUS_BAR,
                // available from API 23, switches the status bar icons to a dark color.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                //检测厂家
                if (OSHelper.isMIUI()) {
                    Log.e("gc61", "手机系统是：小米mimu");
                    //小米设置方法
                    StatusBarUtil.MIUISetStatusBarLightMode(getWindow(), true);
                }
                // These vendor checks only log the detected system and change nothing.
                if (OSHelper.isEMUI()) {
                    Log.e("gc61", "手机系统是：华为emui");
                }
                if (OSHelper.isFlyme()) {
                    Log.e("gc61", "手机系统是：魅族Flyme");
                }
                if (OSHelper.isYunOS()) {
                    Log.e("gc61", "手机系统是：阿里YunOS");
                }
            }

        } else {
            // Below Lollipop only the translucent flag is set, since the status bar color cannot
            // be changed there.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These globals are set from string resources each time this screen is created.
        Global.urlHost = getString(R.string.httpHost);
        Global.apiUrl = getString(R.string.apiUrl);

        initView();
        initListener();
        initViewPager();
        // Index 1 opens on MineFragment, the second page added in initViewPager.
        setSel(1);
        // One receiver is registered for two actions, so either broadcast finishes the activity;
        // the single unregisterReceiver in onDestroy releases both registrations.
        registerReceiver(br, new IntentFilter("logout"));
        registerReceiver(br, new IntentFilter("change_password"));

    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing leads to onDestroy, which unregisters this receiver.
            MainActivity.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }

    private void initView() {
        viewPager = (ViewPager)findViewById(R.id.main_viewpager);
        tvMune1 = (TextView)findViewById(R.id.main_tvMune1);
        tvMune2 = (TextView)findViewById(R.id.main_tvMune2);
        tvMune3 = (TextView)findViewById(R.id.main_tvMune3);
        llMain1 = (LinearLayout)findViewById(R.id.main_llMain1);
        vMain2 = findViewById(R.id.main_vMain2);
        llMain3 = (LinearLayout)findViewById(R.id.main_llMain3);
        imgIcon1 = (ImageView)findViewById(R.id.main_imgIcon1);
        imgIcon3 = (ImageView)findViewById(R.id.main_imgIcon3);
    }

    private void initListener() {
        llMain1.setOnClickListener(this);
        vMain2.setOnClickListener(this);
        llMain3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Indexes follow the adapter order: 0 home, 1 mine, 2 about.
        switch (v.getId()) {
            case R.id.main_llMain1:
                setSel(0);
                break;
            case R.id.main_vMain2:
                setSel(1);
                break;
            case R.id.main_llMain3:
                setSel(2);
                break;
            default:
                break;
        }
    }

    //初始化View
    private void initViewPager(){
        //监听ViewPager变化
        viewPager.addOnPageChangeListener(new ViewPagerOnChangeListener());
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The add order fixes the page indexes that onClick, setSel and setSelected assume.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            adapter.addFragment(homeFragment);
        }
        if (mineFragment == null) {
            mineFragment = new MineFragment();
            adapter.addFragment(mineFragment);
        }
        if (aboutFragment == null) {
            aboutFragment = new AboutFragment();
            adapter.addFragment(aboutFragment);
        }

        viewPager.setAdapter(adapter);
    }

    //翻页监听
    class ViewPagerOnChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            //设置选中
            setSel(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void setSel(int i){
        //设置选中
        setSelected(i);
        //切换内容
        viewPager.setCurrentItem(i);
    }

    /**
     * Resets both icons and all three labels to their unselected state, then marks only item i;
     * the middle item has no icon to swap, only its text color. An index outside 0 to 2 leaves
     * nothing highlighted.
     */
    private void setSelected(int i){
        imgIcon1.setImageResource(R.drawable.main_mune1);
        imgIcon3.setImageResource(R.drawable.main_mune3);
        tvMune1.setTextColor(Color.parseColor("#878787"));
        tvMune2.setTextColor(Color.parseColor("#878787"));
        tvMune3.setTextColor(Color.parseColor("#878787"));
        if (i == 0) {
            tvMune1.setTextColor(Color.parseColor("#F2931B"));
            imgIcon1.setImageResource(R.drawable.main_mune1_on);
        }else if (i == 1) {
            tvMune2.setTextColor(Color.parseColor("#F2931B"));
        }else if (i == 2) {
            tvMune3.setTextColor(Color.parseColor("#F2931B"));
            imgIcon3.setImageResource(R.drawable.main_mune3_on);
        }
    }
}
