/*
 * Shows the user's addresses as inflated rows and lets the user add, edit or delete them, or pick
 * one when comeType is "1". loadData clears the rows and posts the list request; handler builds
 * one row per entry in the response's addrlist. The edit button opens AddressAddActivity with that
 * entry's JSON. The delete button asks for confirmation before posting the delete, and delHandler
 * then reloads the list. A receiver registered in onCreate and removed in onDestroy reloads the
 * list whenever REFRESH_ADDRESS_LIST is broadcast, which AddressAddActivity sends after a save.
 */
package com.melveren.user;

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

import com.melveren.user.dialog.ConfirmDialog;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.version.Callback;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 地址列表
 */
public class AddressListActivity extends BaseActivity implements View.OnClickListener{
    private LinearLayout llList;
    private TextView tvAdd;
    /**
     * Address id passed in by the caller; after a delete succeeds it is compared with the deleted
     * id to decide whether to broadcast POINTS_ADDR_DEL.
     */
    private String addr_id = "";
    /**
     * When this is "1", tapping a row returns that address to the caller instead of only showing
     * it.
     */
    private String comeType = "";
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

        // Registered after the first load request; onDestroy unregisters it, and the two calls
        // must stay paired.
        registerReceiver(br,new IntentFilter(Action.REFRESH_ADDRESS_LIST));
    }
    private void initView(){
        tvAdd = (TextView) findViewById(R.id.addressList_tvAdd);
        llList = (LinearLayout) findViewById(R.id.addressList_llList);

    }

    private void initListener(){
        tvAdd.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addressList_tvAdd:
                Intent intent = new Intent();
                intent.setClass(this, AddressAddActivity.class);
                // No 'data' extra is passed, so AddressAddActivity opens in add mode with an empty
                // addr_id.
                startActivity(intent);
        }
    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the inherited page value before clearing the rows and reloading, the same
            // steps that delHandler takes.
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
    private  void loadData(){
            // Rows are removed when the request is sent, and handler then appends the fresh rows.
            llList.removeAllViews();
        post("token="+ Global.token
                ,"/public/index.php/wap/apppassport-addrlists",handler);
    }
    /**
     * Id from the most recent onDel call; it is set before the dialog is shown, even if the user
     * then cancels, and delHandler reads it.
     */
    private String point_id = "";
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc76",msg.obj.toString());
                    // A response without addrlist adds no rows, which leaves the list empty
                    // because loadData already cleared it.
                    final Map data = JsonUtil.Json2Map(msg.obj.toString());
                    if(data.containsKey("addrlist")) {
                        List<Map<String,Object>> list = JsonUtil.GetMapList(data.get("addrlist").toString());
                        for(int i = 0;i<list.size();i++) {
                            final Map item = list.get(i);
                            View itemView = View.inflate(AddressListActivity.this, R.layout.layout_address_list_item,null);
                            TextView tvUserName = itemView.findViewById(R.id.addressItem_tvUserName);
                            TextView tvPhone = itemView.findViewById(R.id.addressItem_tvPhone);
                            TextView tvAddress =  itemView.findViewById(R.id.addressItem_tvAddress);
                            ImageView imgWrite = itemView.findViewById(R.id.addressAdd_imgWrite);
                            ImageView imgDel = itemView.findViewById(R.id.addressAdd_imgDel);
                            // The edit button's tag is entry i of a second parse of addrlist, kept
                            // as a JSON string, so it must line up by index with list;
                            // AddressAddActivity parses it back in initData.
                            imgWrite.setTag(JsonUtil.getList(data.get("addrlist").toString()).get(i));
                            if(item.containsKey("area") && item.containsKey("addr")) {
                                tvAddress.setText(item.get("area").toString() + item.get("addr").toString());
                            }
                            if(item.containsKey("mobile")) {
                                tvPhone.setText(item.get("mobile").toString());
                            }
                            if(item.containsKey("name")) {
                                tvUserName.setText(item.get("name").toString());
                            }
                            if(item.containsKey("addr_id")){
                                // The row's tag holds addr_id, which both buttons check before
                                // acting.
                                itemView.setTag(item.get("addr_id").toString());
                            }
                            imgWrite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (itemView.getTag().toString().equals("")) {
                                        Toast.makeText(AddressListActivity.this, "缺少必要参数", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(AddressListActivity.this, AddressAddActivity.class);
                                        intent.putExtra("data", imgWrite.getTag().toString());
                                        startActivity(intent);
                                    }
                                }
                            });
                            imgDel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (itemView.getTag().toString().equals("")) {
                                        Toast.makeText(AddressListActivity.this, "缺少必要参数", Toast.LENGTH_SHORT).show();
                                    } else {
                                        onDel(itemView.getTag().toString());
                                    }
                                }
                            });
                            // In pick mode the tapped entry's map is returned under "data" with
                            // result code 2; the cast needs that map to be Serializable, or a
                            // ClassCastException is thrown.
                            if(comeType.equals("1")) {
                                itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setResult(2, new Intent().putExtra("data",(Serializable) item));
                                        finish();
                                    }
                                });
                            }
                            llList.addView(itemView);
                        }
                    }


                    break;
                case Constants.FAIL:
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * The parameter addr_id shadows the field, so point_id gets the row's id while the field keeps
     * the caller's id.
     */
    private void onDel(final String addr_id){
            point_id = addr_id;
            // The callback runs only when the user confirms, and because the dialog is not
            // cancelable, back press cannot dismiss it.
            ConfirmDialog confirmDialog = new ConfirmDialog(this, new Callback() {
                @Override
                public void callback() {
                    post("addr_id=" + addr_id
                    +"&token=" + Global.token,"/public/index.php/wap/delete-addrlist",
                            delHandler);
                }
            });
            confirmDialog.setContext("确定要删除?");
            confirmDialog.setCancelable(false);
            confirmDialog.show();

    }
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc145",msg.obj.toString());
                    // Example: opened with addr_id "7", deleting row "7" sends POINTS_ADDR_DEL,
                    // while deleting row "8" only reloads.
                    if(point_id.equals(addr_id)) {
                        sendBroadcast(new Intent(Action.POINTS_ADDR_DEL));
                    }
                    // The list is rebuilt from the server after each delete rather than by
                    // removing a single row.
                    page = 1;
                    llList.removeAllViews();
                    loadData();
                    break;
                case Constants.FAIL:
                    // On failure the rows are left as they were.
                    Toast.makeText(AddressListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
