/*
 * Shows one points order looked up by its tid, and lets the user confirm receipt or move on to
 * evaluation. onCreate requires a tid extra and finishes at once without it. Otherwise it binds
 * the views with all action buttons hidden, posts the order request and registers br for
 * "evaluate_success_goods". handler fills in receiver, goods, points and time fields, then maps
 * the status to a label, showing confirm only for "2" and evaluate only for "3". Confirming goes
 * through ConfirmDialog to a confirm request, after which confirmhandler broadcasts "get_confirm"
 * and switches the screen to the awaiting-evaluation state. br switches it to evaluated. onDestroy
 * unregisters br under the same tid check that guarded registration.
 */
package com.zaldario.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.dialog.ConfirmDialog;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.version.Callback;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class GoodsOrderDetailAvtivity extends BaseActivity implements View.OnClickListener {

    private TextView tvReturn;
    private TextView tvConfirm;
    private TextView tvEvaluate;
    private TextView tvContract;
    private TextView tvMobile;
    private TextView tvAddress;
    private TextView tvState;
    private TextView tvAttr;
    private TextView tvOrderNumber;
    private ImageView imgGoods;
    private TextView tvGoodsName;
    private TextView tvGoodsScore;
    private TextView tvGoodsAllScore;
    private TextView tvOrderScore;
    private TextView tvOrderNum;
    private TextView tvStartTime;
    private TextView tvSendTime;
    private TextView tvNum;
    private TextView tvBuyNumber;

    /**
     * Identifies the order in the load and confirm requests, and is passed on to EvaluateActivity.
     */
    private String tid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goods_order_detail);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Returning here skips registerReceiver, which is why onDestroy checks the same extra
        // before unregistering.
        if (! intent.hasExtra("tid")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tid = intent.getStringExtra("tid");
        initView();
        initListener();
        loadData();

        // Registered last, after the early-return point, and paired with the unregister in
        // onDestroy.
        registerReceiver(br, new IntentFilter("evaluate_success_goods"));
    }

    private void initView() {
        tvReturn = (TextView) findViewById(R.id.orderDetail_tvReturn);
        tvConfirm = (TextView) findViewById(R.id.orderDetail_tvConfirm);
        tvEvaluate = (TextView) findViewById(R.id.orderDetail_tvEvaluate);
        tvContract = (TextView) findViewById(R.id.orderAddAddress_tvContract);
        tvMobile = (TextView) findViewById(R.id.orderAddAddress_tvMobile);
        tvAddress = (TextView) findViewById(R.id.orderAddAddress_tvAddress);
        tvState = (TextView) findViewById(R.id.orderDetail_tvState);
        tvAttr = (TextView) findViewById(R.id.orderDetail_tvAttr);
        tvOrderNumber = (TextView) findViewById(R.id.orderDetail_tvOrderNumber);
        imgGoods = (ImageView) findViewById(R.id.orderDetail_imgGoods);
        tvGoodsName = (TextView) findViewById(R.id.orderDetail_tvGoodsName);
        tvGoodsScore = (TextView) findViewById(R.id.orderDetail_tvGoodsScore);
        tvGoodsAllScore = (TextView) findViewById(R.id.orderDetail_tvGoodsAllScore);
        tvOrderScore = (TextView) findViewById(R.id.orderDetail_tvOrderScore);
        tvOrderNum = (TextView) findViewById(R.id.orderDetail_tvOrderNum);
        tvStartTime = (TextView) findViewById(R.id.orderDetail_tvStartTime);
        tvSendTime = (TextView) findViewById(R.id.orderDetail_tvSendTime);
        tvNum = (TextView) findViewById(R.id.orderDetail_tvNum);
        tvBuyNumber = (TextView) findViewById(R.id.orderDetail_tvBuyNumber);
        // The action buttons stay hidden until handler reads a status that enables one. Attribute
        // and name are blank until the reply fills them.
        tvReturn.setVisibility(View.GONE);
        tvConfirm.setVisibility(View.GONE);
        tvEvaluate.setVisibility(View.GONE);
        tvAttr.setText("");
        tvGoodsName.setText("");
    }

    private void initListener() {
        tvReturn.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvEvaluate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.orderDetail_tvConfirm:
                onConfirm();
                break;
            case R.id.orderDetail_tvEvaluate:
                Intent intent = new Intent();
                // Started with plain startActivity, so no result comes back here. This screen
                // learns of an evaluation only through br.
                intent.putExtra("tid", tid)
                        .putExtra("type", "2")
                        .setClass(GoodsOrderDetailAvtivity.this, EvaluateActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void loadData() {
        String path = "/public/index.php/wap/goods-order";
        String param = "tid=" + tid + "&token=" + Global.token;
        post(param, path, handler);
    }

    /**
     * The reply is delivered on the main thread. On SUCCESS all three buttons are hidden first, so
     * a repeated reply cannot leave a stale button showing. Every key is optional, and FAIL shows
     * the reply text as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    tvReturn.setVisibility(View.GONE);
                    tvConfirm.setVisibility(View.GONE);
                    tvEvaluate.setVisibility(View.GONE);
                    Log.e("gc121", msg.obj.toString());
                    Map<String, Object> data = JsonUtil.Json2Map(msg.obj.toString());
                    if (data.containsKey("receiver_name")) {
                        tvContract.setText(data.get("receiver_name").toString());
                    }
                    if (data.containsKey("receiver_mobile")) {
                        tvMobile.setText(data.get("receiver_mobile").toString());
                    }
                    if (data.containsKey("receiver_address") && data.containsKey("receiver_state")) {
                        // Requires both keys. The state text is prepended with no separator, so
                        // state "X" and address "Y 1" show as "XY 1".
                        tvAddress.setText(data.get("receiver_state").toString() + data.get("receiver_address").toString());
                    }
                    if (data.containsKey("tid")) {
                        tvOrderNumber.setText("订单号：" + data.get("tid").toString());
                        tvOrderNum.setText(data.get("tid").toString());
                    }
                    if (data.containsKey("image_default_id")) {
                        // Picasso loads the URL built by ImageUtil.initUrl, scaled and
                        // center-cropped to the view's size. RGB_565 uses 2 bytes per pixel
                        // instead of 4 for ARGB_8888. The placeholder shows while loading.
                        Picasso.with(GoodsOrderDetailAvtivity.this)
                                .load(ImageUtil.initUrl(data.get("image_default_id").toString()))
                                .fit()
                                .centerCrop()
                                .config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.app_default_user) //加载中的图片
                                .into(imgGoods);
                    }
                    if (data.containsKey("itemnum")) {
                        tvNum.setText("共" + data.get("itemnum").toString() + "件商品");
                        tvBuyNumber.setText("×" + data.get("itemnum").toString());
                    }
                    if (data.containsKey("trade_title")) {
                        tvGoodsName.setText(data.get("trade_title").toString());
                    }
                    if (data.containsKey("spec_nature_info")) {
                        tvAttr.setText(data.get("spec_nature_info").toString());
                    }
                    if (data.containsKey("consume_point_fee")) {
                        // The same points value appears as the unit price, the goods total and the
                        // order total.
                        tvGoodsScore.setText(data.get("consume_point_fee").toString() + "积分");
                        tvGoodsAllScore.setText(data.get("consume_point_fee").toString() + "积分");
                        tvOrderScore.setText(data.get("consume_point_fee").toString() + "积分");
                    }
                    if (data.containsKey("created_time")) {
                        tvStartTime.setText("下单时间：" + data.get("created_time").toString());
                    }
                    if (data.containsKey("consign_time")) {
                        tvSendTime.setText("发货时间：" + data.get("consign_time").toString());
                    }
                    if (data.containsKey("status")) {
                        // Status is compared as text. "1" means awaiting shipment, "2" awaiting
                        // receipt with the confirm button, "3" awaiting evaluation with the
                        // evaluate button, and "4" completed. Anything else, e.g. "5" or "2.0",
                        // shows the unknown-status label with the raw value.
                        if (data.get("status").toString().equals("1")) {
                            tvState.setText("待发货");
                        } else if (data.get("status").toString().equals("2")) {
                            tvState.setText("待收货");
                            tvConfirm.setVisibility(View.VISIBLE);
                        } else if (data.get("status").toString().equals("3")) {
                            tvState.setText("待评价");
                            tvEvaluate.setVisibility(View.VISIBLE);
                        } else if (data.get("status").toString().equals("4")) {
                            tvState.setText("已完成");
                        } else  {
                            tvState.setText("未知状态:" + data.get("status").toString());
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void onConfirm() {
        // The callback posts the confirm request with the same tid and token. A non-cancelable
        // dialog cannot be dismissed by the back key or an outside touch.
        ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
            @Override
            public void callback() {
                post("tid=" + tid + "&token=" + Global.token, "/public/index.php/wap/goods-confirm", confirmhandler);
            }
        });
        confirmDialog.setContext("确定收货?");
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * On SUCCESS the reply text is toasted and "get_confirm" is broadcast for other registered
     * receivers. The screen then switches locally to the awaiting-evaluation state without
     * reloading the order.
     */
    Handler confirmhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc181", msg.obj.toString());
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    GoodsOrderDetailAvtivity.this.sendBroadcast(new Intent("get_confirm"));
                    tvConfirm.setVisibility(View.GONE);
                    tvState.setText("待评价");
                    tvEvaluate.setVisibility(View.VISIBLE);
                    break;
                case Constants.FAIL:
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Registered through the activity context, so onReceive runs on the main thread and can update
     * views directly. It hides both action buttons and marks the order as evaluated.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvConfirm.setVisibility(View.GONE);
            tvEvaluate.setVisibility(View.GONE);
            tvState.setText("已经评价");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate registers br only when it got a tid
        if (getIntent().hasExtra("tid")) {
            unregisterReceiver(br);
        }
    }
}
