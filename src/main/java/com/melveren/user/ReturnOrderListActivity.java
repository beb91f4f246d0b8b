/*
 * Shows three tabs of return orders over a ViewPager, each page a ReturnOrderFragment given a
 * different "status" argument. onCreate sizes an underline to a third of the screen width, wires
 * the tab clicks, then builds the pager. A tab click and a page swipe both go through setSel,
 * which recolors the tabs and moves the pager. Meanwhile onPageScrolled slides the underline with
 * the swipe, so tab index, page index and underline slot share the numbers 0 to 2.
 */
package com.melveren.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melveren.user.adapter.ViewPagerAdapter;
import com.melveren.user.fragment.ReturnOrderFragment;

/**
 * 功能 等待回收列表
 */
public class ReturnOrderListActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private TextView tvAll,tvUnget,tvHasget;//选项卡
    private View vline;
    //屏幕1/3的宽度
    private int mWidth1_3;
    private ReturnOrderFragment fragment1;
    private ReturnOrderFragment fragment2;
    private ReturnOrderFragment fragment3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_return_order_list);
        super.onCreate(savedInstanceState);

        // initView must run first, because initListener and initViewPager use the views and the
        // mWidth1_3 value it sets.
        initView();
        initListener();
        initViewPager();
    }

    /**
     * 初始化组件
     */
    private void initView(){
        viewPager = (ViewPager) findViewById(R.id.orderList_viewpager);
        tvAll = (TextView) findViewById(R.id.orderList_tvAll);
        tvUnget = (TextView) findViewById(R.id.orderList_tvUnget);
        tvHasget = (TextView) findViewById(R.id.orderList_tvHasget);
        vline = findViewById(R.id.orderList_vline);

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        ViewGroup.LayoutParams lp = vline.getLayoutParams();
        // Integer division drops the remainder: a screen 1081 px wide gives 360, so the line can
        // be a pixel or two short of a full third.
        mWidth1_3 = (metrics.widthPixels) / 3;
        lp.width = mWidth1_3;
        vline.setLayoutParams(lp);
    }

    /**
     * setListener
     */
    private void initListener(){
        tvAll.setOnClickListener(this);
        tvUnget.setOnClickListener(this);
        tvHasget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tab maps to the page index of its fragment in the order initViewPager adds them
        // (all 0, unget 1, hasget 2); any other id is ignored.
        switch (v.getId()){
            case R.id.orderList_tvAll:
                setSel(0);
                break;
            case R.id.orderList_tvHasget:
                setSel(2);
                break;
            case R.id.orderList_tvUnget:
                setSel(1);
                break;
        }
    }

    /**
     * 绑定viewpager
     */
    private void initViewPager(){
        //设置viewpager_change
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vline.getLayoutParams();
                // Position plus offset lets the line slide continuously: on page 1, half scrolled
                // (positionOffset = 0.5), the margin is 1.5 × 360 = 540px. The cast assumes the line sits
                // inside a RelativeLayout.
                params.leftMargin = (int) ((position + positionOffset) * mWidth1_3);
                vline.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int itemSelected) {
                // A swipe lands here, so the tab colors follow a swipe the same way they follow a
                // click.
                setSel(itemSelected);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The fragment fields start null and initViewPager runs once from onCreate, so all three
        // fragments are created here. Their adapter order fixes the page order: status "0" is page
        // 0, "1" is page 1 and "2" is page 2.
        if (fragment1 == null){
            fragment1 = new ReturnOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("status", "0");
            fragment1.setArguments(bundle);

            adapter.addFragment(fragment1);
        }

        if (fragment2 == null){
            fragment2 = new ReturnOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("status", "1");
            fragment2.setArguments(bundle);

            adapter.addFragment(fragment2);
        }

        if (fragment3 == null){
            fragment3 = new ReturnOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("status", "2");
            fragment3.setArguments(bundle);
            adapter.addFragment(fragment3);
        }
        // The adapter is attached only after all three fragments are added to it.
        viewPager.setAdapter(adapter);
    }

    /**
     * 选项卡样式改变
     */
    private void setSel(int postion){
        // Colors change first, then the pager moves.
        setSelected(postion);
        viewPager.setCurrentItem(postion);
    }

    /**
     * 选项卡样式设置
     */
    private void setSelected(int position){
        // All three tabs are reset to the default color so that only the one picked below keeps
        // the highlight; a position outside 0 to 2 leaves none highlighted.
        tvAll.setTextColor(Color.parseColor("#2e2e2e"));
        tvUnget.setTextColor(Color.parseColor("#2e2e2e"));
        tvHasget.setTextColor(Color.parseColor("#2e2e2e"));
        switch (position){
            case 0:
                tvAll.setTextColor(Color.parseColor("#f2931b"));
                break;
            case 1:
                tvUnget.setTextColor(Color.parseColor("#f2931b"));
                break;
            case 2:
                tvHasget.setTextColor(Color.parseColor("#f2931b"));
                break;
        }
    }
}
