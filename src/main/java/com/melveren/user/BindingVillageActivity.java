/*
 * Screen that collects a home address step by step: an area picker fills province, city and
 * county, a server request lists the villages of that area, the picked village supplies its seats,
 * and the user types the house number. Picks are kept in areaId, ser_id, villageJson and seat_id,
 * and each earlier pick clears the text of the later ones so they must be chosen again. onConfirm
 * requires every field to show text, then passes the ids and house number to RegisterActivity.
 */
package com.melveren.user;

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

public class BindingVillageActivity extends BaseActivity implements View.OnClickListener{

	private RelativeLayout rlSheng,rlShi,rlQu,rlVill;
	private TextView tvSheng,tvShi,tvQu,tvVill,tvConfirm,tvSeat;
	private EditText etHouseNum;

	/**
	 * Comma-joined province, city and county ids, sent as region_id when villages are loaded.
	 */
	private String areaId="";  //地区id  省,市,区
	private String ser_id="";//小区id
	/**
	 * Seat list JSON of the picked village, read by showPickerSeat.
	 */
	private String villageJson="";
	private String seat_id="";  //栋座id   栋
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout is set before super.onCreate so BaseActivity can find the shared title views.
		setContentView(R.layout.activity_binding_village);
		super.onCreate(savedInstanceState);
		initView();
		initListener();
	}
	
	private void initView() {
		rlSheng=(RelativeLayout)findViewById(R.id.bindingVillage_rlSheng);
		rlShi=(RelativeLayout)findViewById(R.id.bindingVillage_rlShi);
		rlQu=(RelativeLayout)findViewById(R.id.bindingVillage_rlQu);
		rlVill=(RelativeLayout)findViewById(R.id.bindingVillage_rlVill);
		tvSheng=(TextView)findViewById(R.id.bindingVillage_tvSheng);
		tvShi=(TextView)findViewById(R.id.bindingVillage_tvShi);
		tvQu=(TextView)findViewById(R.id.bindingVillage_tvQu);
		tvVill=(TextView)findViewById(R.id.bindingVillage_tvVill);
		tvConfirm=(TextView)findViewById(R.id.bindingVillage_tvConfirm);
		tvSeat=(TextView)findViewById(R.id.bindingVillage_tvSeat);
		etHouseNum=(EditText)findViewById(R.id.bindingVillage_etHouseNum);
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
		switch (v.getId()) {
			// All three area rows open the same picker, which sets province, city and county
			// together.
			case R.id.bindingVillage_rlSheng:
			case R.id.bindingVillage_rlShi:
			case R.id.bindingVillage_rlQu:
			{
				showAddress();
			}break;
			case R.id.bindingVillage_rlVill:
			{
				loadVill();
			}break;
			case R.id.bindingVillage_tvSeat:
			{
				showPickerSeat();
			}break;
			case R.id.bindingVillage_tvConfirm:
			{
				onConfirm();
			}break;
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
				tvSheng.setText(""+province.getAreaName());
				tvShi.setText(""+city.getAreaName());
				tvQu.setText(""+county.getAreaName());
				// Example: province id 10, city 20 and county 30 give areaId "10,20,30".
				areaId=province.getAreaId()+","+city.getAreaId()+","+county.getAreaId();
				// Village, seat and house number belonged to the old area, so their text is
				// cleared and onConfirm refuses to continue until they are filled again.
				tvVill.setText("");
				tvSeat.setText("");
				etHouseNum.setText("");
			}
		});
		task.execute("广东", "佛山", "顺德");
	}
	
	private void onConfirm() {
		// Checks run in screen order and stop at the first empty field; for the area only the
		// county text is checked, because the picker fills all three at once.
		if (tvQu.getText().toString().equals("")) {
			Toast.makeText(BindingVillageActivity.this, "请选择地区", Toast.LENGTH_SHORT).show();
			return;
		}
		if (tvVill.getText().toString().equals("")) {
			Toast.makeText(BindingVillageActivity.this, "请选择小区", Toast.LENGTH_SHORT).show();
			return;
		}
		if (tvSeat.getText().toString().equals("")) {
			Toast.makeText(BindingVillageActivity.this, "请选择第几座", Toast.LENGTH_SHORT).show();
			return;
		}
		if (etHouseNum.getText().toString().equals("")) {
			Toast.makeText(BindingVillageActivity.this, "请填写门牌号", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent=new Intent();
		// RegisterActivity receives the ids and the typed house number; this screen then finishes,
		// so back does not return here.
		intent.putExtra("region_id", areaId);
		intent.putExtra("ser_id", ser_id);
		intent.putExtra("seat_id", seat_id);
		intent.putExtra("address", etHouseNum.getText().toString());
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void loadVill() {
		Log.e("gc1023",areaId);
		// Uses post, so the progress dialog opens here and handler closes it; on state success the
		// server's message arrives as JSON text.
		post("region_id="+areaId+"&type=1","/public/index.php/wap/address",handler);
	}

	private void showPickerVillage(String json){
		// The list comes from the service value of the reply; each entry with a village name is
		// shown, and its ser_id and seat array are read when it is picked.
		final List<Map<String,Object>> villageList= JsonUtil.GetMapList(json);
		if (villageList == null || villageList.size() == 0) {
			Toast.makeText(this, "没有可选择小区", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> villageNameList=new ArrayList<>();
		// entries without a name are left out of both lists, so an index reads the entry it shows
		final List<Map<String,Object>> named=new ArrayList<>();
		for (int i=0;i<villageList.size();i++){
			if (villageList.get(i).containsKey("village")) {
				villageNameList.add(villageList.get(i).get("village").toString());
				named.add(villageList.get(i));
			}
		}
		SinglePicker<String> picker = new SinglePicker<>(this, villageNameList);
		picker.setCanLoop(true);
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
				// Keeping the village's seat array lets showPickerSeat work without another
				// request; the old seat is cleared because it belonged to the previous village.
				ser_id = named.get(index).get("ser_id").toString();
				villageJson = named.get(index).get("seat").toString();
				tvVill.setText(item);
				seat_id = "";
				tvSeat.setText("");
			}
		});
		picker.show();
	}

	private void showPickerSeat(){
		// Parses the seat list saved by the village picker; a null or empty list shows a toast and
		// no picker opens.
		final List<Map<String,Object>> seatList= JsonUtil.GetMapList(villageJson);
		if (seatList == null || seatList.size() == 0) {
			Toast.makeText(this, "没有可选择", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> seatNameList=new ArrayList<>();
		final List<Map<String,Object>> named=new ArrayList<>();
		for (int i=0;i<seatList.size();i++){
			// As with villages, only entries with seat_num are shown, and named keeps indices
			// matching so sid is read from the entry shown.
			if (seatList.get(i).containsKey("seat_num")) {
				seatNameList.add(seatList.get(i).get("seat_num").toString());
				named.add(seatList.get(i));
			}
		}
		SinglePicker<String> picker = new SinglePicker<>(this, seatNameList);
		picker.setCanLoop(true);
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
				seat_id = named.get(index).get("sid").toString();
				tvSeat.setText(item);
			}
		});
		picker.show();
	}
	
	/**
	 * Built on the UI thread, so replies from post are handled there; each reply first closes the
	 * dialog opened by loadVill.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
				case Constants.FAIL:
				{
					// msg.obj is never null here, because BaseActivity fills in fallback text.
					Toast.makeText(BindingVillageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}break;
				case Constants.SUCCESS://获取小区列表
				{
					Log.e("gc102",msg.obj.toString());
					Map<String,Object> dataMap= JsonUtil.Json2Map(msg.obj.toString());
					// A success reply without a service key opens no picker and shows nothing.
					if (dataMap.containsKey("service")){
						showPickerVillage(dataMap.get("service").toString());
					}
				}break;
			}
		}
	};
}
