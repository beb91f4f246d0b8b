/*
 * Shows return orders in three swipeable pages, each a ReturnOrderFragment given a different
 * "status" argument, under three tab labels and a sliding underline. Tapping a label and swiping
 * both end in setSel or setSelected, which recolor the labels and move the pager, so labels, pager
 * and underline stay on the same index. The underline is sized to a third of the screen in
 * initView, and that width must be set before the pager's scroll callback uses it to place the
 * underline.
 */
package com.zaldario.user;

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
import com.zaldario.user.fragment.ReturnOrderFragment;

public class ReturnOrderListActivity extends BaseActivity implements View.OnClickListener {
private TextView tvAll,tvUnget,tvHasget;
    private View vline;
    private ViewPager viewPager;
    /**
     * Width of one tab in pixels: the screen width divided by 3 with integer division, so a 1080
     * px screen gives 360.
     */
    private int mWidth1_3;

    private ReturnOrderFragment fragment1,fragment2,fragment3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_return_order_list);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        initViewPager();
    }

    private void initView() {
        viewPager=(ViewPager)findViewById(R.id.orderList_viewpager);
        tvAll=(TextView)findViewById(R.id.orderList_tvAll);
        tvUnget=(TextView)findViewById(R.id.orderList_tvUnget);
        tvHasget=(TextView)findViewById(R.id.orderList_tvHasget);
        vline=findViewById(R.id.orderList_vline);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        ViewGroup.LayoutParams vline_params=vline.getLayoutParams();
        mWidth1_3=dm.widthPixels/3;
        vline_params.width=mWidth1_3;
        vline.setLayoutParams(vline_params);
    }

    private void initListener() {
        tvAll.setOnClickListener(this);
        tvUnget.setOnClickListener(this);
        tvHasget.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.orderList_tvAll:
                setSel(0);
                break;
            case R.id.orderList_tvUnget:
                setSel(1);
                break;
            case R.id.orderList_tvHasget:
                setSel(2);
                break;
        }
    }
    private void initViewPager() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams vline_params=(RelativeLayout.LayoutParams) vline.getLayoutParams();
                // The underline's left edge follows the swipe. Position 1 with offset 0.5 and a
                // 360 px tab gives a margin of 540, halfway between the second and third tabs. The
                // cast requires the underline to sit in a RelativeLayout.
                vline_params.leftMargin=(int) ((position+ positionOffset)*mWidth1_3);
                vline.setLayoutParams(vline_params);
            }
            @Override
            public void onPageSelected(int position) {
                setSel(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ViewPagerAdapter adapter=new ViewPagerAdapter(getSupportFragmentManager());
        // Pages are added in tab order, so page indexes 0, 1 and 2 match the label indexes used by
        // onClick and setSelected.
        if (fragment1==null) {
            fragment1 = new ReturnOrderFragment();
            Bundle args1 = new Bundle();
            args1.putString("status", "0");
            fragment1.setArguments(args1);
            adapter.addFragment(fragment1);
        }
        if (fragment2==null) {
            fragment2 = new ReturnOrderFragment();
            Bundle args2 = new Bundle();
            args2.putString("status", "1");
            fragment2.setArguments(args2);
            adapter.addFragment(fragment2);
        }
        if (fragment3==null) {
            fragment3 = new ReturnOrderFragment();
            Bundle args3 = new Bundle();
            args3.putString("status", "2");
            fragment3.setArguments(args3);
            adapter.addFragment(fragment3);
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * Called both by label taps and by onPageSelected; in the second case the pager is already on
     * page i.
     */
    private void setSel(int i) {
        setSelected(i);
        viewPager.setCurrentItem(i);
    }

    /**
     * Resets all three labels to grey, then highlights the one for i; any i outside 0 to 2 leaves
     * all three grey.
     */
    private void setSelected(int i) {
        tvAll.setTextColor(Color.parseColor("#2e2e2e"));
        tvUnget.setTextColor(Color.parseColor("#2e2e2e"));
        tvHasget.setTextColor(Color.parseColor("#2e2e2e"));
        switch (i){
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
