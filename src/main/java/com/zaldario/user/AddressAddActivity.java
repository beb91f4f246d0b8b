/*
 * Lets the user add or edit one delivery address and save it to the server. A "data" extra holding
 * an address as JSON switches the screen to edit mode, and initData copies its fields and addr_id
 * into the form. The area comes from AddressPickTask, whose callback stores both the readable name
 * and a comma-joined id string. onSubmit checks the fields and posts them through
 * BaseActivity.post, and handler broadcasts REFRESH_ADDRESS_LIST and closes the screen on success.
 */
package com.zaldario.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

import com.melveren.user.picker.AddressPickTask;
import com.melveren.user.util.JsonUtil;

import java.util.Map;

/**
 * AddressAddActivity
 * 收货地址操作Activity
 */
public class AddressAddActivity extends BaseActivity implements View.OnClickListener{

    private EditText etUserName; // 收货人姓名
    private EditText etPhone; // 联系电话
    private TextView tvArea; // 地区选择
    private LinearLayout llArea; // 地区选择器
    private EditText etDetail; // 详细地址
    private TextView tvConfirm; // 提交地址
    private String dataJson = ""; // 传过来的对象
    private String addr_id = ""; // 地址ID
    private String region_id = ""; // 地区ID 格式1,2,3
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which finds the title bar views with findViewById; with
        // no layout set yet they would be null.
        setContentView(R.layout.activity_address_add);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent.hasExtra("data")) {
            dataJson = intent.getStringExtra("data");
            // super.onCreate has already set the title from getTitle(), so this replaces it only
            // when editing.
            tvTitle.setText("修改地址");
        }
        // Order matters because initData writes into the views that initView looks up.
        initView();
        initListener();
        initData();
    }

    /**
     * 初始化View
     */
    private void initView() {
        etUserName = (EditText) findViewById(R.id.addressAdd_etUserName);
        etPhone = (EditText) findViewById(R.id.addressAdd_etPhone);
        tvArea = (TextView) findViewById(R.id.addressAdd_tvArea);
        llArea = (LinearLayout) findViewById(R.id.addressAdd_llArea);
        etDetail = (EditText) findViewById(R.id.addressAdd_etDetail);
        tvConfirm = (TextView) findViewById(R.id.addressAdd_tvConfirm);
    }

    /**
     * 初始化事件响应
     */
    private void initListener() {
        llArea.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addressAdd_llArea: // 地区选择
                showAddress();
                break;
            case R.id.addressAdd_tvConfirm: // 提交资料
                onSubmit();
                break;
        }
    }

    /**
     * 显示地址选择器
     */
    private void showAddress() {
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                Toast.makeText(AddressAddActivity.this,"数据初始化失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                tvArea.setText(province.getAreaName() + city.getAreaName() + county.getAreaName());
                // Example: province id 1, city id 2 and county id 3 give region_id "1,2,3", which
                // is sent unchanged as the area parameter.
                region_id = province.getAreaId() + "," + city.getAreaId() + "," + county.getAreaId();
            }
        });
        //参数分别是默认的省市区
        task.execute("广东", "佛山", "顺德");
    }

    /**
     * 提交修改/添加地址
     */
    private void onSubmit() {
        // Checks run in form order and return at the first empty field, so each tap shows at most
        // one toast. The area check reads the shown text, which either the picker or initData
        // fills.
        if(etUserName.getText().toString().equals("")) {
            Toast.makeText(this,"请填写收货人姓名",Toast.LENGTH_SHORT).show();
            return;
        }
        if(etPhone.getText().toString().equals("")) {
            Toast.makeText(this,"请填写电话号码",Toast.LENGTH_SHORT).show();
            return;
        }
        if(tvArea.getText().toString().equals("")) {
            Toast.makeText(this,"请选择地区",Toast.LENGTH_SHORT).show();
            return;
        }
        if(etDetail.getText().toString().equals("")) {
            Toast.makeText(this,"请填写详细地址",Toast.LENGTH_SHORT).show();
            return;
        }
        // Uri.encode on phone, detail and name keeps characters such as & or = in user text from
        // splitting the form string. Area and addr_id are appended unencoded, and a new address
        // sends an empty addr_id.
        String data = "mobile=" + Uri.encode(etPhone.getText().toString())
                + "&area=" + region_id
                + "&addr=" + Uri.encode(etDetail.getText().toString())
                + "&name=" + Uri.encode(etUserName.getText().toString())
                + "&addr_id=" + addr_id;
        Log.e("gc96",data);
        post(data + "&token=" + Global.token,"/public/index.php/wap/apppassport-addr",handler);
    }
    /**
     * 修改成功
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            // The Handler is created while the activity is constructed, so this runs on the main
            // thread and may touch views. hideProgress closes the dialog that post opened. Other
            // codes, such as Constants.NEEDBINDADDRESS, only close the dialog.
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc106",msg.obj.toString());
                    // Lets an open AddressListActivity reload its rows before this screen
                    // finishes.
                    sendBroadcast(new Intent(Action.REFRESH_ADDRESS_LIST));
                    Toast.makeText(AddressAddActivity.this,"操作成功",Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(AddressAddActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * 初始化数据
     */
    @SuppressWarnings("unchecked")
    private void initData() {
        Log.e("gc134",dataJson);
        // Each field is copied only if its key exists, so a missing key leaves that view empty.
        Map<String,Object> data = JsonUtil.Json2Map(dataJson);
        if(data.containsKey("addr_id")) {
            addr_id = data.get("addr_id").toString();
        }
        // Both keys are required together, so the shown area and the submitted ids come from the
        // same record. If either key is missing, tvArea stays empty and the user must pick an area
        // again.
        if(data.containsKey("region_id") && data.containsKey("area")) {
            tvArea.setText(data.get("area").toString());
            region_id = data.get("region_id").toString();
        }
        if(data.containsKey("name")) {
            etUserName.setText(data.get("name").toString());
        }
        if(data.containsKey("mobile")) {
            etPhone.setText(data.get("mobile").toString());
        }
        if(data.containsKey("addr")) {
            etDetail.setText(data.get("addr").toString());
        }
    }
}
