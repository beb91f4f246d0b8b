/*
 * Lets the user enter or edit a delivery address and submits it to the server. When the launching
 * intent carries a 'data' JSON extra, the title changes and initData fills the fields, addr_id and
 * region_id from it; otherwise the fields start empty and addr_id stays empty. The area row opens
 * an AddressPickTask whose callback sets both the shown area text and region_id. onSubmit checks
 * the four inputs, then posts the form. On success the handler broadcasts REFRESH_ADDRESS_LIST and
 * closes the screen; on failure it shows the server's message.
 */
package com.melveren.user;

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

public class AddressAddActivity extends BaseActivity implements View.OnClickListener{
    private String dataJson = "";
    /**
     * Id of the address being edited; it is empty unless the 'data' JSON has an addr_id, and it is
     * sent as-is with every submit.
     */
    private String addr_id = "";
    private EditText etUserName, etPhone, etDetail;
    private TextView tvArea, tvConfirm;
    private LinearLayout llArea;
    /**
     * Comma-joined province, city and county ids, so ids 1, 2 and 3 give "1,2,3"; it is set by the
     * picker or from the 'data' JSON's region_id.
     */
    private String region_id = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_add);
        super.onCreate(savedInstanceState);

       Intent intent = getIntent();
       // AddressListActivity passes 'data' from a row's edit button; without it the screen adds a
       // new address.
       if(intent.hasExtra("data")) {
           dataJson = intent.getStringExtra("data");
           tvTitle.setText("修改地址");
       }
       initView();
       initListener();
       initData();
    }
    private void initView(){
        etUserName = (EditText) findViewById(R.id.addressAdd_etUserName);
        etPhone = (EditText) findViewById(R.id.addressAdd_etPhone);
        tvArea = (TextView) findViewById(R.id.addressAdd_tvArea);
        llArea = (LinearLayout) findViewById(R.id.addressAdd_llArea);
        etDetail = (EditText) findViewById(R.id.addressAdd_etDetail);
        tvConfirm = (TextView) findViewById(R.id.addressAdd_tvConfirm);

    }

    private void initListener(){
        llArea.setOnClickListener(this);

        tvConfirm.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addressAdd_llArea:
                showAddress();
                break;
            case R.id.addressAdd_tvConfirm:
                onSubmit();
                break;
        }
    }


    /**
     * 选择地址
     */
    private void showAddress(){
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                Toast.makeText(AddressAddActivity.this, "数据初始化失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                // The text shows the three names run together, while region_id keeps the matching
                // ids; onSubmit checks only the text, so both must be set together.
                tvArea.setText(province.getAreaName() + city.getAreaName() + county.getAreaName());
                region_id = province.getAreaId()+","+city.getAreaId()+","+county.getAreaId();
            }
        });
        task.execute("广东", "佛山","顺德");

    }

    /**
     * Validates the form and posts it with the session token to the address endpoint; the response
     * arrives on handler.
     */
    private  void onSubmit(){
        // Checks run in field order and stop at the first empty one, showing only that field's
        // prompt; input made only of spaces passes.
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
        Log.e("gc96","mobile="+etPhone.getText().toString()
        + "&area="+region_id
        +"&addr="+etDetail.getText().toString()
        +"&name=" + etUserName.getText().toString()
        +"&addr_id=" + addr_id);
        // Typed values are URL-encoded, so an '&' or '=' in them stays inside its field.
        post("mobile="+Uri.encode(etPhone.getText().toString())
                        + "&area="+region_id
                +"&addr="+Uri.encode(etDetail.getText().toString())
                +"&name=" + Uri.encode(etUserName.getText().toString())
                +"&addr_id=" + addr_id
                        +"&token="+ Global.token
                ,"/public/index.php/wap/apppassport-addr",handler);
    }
    private void initData(){
        Log.e("gc134", dataJson);
        // Each field is filled only when its key is present; the area text and region_id are taken
        // only when both keys exist, so the two stay consistent.
        Map data = JsonUtil.Json2Map(dataJson);
        if(data.containsKey("addr_id")) {
            addr_id = data.get("addr_id").toString();
        }

        if(data.containsKey("region_id") && data.containsKey("area")) {
            tvArea.setText(data.get("area").toString());
            region_id = data.get("region_id").toString();
        }
        if(data.containsKey("name") ){
            etUserName.setText(data.get("name").toString());
        }
        if(data.containsKey("mobile") ){
            etPhone.setText(data.get("mobile").toString());
        }
        if(data.containsKey("addr") ) {
            etDetail.setText(data.get("addr").toString());
        }

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, before the result is checked.
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc106",msg.obj.toString());
                    // AddressListActivity registers for this action and reloads its rows, so the
                    // list shows the change when finish returns to it.
                    sendBroadcast(new Intent(Action.REFRESH_ADDRESS_LIST));
                    Toast.makeText(AddressAddActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case Constants.FAIL:
                    // On failure the screen stays open with the server's text shown, so the user
                    // can correct the form and resubmit.
                    Toast.makeText(AddressAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
