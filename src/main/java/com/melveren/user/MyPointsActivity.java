/*
 * Shows the user's points total and a list of orders that changed it. onCreate reads an optional
 * "myPoints" extra, builds the views, and sends one request with Global.token and page; the reply
 * arrives in handler. The total comes from the extra when one was passed, and from the reply's
 * all_integral only when it was not. Each entry of the reply's list becomes one inflated row
 * appended to llList.
 */
package com.melveren.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 *
 * 我的积分
 */
public class MyPointsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imgBack;
    private LinearLayout llList;
    private TextView tvPoints;
    /**
     * Empty means no total was passed in. Both initView and the handler test for this to decide
     * which source fills tvPoints.
     */
    private String myPoints = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypoints);

        Intent intent = getIntent();
        if (intent.hasExtra("myPoints")) {
            myPoints = intent.getStringExtra("myPoints");
        }

        initView();
        initListener();
        loadData();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvPoints = (TextView) findViewById(R.id.mypoints_tvPoints);
        llList = (LinearLayout) findViewById(R.id.mypoints_llList);

        if (!myPoints.equals("")) {
            tvPoints.setText(myPoints);
        }
        // Clears any rows already in the layout, so llList holds only the rows added from the
        // reply.
        llList.removeAllViews();
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_imgBack:
                finish();
                break;
        }
    }

    private void loadData() {
        // handler is a field initializer, so it already exists when onCreate reaches this call.
        post("token=" + Global.token + "&page=" + page, "/public/index.php/wap/apppassport-integral", handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden for every message, whatever its what value.
            hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc74", msg.obj.toString());
                    // Each key is checked before use. A reply without all_integral or list leaves
                    // that part of the screen unchanged.
                    Map map = JsonUtil.Json2Map(msg.obj.toString());

                    if (map.containsKey("all_integral")) {
                        if (myPoints.equals("")) {
                            tvPoints.setText(map.get("all_integral").toString());
                        }
                    }
                    if (map.containsKey("list")) {
                        // Rows are appended in list order. Nothing here removes earlier rows, so a
                        // second reply would add to the rows already shown.
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("list").toString());

                        for (int i = 0; i < list.size(); i++) {
                            Map data = list.get(i);
                            View view = View.inflate(MyPointsActivity.this, R.layout.layout_pointsorder_list_item, null);

                            TextView tvOrderNumber = (TextView)view.findViewById(R.id.pointsItem_tvOrderNumber);
                            TextView tvPointsItem = (TextView)view.findViewById(R.id.pointsItem_tvPoints);
                            TextView tvAddTime = (TextView)view.findViewById(R.id.pointsItem_tvAddTime);
                            TextView tvOrderTitle = (TextView)view.findViewById(R.id.pointsItem_tvOrderTitle);

                            if (data.containsKey("tid")) {
                                tvOrderNumber.setText("订单编号：" + data.get("tid").toString());
                            }
                            if (data.containsKey("settlement_time")) {
                                tvAddTime.setText(data.get("settlement_time").toString());
                            }

                            if (data.containsKey("type") && data.containsKey("integral")) {
                                // Types 1 to 3 earn points and show a red "+" amount, and type 4
                                // deducts points and shows a green "-" amount. For example, type
                                // "4" with integral 50 shows -50 in #097A3B. Any other type, or a
                                // row missing type or integral, keeps the layout's default title
                                // and amount.
                                switch (data.get("type").toString()) {
                                    case "1": //回收订单
                                        tvOrderTitle.setText("回收订单");
                                        tvPointsItem.setTextColor(Color.parseColor("#d50303"));
                                        tvPointsItem.setText("+" + data.get("integral").toString());
                                        break;
                                    case "2": //下线下单
                                        tvOrderTitle.setText("下线下单积分");
                                        tvPointsItem.setTextColor(Color.parseColor("#d50303"));
                                        tvPointsItem.setText("+" + data.get("integral").toString());
                                        break;
                                    case "3": //扫码获取
                                        tvOrderTitle.setText("扫码获取积分");
                                        tvPointsItem.setTextColor(Color.parseColor("#d50303"));
                                        tvPointsItem.setText("+" + data.get("integral").toString());
                                        break;
                                    case "4": //下单扣除
                                        tvOrderTitle.setText("下单扣除积分");
                                        tvPointsItem.setTextColor(Color.parseColor("#097A3B"));
                                        tvPointsItem.setText("-" + data.get("integral").toString());
                                        break;
                                }
                            }

                            llList.addView(view);
                        }
                    }
                    break;
                case Constants.FAIL:
                    // On failure msg.obj holds the text to show, and the list stays as it is.
                    Toast.makeText(MyPointsActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
