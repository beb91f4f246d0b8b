/*
 * Shows one points-mall order by tid and lets the user confirm receipt, then go on to rate it.
 * onCreate needs the tid extra and closes at once without it; otherwise it binds views, requests
 * the order and listens for the "evaluate_success_goods" broadcast. handler fills the receiver,
 * goods and time fields and picks which action button to show from the status code. Confirming
 * goes through a ConfirmDialog and then a request. Its reply, handled in confirmhandler, moves the
 * screen to the awaiting-review state and broadcasts "get_confirm".
 */
package com.melveren.user;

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

import com.melveren.user.dialog.ConfirmDialog;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.version.Callback;
import com.squareup.picasso.Picasso;

import java.util.Map;

/*
积分商城商品购买记录详情，ActivityIntent:tid,类型：String，订单ID
 */
public class GoodsOrderDetailAvtivity extends BaseActivity implements View.OnClickListener {
    private TextView tvReturn, tvConfirm, tvEvaluate, tvContract, tvMobile, tvAddress, tvState, tvAttr, tvOrderNumber, tvGoodsName, tvGoodsScore, tvGoodsAllScore, tvOrderScore, tvOrderNum, tvStartTime, tvSendTime, tvNum, tvBuyNumber;
    private ImageView imgGoods;

    private String tid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goods_order_detail);
        super.onCreate(savedInstanceState);
        //接参数
        Intent intent = getIntent();
        if (!intent.hasExtra("tid")) {
            Toast.makeText(GoodsOrderDetailAvtivity.this, "参数不全", Toast.LENGTH_SHORT).show();
            // Returning right after finish means no views are bound and no order request is sent.
            finish();
            return;
        }
        tid = intent.getStringExtra("tid");

        initView();
        initListener();
        loadData();
        // Registered last; it stays registered until onDestroy.
        registerReceiver(br, new IntentFilter("evaluate_success_goods"));
    }

    BroadcastReceiver br = new BroadcastReceiver() {
        // 评价成功后更新订单状态
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the views from the broadcast alone, without reloading the order; the
            // intent's contents are not read.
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

        // All three action buttons start hidden; handler shows at most one of them, based on
        // status.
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
        // Only confirm and evaluate are handled; tvReturn has the listener, but a click on it
        // matches no case.
        switch (v.getId()) {
            case R.id.orderDetail_tvConfirm:
                onConfirm();
                break;
            case R.id.orderDetail_tvEvaluate:
                Intent intent = new Intent();
                // Passes type "2" to EvaluateActivity along with tid.
                intent.putExtra("tid", tid).putExtra("type", "2");
                intent.setClass(GoodsOrderDetailAvtivity.this, EvaluateActivity.class);
                startActivity(intent);
                break;
        }
    }

    // 处理订单详情请求结果，检测状态码（1、2），更新UI
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS: {
                    // Hidden again on every reply so a button from an earlier state does not stay
                    // visible.
                    tvReturn.setVisibility(View.GONE);
                    tvConfirm.setVisibility(View.GONE);
                    tvEvaluate.setVisibility(View.GONE);
                    //-------JSON解析----准备数据-------------------------------
                    Log.e("gc121", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
//-----------显示-----------------------
                    if (map.containsKey("receiver_name"))
                        tvContract.setText(map.get("receiver_name").toString());
                    if (map.containsKey("receiver_mobile"))
                        tvMobile.setText(map.get("receiver_mobile").toString());
                    if (map.containsKey("receiver_address") && map.containsKey("receiver_state")) {
                        // State and address are joined without a separator, and only when both
                        // keys are present.
                        tvAddress.setText(map.get("receiver_state").toString() + map.get("receiver_address").toString());
                    }
                    if (map.containsKey("tid")) {
                        tvOrderNumber.setText("订单号：" + map.get("tid").toString());
                        // The same tid fills both the header and the order-number row.
                        tvOrderNum.setText(map.get("tid").toString());
                    }

                    // Picasso fits and crops the image into imgGoods in RGB_565, which uses 2
                    // bytes per pixel instead of the 4 of ARGB_8888; the placeholder shows until
                    // the image loads.
                    if (map.containsKey("image_default_id"))
                        Picasso.with(GoodsOrderDetailAvtivity.this).load(ImageUtil.initUrl(map.get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.app_default_user).into(imgGoods);
                    if (map.containsKey("itemnum")) {
                        tvNum.setText("共" + map.get("itemnum").toString() + "件商品");
                        tvBuyNumber.setText("×" + map.get("itemnum").toString());
                    }
                    if (map.containsKey("trade_title"))
                        tvGoodsName.setText(map.get("trade_title").toString());
                    if (map.containsKey("spec_nature_info")) {
                        tvAttr.setText(map.get("spec_nature_info").toString());
                    }
                    // consume_point_fee fills the unit, total and order score rows with the same
                    // value.
                    if (map.containsKey("consume_point_fee")) {
                        tvGoodsScore.setText(map.get("consume_point_fee").toString() + "积分");
                        tvGoodsAllScore.setText(map.get("consume_point_fee").toString() + "积分");
                        tvOrderScore.setText(map.get("consume_point_fee").toString() + "积分");
                    }

                    if (map.containsKey("created_time"))
                        tvStartTime.setText("下单时间：" + map.get("created_time").toString());
                    if (map.containsKey("consign_time"))
                        tvSendTime.setText("发货时间：" + map.get("consign_time").toString());

                    // "1" means awaiting shipment, "2" awaiting receipt with the confirm button,
                    // "3" awaiting review with the evaluate button, "4" completed; any other value
                    // is shown raw after the unknown-state label, and a reply without status
                    // leaves tvState unchanged.
                    if (map.containsKey("status")) {
                        if (map.get("status").toString().equals("1")) {
                            tvState.setText("待发货");
                        } else if (map.get("status").toString().equals("2")) {

                            tvState.setText("待收货");
                            tvConfirm.setVisibility(View.VISIBLE);
                        } else if (map.get("status").toString().equals("3")) {
                            tvState.setText("待评价");
                            tvEvaluate.setVisibility(View.VISIBLE);
                        } else if (map.get("status").toString().equals("4")) {
                            tvState.setText("已完成");
                        } else {
                            tvState.setText("未知状态:" + map.get("status").toString());
                        }
                    }
                }
                break;
                case Constants.FAIL:
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData() {
        String url = "tid=" + tid + "&token=" + Global.token;
//-----------提交申请--------------------------------------------------------------------------------------------
        post(url, "/public/index.php/wap/goods-order", handler);
    }

    private void onConfirm() {
        // The confirm request is sent only from the dialog callback, after the user accepts; with
        // setCancelable(false) the back key cannot dismiss the dialog.
        ConfirmDialog confirmDialog = new ConfirmDialog(GoodsOrderDetailAvtivity.this, new Callback() {
            @Override
            public void callback() {
                //--------------确认收货--------------------------------------------------------------
                post("tid=" + tid + "&token=" + Global.token, "/public/index.php/wap/goods-confirm", confirmhandler);
            }
        });
        confirmDialog.setContext("确定收货?");
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    // 处理确认收货结果，检测状态码（1、2），更新UI
    Handler confirmhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS: {
                    Log.e("gc181", msg.obj.toString());
                    // On success the server's body text is shown directly as the toast.
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // Tells listeners of "get_confirm" that receipt was confirmed; this screen
                    // then switches to the review state itself without requesting the order again.
                    sendBroadcast(new Intent("get_confirm"));
                    tvConfirm.setVisibility(View.GONE);
                    tvState.setText("待评价");
                    tvEvaluate.setVisibility(View.VISIBLE);
                }
                break;
                case Constants.FAIL:
                    Toast.makeText(GoodsOrderDetailAvtivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
