/*
 * Confirms an order for one goods item before submitting it. onCreate needs a JSON "data" extra
 * and a "sku_id" extra. initData fills the goods, quantity, integral total and default address
 * from that JSON, while the address picker result and the "points_addr_del" broadcast replace or
 * clear addr_id. The submit button checks addr_id and the showpassword flag, then either shows
 * PayPasswordDialog or opens PayPasswordActivity, and the "pay_password_set" broadcast flips that
 * flag. onSubmit posts item, sku, address, quantity and encoded password to the trade endpoint,
 * and handler closes the screen on SUCCESS.
 */
package com.zaldario.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.user.dialog.PayPasswordDialog;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;
import com.melveren.user.PayPasswordActivity;

public class GoodsAddOrderActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvAddOrder;
    private TextView tvContract;
    private TextView tvMobile;
    private TextView tvAddress;
    private LinearLayout llContract;
    private TextView tvGoodsName;
    private TextView tvAttr;
    private TextView tvGoodsScore;
    private TextView tvNum;
    private TextView tvOrderScore;
    private ImageView imgGoods;
    private TextView tvOrderNum;
    /**
     * Raw JSON from the "data" extra, parsed once by initData.
     */
    private String dataJson = "";
    /**
     * "0" marks that no address is chosen. The submit button refuses to continue on this value,
     * and the delete broadcast sets it back.
     */
    private String addr_id = "0";
    private String item_id = "";
    private String sku_id = "";
    /**
     * Stays 1 unless initData finds both a goods integral and a top-level number.
     */
    private int number = 1;
    private String myPoint = "";
    /**
     * "1" means a pay password exists. Any other value, the empty default included, sends the user
     * to set one instead of opening the dialog.
     */
    private String showpassword="";
    /**
     * Request code for the address picker, matched again in onActivityResult.
     */
    private int REQUEST=1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 2 for this request is used. That result must come with a non-null
        // Intent whose "data" extra is a Serializable Map.
        if(requestCode==REQUEST && resultCode==2){
            Map map=(Map)data.getSerializableExtra("data");
            Log.e("gc45",map.toString());
            // The area and addr strings are joined with no separator, so "A" and "B" display as
            // "AB".
            if(map.containsKey("area") && map.containsKey("addr")){
                tvAddress.setText(map.get("area").toString()+map.get("addr").toString());
            }
            if(map.containsKey("name")){
                tvContract.setText(map.get("name").toString());
            }
            if(map.containsKey("mobile")){
                tvMobile.setText(map.get("mobile").toString());
            }
            if(map.containsKey("addr_id")){
                addr_id=map.get("addr_id").toString();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goods_addorder);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without both extras, nothing is initialised and no receivers are registered, so
        // onDestroy checks the same condition before unregistering.
        if (intent.hasExtra("data") && intent.hasExtra("sku_id")) {
            dataJson = intent.getStringExtra("data");
            sku_id = intent.getStringExtra("sku_id");
            Log.e("gc37", dataJson);
            initView();
            initListener();
            initData();
            registerReceiver(br, new IntentFilter("points_addr_del"));
            registerReceiver(pbr, new IntentFilter("pay_password_set"));
        }
        else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Puts the screen back into the no-address state, so the next submit asks for an
            // address again.
            tvAddress.setText("请选择地址");
            tvContract.setText("");
            tvMobile.setText("");
            addr_id = "0";
        }
    };

    BroadcastReceiver pbr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After this, the next submit opens the password dialog instead of redirecting.
            showpassword = "1";
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate registers the receivers only when it got both extras
        if (getIntent().hasExtra("data") && getIntent().hasExtra("sku_id")) {
            unregisterReceiver(br);
            unregisterReceiver(pbr);
        }
    }
    private void initView() {
        tvAddOrder = (TextView) findViewById(R.id.orderAdd_tvAddOrder);
        tvContract = (TextView) findViewById(R.id.orderAddAddress_tvContract);
        tvMobile = (TextView) findViewById(R.id.orderAddAddress_tvMobile);
        tvAddress = (TextView) findViewById(R.id.orderAddAddress_tvAddress);
        llContract = (LinearLayout) findViewById(R.id.orderAddAddress_llContract);

        tvGoodsName = (TextView) findViewById(R.id.orderAdd_tvGoodsName);
        tvAttr = (TextView) findViewById(R.id.orderAdd_tvAttr);
        tvGoodsScore = (TextView) findViewById(R.id.orderAdd_tvGoodsScore);
        tvNum = (TextView) findViewById(R.id.orderAdd_tvNum);

        imgGoods = (ImageView) findViewById(R.id.orderAdd_imgGoods);
        tvOrderScore = (TextView) findViewById(R.id.orderAdd_tvOrderScore);
        tvOrderNum = (TextView) findViewById(R.id.orderAdd_tvOrderNum);

        // Cleared up front, so goods lacking title or spec_info show blank text rather than the
        // layout's text.
        tvGoodsName.setText("");
        tvAttr.setText("");
    }

    private void initListener() {
        tvAddOrder.setOnClickListener(this);
        llContract.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.orderAddAddress_llContract:
                Intent itAddress = new Intent();
                // Sends the current addr_id and comeType "1"; the choice comes back through
                // onActivityResult.
                itAddress.setClass(this, AddressListActivity.class).putExtra("addr_id", addr_id).putExtra("comeType","1");
                startActivityForResult(itAddress,REQUEST);
                break;
            case R.id.orderAdd_tvAddOrder:
                if(addr_id.equals("0")){
                    Toast.makeText(this,"请选择地址",Toast.LENGTH_SHORT).show();
                }
                else {
                    if(showpassword.equals("1")){
                        PayPasswordDialog dialog = new PayPasswordDialog(this);
                        dialog.getWindow().setGravity(Gravity.CENTER); //此处可以设置dialog显示的位置
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        // The dialog width is the display width minus the pixel value
                        // UnitUtil.dp2px returns for 66.
                        lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth()-UnitUtil.dp2px(this, 66); //设置宽度
                        dialog.getWindow().setAttributes(lp);
                        dialog.show();
                    }else{
                        Toast.makeText(this,"请先设置支付密码",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(GoodsAddOrderActivity.this, PayPasswordActivity.class);
                        startActivity(intent);
                    }

                }
                break;
        }
    }

    private void initData() {
        // The nested "user" and "goods" values are turned back into strings and parsed again as
        // separate JSON objects.
        Map map = JsonUtil.Json2Map(dataJson);

        if (map.containsKey("showpassword")) {
            showpassword=map.get("showpassword").toString();
        }

        if (map.containsKey("user")) {
            Map mapUser = JsonUtil.Json2Map(map.get("user").toString());
            if (mapUser.containsKey("area") && mapUser.containsKey("addr")) {
                tvAddress.setText(mapUser.get("area").toString() + mapUser.get("addr").toString());
            }

            if (mapUser.containsKey("name")) {
                tvContract.setText(mapUser.get("name").toString());
            }
            if (mapUser.containsKey("mobile")) {
                tvMobile.setText(mapUser.get("mobile").toString());
            }
            // A user without addr_id leaves it at "0", which blocks submission until an address is
            // picked.
            if (mapUser.containsKey("addr_id")) {
                addr_id = mapUser.get("addr_id").toString();
            }
            if (mapUser.containsKey("point")) {
                myPoint = mapUser.get("point").toString();
            }
        }
        if (map.containsKey("goods")) {
            Map mapGood = JsonUtil.Json2Map(map.get("goods").toString());
            if (mapGood.containsKey("title")) {
                tvGoodsName.setText(mapGood.get("title").toString());
            }
            if (mapGood.containsKey("item_id")) {
                this.item_id = mapGood.get("item_id").toString();
            }
            if (mapGood.containsKey("spec_info")) {
                tvAttr.setText(mapGood.get("spec_info").toString());
            }
            if (mapGood.containsKey("image_default_id")) {
                Picasso.with(this).load(ImageUtil.initUrl(mapGood.get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGoods);
            }
            // Quantity and totals are set only when both keys exist; otherwise number stays 1 and
            // the score views keep their layout text. Integer.parseInt throws on a non-integer
            // number. For example, integral 50 and number 3 show "50.0积分", "共3件商品" and "150.0积分",
            // since a Double prints with a decimal part.
            if (mapGood.containsKey("integral") && map.containsKey("number")) {
                this.number = Integer.parseInt(map.get("number").toString());
                Double integral = Double.parseDouble(mapGood.get("integral").toString());
                tvGoodsScore.setText(integral + "积分");


                tvNum.setText("" + number);
                tvOrderNum.setText("共" + number + "件商品");

                tvOrderScore.setText((integral * number) + "积分");
            }
        }
    }

    /**
     * Called with the entered pay password, which is URL-encoded as PayPasswordActivity encodes it
     * when it is set.
     */
    public void onSubmit(String  password){
        // Only the password is encoded with Uri.encode; the other values are inserted as they are,
        // and buyer_message is always sent empty.
        post("item_id=" + item_id + "&sku_id=" + sku_id + "&addr_id=" + addr_id + "&number=" + number + "&show_password="+Uri.encode(password)+"&buyer_message=&token=" + Global.token, "/public/index.php/wap/apppassport-trade", handler);
    }
    /**
     * Every message hides the progress indicator first. SUCCESS shows the reply text and closes
     * the screen, while FAIL shows it and keeps the screen open so the order can be submitted
     * again.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc112", msg.obj.toString());
                    Toast.makeText(GoodsAddOrderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(GoodsAddOrderActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };
}
