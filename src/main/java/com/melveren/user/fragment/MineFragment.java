/*
 * Shows the user's "mine" page: a pull-to-refresh screen whose header, stored points value and
 * community bulletin rows all come from one user-center request. loadData posts the token and
 * passes handler, whose SUCCESS branch fills the views; loadData runs on first view creation, on
 * pull-to-refresh and on every "up_user_info" broadcast. Taps on header rows and on the two
 * swipeable nav pages go through one onClick switch that mostly opens other screens. The two scan
 * entries open a QR capture screen, and onActivityResult uses the request code to either post the
 * scanned invitation code (reply in bindHandler) or open the bill screen with the scanned number.
 * The root view is inflated once per fragment instance and reused when the view is recreated.
 */
package com.melveren.user.fragment;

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

import com.melveren.user.ChatHtmlActivity;
import com.melveren.user.CommunityBulletinListActivity;
import com.melveren.user.Constants;
import com.melveren.user.DonateActivity;
import com.melveren.user.EvaluateListActivity;
import com.melveren.user.Global;
import com.melveren.user.GoodsOrderListActivity;
import com.melveren.user.LoginActivity;
import com.melveren.user.MyPointsActivity;
import com.melveren.user.R;
import com.melveren.user.ReturnOrderListActivity;
import com.melveren.user.ScoreBillActivity;
import com.melveren.user.TextActivity;
import com.melveren.user.UserInfoActivity;
import com.melveren.user.myview.ObservableScrollView;
import com.melveren.user.util.DownloadAppUtil;
import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.melveren.user.version.UpdateAppUtil;
import com.squareup.picasso.Picasso;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registered as the single click listener for the header rows and the nav page rows, so every
 * tappable row is dispatched by view id in onClick.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Cached inflated layout; a non-null value means all one-time setup (views, listeners,
     * refresh, first load, receiver) has already run for this instance.
     */
    private View root;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llUser, llOperateTips,llKefu,llEvaluate,llAllOrder, llBulletinMore, llBulletin, llPointsOrder, llDonate, llDownService, llMyPoints;
    private RelativeLayout rlSetting, rlBillByWrite, rlBillScan, rlScan;
    private ImageView imgUser;
    private TextView tvUserName, tvPhone;
    /**
     * Last "point" value from the user-center reply, kept as text; it stays empty until a reply
     * containing "point" arrives and is handed to the points screen as is.
     */
    private String myPoints = "";
    private ViewPager vpNav;
    private View vline;
    private ObservableScrollView svMain;
    /**
     * The two request codes tell the bill scan and the bind scan apart in onActivityResult, so
     * they must stay different from each other.
     */
    private int REQUEST_BILL = 0;
    private int REQUEST_BIND = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed capture screens return no OK result and are ignored without any
        // message.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }

            //处理扫描结果
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                Toast.makeText(getContext(), "扫描信息为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // The same capture screen serves both flows; only the request code decides what the
            // scanned text means.
            if (requestCode == REQUEST_BIND) {
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String nvitation = bundle.getString(CodeUtils.RESULT_STRING);
                    Log.e("gc325", "nvitation=" + nvitation);
                    // The scanned text is concatenated unencoded into the form body together with
                    // the current token; the reply is handled by bindHandler, which only shows a
                    // toast.
                    post("nvitation=" + nvitation + "&token=" + Global.token,
                            "/public/index.php/wap/apppassport-scancode", bindHandler);
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(getContext(), "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_BILL) {
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    // The scanned string becomes the "num" extra, so the bill screen opens
                    // prefilled, unlike the manual-entry row, which opens the same screen without
                    // it.
                    String num = bundle.getString(CodeUtils.RESULT_STRING);
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ScoreBillActivity.class);
                    intent.putExtra("num", num);
                    startActivity(intent);
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(getContext(), "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters on first creation: initView must run before initListener, setRefresh and
        // the reply handler, because they use the views it looks up.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_mine, container, false);
            initView();
            initListener();
            setRefresh();
            loadData();
            initNav();
            // Registered only on this first pass, so one registration exists per fragment
            // instance, matched by the unregister call in onDestroy.
            getActivity().registerReceiver(br, new IntentFilter("up_user_info"));
        } else {
            // On a later call the cached root can still be attached to the previous container; it
            // is detached first because Android throws when adding a view that already has a
            // parent.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    private void initView() {
        pcfContent = root.findViewById(R.id.mine_pcfContent);
        llUser = root.findViewById(R.id.mine_llUser);
        rlSetting = root.findViewById(R.id.mine_rlSetting);
        imgUser = root.findViewById(R.id.mine_imgUser);
        tvUserName = root.findViewById(R.id.mine_tvUserName);
        llBulletin = root.findViewById(R.id.mine_llBulletin);
        tvPhone = root.findViewById(R.id.mine_tvPhone);
        rlBillByWrite = root.findViewById(R.id.mine_rlBillByWrite);
        rlBillScan = root.findViewById(R.id.mine_rlBillScan);
        llBulletinMore = root.findViewById(R.id.mine_llBulletinMore);
        rlScan = root.findViewById(R.id.mine_rlScan);
        vpNav = root.findViewById(R.id.mine_vpNav);
        vline = root.findViewById(R.id.mine_vline);
        svMain = root.findViewById(R.id.mine_svMain);

        // Clears any rows present in the layout so that only rows built from the reply's "armodel"
        // list are shown.
        llBulletin.removeAllViews();
    }

    /**
     * Both nav pages are inflated separately from root, so their rows are looked up on the page
     * views rather than on root.
     */
    private void initNav() {
        View one = View.inflate(getContext(), R.layout.layout_mine_nav1, null);
        View two = View.inflate(getContext(), R.layout.layout_mine_nav2, null);
        llDownService= one.findViewById(R.id.mine_llDownService);
        llAllOrder= one.findViewById(R.id.mine_llAllOrder);
        llDonate=one.findViewById(R.id.mine_llDonate);
        llMyPoints=one.findViewById(R.id.mine_llMyPoints);
        llPointsOrder=one.findViewById(R.id.mine_llPointsOrder);

        llKefu=two.findViewById(R.id.mine_llKefu);
        llOperateTips=two.findViewById(R.id.mine_llOperateTips);
        llEvaluate=two.findViewById(R.id.mine_llEvaluate);

        llDownService.setOnClickListener(this);
        llAllOrder.setOnClickListener(this);
        llDonate.setOnClickListener(this);
        llMyPoints.setOnClickListener(this);
        llPointsOrder.setOnClickListener(this);

        llKefu.setOnClickListener(this);
        llOperateTips.setOnClickListener(this);
        llEvaluate.setOnClickListener(this);
        List<View> views = new ArrayList<>();
        views.add(one);
        views.add(two);
        vpNav.setAdapter(new PagerAdapter(views));
        vpNav.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vline.getLayoutParams();
                // The indicator line moves 14dp per page: at position 0 with offset 0.5 the left
                // margin is 7dp, and fully on page 1 it is 14dp.
                rlp.leftMargin = (int) ((position + positionOffset) * UnitUtil.dp2px(getContext(), 14));
                vline.setLayoutParams(rlp);

                // While paging, a scroll view resting exactly at the top is moved down one pixel;
                // it is not moved back here.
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
     * Serves a fixed list of prebuilt pages; each page view is its own key, which is why
     * isViewFromObject compares identity.
     */
    private class PagerAdapter extends android.support.v4.view.PagerAdapter {
        private List<View> mViews;

        public PagerAdapter(List<View> views) {
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        /**
         * Only detaches the page from the pager; the view stays in mViews and is re-added when
         * that position is needed again.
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

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    private void initListener() {
        llUser.setOnClickListener(this);
        rlSetting.setOnClickListener(this);
        rlBillByWrite.setOnClickListener(this);
        rlBillScan.setOnClickListener(this);
        llBulletinMore.setOnClickListener(this);
        rlScan.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();

        switch (view.getId()) {

            //未登录时去登录，否则查看用户信息
            case R.id.mine_llUser:
                // An empty token is treated as logged out, sending the tap to the login screen
                // instead of the user info screen.
                intent.setClass(getContext(), Global.token.equals("") ? LoginActivity.class : UserInfoActivity.class);
                startActivity(intent);
                break;

            //扫描二维码绑定身份
            case R.id.mine_rlScan:

                // Without camera permission the tap only asks for it and opens nothing; the
                // capture screen opens on a tap made once permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 申请CAMERA权限
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_BIND);
                }
                break;

            //设置
            case R.id.mine_rlSetting:
                // The settings row opens the same user info screen as the header, but without the
                // login check.
                intent.setClass(getContext(), UserInfoActivity.class);
                startActivity(intent);
                break;

            //手动录入
            case R.id.mine_rlBillByWrite:
                intent.setClass(getContext(), ScoreBillActivity.class);
                startActivity(intent);
                break;

            //扫描小票
            case R.id.mine_rlBillScan:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 申请CAMERA权限
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_BILL);
                }
                break;

            //社区公告列表
            case R.id.mine_llBulletinMore:
                intent.setClass(getContext(), CommunityBulletinListActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llAllOrder:
                intent.setClass(getContext(), ReturnOrderListActivity.class);
                startActivity(intent);
                break;

            case R.id.mine_llKefu:
                intent.setClass(getContext(), ChatHtmlActivity.class);
                startActivity(intent);
                break;

            case R.id.mine_llDonate:
                intent.setClass(getContext(),DonateActivity.class);
                startActivity(intent);
                break;

            //打开商家端，未安装则下载安装
            case R.id.mine_llDownService:
                // Storage write permission is checked first; if the package named here is
                // installed its launch intent is started, otherwise its package file is downloaded
                // for automatic install.
                if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (UpdateAppUtil.isAvilible(getContext(), "com.melveren.service")) {
                        PackageManager packageManager = getActivity().getPackageManager();
                        Intent it = packageManager.getLaunchIntentForPackage("com.melveren.service");
                        startActivity(it);
                    } else {
                        DownloadAppUtil.downloadForAutoInstall(getContext(), "https://appstore.example/upload/apk/merchant_service.apk",
                                "com.melveren.service.apk", "小羊拼团商家端");
                    }
                } else {
                    try {
                        // Asks for read and write storage together; if the request itself throws,
                        // the user only sees a toast and nothing is launched or downloaded.
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限",
                                1, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } catch (Exception e) {
                        Toast.makeText(getContext(),"权限未开通",Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            //我的积分
            case R.id.mine_llMyPoints:
                // Passes whatever points text the last reply set, which is still empty if no reply
                // has arrived yet.
                intent.putExtra("myPoints", myPoints);
                intent.setClass(getContext(),MyPointsActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llEvaluate:
                intent.setClass(getContext(),EvaluateListActivity.class);
                startActivity(intent);
                break;

            case R.id.mine_llPointsOrder:
                intent.setClass(getContext(),GoodsOrderListActivity.class);
                startActivity(intent);
                break;
            //操作说明
            case R.id.mine_llOperateTips:
                intent.putExtra("title", "操作说明");
                // The article id is passed as a string extra, the same way the bulletin rows pass
                // theirs.
                intent.putExtra("article_id", "9");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Any broadcast with the "up_user_info" action triggers a full reload of the user center data.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(br);
    }



    private void setRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Waits one second, then sends the request and closes the refresh header at once,
                // so the header closes before the reply arrives and updates the views.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                //获取用户信息成功
                case Constants.SUCCESS:
                    // The reply is a JSON object whose "userInfo" and "armodel" members are parsed
                    // again from their string form; each is optional.
                    Log.e("gc153", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("userInfo")) {
                        Map<String, Object> userInfo = JsonUtil.Json2Map(map.get("userInfo").toString());
                        // Every field is optional; a missing key leaves the previously shown value
                        // (or the empty points text) unchanged.
                        if (userInfo.containsKey("name"))
                            tvUserName.setText(userInfo.get("name").toString());
                        if (userInfo.containsKey("headimg"))
                            Picasso.with(getContext()).load(ImageUtil.initUrl(userInfo.get("headimg").toString()) + "?" + Math.random()).transform(new ImageCircleTransformUtil()).fit().centerCrop().placeholder(R.drawable.default_user_c).into(imgUser);
                        if (userInfo.containsKey("mobile"))
                            tvPhone.setText(userInfo.get("mobile").toString());
                        if (userInfo.containsKey("point"))
                            myPoints = userInfo.get("point").toString();
                    }

                    if (map.containsKey("armodel")){
                        // Existing rows are removed first so repeated loads replace the bulletin
                        // list instead of appending duplicate rows.
                        llBulletin.removeAllViews();
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("armodel").toString());

                        for (int i = 0; i < list.size()  ; i++) {
                            final View finalView=View.inflate(getContext(),R.layout.layout_mine_bulletin_item,null);
                            TextView tv = finalView.findViewById(R.id.bulletin_tvTit);
                            if (list.get(i).containsKey("title"))
                                tv.setText(list.get(i).get("title").toString());
                            // Rows without an "article_id" are still added and show their title,
                            // but get no click listener.
                            if (list.get(i).containsKey("article_id")) {
                                // The id is kept in the row's tag and read back in the click
                                // handler, which opens the text screen titled as a community
                                // bulletin.
                                finalView.setTag(list.get(i).get("article_id").toString());
                                finalView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.putExtra("title", "社区公告");
                                        intent.putExtra("article_id", finalView.getTag().toString());
                                        intent.setClass(getContext(), TextActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }

                            llBulletin.addView(finalView);
                        }
                    }
                    break;

                //获取用户信息失败
                case Constants.FAIL:
                    // On failure msg.obj is shown directly as the toast text, and the views keep
                    // their earlier content.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    Handler bindHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                //绑定成功
                case Constants.SUCCESS:
                    Log.e("gc325", msg.obj.toString());
                    // A successful bind only confirms with a toast; the user data shown on this
                    // page is not reloaded here.
                    Toast.makeText(getContext(), "绑定成功", Toast.LENGTH_SHORT).show();
                    break;

                //绑定失败
                case Constants.FAIL:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData() {
        // Sends the current token, which is empty when logged out; the request is made anyway and
        // the reply goes to handler.
        post("token=" + Global.token, "/public/index.php/wap/apppassport-userCenterMes", handler);
    }

}
