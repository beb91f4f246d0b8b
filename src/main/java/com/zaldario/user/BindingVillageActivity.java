/*
 * Collects a home address in four steps (region, residential community, building and a typed house
 * number) and passes the chosen ids to RegisterActivity. The region comes from an AddressPickTask
 * dialog and fills areaId. Tapping the community row posts areaId to the address endpoint, and
 * handler turns the reply's "service" list into a community picker. Picking a community stores its
 * ser_id and its raw "seat" JSON in villageJson, which the building picker later parses. Later
 * steps depend on earlier ones: each region pick blanks the community, building and house number,
 * and each community pick blanks the building.
 */
package com.zaldario.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.melveren.user.picker.AddressPickTask;
import com.melveren.user.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.melveren.user.RegisterActivity;

public class BindingVillageActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout rlSheng, rlShi, rlQu, rlVill;
    private TextView tvSheng, tvShi, tvQu, tvVill, tvConfirm, tvSeat;
    private EditText etHouseNum;
    /**
     * Holds the province, city and county ids joined by commas, e.g. ids 44, 4406 and 440606 give
     * "44,4406,440606". It is empty until a region is picked, and it is sent both in the community
     * query and as region_id on confirm.
     */
    private String areaId = "";
    private String ser_id = "";//小区ID
    /**
     * Holds the raw JSON of the building list for the last picked community. showPickerSeat parses
     * it again on every tap, and it stays empty until a community is picked.
     */
    private String villageJson = "";
    /**
     * Holds the "sid" of the chosen building and is reset to empty whenever a new community is
     * picked.
     */
    private String seat_id = "";//座位号ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_binding_village);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        rlSheng = findViewById(R.id.bindingVillage_rlSheng);
        rlShi = findViewById(R.id.bindingVillage_rlShi);
        rlQu = findViewById(R.id.bindingVillage_rlQu);
        rlVill = findViewById(R.id.bindingVillage_rlVill);
        tvSheng = findViewById(R.id.bindingVillage_tvSheng);
        tvShi = findViewById(R.id.bindingVillage_tvShi);
        tvQu = findViewById(R.id.bindingVillage_tvQu);
        tvVill = findViewById(R.id.bindingVillage_tvVill);
        tvConfirm = findViewById(R.id.bindingVillage_tvConfirm);
        tvSeat = findViewById(R.id.bindingVillage_tvSeat);
        etHouseNum = findViewById(R.id.bindingVillage_etHouseNum);
    }

    private void initListener() {
        rlSheng.setOnClickListener(this);
        rlShi.setOnClickListener(this);
        rlQu.setOnClickListener(this);
        rlVill.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvSeat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three region rows open the same combined province/city/county picker, so tapping any
        // one of them picks all three levels again.
        switch (v.getId()) {
            case R.id.bindingVillage_rlSheng:
                showAddress();
                break;
            case R.id.bindingVillage_rlShi:
                showAddress();
                break;
            case R.id.bindingVillage_rlQu:
                showAddress();
                break;
            case R.id.bindingVillage_rlVill:
                loadVill();
                break;
            case R.id.bindingVillage_tvConfirm:
                onConfirm();
                break;
            case R.id.bindingVillage_tvSeat:
                showPickerSeat();
                break;
        }
    }

    private void showAddress() {
        AddressPickTask task = new AddressPickTask(this);
        task.setHideProvince(false);
        task.setHideCounty(false);
        task.setCallback(new AddressPickTask.Callback() {
            @Override
            public void onAddressInitFailed() {
                Toast.makeText(BindingVillageActivity.this, "数据初始化失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddressPicked(Province province, City city, County county) {
                tvSheng.setText("" + province.getAreaName());
                tvShi.setText("" + city.getAreaName());
                tvQu.setText("" + county.getAreaName());
                // The ids are joined in province, city, county order, matching the order of the
                // three labels set just above.
                areaId = province.getAreaId() + "," + city.getAreaId() + "," + county.getAreaId();
                // A new region makes the community, building and house number chosen under the old
                // one invalid, so they are blanked and onConfirm will ask for them again.
                tvVill.setText("");
                tvSeat.setText("");
                etHouseNum.setText("");
            }
        });
        task.execute("广东", "佛山", "顺德");
    }

    private void onConfirm() {
        // Validation checks the on-screen text rather than the stored ids, in display order, and
        // stops at the first blank field with a toast. Only the county label is checked for the
        // region because a pick sets all three together.
        if (tvQu.getText().toString().equals("")) {
            Toast.makeText(this, "请选择地区", Toast.LENGTH_SHORT).show();
            return;
        }
        if (tvVill.getText().toString().equals("")) {
            Toast.makeText(this, "请选择小区", Toast.LENGTH_SHORT).show();
            return;
        }
        if (tvSeat.getText().toString().equals("")) {
            Toast.makeText(this, "请选择第几座", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etHouseNum.getText().toString().equals("")) {
            Toast.makeText(this, "请填写门牌号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The three ids and the typed house number travel as extras, and finish() removes this
        // screen so that going back from registration does not return here.
        Intent intent = new Intent();
        intent.putExtra("region_id", areaId);
        intent.putExtra("ser_id", ser_id);
        intent.putExtra("seat_id", seat_id);
        intent.putExtra("address", etHouseNum.getText().toString());
        intent.setClass(BindingVillageActivity.this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadVill() {
        Log.e("gc1023", areaId);
        // Builds a query-style body from region_id and type=1 and posts it through the base class;
        // the reply comes back through handler. If no region was picked yet, areaId is still sent,
        // as an empty string.
        post("region_id=" + areaId + "&type=1", "/public/index.php/wap/address", handler);
    }

    /**
     * Handles the reply to loadVill on the thread that created the activity. FAIL shows the
     * message text. SUCCESS parses the body and opens the community picker only when a "service"
     * key exists, so a reply without it does nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden for every message, whatever its code.
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(BindingVillageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Log.e("gc102", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("service")) {
                        showPickerVillage(map.get("service").toString());
                    }
                    break;
            }
        }
    };

    private void showPickerVillage(String json) {
        // The picker index is used to look up named, which villNames lines up with one to one.
        final List<Map<String, Object>> villageList = JsonUtil.GetMapList(json);
        // Both a null result and an empty list stop here with a toast, and no picker is shown.
        if (villageList == null || villageList.size() == 0) {
            Toast.makeText(this, "没有可选择小区", Toast.LENGTH_SHORT).show();
            return;
        }
        SinglePicker<String> picker;
        final List<String> villNames = new ArrayList<>();
        final List<Map<String, Object>> named = new ArrayList<>();
        for (int i = 0; i < villageList.size(); i++) {
            // An entry without "village" is skipped in both lists, so an index still reads the
            // ser_id and seat of the entry it shows.
            if (villageList.get(i).containsKey("village")) {
                villNames.add(villageList.get(i).get("village").toString());
                named.add(villageList.get(i));
            }
        }
        picker = new SinglePicker<>(this, villNames);
        picker.setCanLoop(true);//不禁用循环
        picker.setLineVisible(true);
        picker.setTextSize(14);
        picker.setSelectedIndex(0);
        picker.setWheelModeEnable(false);
        picker.setItemWidth(360);
        picker.setSelectedTextColor(Color.GREEN);
        picker.setUnSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // For example, with three entries where only the second lacks "village", index 1
                // maps to the third entry, whose ser_id and "seat" are read.
                ser_id = named.get(index).get("ser_id").toString();
                // The community's nested building list is kept in its string form so that
                // showPickerSeat can parse it again with JsonUtil.GetMapList.
                villageJson = named.get(index).get("seat").toString();
                // Picking a new community clears the building, which belongs to the previous one.
                tvVill.setText(item);
                seat_id = "";
                tvSeat.setText("");
            }
        });
        picker.show();
    }

    //表示座位号
    private void showPickerSeat() {
        // The list reflects whichever community was picked last, because villageJson is replaced
        // on each community pick.
        final List<Map<String, Object>> seatList = JsonUtil.GetMapList(villageJson);
        if (seatList == null || seatList.size() == 0) {
            Toast.makeText(this, "没有可选择", Toast.LENGTH_SHORT).show();
            return;
        }
        SinglePicker<String> picker;
        final List<String> seatNameList = new ArrayList<>();
        final List<Map<String, Object>> named = new ArrayList<>();
        for (int i = 0; i < seatList.size(); i++) {
            // As with communities, entries that lack "seat_num" are skipped in both lists, so the
            // index reads the "sid" of the seat it shows.
            if (seatList.get(i).containsKey("seat_num")) {
                seatNameList.add(seatList.get(i).get("seat_num").toString());
                named.add(seatList.get(i));
            }
        }
        picker = new SinglePicker<>(this, seatNameList);
        picker.setCanLoop(true);//不禁用循环
        picker.setLineVisible(true);
        picker.setTextSize(14);
        picker.setSelectedIndex(0);
        picker.setWheelModeEnable(false);
        picker.setItemWidth(360);
        picker.setSelectedTextColor(Color.GREEN);
        picker.setUnSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // Only the "sid" is kept; no other field of the building entry is read anywhere in
                // this activity.
                seat_id = named.get(index).get("sid").toString();
                tvSeat.setText(item);
            }
        });
        picker.show();
    }
}
