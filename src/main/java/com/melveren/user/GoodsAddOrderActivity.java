/*
 * Confirms an order for one goods item priced in integral points and places it with a pay
 * password. onCreate requires the data JSON and sku_id extras, fills goods, address and totals
 * from that JSON in initData, and registers two receivers. One receiver clears the address when
 * points_addr_del arrives; the other marks the pay password as set. The address row opens
 * AddressListActivity for a result, and the order button needs a chosen address and a set password
 * before it opens PayPasswordDialog. onSubmit posts the order with a given password, and handler
 * reports the reply.
 */
package com.melveren.user;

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

import com.melveren.user.dialog.PayPasswordDialog;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class GoodsAddOrderActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvAddOrder, tvContract, tvMobile, tvAddress, tvGoodsName,tvAttr,tvGoodsScore,tvNum,tvOrderScore,tvOrderNum;
    private LinearLayout llContract;
    private ImageView imgGoods;
    private String dataJson = "";
    /**
     * "0" means no address is chosen; the order button refuses to proceed while it holds that
     * value.
     */
    private String addr_id = "0";
    private String item_id = "";
    private String sku_id = "";
    /**
     * Quantity sent with the order; it stays 1 unless the JSON carries both number and the goods
     * integral.
     */
    private int number=1;
    private String myPoint="";
    /**
     * Becomes "1" once a pay password exists, either from the JSON or from the pay_password_set
     * broadcast; any other value sends the user off to set one.
     */
    private String showpassword="";
    private int REQUEST=1;

    /**
     * Reacts to any points_addr_del broadcast without checking which address went away, resetting
     * to the unchosen state.
     */
    BroadcastReceiver br=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvAddress.setText("请选择地址");
            tvContract.setText("");
            tvMobile.setText("");
            addr_id="0";
        }
    };

    /**
     * Marks the pay password as set, so the order button opens the dialog instead of redirecting.
     */
    BroadcastReceiver pbr=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showpassword="1";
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The address list answers with result code 2 rather than RESULT_OK and carries the chosen
        // address as a serializable map; keys it lacks leave the current values shown.
        if (requestCode==REQUEST&&resultCode==2){
            Map<String,Object> dataMap=(Map<String ,Object>)data.getSerializableExtra("data");
            Log.e("gc45",dataMap.toString());
            if (dataMap.containsKey("area")&&dataMap.containsKey("addr")){
                tvAddress.setText(dataMap.get("area").toString()+dataMap.get("addr").toString());
            }
            if (dataMap.containsKey("name")){
                tvContract.setText(dataMap.get("name").toString());
            }
            if (dataMap.containsKey("mobile")){
                tvMobile.setText(dataMap.get("mobile").toString());
            }
            if (dataMap.containsKey("addr_id")){
                addr_id=dataMap.get("addr_id").toString();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_goods_addorder);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (!intent.hasExtra("data") || !intent.hasExtra("sku_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        dataJson = intent.getStringExtra("data");
        sku_id = intent.getStringExtra("sku_id");

        Log.e("gc37",dataJson);

        // initView must run first because initListener and initData use the views it looks up.
        initView();
        initListener();
        initData();

        registerReceiver(br,new IntentFilter("points_addr_del"));
        registerReceiver(pbr,new IntentFilter("pay_password_set"));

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
        imgGoods=(ImageView) findViewById(R.id.orderAdd_imgGoods);

        tvOrderScore = (TextView) findViewById(R.id.orderAdd_tvOrderScore);
        tvOrderNum = (TextView) findViewById(R.id.orderAdd_tvOrderNum);

        tvGoodsName.setText("");
        tvAttr.setText("");
    }


    private void initListener() {
        tvAddOrder.setOnClickListener(this);
        llContract.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.orderAddAddress_llContract:
                Intent intent=new Intent();
                // Passes comeType 1 and the current addr_id to the list; its answer returns
                // through onActivityResult under REQUEST.
                intent.setClass(this,AddressListActivity.class).putExtra("addr_id",addr_id).putExtra("comeType","1");
                startActivityForResult(intent,REQUEST);
                break;
            case R.id.orderAdd_tvAddOrder:

                if (addr_id.equals("0")){
                    Toast.makeText(this,"请选择地址",Toast.LENGTH_SHORT).show();
                    return;
                }

                if (showpassword.equals("1")){
                    // The dialog is centered and as wide as the display minus
                    // UnitUtil.dp2px(this,66).
                    PayPasswordDialog dialog=new PayPasswordDialog(GoodsAddOrderActivity.this);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    Window dialogWindow=dialog.getWindow();
                    WindowManager.LayoutParams p=dialogWindow.getAttributes();
                    p.width=dialogWindow.getWindowManager().getDefaultDisplay().getWidth()- UnitUtil.dp2px(this,66);
                    dialog.getWindow().setAttributes(p);
                    dialog.show();

                }
                else {
                    Toast.makeText(this,"请先设置支付密码",Toast.LENGTH_SHORT).show();
                    // Without a set password the user is sent to PayPasswordActivity while this
                    // screen stays open; if pay_password_set is then broadcast, the next tap opens
                    // the dialog.
                    Intent intent2=new Intent();
                    intent2.setClass(this,PayPasswordActivity.class);
                    startActivity(intent2);
                }





                break;
        }
    }


    /**
     * Reads the data extra as JSON; user and goods are nested objects that are re-parsed from
     * their string form. Missing keys leave the views' initial text and the field defaults.
     */
    private void initData(){
        Map<String ,Object> map=JsonUtil.Json2Map(dataJson);

        if (map.containsKey("showpassword")){
            showpassword=map.get("showpassword").toString();
        }

        if (map.containsKey("user")){
            Map<String,Object> userMap=JsonUtil.Json2Map(map.get("user").toString());

            if (userMap.containsKey("area")&&userMap.containsKey("addr")){
                tvAddress.setText(userMap.get("area").toString()+userMap.get("addr").toString());
            }

            if (userMap.containsKey("name")){
                tvContract.setText(userMap.get("name").toString());
            }
            if (userMap.containsKey("mobile")){
                tvMobile.setText(userMap.get("mobile").toString());
            }
            if (userMap.containsKey("addr_id")){
                // A saved address in the user data counts as already chosen, so an order can go
                // through without visiting the list.
                addr_id=userMap.get("addr_id").toString();
            }

            if (userMap.containsKey("point")){
                myPoint=userMap.get("point").toString();
            }
        }

        if (map.containsKey("goods")){
            Map<String,Object> goodsMap=JsonUtil.Json2Map(map.get("goods").toString());
            if (goodsMap.containsKey("title")){
                tvGoodsName.setText(goodsMap.get("title").toString());
            }

            if (goodsMap.containsKey("item_id")){
                item_id=goodsMap.get("item_id").toString();
            }

            if (goodsMap.containsKey("spec_info")){
                tvAttr.setText(goodsMap.get("spec_info").toString());
            }

            if (goodsMap.containsKey("image_default_id")){
                Picasso.with(this).load(ImageUtil.initUrl(goodsMap.get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGoods);
            }

            // Totals need both the goods integral and the top-level number. With integral 120 and
            // number 2, the unit shows 120.0积分 and the total 240.0积分, since Double text keeps a
            // decimal. number must be integer text or parseInt throws.
            if (goodsMap.containsKey("integral")&&map.containsKey("number")) {
                number=Integer.parseInt(map.get("number").toString());
                Double integral=Double.parseDouble(goodsMap.get("integral").toString());
                tvGoodsScore.setText(integral+"积分");
                tvNum.setText(""+number);
                tvOrderNum.setText("共"+number+"件商品");
                tvOrderScore.setText(integral*number+"积分");
            }


        }
    }

    /**
     * Called with the entered pay password, which is URL-encoded as PayPasswordActivity encodes it
     * when it is set; buyer_message is always sent empty.
     */
    public void onSubmit(String pass){
        // item_id is empty if the goods JSON lacked it; only the password is URL-encoded here.
        String param="item_id="+item_id+"&sku_id="+sku_id+"&addr_id="+addr_id+"&number="+number+"&show_password="+Uri.encode(pass)+"&buyer_message=&token="+Global.token;
        post(param,"/public/index.php/wap/apppassport-trade",handler);
    }


    /**
     * Hides progress for either outcome; SUCCESS shows the reply and closes the screen, while FAIL
     * shows it and leaves the form for another attempt.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc112",msg.obj.toString());
                    Toast.makeText(GoodsAddOrderActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    GoodsAddOrderActivity.this.finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(GoodsAddOrderActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
