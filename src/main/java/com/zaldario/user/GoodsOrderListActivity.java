/*
 * Shows goods orders on four pages, each a GoodsOrderFragment given a "status" argument from "0"
 * to "3", in a ViewPager under a row of four header labels. Taps on a label and swipes of the
 * pager both end in setSel, which recolors the labels and moves the pager, so the labels and pages
 * stay in step. An underline view, sized to a quarter of the screen width in initView, slides
 * under the labels as the pager scrolls, using that stored width. initView must run before
 * initListener and initViewPager, since both use the views and width it sets.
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
import com.zaldario.user.fragment.GoodsOrderFragment;

public class GoodsOrderListActivity extends BaseActivity implements View.OnClickListener{

    private ViewPager viewPager;
    private TextView tvAll,tvWaitSend,tvWaitGet,tvWaitEvaluate;
    private View vline;

    /**
     * Quarter of the screen width in pixels, set in initView; it is both the underline width and
     * the distance the underline moves per page, e.g. 270 on a 1080-pixel screen.
     */
    private int mWidth1_4;

    private GoodsOrderFragment fragment1,fragment2,fragment3,fragment4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goods_order_list);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        initViewPager();
    }

    private void initView() {
        tvAll = (TextView) findViewById(R.id.orderList_tvAll);
        tvWaitSend = (TextView) findViewById(R.id.orderList_tvWaitSend);
        tvWaitGet = (TextView) findViewById(R.id.orderList_tvWaitGet);
        tvWaitEvaluate = (TextView) findViewById(R.id.orderList_tvWaitEvaluate);

        viewPager = (ViewPager)findViewById(R.id.orderList_viewPager);
        vline = findViewById(R.id.orderList_vline);
        //获取手机分辨率
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        //获取线宽，并将宽度变为屏幕宽度的四分之一
        ViewGroup.LayoutParams params = vline.getLayoutParams();
        // Integer division drops the remainder, so on a 1078-pixel screen each quarter is 269 and
        // the last 2 pixels lie past the fourth position.
        mWidth1_4 = dm.widthPixels/4;
        params.width = mWidth1_4;
        vline.setLayoutParams(params);
    }

    private void initListener() {
        tvAll.setOnClickListener(this);
        tvWaitSend.setOnClickListener(this);
        tvWaitGet.setOnClickListener(this);
        tvWaitEvaluate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tab indexes here must match the order in which initViewPager adds the fragments to the
        // adapter.
        switch (v.getId()) {
            case R.id.orderList_tvAll:
                setSel(0);
                break;
            case R.id.orderList_tvWaitSend:
                setSel(1);
                break;
            case R.id.orderList_tvWaitGet:
                setSel(2);
                break;
            case R.id.orderList_tvWaitEvaluate:
                setSel(3);
                break;
            default:
                break;
        }
    }

    private void initViewPager(){
        //监听ViewPager变化
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //获取当前线的位置
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vline.getLayoutParams();
                //设置下标动画移动方式
                layoutParams.leftMargin = (int) (mWidth1_4 * (position + positionOffset));
                //重新绘制
                vline.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageSelected(int position) {
                //设置选中
                setSel(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Fragments are added in index order 0 to 3, which is the order onClick and setSelected
        // assume.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The fields start out null on this call, so all four fragments are created; each check
        // only skips a fragment that already exists.
        if (fragment1 == null) {
            fragment1 = new GoodsOrderFragment();

            Bundle bundle = new Bundle();
            // Each page gets its own status string: "0" for the first page through "3" for the
            // fourth.
            bundle.putString("status","0");
            fragment1.setArguments(bundle);

            adapter.addFragment(fragment1);
        }
        if (fragment2 == null) {
            fragment2 = new GoodsOrderFragment();

            Bundle bundle = new Bundle();
            bundle.putString("status","1");
            fragment2.setArguments(bundle);

            adapter.addFragment(fragment2);
        }
        if (fragment3 == null) {
            fragment3 = new GoodsOrderFragment();

            Bundle bundle = new Bundle();
            bundle.putString("status","2");
            fragment3.setArguments(bundle);

            adapter.addFragment(fragment3);
        }
        if (fragment4 == null) {
            fragment4 = new GoodsOrderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("status","3");
            fragment4.setArguments(bundle);

            adapter.addFragment(fragment4);
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Shared by clicks and swipes; it recolors the labels first, then moves the pager.
     */
    private void setSel(int i){
        //设置选中
        setSelected(i);
        //切换内容
        viewPager.setCurrentItem(i);
    }


    /**
     * Resets all four labels to the unselected color, then highlights only the one at index i; an
     * index outside 0 to 3 leaves every label unselected.
     */
    private void setSelected(int i){
        tvAll.setTextColor(Color.parseColor("#2e2e2e"));
        tvWaitSend.setTextColor(Color.parseColor("#2e2e2e"));
        tvWaitGet.setTextColor(Color.parseColor("#2e2e2e"));
        tvWaitEvaluate.setTextColor(Color.parseColor("#2e2e2e"));
        switch (i) {
            case 0:
                tvAll.setTextColor(Color.parseColor("#f2931b"));
                break;
            case 1:
                tvWaitSend.setTextColor(Color.parseColor("#f2931b"));
                break;
            case 2:
                tvWaitGet.setTextColor(Color.parseColor("#f2931b"));
                break;
            case 3:
                tvWaitEvaluate.setTextColor(Color.parseColor("#f2931b"));
                break;
            default:
                break;
        }
    }
}
