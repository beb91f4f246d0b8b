/*
 * Lists goods orders for one status, read from the arguments Bundle under the key status, inside a
 * pull-to-refresh container. The view is built once. onCreateView reads the status, binds views,
 * requests the first page through post, wires the refresh, and registers br for the get_confirm
 * and evaluate_success_goods broadcasts. A refresh or either broadcast resets page to 1, clears
 * llOrderList and requests again. handler then inflates one row per order into llOrderList, and
 * each row opens GoodsOrderDetailAvtivity with that order's tid. br stays registered until
 * onDestroy.
 */
package com.melveren.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.Constants;
import com.melveren.user.Global;
import com.melveren.user.GoodsOrderDetailAvtivity;
import com.melveren.user.R;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class GoodsOrderFragment extends BaseFragment {

    private View root;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llOrderList;

    /**
     * Sent as the status query value. It stays empty when the fragment has no arguments. A Bundle
     * without the key sets it to null, and string concatenation then sends the text null.
     */
    private String status = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (root == null){
            root = inflater.inflate(R.layout.fragment_points_goods_order, container, false);

            Bundle bundle = getArguments();
            if (bundle != null){
                status = bundle.getString("status");
            }

            initView();
            // post returns at once, and the reply reaches handler on the UI thread only after
            // onCreateView has finished.
            loadData();
            initRefresh();

            // Both actions go to the same receiver, so either one causes the same full reload of
            // page 1.
            getActivity().registerReceiver(br, new IntentFilter("get_confirm"));
            getActivity().registerReceiver(br, new IntentFilter("evaluate_success_goods"));
        }else{
            ViewGroup p = (ViewGroup) root.getParent();
            if (p != null){
                p.removeView(root);
            }
        }

        return root;
    }

    private void initView(){

        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.goodsOrder_pcfContent);
        llOrderList = (LinearLayout) root.findViewById(R.id.pointsOrder_llOrderList);

        // The list starts empty, so only rows appended by handler are shown.
        llOrderList.removeAllViews();
    }

    private void initRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload runs 1000 ms after the pull on the UI thread. refreshComplete hides
                // the header right after the request is sent, not when its reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        // handler appends rows rather than replacing them. The old rows must be
                        // cleared before page 1 is requested again, or every order would appear
                        // twice.
                        llOrderList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }



    /**
     * Fires for the get_confirm and evaluate_success_goods broadcasts registered in onCreateView.
     * It reloads the list from page 1 and uses the current status.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            page =1 ;
            llOrderList.removeAllViews();
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is still attached in onDestroy, so getActivity() can reach the activity the
        // receiver was registered on. Registration and removal must use that same activity.
        getActivity().unregisterReceiver(br);
    }

    private void loadData(){
        Log.e("gc60", "status=" + status + "&page=" +page);
        // The query carries status, token and page. For example, an empty status, token abc and
        // page 2 give status=&token=abc&page=2. The log line above leaves the token out.
        post("status=" + status + "&token=" + Global.token + "&page=" +page, "/public/index.php/wap/goods-orderlist", handler);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, and it handles each Message
     * that post sends for this fragment. The getActivity check drops replies that arrive after the
     * fragment has been detached, before any view or Context is used.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (getActivity() == null){
                return;
            }

            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc117", msg.obj.toString());

                    // msg.obj holds the server's message field as a JSON string. Each entry of its
                    // order array becomes one row appended after the existing rows, so a reply
                    // without order adds nothing.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    if (map.containsKey("order")){
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("order").toString());

                        for (int i = 0; i < list.size(); i++) {
                            final Map<String, Object> order = list.get(i);
                            final View itemView = View.inflate(getContext(), R.layout.layout_goods_order_item, null);

                            TextView tvOrderNumber = (TextView) itemView.findViewById(R.id.goodsOrder_tvOrderNumber);
                            TextView tvTime = (TextView) itemView.findViewById(R.id.goodsOrder_tvTime);
                            ImageView imgGoods = (ImageView) itemView.findViewById(R.id.goodsOrder_imgGoods);
                            TextView tvGoodsName = (TextView) itemView.findViewById(R.id.goodsOrder_tvGoodsName);
                            TextView tvAttr = (TextView) itemView.findViewById(R.id.goodsOrder_tvAttr);
                            TextView tvNum = (TextView) itemView.findViewById(R.id.goodsOrder_tvNum);
                            TextView tvOrderScore = (TextView) itemView.findViewById(R.id.goodsOrder_tvOrderScore);
                            TextView tvState = (TextView) itemView.findViewById(R.id.goodsOrder_tvState);
                            TextView tvGoodsScore = (TextView) itemView.findViewById(R.id.goodsOrder_tvGoodsScore);

                            // Name and spec text are blanked first, so an order without those keys
                            // shows empty text rather than whatever the layout sets.
                            tvGoodsName.setText("");
                            tvAttr.setText("");

                            if (order.containsKey("created_time")){
                                tvTime.setText(order.get("created_time").toString());
                            }

                            if (order.containsKey("image_default_id")){
                                Picasso.with(getContext()).load(ImageUtil.initUrl(order.get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGoods);
                            }

                            if (order.containsKey("trade_title")){
                                tvGoodsName.setText(order.get("trade_title").toString());
                            }

                            if (order.containsKey("spec_nature_info")){
                                tvAttr.setText(order.get("spec_nature_info").toString());
                            }

                            if (order.containsKey("itemnum")){
                                // itemnum is inserted into a fixed label. For example, 3 becomes
                                // 共3件商品  合计: .
                                tvNum.setText("共"+order.get("itemnum").toString()+"件商品  合计: ");
                            }

                            if (order.containsKey("consume_point_fee")){
                                // The same consume_point_fee value fills both the order total and
                                // the per-item score, each followed by the same suffix.
                                tvOrderScore.setText(order.get("consume_point_fee").toString() + "积分");

                                tvGoodsScore.setText(order.get("consume_point_fee").toString() + "积分");
                            }

                            if (order.containsKey("status_name")){
                                tvState.setText(order.get("status_name").toString());
                            }

                            if (order.containsKey("status")){
                            }

                            if (order.containsKey("tid")){
                                tvOrderNumber.setText("订单编号：" + order.get("tid").toString());
                                // The click listener below reads the order number back from this
                                // tag rather than from order.
                                itemView.setTag(order.get("tid").toString());
                            }

                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), GoodsOrderDetailAvtivity.class);
                                    intent.putExtra("tid", itemView.getTag().toString());
                                    startActivity(intent);
                                }
                            });

                            llOrderList.addView(itemView);
                        }

                    }

                    break;
                case Constants.FAIL:
                    // Shows the text that post prepared. A NEEDBINDADDRESS reply matches neither
                    // case, so it changes nothing on screen.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
