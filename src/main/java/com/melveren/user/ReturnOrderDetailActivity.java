/*
 * Loads one order, named by the tid extra, from the order-details endpoint and fills a fixed set
 * of text views and one image from the reply. onCreate looks up the views and posts the request
 * once. The Handler parses the JSON reply into a Map and sets each view only when its key is
 * present, so a missing key leaves that view's layout default. The status code chooses both the
 * state label and which points value is shown.
 */
package com.melveren.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * 订单详情
 */

public class ReturnOrderDetailActivity extends BaseActivity {

    /**
     * Package-private views, filled only in the SUCCESS branch of handler.
     */
    TextView tvOrderNumber;
    TextView tvOrderState;
    ImageView imgCode;
    TextView tvCode;
    TextView tvName;
    TextView tvAddress;
    TextView tvCount;
    TextView tvTime;
    TextView tvPoints;

    /**
     * Order id from the intent; it is sent as t_id together with type 1 and the token.
     */
    private String tid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_return_order_detail);
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        // Without tid only a toast is shown; no views are looked up and no request is made.
        if (!it.hasExtra("tid")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            return;
        }
        tid = it.getStringExtra("tid");
        initView();
        loadData();
    }

    private void initView() {
        tvOrderNumber = ((TextView) findViewById(R.id.orderDetail_tvOrderNumber));
        tvOrderState = ((TextView) findViewById(R.id.orderDetail_tvOrderState));
        imgCode = ((ImageView) findViewById(R.id.orderDetail_imgCode));
        tvCode = ((TextView) findViewById(R.id.orderDetail_tvCode));
        tvName = ((TextView) findViewById(R.id.orderDetail_tvName));
        tvAddress = ((TextView) findViewById(R.id.orderDetail_tvAddress));
        tvCount = ((TextView) findViewById(R.id.orderDetail_tvCount));
        tvTime = ((TextView) findViewById(R.id.orderDetail_tvTime));
        tvPoints = ((TextView) findViewById(R.id.orderDetail_tvPoints));
    }

    private void loadData() {
        Log.e("gc52", "type=1&t_id=" + tid);
        post("type=1&t_id=" + tid + "&token=" + Global.token, "/public/index.php/wap/apppassport-orderdetails", handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(ReturnOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Log.e("gc63", msg.obj.toString());
                    // JsonUtil.Json2Map turns the reply body into the key lookups below, and each
                    // value is displayed through toString.
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("tid")) {
                        tvOrderNumber.setText("订单编号：" + map.get("tid").toString());
                    }
                    if (map.containsKey("created_time")) {
                        tvTime.setText(map.get("created_time").toString());
                    }
                    // Area and address are joined with no separator, and only when both keys
                    // exist.
                    if (map.containsKey("area") && map.containsKey("addr")) {
                        tvAddress.setText(map.get("area").toString() + map.get("addr").toString());
                    }
                    // Status 3 shows actual_point. Every other status shows point, and status 4
                    // then overwrites it with 0. For example, status 2 with point 15 shows 15 and
                    // 待确认, while status 4 with point 15 ends up showing 0.
                    if (map.containsKey("status")) {
                        if (map.get("status").toString().equals("3")) {
                            tvOrderState.setText("已完成");
                            if (map.containsKey("actual_point")) {
                                tvPoints.setText(map.get("actual_point").toString());
                            }
                        } else {
                            if (map.containsKey("point")) {
                                tvPoints.setText(map.get("point").toString());
                            }
                            if (map.get("status").toString().equals("1")) {
                                tvOrderState.setText("待回收");
                            } else if (map.get("status").toString().equals("2")) {
                                tvOrderState.setText("待确认");
                            } else if (map.get("status").toString().equals("4")) {
                                tvOrderState.setText("订单报废");
                                tvPoints.setText("0");
                            } else {
                                // Any status other than 1 to 4 keeps the point value and shows the
                                // unknown-state label.
                                tvOrderState.setText("未知状态");
                            }
                        }
                    }
                    if (map.containsKey("weight")) {
                        // The weight value is shown with the kilogram unit appended.
                        tvCount.setText(map.get("weight").toString() + "千克");
                    }
                    if (map.containsKey("img")) {
                        // Loads the img URL through ImageUtil.initUrl and shows the default user
                        // drawable until the picture arrives. No random query is added here, so a
                        // cached copy can be reused.
                        Picasso.with(ReturnOrderDetailActivity.this)
                                .load(ImageUtil.initUrl(map.get("img").toString())).fit().centerInside()
                                .config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgCode);
                    }
                    if (map.containsKey("garbage")) {
                        // The garbage value is shown as text beside the image.
                        tvCode.setText(map.get("garbage").toString());
                    }
                    if (map.containsKey("name")) {
                        tvName.setText(map.get("name").toString());
                    }

                    break;
            }
        }
    };
}
