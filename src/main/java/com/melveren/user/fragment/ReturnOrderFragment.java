/*
 * Shows the user's orders for one status as a pull-to-refresh list of inflated item views. The
 * view is built once, then a form request goes out, and the Handler turns each JSON reply into
 * rows appended to the list container; failures become a toast. Pull-to-refresh and an
 * "evaluate_success_return" broadcast both follow the same reset path: page back to 1, clear the
 * rows, request again. Each row keeps its order id as a view tag, which its click listeners read
 * to open the detail or evaluation screen.
 */
package com.melveren.user.fragment;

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

import com.melveren.user.Constants;
import com.melveren.user.EvaluateActivity;
import com.melveren.user.Global;
import com.melveren.user.R;
import com.melveren.user.ReturnOrderDetailActivity;
import com.melveren.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class ReturnOrderFragment extends BaseFragment {

    /**
     * Inflated layout cached across onCreateView calls, so the list setup, refresh setup, first
     * load and receiver registration happen only the first time.
     */
    private View root;

    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llOrderList;

    /**
     * Status filter sent with each request; the empty default is replaced from the fragment
     * arguments in onCreateView.
     */
    private String status="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (root == null) {
            root = inflater.inflate(R.layout.fragment_order_return, container, false);
            // Requires arguments to be set; a missing "status" key yields null, which the request
            // string then carries as the text "null".
            status=getArguments().getString("status");
            initView();
            initRefresh();
            loadData();
            // Registered only on first creation and unregistered in onDestroy, so each fragment
            // instance has one registration matched by one unregistration.
            getActivity().registerReceiver(br, new IntentFilter("evaluate_success_return"));

        } else {
            // On reuse the cached view may still be attached to its previous parent; removing it
            // first avoids the exception Android throws when a view that already has a parent is
            // added again.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null)
                parent.removeView(root);
        }
        return root;
    }

    private void initView() {
        pcfContent=root.findViewById(R.id.order_pcfContent);
        llOrderList=root.findViewById(R.id.returnOrder_llOrderList);
        // Starts empty so that every row comes from a response.
        llOrderList.removeAllViews();
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After a one-second delay the list is reset and reloaded; refreshComplete runs
                // right after the request is issued, so the header hides before the reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page=1;
                        llOrderList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Sends the page, a fixed grade_id of 1, the status and the global token as a form body; the
     * reply reaches handler, where SUCCESS carries JSON text and FAIL a message. Example: page 1
     * and status "3" give page=1&grade_id=1&status=3&token= followed by the token.
     */
    private void loadData(){
        Log.e("gc55","page="+page+"&grade_id=1&status="+status);
        post("page="+page+"&grade_id=1&status="+status +"&token="+ Global.token,
                "/public/index.php/wap/apppassport-orderlist",handler);
    }

    /**
     * Runs the same reset and reload as pull-to-refresh whenever an "evaluate_success_return"
     * broadcast reaches the activity.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            page=1;
            llOrderList.removeAllViews();
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made when the view was first created.
        getActivity().unregisterReceiver(br);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies can arrive after the fragment has left its activity; dropping them then
            // avoids using a missing context to inflate rows or show toasts.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc53",msg.obj.toString());
                    Map<?,?> map= JsonUtil.Json2Map(msg.obj.toString());
                    // Without a "list" key nothing is added, so after a reset the list stays
                    // empty.
                    if(map.containsKey("list")){
                        List<Map<String, Object>> list=JsonUtil.GetMapList(map.get("list").toString());
                        View child;
                        TextView tvOrderNum,tvTime,tvName,tvState,tvScore;
                        // Rows are only appended, so callers clear llOrderList first when starting
                        // over.
                        for(int i=0;i<list.size();i++){
                            child=View.inflate(getContext(),R.layout.layout_order_return_item,null);
                            tvOrderNum=child.findViewById(R.id.returnItem_tvOrderNum);
                            tvTime=child.findViewById(R.id.returnItem_tvTime);
                            tvName=child.findViewById(R.id.returnItem_tvName);
                            tvState=child.findViewById(R.id.returnItem_tvState);
                            tvScore=child.findViewById(R.id.returnItem_tvScore);
                            final TextView tvEvaluate=child.findViewById(R.id.returnItem_tvEvaluate);
                            // The order id is stored as a tag on both the row and the evaluate
                            // button, so each listener reads its own row's id at click time
                            // instead of depending on the loop index.
                            if(list.get(i).containsKey("tid")){
                                tvEvaluate.setTag(list.get(i).get("tid").toString());
                                tvOrderNum.setText("订单号："+list.get(i).get("tid").toString());
                                child.setTag(list.get(i).get("tid").toString());
                                child.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent ir=new Intent();
                                        ir.setClass(getContext(),ReturnOrderDetailActivity.class);
                                        ir.putExtra("tid",v.getTag().toString());
                                        startActivity(ir);
                                    }
                                });
                            }
                            if(list.get(i).containsKey("created_time")){
                                tvTime.setText(list.get(i).get("created_time").toString());
                            }
                            // The name line needs all three keys; for example cat "A", weight "5"
                            // and cat_name "paper" give 【A】5公斤paper.
                            if(list.get(i).containsKey("cat_name")&&
                                    list.get(i).containsKey("cat")&&
                                    list.get(i).containsKey("weight")){
                                tvName.setText("【"+list.get(i).get("cat").toString()+"】"+
                                        list.get(i).get("weight").toString()+"公斤"+
                                        list.get(i).get("cat_name").toString());
                            }
                            if(list.get(i).containsKey("status")){
                                // Status codes map to labels: 1 awaiting pickup and 2 awaiting
                                // confirmation, both with expected points; 3 completed with actual
                                // points; 4 voided. Any other value leaves state and score as the
                                // layout set them.
                                switch (list.get(i).get("status").toString()){
                                    case "1":
                                        if(list.get(i).containsKey("point")){
                                            tvScore.setText("预计获得"+list.get(i).get("point").toString()+"积分");
                                        }
                                        tvState.setText("待回收");
                                        break;
                                    case "2":
                                        if(list.get(i).containsKey("point")){
                                            tvScore.setText("预计获得"+list.get(i).get("point").toString()+"积分");
                                        }
                                        tvState.setText("待确认");
                                        break;
                                    case "3":
                                        tvState.setText("已完成");
                                        // Opens the evaluation screen with the row's id and type
                                        // "1"; this is the only place the button is given a
                                        // listener.
                                        tvEvaluate.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent ir=new Intent();
                                                ir.putExtra("tid",tvEvaluate.getTag().toString()).putExtra("type","1").setClass(getContext(),EvaluateActivity.class);
                                                startActivity(ir);
                                            }
                                        });
                                        if(list.get(i).containsKey("num")){
                                            // A num of "0" reveals the evaluate button and
                                            // relabels the completed order as awaiting evaluation.
                                            if(list.get(i).get("num").toString().equals("0")){
                                                tvEvaluate.setVisibility(View.VISIBLE);
                                                tvState.setText("待评价");
                                            }
                                        }
                                        if(list.get(i).containsKey("actual_point")){
                                            tvScore.setText("获得"+list.get(i).get("actual_point").toString()+"积分");
                                        }
                                        break;
                                    case "4":
                                        tvState.setText("已作废");
                                        tvScore.setText("已作废");
                                        break;
                                }
                            }
                            llOrderList.addView(child);
                        }
                    }
                    break;
                case Constants.FAIL:
                    // For FAIL, obj holds the text to show, displayed as-is.
                    Toast.makeText(getContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

}
