/*
 * Shows one points-redeemable goods item fetched by its item_id, and turns a chosen spec and count
 * into a cart request. onCreate sets up a translucent status bar, reads item_id, binds views and
 * listeners, then posts the detail request. handler parses the reply into the price, points,
 * title, banner images and HTML description, and keeps the props, spec list, default sku, image
 * path and points in fields. The bill area opens GoodsBuyDialog with those fields. The public
 * doSubmit takes a spec value id and count, resolves a sku_id from the stored spec data and posts
 * it to the cart path. buyHandler then opens the order screen, or the address screen when the
 * reply asks for an address.
 */
package com.zaldario.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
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

import com.zaldario.user.dialog.GoodsBuyDialog;
import com.melveren.user.helper.OSHelper;
import com.melveren.user.util.GlideImageLoaderUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.StatusBarUtil;
import com.youth.banner.Banner;
import com.youth.banner.transformer.AccordionTransformer;

import java.util.List;
import java.util.Map;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvMarketPrice;
    private TextView tvNeedPoints;
    private ImageView imgBack;
    private LinearLayout llBill;
    private WebView webview;
    private TextView tvName;
    private Banner banner;
    private TextView tvScoreBuy;
    private LinearLayout llMall;

    /**
     * Read from the launching intent and sent in both the detail request and the cart request.
     */
    private String item_id = "";
    /**
     * Raw props text from the detail reply. Like the other string fields it stays "" until that
     * reply arrives, and doSubmit treats "" as "no props", using default_sku_id instead of
     * searching specJson.
     */
    private String attrJson = "";
    private String imgPath = "";
    /**
     * Points as whole-number text, passed to the buy dialog.
     */
    private  String goodScore = "";
    /**
     * Spec list text that doSubmit searches for the entry matching the chosen spec value id.
     */
    private  String specJson = "";
    /**
     * Reset on each doSubmit. buyHandler reads it later to pass on, so it must still hold the
     * submitted sku when the cart reply arrives.
     */
    private String sku_id = "";
    private  String default_sku_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Lollipop and newer the status bar is made translucent and transparent. On M and newer
        // the layout also extends under it, with the light-status-bar flag for dark icons. Older
        // versions only get the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置对应颜色
            window.setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // Each OS check only writes a log line, except this branch, which also calls
                // StatusBarUtil's light-mode setter on the window.
                if (OSHelper.isMIUI()) {
                    Log.e("gc61", "手机系统是：小米mimu");
                    StatusBarUtil.MIUISetStatusBarLightMode(window, true);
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
        Intent intent = getIntent();
        // A missing extra only shows a toast. Setup and the detail request still go ahead.
        if (!intent.hasExtra("item_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        item_id = intent.getStringExtra("item_id");
        // Views must be bound before listeners are attached and before loadData, whose reply
        // writes into them.
        initView();
        initListener();
        loadData();
    }

    private void initView() {
        tvMarketPrice = (TextView)findViewById(R.id.pointsGoodDetail_tvMarketPrice);
        tvNeedPoints = (TextView)findViewById(R.id.pointsGoodDetail_tvNeedPoints);
        imgBack = (ImageView)findViewById(R.id.title_imgBack);
        llBill = (LinearLayout)findViewById(R.id.pointsGoodDetail_llBill);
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
        // The back button and the mall area both just close this screen. The bill area opens the
        // buy dialog.
        switch (v.getId()) {
            case R.id.title_imgBack:
            case R.id.goodDetail_llMall:
                finish();
                break;
            case R.id.pointsGoodDetail_llBill:
                showBuyBox();
                break;
        }
    }

    private void loadData() {
        String path = "/public/index.php/wap/apppassport-goods";
        String param = "item_id=" + item_id + "&token=" + Global.token;
        // The reply is delivered to handler below.
        post(param, path, handler);
    }


    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage runs there and may touch views. hideProgress runs for any message. On SUCCESS
     * each key is optional, and only keys that are present update the UI or fields.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc130", msg.obj.toString());
                    Map<String, Object> data = JsonUtil.Json2Map(msg.obj.toString());
                    if (data.containsKey("props")) {
                        attrJson = data.get("props").toString();//商品的属性列表
                    }
                    if (data.containsKey("spec")) {
                        specJson = data.get("spec").toString();
                        Log.e("gc137", specJson);
                    }
                    if (data.containsKey("default_sku_id")) {
                        default_sku_id = data.get("default_sku_id").toString();
                    }
                    if (data.containsKey("item")) {
                        Map<String, Object> item = JsonUtil.Json2Map(data.get("item").toString());
                        if (item.containsKey("price")) {
                            tvMarketPrice.setText("市场价¥" + item.get("price").toString());
                        }
                        if (item.containsKey("integral")) {
                            // integral is parsed as a float and cast to int, which truncates
                            // toward zero. For example, "120.00" becomes 120, shown as "120" and
                            // "120积分". Non-numeric text would throw NumberFormatException here.
                            tvNeedPoints.setText((int)Float.parseFloat(item.get("integral").toString()) + "");
                            tvScoreBuy.setText((int)Float.parseFloat(item.get("integral").toString()) + "积分");
                            goodScore = (int)Float.parseFloat(item.get("integral").toString()) + "";
                        }
                        if (item.containsKey("title")) {
                           tvName.setText(item.get("title").toString());
                        }
                        if (item.containsKey("list_image")) {
                            // list_image holds JSON array text, which becomes the banner's image
                            // list.
                            initViewPager(item.get("list_image").toString());
                        }
                        if (item.containsKey("image_default_id")) {
                            imgPath = item.get("image_default_id").toString();
                        }
                        if (item.containsKey("desc")) {
                            String des = item.get("desc").toString();
                            Log.e("gc164", des);
                            // The description HTML goes after a style rule that zeroes paragraph
                            // margins, and is loaded with no base URL.
                            webview.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + des, "text/html", "UTF-8", null);
                            // JavaScript is needed for the image-resizing script that
                            // onPageFinished injects.
                            webview.getSettings().setJavaScriptEnabled(true);

                            webview.setWebViewClient(new WebViewClient() {
                                // Keeps links inside this WebView. Returning true tells the
                                // WebView the URL is already handled.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    //重写此方法表明点击网页里面的链接还是在当前的webview里跳转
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
                                    // After every page load, each img is capped at the view width
                                    // with auto height, so wide images scale down instead of
                                    // scrolling sideways.
                                    webview.loadUrl("javascript:(function(){" +
                                            "var objs = document.getElementsByTagName('img'); " +
                                            "for(var i=0;i<objs.length;i++)" +
                                            "{"
                                            + "var img = objs[i];" +
                                            "img.style.maxWidth = '100%'; img.style.height = 'auto';" +
                                            "}" +
                                            "})()");
                                }
                            });
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(GoodsDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initViewPager(String imageUrl) {
        Log.e("gc199", imageUrl);
        // The JSON array text becomes a list of strings. The banner loads them with Glide, uses an
        // accordion transition and holds each image for 10000 ms, i.e. 10 s. start() must come
        // after all the setters.
        List<String> images = JsonUtil.getList(imageUrl);
        //重新设置图片
        banner
                .setImages(images)
                .setImageLoader(new GlideImageLoaderUtil())
                .setBannerAnimation(AccordionTransformer.class)
                .setDelayTime(10000)
                .start();
    }

    private void showBuyBox() {
        // The dialog receives the field values as they are now. If it is opened before the detail
        // reply, they are still "".
        GoodsBuyDialog dialog = new GoodsBuyDialog(this, goodScore, imgPath, attrJson, specJson);
        dialog.getWindow().setGravity(Gravity.BOTTOM);//显示在屏幕底部
        //设置dialog的宽度为当前手机屏幕的宽度
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Display d =  window.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        // The width is in pixels and matches the display, e.g. 1080 on a 1080-pixel-wide screen.
        // Together with bottom gravity, this makes the dialog a full-width bottom sheet.
        lp.width =  d.getWidth(); //设置宽度
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    public void doSubmit(String specValueId, String buy_number) {
        sku_id = "";
        // With props present, the first spec entry that has both keys and whose spec_value_id text
        // equals specValueId supplies the sku. For example, "12" matching {spec_value_id:"12",
        // sku_id:"345"} gives "345". No match means a toast and no request.
        if (! attrJson.equals("")) {
            Log.e("gc223", specValueId + "    " + buy_number);
            List<Map<String, Object>> list = JsonUtil.GetMapList(specJson);
            for (int i = 0; i < list.size(); i ++) {
                if (list.get(i).containsKey("spec_value_id") && list.get(i).containsKey("sku_id")) {
                    if (list.get(i).get("spec_value_id").toString().equals(specValueId)) {
                        sku_id = list.get(i).get("sku_id").toString();
                        break;
                    }
                }
            }
            if (sku_id.equals("")) {
                Toast.makeText(this, "属性资料异常" + specValueId, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Without props the default sku is used. If that is also empty, a toast is shown and
            // nothing is sent.
            if (default_sku_id.equals("")) {
                Toast.makeText(this, "缺少默认属性" + specValueId, Toast.LENGTH_SHORT).show();
                return;
            }
            sku_id = default_sku_id;
        }
        // buy_number is sent as given.
        String param = "item_id=" + this.item_id + "&sku_id=" + this.sku_id + "&number=" + buy_number + "&token=" + Global.token;
        Log.e("gc229", param);
        String path = "/public/index.php/wap/apppassport-cart";
        post(param, path, buyHandler);
    }

    /**
     * On SUCCESS the raw reply text and the current sku_id go to GoodsAddOrderActivity, and this
     * screen stays open underneath. A FAIL reply of exactly "noaddress" opens AddressAddActivity.
     * Any other failure text is shown as a toast.
     */
    Handler buyHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            hideProgress();
            switch (message.what) {
                case Constants.SUCCESS:
                    Log.e("gc220", message.obj.toString());
                    Intent intent = new Intent();
                    intent.setClass(GoodsDetailActivity.this, GoodsAddOrderActivity.class);
                    intent.putExtra("data", message.obj.toString());
                    intent.putExtra("sku_id", sku_id);
                    GoodsDetailActivity.this.startActivity(intent);
                    break;
                case Constants.FAIL:
                    if (message.obj.toString().equals("noaddress")) {
                        Intent intent1 = new Intent();
                        intent1.setClass(GoodsDetailActivity.this, AddressAddActivity.class);
                        GoodsDetailActivity.this.startActivity(intent1);
                        Toast.makeText(GoodsDetailActivity.this, "请先填写收货地址", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GoodsDetailActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

}
