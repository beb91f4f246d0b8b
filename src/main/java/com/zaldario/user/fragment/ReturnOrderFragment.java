/*
 * Shows one page of return orders filtered by the "status" argument, inside a pull-to-refresh
 * container. loadData posts the inherited page number, a fixed grade_id of 1, the status and the
 * token, and handler appends one row per returned order to llOrderList. Pull-to-refresh and the
 * "evaluate_success_return" broadcast both reset page to 1 and clear the rows before reloading,
 * because handler itself only appends. Row taps open order details and, for finished orders not
 * yet rated, the evaluate link opens EvaluateActivity.
 */
package com.zaldario.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.Constants;
import com.zaldario.user.EvaluateActivity;
import com.zaldario.user.Global;
import com.zaldario.user.R;
import com.melveren.user.ReturnOrderDetailActivity;
import com.melveren.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class ReturnOrderFragment extends BaseFragment {

    private View root;
    /**
     * Order filter read from the arguments once, when root is first built, and sent with every
     * request.
     */
    private String status = "";
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llOrderList;

    /**
     * Builds the view tree, loads the first page and registers the receiver only once; later calls
     * reuse root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_order_return, container, false);
            // The fragment must be created with an arguments Bundle, since getArguments() is read
            // directly here.
            status = getArguments().getString("status");
            initView();
            initRefresh();
            loadData();
            getActivity().registerReceiver(br, new IntentFilter("evaluate_success_return"));
        } else {
            // The cached root is detached from its previous container because a View can have only
            // one parent.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }


    /**
     * After an evaluation elsewhere, reloads from page 1 so the rated order's state and link are
     * rebuilt.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The page is reset and rows removed before loading, because handler appends rows and
            // never clears them.
            page = 1;
            llOrderList.removeAllViews();
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(br);
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.order_pcfContent);
        llOrderList = (LinearLayout) root.findViewById(R.id.returnOrder_llOrderList);
        llOrderList.removeAllViews();
    }

    /**
     * Refresh is allowed only when the content can be pulled down; it then waits one second,
     * restarts from page 1 with an empty list, and closes the header right after loadData returns.
     */
    private void initRefresh() {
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
                        page = 1;
                        llOrderList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData() {
        Log.e("gc55", "page=" + page + "&grade_id=1" + "&status=" + status);
        // Parameters are joined as a plain form string in a fixed order; the reply is delivered to
        // handler.
        post("page=" + page + "&grade_id=1" + "&status=" + status + "&token=" + Global.token, "/public/index.php/wap/apppassport-orderlist", handler);
    }

    /**
     * Turns an order-list reply into rows; a FAIL reply shows its text as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops responses that arrive after the fragment has detached or the host activity has
            // started finishing, so no views are built or toasts shown for a closing screen.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc53", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without a "list" key adds nothing and leaves the existing rows as
                    // they are.
                    if (map.containsKey("list")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("list").toString());
                        for (int i = 0; i < list.size(); i++) {
                            View view = View.inflate(getContext(), R.layout.layout_order_return_item, null);
                            TextView tvOrderNum = (TextView) view.findViewById(R.id.returnItem_tvOrderNum);
                            TextView tvTime = (TextView) view.findViewById(R.id.returnItem_tvTime);
                            TextView tvName = (TextView) view.findViewById(R.id.returnItem_tvName);
                            TextView tvState = (TextView) view.findViewById(R.id.returnItem_tvState);
                            TextView tvScore = (TextView) view.findViewById(R.id.returnItem_tvScore);
                            TextView tvEvaluate = (TextView) view.findViewById(R.id.returnItem_tvEvaluate);
                            // The order id is stored as a tag both on the row, for the detail
                            // screen, and on the evaluate link; a row without "tid" has no click
                            // action.
                            if (list.get(i).containsKey("tid")) {
                                tvEvaluate.setTag(list.get(i).get("tid").toString());
                                tvOrderNum.setText("订单号：" + list.get(i).get("tid").toString());
                                view.setTag(list.get(i).get("tid").toString());
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), ReturnOrderDetailActivity.class);
                                        intent.putExtra("tid", v.getTag().toString());
                                        startActivity(intent);
                                    }
                                });
                            }
                            if (list.get(i).containsKey("created_time")) {
                                tvTime.setText(list.get(i).get("created_time").toString());
                            }
                            // The name line needs all three keys; for cat "A", weight "5" and
                            // cat_name "B" it reads 【A】5公斤B.
                            if (list.get(i).containsKey("cat_name") && list.get(i).containsKey("cat") && list.get(i).containsKey("weight")) {
                                tvName.setText("【" + list.get(i).get("cat").toString() + "】" + list.get(i).get("weight").toString() + "公斤" + list.get(i).get("cat_name").toString());
                            }
                            // Status "1" and "2" show expected points, "3" shows the actual points
                            // and may offer evaluation, "4" marks both fields voided; any other
                            // value leaves the layout's default texts.
                            if (list.get(i).containsKey("status")) {
                                switch (list.get(i).get("status").toString()) {
                                    case "1":
                                        if (list.get(i).containsKey("point")) {
                                            tvScore.setText("预计获得" + list.get(i).get("point").toString() + "积分");
                                        }
                                        tvState.setText("待回收");
                                        break;
                                    case "2":
                                        if (list.get(i).containsKey("point")) {
                                            tvScore.setText("预计获得" + list.get(i).get("point").toString() + "积分");
                                        }
                                        tvState.setText("待确认");
                                        break;
                                    case "3":
                                        tvState.setText("已完成");
                                        // The listener is attached for every finished order, but
                                        // the link is made visible only when "num" equals "0".
                                        tvEvaluate.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.putExtra("tid", tvEvaluate.getTag().toString())
                                                        .putExtra("type", "1")
                                                        .setClass(getContext(), EvaluateActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                        // A finished order with "num" of "0" shows the evaluate
                                        // link and its state text is replaced.
                                        if (list.get(i).containsKey("num")) {
                                            if (list.get(i).get("num").toString().equals("0")) {
                                                tvEvaluate.setVisibility(View.VISIBLE);
                                                tvState.setText("待评价");
                                            }
                                        }
                                        if (list.get(i).containsKey("actual_point")) {
                                            tvScore.setText("获得" + list.get(i).get("actual_point").toString() + "积分");
                                        }
                                        break;
                                    case "4":
                                        tvState.setText("已作废");
                                        tvScore.setText("已作废");
                                        break;
                                }
                            }
                            // Rows are appended in reply order after any already present, so later
                            // pages extend the list.
                            llOrderList.addView(view);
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
