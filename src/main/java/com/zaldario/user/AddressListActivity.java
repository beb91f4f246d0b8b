/*
 * Loads the user's saved addresses from the server and builds one row view per address in a
 * LinearLayout. From each row the user can open AddressAddActivity to edit it or confirm a delete.
 * When the screen is started with comeType "1", tapping a row returns that address to the caller
 * and finishes. The list reloads on start, on a REFRESH_ADDRESS_LIST broadcast and after a
 * successful delete, and each reload first clears the old rows. Deleting the address whose id
 * matches the caller's addr_id also broadcasts POINTS_ADDR_DEL.
 */
package com.zaldario.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.dialog.ConfirmDialog;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.version.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * AddressListActivity
 * 收货地址列表Activity
 */
public class AddressListActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAdd; // 添加地址
    private LinearLayout llList; // 地址列表
    private String addr_id = ""; // 积分页面传过来的addr_id 如果相同 删除后需要通知积分页面
    private String comeType= ""; // 列表的进入方式
    private String point_id = ""; // 待删除的地址ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_list);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent.hasExtra("addr_id")) {
            addr_id = intent.getStringExtra("addr_id");
        }
        if(intent.hasExtra("comeType")) {
            comeType = intent.getStringExtra("comeType");
        }

        initView();
        initListener();
        loadData();
        // Registered after the first load and unregistered in onDestroy, so saves made in
        // AddressAddActivity reach this list while it exists.
        registerReceiver(br,new IntentFilter(Action.REFRESH_ADDRESS_LIST));
    }

    /**
     * 地址更新后刷新数据
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The request sends no page number, so every refresh fetches and rebuilds the whole
            // list.
            page = 1;
            llList.removeAllViews();
            loadData();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }
    /**
     * 初始化View
     */
    private void initView() {
        tvAdd = (TextView) findViewById(R.id.addressList_tvAdd);
        llList = (LinearLayout) findViewById(R.id.addressList_llList);
    }

    /**
     * 设置事件监听
     */
    private void initListener() {
        tvAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addressList_tvAdd:
                Intent intent = new Intent();
                intent.setClass(this,AddressAddActivity.class);
                // No result is requested here; a new address comes back through the
                // REFRESH_ADDRESS_LIST broadcast that br handles.
                startActivity(intent);
                break;
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Clearing first means each reload replaces the rows instead of adding to them.
        llList.removeAllViews(); // 将LinearLayout的item全部先删除
        post("token=" + Global.token,"/public/index.php/wap/apppassport-addrlists",handler);
    }
    /**
     * 负责加载页面上条目
     */
    @SuppressWarnings("unchecked")
    Handler handler = new Handler(){
        // Builds the rows on the main thread from the reply's addrlist array. A reply without
        // addrlist leaves the list empty, and FAIL shows the server or network message.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc76",msg.obj.toString());
                    Map<String,Object> data = JsonUtil.Json2Map(msg.obj.toString());
                    if(data.containsKey("addrlist")) {
                        // list holds the parsed maps used for display. The same index into
                        // JsonUtil.getList over the same addrlist text gives that element's JSON
                        // string.
                        List<Map<String,Object>> list = JsonUtil.GetMapList(data.get("addrlist").toString());
                        for(int i=0;i<list.size();i++) {
                            final Map<String,Object> map = list.get(i);
                            final View view = View.inflate(AddressListActivity.this,R.layout.layout_address_list_item,null);
                            TextView tvUserName = (TextView) view.findViewById(R.id.addressItem_tvUserName);
                            TextView tvPhone = (TextView) view.findViewById(R.id.addressItem_tvPhone);
                            TextView tvAddress = (TextView) view.findViewById(R.id.addressItem_tvAddress);
                            final ImageView imgWrite = (ImageView) view.findViewById(R.id.addressAdd_imgWrite);
                            final ImageView imgDel = (ImageView) view.findViewById(R.id.addressAdd_imgDel);
                            // The edit button carries the row's raw JSON, which AddressAddActivity
                            // receives as "data" and parses in initData.
                            imgWrite.setTag(JsonUtil.getList(data.get("addrlist").toString()).get(i));
                            if(map.containsKey("area") && map.containsKey("addr")) {
                                tvAddress.setText(map.get("area").toString() + map.get("addr").toString());
                            }
                            if(map.containsKey("mobile")) {
                                tvPhone.setText(map.get("mobile").toString());
                            }
                            if(map.containsKey("name")) {
                                tvUserName.setText(map.get("name").toString());
                            }
                            if(map.containsKey("addr_id")) {
                                // The row's tag holds its addr_id, and both buttons read it to
                                // decide whether the row can be edited or deleted.
                                view.setTag(map.get("addr_id").toString());
                            }
                            imgWrite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(view.getTag().toString().equals("")) {
                                        Toast.makeText(AddressListActivity.this,"缺少必要参数",Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(AddressListActivity.this,AddressAddActivity.class);
                                        intent.putExtra("data",imgWrite.getTag().toString());
                                        startActivity(intent);
                                    }
                                }
                            });
                            imgDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(view.getTag().toString().equals("")) {
                                        Toast.makeText(AddressListActivity.this,"缺少必要参数",Toast.LENGTH_SHORT).show();
                                    } else {
                                        onDel(view.getTag().toString());
                                    }
                                }
                            });
                            // Any other comeType leaves the row body unclickable, so only its two
                            // buttons respond.
                            if(comeType.equals("1")) {
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Result code 2 carries the row's map in the "data" extra.
                                        // The cast needs the map from JsonUtil to be Serializable
                                        // at runtime, or a ClassCastException is thrown.
                                        setResult(2,new Intent().putExtra("data",(Serializable) map));
                                        finish();
                                    }
                                });
                            }
                            llList.addView(view);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(AddressListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * 删除地址后刷新列表
     */
    Handler delHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc145",msg.obj.toString());
                    // onDel set point_id before the request, so it names the address just deleted.
                    // Example: opened with addr_id "7", deleting the row tagged "7" sends
                    // POINTS_ADDR_DEL, while deleting "8" does not.
                    if(point_id.equals(addr_id)) {
                        sendBroadcast(new Intent(Action.POINTS_ADDR_DEL));
                    }
                    page = 1;
                    llList.removeAllViews();
                    loadData();
                    break;
                case Constants.FAIL:
                    Toast.makeText(AddressListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * The parameter shadows the addr_id field. point_id keeps the id for delHandler, and the
     * delete request is sent only from the dialog's confirm callback.
     */
    private void onDel(final String addr_id) {
        point_id = addr_id;
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
            @Override
            public void callback() {
                post("addr_id=" + addr_id + "&token=" + Global.token,"/public/index.php/wap/delete-addrlist",delHandler);

            }
        });
        confirmDialog.setContext("确定要删除?");
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }
}
