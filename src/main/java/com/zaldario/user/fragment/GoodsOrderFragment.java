/*
 * Lists the user's points-goods orders for one status, which arrives as the "status" argument.
 * Each loadData call posts status, token and page to the goods-orderlist endpoint. The handler
 * inflates one row for each entry in the reply's "order" array and appends it to llOrderList, so
 * anything that reloads must first clear the rows and set page to 1. Pull-to-refresh and the
 * "get_confirm" and "evaluate_success_goods" broadcasts each perform that reset. Tapping a row
 * opens the order detail screen with that order's tid.
 */
package com.zaldario.user.fragment;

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

import com.zaldario.user.Constants;
import com.zaldario.user.Global;
import com.zaldario.user.GoodsOrderDetailAvtivity;
import com.zaldario.user.R;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

//积分商品订单
public class GoodsOrderFragment extends BaseFragment {
    /**
     * Cached view tree; it is built once and reused by later onCreateView calls.
     */
    private View root;


    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llOrderList;

    /**
     * Order status sent with every request; it stays empty when the fragment was created without
     * arguments.
     */
    private String status = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments, the first page load, pull-to-refresh and the broadcast receivers are all set
        // up only on the first call, so reusing the cached view does not load or register again.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_points_goods_order, container, false);

            //获取传递的参数值
            Bundle bundle = getArguments();
            if (bundle != null) {
                status = bundle.getString("status");
            }
            initView();
            loadData();
            initRefresh();
            //订单状态变化时刷新列表
            getActivity().registerReceiver(br, new IntentFilter("get_confirm"));
            getActivity().registerReceiver(br, new IntentFilter("evaluate_success_goods"));
        } else {
            ViewGroup viewGroup = (ViewGroup) root.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(root);
            }
        }

        return root;
    }

    //定义动作接收器
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The handler only appends rows, so the list is cleared and the page reset before
            // reloading; otherwise the fresh orders would follow the old ones.
            page = 1;
            llOrderList.removeAllViews();
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration on the first onCreateView, so broadcasts that arrive
        // while the cached view is detached still reload it.
        getActivity().unregisterReceiver(br);
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.goodsOrder_pcfContent);
        llOrderList = (LinearLayout) root.findViewById(R.id.pointsOrder_llOrderList);

        // Starts with an empty list, so the first reply is the only content.
        llOrderList.removeAllViews();
    }

    //订单列表数据处理
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A reply can arrive after the fragment has detached; getContext() would then be null,
            // so the message is dropped instead of inflating rows.
            if (getActivity() == null) {
                return;
            }

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc117", msg.obj.toString());
                    //转化  Json字符串转成Map对象

                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without an "order" key adds nothing, and the list stays as it was
                    // cleared before the request.
                    if (map.containsKey("order")) {
                        List<Map<String, Object>> orderList = JsonUtil.GetMapList(map.get("order").toString());
                        for (int i = 0; i < orderList.size(); i++) {
                            final Map order = orderList.get(i);
                            //动态布局添加组件
                            final View item = View.inflate(getContext(), R.layout.layout_goods_order_item, null);
                            //各个组件
                            TextView tvOrderNumber = (TextView) item.findViewById(R.id.goodsOrder_tvOrderNumber);
                            TextView tvTime = (TextView) item.findViewById(R.id.goodsOrder_tvTime);
                            ImageView imgGoods = (ImageView) item.findViewById(R.id.goodsOrder_imgGoods);
                            TextView tvGoodsName = (TextView) item.findViewById(R.id.goodsOrder_tvGoodsName);
                            TextView tvAttr = (TextView) item.findViewById(R.id.goodsOrder_tvAttr);
                            TextView tvNum = (TextView) item.findViewById(R.id.goodsOrder_tvNum);
                            TextView tvOrderScore = (TextView) item.findViewById(R.id.goodsOrder_tvOrderScore);
                            TextView tvState = (TextView) item.findViewById(R.id.goodsOrder_tvState);
                            TextView tvGoodsScore = (TextView) item.findViewById(R.id.goodsOrder_tvGoodsScore);//积分

                            // Name and attributes are blanked first, so an order that lacks those
                            // keys shows empty text instead of whatever the layout holds.
                            tvGoodsName.setText("");
                            tvAttr.setText("");
                            //赋值
                            if (order.containsKey("created_time")) {
                                tvTime.setText(order.get("created_time").toString());
                            }
                            // The image is scaled to fit the view and cropped, and decoded as
                            // RGB_565, which uses 2 bytes per pixel instead of 4; the default
                            // image shows until the load finishes.
                            if (order.containsKey("image_default_id")) {
                                Picasso.with(getContext()).load(ImageUtil.initUrl(order.get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGoods);
                            }
                            if (order.containsKey("trade_title")) {
                                tvGoodsName.setText(order.get("trade_title").toString());
                            }
                            if (order.containsKey("spec_nature_info")) {
                                tvAttr.setText(order.get("spec_nature_info").toString());
                            }
                            if (order.containsKey("itemnum")) {
                                tvNum.setText("共" + order.get("itemnum").toString() + "件商品  合计: ");
                            }
                            // The same point fee fills both the order total and the goods score
                            // line.
                            if (order.containsKey("consume_point_fee")) {
                                tvOrderScore.setText(order.get("consume_point_fee").toString() + "积分");
                                tvGoodsScore.setText(order.get("consume_point_fee").toString() + "积分");
                            }
                            if (order.containsKey("status_name")) {
                                tvState.setText(order.get("status_name").toString());
                            }
                            if (order.containsKey("status")) {
                            }
                            // The tid is stored as the row's tag, and the click listener below
                            // reads it back to pass to the detail screen.
                            if (order.containsKey("tid")) {
                                tvOrderNumber.setText("订单编号：" + order.get("tid").toString());
                                item.setTag(order.get("tid").toString());
                            }
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), GoodsOrderDetailAvtivity.class);
                                    intent.putExtra("tid", item.getTag().toString());
                                    startActivity(intent);
                                }
                            });

                            llOrderList.addView(item);
                        }
                    }

                    break;
                // Shows either the server's message or the fallback text that post() put in
                // msg.obj.
                case Constants.FAIL:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    private void initRefresh() {
        // A pull starts a refresh only when the content is scrolled to its top.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload starts 1000 ms after the pull. refreshComplete is called as soon as
                // loadData has started the request, because loadData returns at once and the rows
                // arrive later through the handler.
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

        // With status "1", token "abc" and page 1, the plain parameters are
        // "status=1&token=abc&page=1"; post() then adds ip_address and encrypts the string.
        post("status=" + status + "&token=" + Global.token + "&page=" + page, "/public/index.php/wap/goods-orderlist", handler);

    }
}
