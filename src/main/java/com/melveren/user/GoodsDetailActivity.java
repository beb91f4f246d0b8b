/*
 * Shows one points-mall product and lets the user redeem it. onCreate sets a translucent status
 * bar, reads the item_id extra, binds views and posts a detail request whose reply goes to
 * handler. handler fills the price, points, title, banner and HTML description, and stores props,
 * spec, the default SKU, the score and the image path in fields. showBuyBox hands those fields to
 * GoodsBuyDialog. doSubmit resolves a sku_id from them and posts a cart request; buyHandler then
 * opens the order page or the address form. The buy flow needs the detail reply first, because
 * until it arrives the fields keep their empty-string defaults.
 */
package com.melveren.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.dialog.GoodsBuyDialog;
import com.melveren.user.helper.OSHelper;
import com.melveren.user.util.GlideImageLoaderUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.StatusBarUtil;
import com.youth.banner.Banner;
import com.youth.banner.transformer.AccordionTransformer;

import java.util.List;
import java.util.Map;

/*
积分商城商品详情，ActivityIntent:item_id,类型：String，积分商品item_id
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvMarketPrice, tvNeedPoints, tvName, tvScoreBuy;
    private ImageView imgBack;
    private LinearLayout llBill, llMall;
    /**
     * attrJson (from "props"), specJson (from "spec"), goodScore and imgPath start empty and only
     * handler sets them; while attrJson is empty, doSubmit takes default_sku_id instead of
     * searching specJson.
     */
    private String item_id = "", attrJson = "", imgPath = "", goodScore = "", specJson = "";
    private Banner banner;
    /**
     * doSubmit sets this and buyHandler reads it again when the cart reply arrives, so the order
     * page gets the SKU of the latest submit.
     */
    private String sku_id = "";
    private WebView webview;
    private String default_sku_id = "";

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //-------沉浸式状态栏-----------------------版本控制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window flags are set before super.onCreate and setContentView, so the layout is
            // drawn under a transparent status bar from the first frame; below Lollipop only the
            // translucent flag is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow on, content is laid out behind the status bar and its icons
                // turn dark for a light background; MIUI also gets a vendor call through
                // StatusBarUtil, while the other vendor checks only log.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                if (OSHelper.isMIUI()) {
                    Log.e("gc61", "手机系统是：小米mimu");
                    StatusBarUtil.MIUISetStatusBarLightMode(getWindow(), true);
                }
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
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_goods_detail);

        //-------接参---------获取item_id,商品id---------------------------------------------------
        Intent intent = getIntent();
        // The toast does not stop onCreate: the views are still bound and loadData still runs with
        // whatever getStringExtra returns.
        if (!intent.hasExtra("item_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        item_id = intent.getStringExtra("item_id");

        initView();
        initListener();
        loadData();
    }

    private void initView() {
        tvMarketPrice = (TextView) findViewById(R.id.pointsGoodDetail_tvMarketPrice);
        tvNeedPoints = (TextView) findViewById(R.id.pointsGoodDetail_tvNeedPoints);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        llBill = (LinearLayout) findViewById(R.id.pointsGoodDetail_llBill);
        webview = (WebView) findViewById(R.id.goodDetail_webview);
        tvName = (TextView) findViewById(R.id.goodDetail_tvName);
        tvScoreBuy = (TextView) findViewById(R.id.goodDetail_tvScoreBuy);
        llMall = (LinearLayout) findViewById(R.id.goodDetail_llMall);
        banner = (Banner) findViewById(R.id.goodDetail_banner);
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
        llBill.setOnClickListener(this);
        llMall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The mall entry and the back arrow both just close this screen; only the bill area opens
        // the buy dialog.
        switch (v.getId()) {
            case R.id.pointsGoodDetail_llBill:
                showBuyBox();
                break;
            case R.id.goodDetail_llMall:
            case R.id.title_imgBack:
                finish();
                break;
        }
    }

    //访问网络的请求
    private void loadData() {
        String url = "item_id=" + item_id + "&token=" + Global.token;
//-----------提交申请--------------------------------------------------------------------------------------------
        post(url, "/public/index.php/wap/apppassport-goods", handler);
    }

    // 处理商品详情请求结果，检测状态码（1、2），更新界面
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs first for both outcomes, so the progress indicator is hidden whether the
            // request succeeded or failed.
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS: {
                    Log.e("gc130", msg.obj.toString());
                    // Each top-level key is read on its own; a missing key leaves its field at its
                    // previous value.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("props")) {
                        attrJson = map.get("props").toString();
                    }
                    if (map.containsKey("spec")) {
                        Log.e("gc137", specJson);
                        specJson = map.get("spec").toString();
                    }
                    if (map.containsKey("default_sku_id")) {
                        default_sku_id = map.get("default_sku_id").toString();
                    }


//-----------显示-----------------------
                    if (map.containsKey("item")) {
                        // "item" is turned back into a string and parsed again as a nested map.
                        Map<String, Object> mapItem = JsonUtil.Json2Map(map.get("item").toString());
//                -------刷新市场价格-------------------------------
                        if (mapItem.containsKey("price")) {
                            tvMarketPrice.setText("市场价¥" + (mapItem.get("price").toString()));
                        }
//                -------刷新所需积分-------------------------------
                        if (mapItem.containsKey("integral")) {
                            // integral is parsed as a float and truncated, so "150.00" becomes 150
                            // and "99.9" becomes 99; the same value feeds both labels and
                            // goodScore, which the buy dialog receives.
                            tvNeedPoints.setText("" + (int) Float.parseFloat(mapItem.get("integral").toString()));
                            tvScoreBuy.setText((int) Float.parseFloat(mapItem.get("integral").toString()) + "积分");
                            goodScore = "" + (int) Float.parseFloat(mapItem.get("integral").toString());
                        }
                        if (mapItem.containsKey("title"))
                            tvName.setText(mapItem.get("title").toString());

//-----------------刷新list_image-----------------------------
                        if (mapItem.containsKey("list_image")) {
                            // list_image is a JSON array of image paths that is handed to the
                            // banner.
                            initViewPager(mapItem.get("list_image").toString());
                        }
                        if (mapItem.containsKey("image_default_id")) {
                            imgPath = mapItem.get("image_default_id").toString();
                        }

                        if (mapItem.containsKey("desc")) {
                            String desc = mapItem.get("desc").toString();
                            Log.e("gc164", desc);
                            // A rule that removes paragraph margins is put before the server's
                            // HTML fragment; because the base URL is null, relative links in desc
                            // have nothing to resolve against.
                            webview.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + desc, "text/html", "UTF-8", null);
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.setWebViewClient(new WebViewClient() {
                                //重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Loading the URL here and returning true keeps tapped links
                                    // inside this WebView instead of passing them to a browser.
                                    view.loadUrl(url);
                                    return true;
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    // After each page finishes, injected script caps every img at
                                    // the view width and keeps its aspect ratio, so wide images
                                    // don't cause horizontal scrolling; this depends on JavaScript
                                    // being enabled above.
                                    webview.loadUrl("javascript:"
                                            + "(function(){"
                                            + "var objs = document.getElementsByTagName('img'); "
                                            + "for(var i=0;i<objs.length;i++)" + "{"
                                            + "var img = objs[i];"
                                            + "img.style.maxWidth = '100%'; img.style.height = 'auto';"
                                            + "}" + "})()");
                                }
                            });
                        }
                    }
                }
                break;
                case Constants.FAIL:
                    Toast.makeText(GoodsDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initViewPager(String url) {
        Log.e("gc199", url);
        List<String> list = JsonUtil.getList(url);

        // Images load through GlideImageLoaderUtil, and the banner moves to the next one every
        // 10000 ms (10 seconds) with an accordion transition.
        banner.setImages(list).setImageLoader(new GlideImageLoaderUtil()).setBannerAnimation(AccordionTransformer.class).setDelayTime(10000).start();
    }

    private void showBuyBox() {
        // The dialog gets the values that handler stored; if the detail reply has not arrived yet,
        // they are all empty strings.
        GoodsBuyDialog dialog = new GoodsBuyDialog(this, goodScore, imgPath, attrJson, specJson);
        dialog.getWindow().setGravity(Gravity.BOTTOM); //底部显示
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the dialog to the full display width; with bottom gravity this makes it a
        // bottom sheet.
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(lp);// 设置生效
        dialog.show();
    }

    //购买
    public void doSubmit(String specValueId, String number) {
        // Cleared first so a SKU from an earlier submit is never reused when no match is found.
        sku_id = "";
        if (!attrJson.equals("")) {
            //--校验是否选择属性-------------------
            Log.e("gc223", specValueId + "    " + number);

            //------获得---所有--------------
            List<Map<String, Object>> list = JsonUtil.GetMapList(specJson);
            //------遍历------------------------------------------------------------------
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).containsKey("spec_value_id")) {
                    if (list.get(i).containsKey("sku_id")) {
                        if (list.get(i).get("spec_value_id").toString().equals(specValueId)) {//已经选择
                            sku_id = list.get(i).get("sku_id").toString();
                            break;
                        }
                    }
                }
            }
            //------获得---被选中------------
            if (sku_id.equals("")) {//没有找到已选择的--则请选择属性
                Toast.makeText(GoodsDetailActivity.this, "属性资料异常" + specValueId, Toast.LENGTH_SHORT).show();
                return;
            }

        } else {//商品无属性--使用默认sku
            // A product without props must have had default_sku_id in the detail reply, otherwise
            // nothing is submitted.
            if (default_sku_id.equals("")) {
                Toast.makeText(GoodsDetailActivity.this, "缺少默认属性" + specValueId, Toast.LENGTH_SHORT).show();
                return;
            } else {
                sku_id = default_sku_id;
            }
        }
        Log.e("gc229", "item_id=" + item_id + "&sku_id=" + sku_id + "&number=" + number);
        // 加入购物车
        post("item_id=" + item_id + "&sku_id=" + sku_id + "&number=" + number + "&token=" + Global.token, "/public/index.php/wap/apppassport-cart", buyHandler);

    }

    // 处理加入购物车结果，成功后进入下单页
    Handler buyHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS: {
                    Log.e("gc220", msg.obj.toString());
                    Intent intent = new Intent();
                    intent.setClass(GoodsDetailActivity.this, GoodsAddOrderActivity.class);

                    // The raw success body goes to the order page as the "data" extra, together
                    // with the resolved sku_id.
                    intent.putExtra("data", msg.obj.toString());
                    intent.putExtra("sku_id", sku_id);
                    startActivity(intent);
                }
                break;
                case Constants.FAIL:
                    // The exact reply "noaddress" opens the address form; any other failure text
                    // is shown as a toast.
                    if (msg.obj.toString().equals("noaddress")) {
                        Intent intent = new Intent();
                        intent.setClass(GoodsDetailActivity.this, AddressAddActivity.class);
                        startActivity(intent);
                        Toast.makeText(GoodsDetailActivity.this, "请先填写收货地址", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GoodsDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };
}
