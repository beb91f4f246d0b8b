/*
 * Builds the account screen: a pull-to-refresh page showing the user's name, phone and avatar, a
 * list of bulletin rows, a two-page swipeable menu and QR-scan entries. loadData sends the token
 * to the user-centre endpoint and handler fills the header and bulletin list from the JSON reply,
 * caching the points value that the points menu entry forwards. The same reload runs on first view
 * creation, on pull-to-refresh and on each "up_user_info" broadcast. Scan results come back
 * through onActivityResult, where the request code decides whether the code is bound through
 * bindHandler or opened as a bill.
 */
package com.zaldario.user.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.ChatHtmlActivity;
import com.zaldario.user.CommunityBulletinListActivity;
import com.zaldario.user.Constants;
import com.zaldario.user.DonateActivity;
import com.zaldario.user.EvaluateListActivity;
import com.zaldario.user.Global;
import com.zaldario.user.GoodsOrderListActivity;
import com.zaldario.user.LoginActivity;
import com.melveren.user.MyPointsActivity;
import com.zaldario.user.R;
import com.zaldario.user.ReturnOrderListActivity;
import com.zaldario.user.ScoreBillActivity;
import com.zaldario.user.TextActivity;
import com.zaldario.user.UserInfoActivity;
import com.melveren.user.myview.ObservableScrollView;
import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.squareup.picasso.Picasso;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated layout kept across onCreateView calls, so the views and loaded data outlive the
     * fragment's view being torn down and re-attached.
     */
    private View root;
    private PtrClassicFrameLayout pcfContent;
    private ObservableScrollView svMain;

    private LinearLayout llUser;
    private RelativeLayout rlSetting;
    private ImageView imgUser;
    private TextView tvUserName, tvPhone;
    private LinearLayout llBulletin, llBulletinMore;
    private RelativeLayout rlScan, rlBillByWrite, rlBillScan;
    private ViewPager vpNav;
    private View vline;
    private LinearLayout llAllOrder, llDonate, llMyPoints, llPointsOrder, llKefu, llOperateTips, llEvaluate;
    /**
     * Points text from the last successful user-centre reply; it stays at its initial value until
     * a reply with a "point" key arrives, and is passed as the "myPoints" extra.
     */
    private String myPoints = "";

    /**
     * Request codes for the scanner, used in onActivityResult to tell a bill scan (0) from a bind
     * scan (1).
     */
    private int REQUEST_BILL = 0, REQUEST_BIND = 1;

    /**
     * Handles the result of either scanner launch: a bind scan posts the decoded text with the
     * token and lets bindHandler report the outcome, while a bill scan opens ScoreBillActivity
     * with the text as the "num" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or one with no Intent is ignored silently; only an Intent without
        // extras gets the empty-result toast.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                Toast.makeText(getContext(), "扫描信息为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // The decoded string is sent under the "nvitation" parameter as it stands, joined with
            // the current token.
            if (requestCode == REQUEST_BIND) {
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    Log.e("gc325", "nvitation=" + result);
                    post("nvitation=" + result
                            + "&token=" + Global.token, "/public/index.php/wap/apppassport-scancode", bindHandler);
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(getContext(), "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_BILL) {
                // The same success and failure checks as the bind branch, but the scanned text is
                // only forwarded to the next screen, not posted.
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ScoreBillActivity.class);
                    intent.putExtra("num", result);
                    startActivity(intent);
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(getContext(), "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reloads the user data whenever an "up_user_info" broadcast arrives; it only updates views
     * because the cached root and its views exist for the fragment's whole life.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Unregisters the receiver registered on first view creation; both are tied to the single
     * creation of root.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(br);
    }

    /**
     * Builds the view tree and starts loading only once; later calls return the same root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_mine, container, false);
            initView();
            initListener();
            setRefresh();
            loadData();
            initNav();
            // Registered once here, alongside root creation, so it pairs with the single
            // unregister in onDestroy.
            getActivity().registerReceiver(br, new IntentFilter("up_user_info"));
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before being returned for reattachment.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.mine_pcfContent);
        llUser = (LinearLayout) root.findViewById(R.id.mine_llUser);
        rlSetting = (RelativeLayout) root.findViewById(R.id.mine_rlSetting);
        imgUser = (ImageView) root.findViewById(R.id.mine_imgUser);
        tvUserName = (TextView) root.findViewById(R.id.mine_tvUserName);
        llBulletin = (LinearLayout) root.findViewById(R.id.mine_llBulletin);
        tvPhone = (TextView) root.findViewById(R.id.mine_tvPhone);
        rlBillByWrite = (RelativeLayout) root.findViewById(R.id.mine_rlBillByWrite);
        rlBillScan = (RelativeLayout) root.findViewById(R.id.mine_rlBillScan);
        llBulletinMore = (LinearLayout) root.findViewById(R.id.mine_llBulletinMore);
        rlScan = (RelativeLayout) root.findViewById(R.id.mine_rlScan);
        vpNav = (ViewPager) root.findViewById(R.id.mine_vpNav);
        vline = root.findViewById(R.id.mine_vline);
        svMain = (ObservableScrollView) root.findViewById(R.id.mine_svMain);
        // Starts the bulletin container empty so only rows built from a server reply appear.
        llBulletin.removeAllViews();
    }

    /**
     * Inflates both menu pages up front, wires their items to this fragment's onClick and hands
     * them to the pager; the indicator line follows the swipe position.
     */
    private void initNav() {
        View view1 = View.inflate(getContext(), R.layout.layout_mine_nav1, null);
        View view2 = View.inflate(getContext(), R.layout.layout_mine_nav2, null);

        llAllOrder = (LinearLayout) view1.findViewById(R.id.mine_llAllOrder);
        llDonate = (LinearLayout) view1.findViewById(R.id.mine_llDonate);
        llMyPoints = (LinearLayout) view1.findViewById(R.id.mine_llMyPoints);
        llPointsOrder = (LinearLayout) view1.findViewById(R.id.mine_llPointsOrder);
        llKefu = (LinearLayout) view1.findViewById(R.id.mine_llKefu);
        llOperateTips = (LinearLayout) view2.findViewById(R.id.mine_llOperateTips);
        llEvaluate = (LinearLayout) view2.findViewById(R.id.mine_llEvaluate);

        llAllOrder.setOnClickListener(this);
        llDonate.setOnClickListener(this);
        llMyPoints.setOnClickListener(this);
        llPointsOrder.setOnClickListener(this);
        llKefu.setOnClickListener(this);
        llOperateTips.setOnClickListener(this);
        llEvaluate.setOnClickListener(this);

        // Page order in this list is the swipe order: page 0 holds the orders, points, donate and
        // support items, page 1 the tips and evaluate items.
        List<View> views = new ArrayList<>();
        views.add(view1);
        views.add(view2);

        vpNav.setAdapter(new PagerAdapter(views));
        vpNav.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vline.getLayoutParams();
                // The indicator slides 14dp per page, scaled by the fractional position; halfway
                // from page 0 to page 1 (position 0, offset 0.5) gives a left margin of 7dp in
                // pixels.
                params.leftMargin = (int) ((position + positionOffset) * UnitUtil.dp2px(getContext(), 14));
                vline.setLayoutParams(params);
                // While pages are swiped, a scroll view resting exactly at the top is nudged down
                // by one pixel, so it no longer reports a scroll position of 0.
                if (svMain.getScrollY() == 0) {
                    svMain.scrollTo(0, 1);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves the prebuilt page views as-is: nothing is inflated here, a page is added to the pager
     * when needed and removed when dropped, and the same View object is its own key.
     */
    private class PagerAdapter extends android.support.v4.view.PagerAdapter {
        private List<View> mViews;

        public PagerAdapter(List<View> views) {
            this.mViews = views;
        }

        /**
         * Identity check works because instantiateItem returns the view itself as the page key.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        /**
         * Removes the page from the pager but keeps it in mViews, so instantiateItem can add the
         * same instance again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mViews.get(position), 0);
            return mViews.get(position);
        }
    }

    /**
     * Connects the header and scan controls to onClick; the menu items are connected separately in
     * initNav.
     */
    private void initListener() {
        llUser.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        rlBillByWrite.setOnClickListener(this);
        rlBillScan.setOnClickListener(this);
        llBulletinMore.setOnClickListener(this);
        rlScan.setOnClickListener(this);
    }

    /**
     * Dispatches every click by view id to a screen or to the scanner; ids without a case do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.mine_llUser:
                // An empty token sends the tap to LoginActivity, any other token to
                // UserInfoActivity.
                intent.setClass(getContext(), Global.token.equals("") ? LoginActivity.class : UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlSetting:
                intent.setClass(getContext(), UserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llAllOrder:
                intent.setClass(getContext(), ReturnOrderListActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llPointsOrder:
                intent.setClass(getContext(), GoodsOrderListActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llMyPoints:
                intent.putExtra("myPoints", myPoints);
                intent.setClass(getContext(), MyPointsActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llDonate:
                intent.setClass(getContext(), DonateActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llKefu:
                intent.setClass(getContext(), ChatHtmlActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlBillByWrite:
                intent.setClass(getContext(), ScoreBillActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlBillScan:
                // Without camera permission the tap only asks for it with request code 1; the
                // scanner is opened only from the granted branch.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_BILL);
                }
                break;
            case R.id.mine_llBulletinMore:
                intent.setClass(getContext(), CommunityBulletinListActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlScan:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // Same permission check as the bill scan, but the result is routed to the bind
                    // branch of onActivityResult by REQUEST_BIND.
                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_BIND);
                }
                break;
            case R.id.mine_llOperateTips:
                // The operation-tips entry opens TextActivity on a fixed article id "9" with a
                // fixed title.
                intent.putExtra("title", "操作说明");
                intent.putExtra("article_id", "9");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llEvaluate:
                intent.setClass(getContext(), EvaluateListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Pull-to-refresh is allowed only when the content can be pulled down; a started refresh waits
     * one second, then reloads.
     */
    private void setRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        // Called right after loadData returns, so closing the header does not wait
                        // for handler to receive the reply.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * The only request for user data; the reply goes to handler, which updates the header and
     * bulletin list.
     */
    private void loadData() {
        post("token=" + Global.token, "/public/index.php/wap/apppassport-userCenterMes", handler);
    }

    /**
     * Reports the outcome of the scan-bind request: a toast on success, or the reply text itself
     * as the toast on failure.
     */
    Handler bindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc325", msg.obj.toString());
                    Toast.makeText(getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Applies a user-centre reply to the screen; on FAIL the reply text is shown as a toast.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    int i = 0;
                    Log.e("gc153", msg.obj.toString());
                    // The reply's top level and its "userInfo" value are parsed as separate JSON
                    // maps, and each field is applied only if its key is present, so missing
                    // fields leave the previous text in place.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("userInfo")) {
                        Map<String, Object> userInfo = JsonUtil.Json2Map(map.get("userInfo").toString());
                        if (userInfo.containsKey("name")) {
                            tvUserName.setText(userInfo.get("name").toString());
                        }
                        if (userInfo.containsKey("headimg")) {
                            // random query parameter bypasses the cached avatar
                            Picasso.with(getContext())
                                    .load(ImageUtil.initUrl(userInfo.get("headimg")
                                            .toString()) + "?" + Math.random())
                                    .transform(new ImageCircleTransformUtil())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.app_default_user)
                                    .into(imgUser);

                        }
                        if (userInfo.containsKey("mobile")) {
                            tvPhone.setText(userInfo.get("mobile").toString());
                        }
                        // Only cached here, not shown; the value reaches the next screen when the
                        // points item is clicked.
                        if (userInfo.containsKey("point")) {
                            myPoints = userInfo.get("point").toString();
                        }
                    }
                    if (map.containsKey("armodel")) {
                        // Clears old rows first, so each successful reply replaces the bulletin
                        // list instead of appending to it.
                        llBulletin.removeAllViews();
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("armodel").toString());
                        for (; i < list.size(); i++) {
                            final View finalView = View.inflate(getContext(), R.layout.layout_mine_bulletin_item, null);
                            TextView tvTitle = (TextView) finalView.findViewById(R.id.bulletin_tvTit);
                            if (list.get(i).containsKey("title")) {
                                tvTitle.setText(list.get(i).get("title").toString());
                            }
                            // Only rows with an article id get a click handler; rows without one
                            // show their title but do nothing when tapped.
                            if (list.get(i).containsKey("article_id")) {
                                finalView.setTag(list.get(i).get("article_id").toString());
                                finalView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.putExtra("title", "社区公告");
                                        intent.putExtra("article_id", finalView.getTag().toString());
                                        intent.setClass(getContext(), TextActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                            // One inflated row per list entry, in reply order; a three-entry
                            // "armodel" list produces three rows.
                            llBulletin.addView(finalView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
