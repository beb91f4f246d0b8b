/*
 * Builds a recycling order from one or more rows, each with a scanned or typed number, a return
 * type, a rubbish category and a weight, and shows the points for each row and for the whole
 * order. onCreate puts an optional "num" extra into the first row, and loadData fetches per-type
 * point rates and category lists, which handler stores in inter0/inter1 and catlist0/catlist1.
 * Rows are added and removed inside llReturn, and any change of type, weight or row count reruns
 * upScore over every row. A scan records the row's tag in focus_id so onActivityResult can write
 * the code back to that row, and onBill joins all rows into one request.
 */
package com.melveren.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.melveren.user.util.JsonUtil;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能 回收
 */
public class ScoreBillActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvBill,tvScoreAll;
    private LinearLayout llReturn;
    private TextView tvAdd;
    /**
     * inter1 goes with return type "1" (recyclable) and inter0 with "0"; both stay empty until
     * loadData answers, and upScore prices a type with an empty value at 0.
     */
    private String inter0 = "",inter1 = "";//每单位重量的积分
    private List<Map<String,Object>> catlist0, catlist1;
    private String num = "";//扫一扫的编号 加入item

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (resultCode == RESULT_OK) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    Toast.makeText(this,"扫描信息为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    // Rows are matched by tag rather than position, because rows can be added or
                    // removed while the scanner is open; tags are unique since item_id only grows.
                    for (int i=0;i<llReturn.getChildCount();i++){
                        if (llReturn.getChildAt(i).getTag().toString().equals(focus_id)){
                            ((EditText)llReturn.getChildAt(i).findViewById(R.id.scoreBill_etScanNum)).setText(result);
                        }
                    }
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(ScoreBillActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 处理下单结果
     */
    Handler billHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden for every reply, whatever its code.
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    // On success the order list opens and this screen finishes, so going back does
                    // not return to the submitted form.
                    Intent intent = new Intent();
                    intent.setClass(ScoreBillActivity.this,ReturnOrderListActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 处理分类积分请求
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc93",msg.obj.toString());
                    List<Map<String,Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    // The reply needs at least two entries: the first carries the rate and
                    // categories of type "1", the second those of type "0". With fewer entries
                    // nothing is stored, and a key missing from an entry leaves that field
                    // unchanged.
                    if (list.size() > 1){
                        if (list.get(0).containsKey("integral")){
                            inter1 = list.get(0).get("integral").toString();
                        }
                        if (list.get(0).containsKey("cat")){
                            catlist1 = JsonUtil.GetMapList(list.get(0).get("cat").toString());
                        }
                        if (list.get(1).containsKey("integral")){
                            inter0 = list.get(1).get("integral").toString();
                        }
                        if (list.get(1).containsKey("cat")){
                            catlist0 = JsonUtil.GetMapList(list.get(1).get("cat").toString());
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_score_bill);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without this extra, num stays empty and the first row starts with a blank number.
        if (intent.hasExtra("num")){
            num = intent.getStringExtra("num");
        }

        initView();
        initListener();
        loadData();
    }

    /**
     * 初始化界面信息
     */
    private void initView() {
        //获取组件
        tvBill = (TextView) findViewById(R.id.scoreBill_tvBill);
        tvScoreAll = (TextView) findViewById(R.id.scoreBill_tvScoreAll);
        llReturn = (LinearLayout) findViewById(R.id.scoreBill_llReturn);
        tvAdd = (TextView) findViewById(R.id.scoreBill_tvAdd);
        //初始化界面
        llReturn.removeAllViews();
        addItem(true);
    }

    /**
     * 设置监听
     */
    private void initListener() {
        tvBill.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scoreBill_tvBill:
                onBill();
                break;
            case R.id.scoreBill_tvAdd:
                addItem(false);
                break;
        }
    }

    /**
     * Source of row tags: it starts at 1 and is never reused after a row is deleted, so two rows
     * never share a tag.
     */
    private int item_id = 1;
    //添加回收项目
    private void addItem(boolean isFirst) {
        final View itemView = View.inflate(this, R.layout.layout_score_bill_item, null);
        //组件
        final LinearLayout llReturnType = (LinearLayout) itemView.findViewById(R.id.scoreBill_llReturnType);
        final TextView tvReturnType = (TextView) itemView.findViewById(R.id.scoreBill_tvReturnType);

        final EditText etScanNum = (EditText) itemView.findViewById(R.id.scoreBill_etScanNum);

        final LinearLayout llRubbishType = (LinearLayout) itemView.findViewById(R.id.scoreBill_llRubbishType);
        final TextView tvRubbishType = (TextView) itemView.findViewById(R.id.scoreBill_tvRubbishType);

        final EditText etWeight = (EditText) itemView.findViewById(R.id.scoreBill_etWeight);
        final TextView tvScoreItem = (TextView) itemView.findViewById(R.id.scoreBill_tvScoreItem);
        ImageView imgDel = (ImageView) itemView.findViewById(R.id.scoreBill_imgDel);
        RelativeLayout rlScan = (RelativeLayout) itemView.findViewById(R.id.scoreBill_rlScan);

        // The row tag is what scan results are matched against, and the return-type tag "-1" marks
        // a row with no type chosen yet.
        itemView.setTag(""+item_id);
        tvReturnType.setTag("-1");

        // Only the row built in initView gets the number passed in; rows added with the add button
        // start empty.
        if (isFirst){
            etScanNum.setText(num);
        }

        //事件
        //删除
        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing a row changes the total, so the score is recomputed over the rows that
                // remain.
                llReturn.removeView(itemView);
                upScore();
            }
        });
        //选择回收类型
        llReturnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReturnType(tvReturnType,tvRubbishType);
            }
        });
        //选择垃圾类型
        llRubbishType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvReturnType.getTag() == null) {
                    Toast.makeText(ScoreBillActivity.this, "请先选择回收类型", Toast.LENGTH_SHORT).show();
                } else {
                    // A row with no type chosen passes its "-1" tag here, and showRubbishType
                    // rejects it with a toast.
                    showRubbishType(tvReturnType.getTag().toString(),tvRubbishType);
                }
            }
        });
        //扫描
        rlScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row asking for the scan is remembered before leaving for the camera or the
                // permission dialog.
                focus_id = itemView.getTag().toString();
                // Without camera permission this click only makes the request and the scanner does
                // not open, so the user taps again once permission is granted.
                if (ContextCompat.checkSelfPermission(ScoreBillActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScoreBillActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent intent = new Intent(ScoreBillActivity.this, CaptureActivity.class);
                    // The scanned text comes back through onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });
        //输入项
        etWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The score is recomputed on every keystroke, so the row and the total follow the
                // weight as it is typed.
                upScore();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        //添加到界面
        llReturn.addView(itemView);
        item_id++;
    }

    //更新总积分
    private void upScore() {
        // Sums price × weight over every row. The weight is parsed as an integer and an empty
        // weight counts as 0. For example, rate "2.5" with weight 3 gives 7.5, and a second row
        // with rate "2" and weight 5 adds 10, for a total of 17.5.
        Float allScore = 0f;
        for (int i = 0; i < llReturn.getChildCount(); i++) {
            RelativeLayout rlView = (RelativeLayout) llReturn.getChildAt(i);
            TextView tvReturnType = (TextView) rlView.findViewById(R.id.scoreBill_tvReturnType);
            TextView tvScoreItem = (TextView) rlView.findViewById(R.id.scoreBill_tvScoreItem);
            Float price = 0f;
            // The price is found by matching the row's visible text, so these strings must stay
            // equal to the labels set in showReturnType; rows with no type or no loaded rate score 0.
            if (tvReturnType.getText().toString().equals("可回收垃圾") && !inter1.equals("")) {
                price = Float.parseFloat(inter1);
            } else if (tvReturnType.getText().toString().equals("不可回收垃圾") && !inter0.equals("")) {
                price = Float.parseFloat(inter0);
            }
            EditText etWeight = (EditText) rlView.findViewById(R.id.scoreBill_etWeight);
            int weight = 0;
            if (!etWeight.getText().toString().equals("")){
                weight = Integer.parseInt(etWeight.getText().toString());
            }
            // Concatenating the float gives its string form, such as "10.0", which trimZero
            // shortens to "10".
            tvScoreItem.setText("获得" + trimZero("" + price * weight) + "积分");
            allScore += price * weight;
        }
        tvScoreAll.setText(trimZero("" + allScore));
    }

    /**
     * 去掉0
     */
    private String trimZero(String s){
        // Only strings with a dot after the first character change. Trailing zeros are removed
        // first, then a dangling dot: "12.50" becomes "12.5", and "10.0" becomes "10." and then
        // "10".
        if(s.indexOf(".") > 0){
            //去掉多余的0
            s = s.replaceAll("0+?$", "");
            //如最后一位是.则去掉
            s = s.replaceAll("[.]$", "");
        }
        return s;
    }

    //下单
    private void onBill() {
        // An order needs at least one row, which also means each list built below ends with a
        // comma to strip.
        if (llReturn.getChildCount() == 0) {
            Toast.makeText(this, "请添加回收项目", Toast.LENGTH_SHORT).show();
            return;
        }
        String nums = "", cats = "", weight = "";
        // Rows are checked in order, and the first missing number, category or weight stops the
        // whole order with a toast, so nothing is sent.
        for (int i = 0; i < llReturn.getChildCount(); i++) {
            RelativeLayout rlView = (RelativeLayout) llReturn.getChildAt(i);
            EditText etScanNum = (EditText) rlView.findViewById(R.id.scoreBill_etScanNum);
            TextView tvRubbishType = (TextView) rlView.findViewById(R.id.scoreBill_tvRubbishType);
            EditText etWeight = (EditText) rlView.findViewById(R.id.scoreBill_etWeight);

            if (etScanNum.getText().toString().equals("")) {
                Toast.makeText(this, "请填写编号", Toast.LENGTH_SHORT).show();
                return;
            }
            nums += etScanNum.getText().toString() + ",";

            // The category tag is "" after a return type has been picked but before a category
            // has, so that case is caught here as well.
            if (tvRubbishType.getTag() == null || tvRubbishType.getTag().toString().equals("")) {
                Toast.makeText(this, "请选择商品类别", Toast.LENGTH_SHORT).show();
                return;
            }
            cats += tvRubbishType.getTag().toString() + ",";
            if (etWeight.getText().toString().equals("")) {
                Toast.makeText(this, "选择填写商品重量", Toast.LENGTH_SHORT).show();
                return;
            }
            weight += etWeight.getText().toString() + ",";
        }
        // The loop leaves a trailing comma on each list, which is dropped here.
        nums = nums.substring(0, nums.length() - 1);
        cats = cats.substring(0, cats.length() - 1);
        weight = weight.substring(0, weight.length() - 1);

        Log.e("gc196","para="+nums+";"+cats+";"+weight);
        // The three lists go into one "para" value, separated by semicolons, with values in row
        // order. Two rows with numbers A1 and B2, categories 3 and 5 and weights 2 and 4 give
        // para=A1,B2;3,5;2,4. billHandler is the handler given for the reply.
        post("para=" + nums+";"+cats+";"+weight + "&token=" + Global.token,
                "/public/index.php/wap/apppassport-order", billHandler);
    }

    /**
     * 加载一些基础数据
     */
    private void loadData() {
        // Rates and categories come back through handler; until then every row scores 0 and the
        // category picker has nothing to show.
        post("token=" + Global.token, "/public/index.php/wap/apppassport-garbageorder", handler);
    }

    /**
     * 选择可回收型垃圾和不可回收型垃圾
     */
    private void showReturnType(final TextView tvReturnType, final TextView tvRubbishType) {
        List<String> data = new ArrayList();
        data.add("可回收垃圾");
        data.add("不可回收垃圾");

        SinglePicker<String> picker = new SinglePicker(this, data);
        picker.setCanLoop(true);//不禁用循环
        picker.setLineVisible(true);//显示横线
        picker.setTextSize(14);
        picker.setSelectedIndex(0);
        picker.setWheelModeEnable(false);
        picker.setItemWidth(360);
        picker.setSelectedTextColor(Color.GREEN);//选中为绿色
        picker.setUnSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // The tag is what showRubbishType uses to choose catlist1 or catlist0, and the
                // text is what upScore matches, so both are set together.
                if (item.equals("可回收垃圾")) {
                    tvReturnType.setTag("1");
                    tvReturnType.setText("可回收垃圾");
                } else if (item.equals("不可回收垃圾")) {
                    tvReturnType.setTag("0");
                    tvReturnType.setText("不可回收垃圾");
                }
                // Clearing the category keeps a row from holding a category of the other type, and
                // onBill rejects the row until a new category is picked.
                tvRubbishType.setText("");
                tvRubbishType.setTag("");
                upScore();
            }
        });
        picker.show();
    }

    /**
     * 选择垃圾类型
     */
    private void showRubbishType(String type,final TextView tvRubbishType) {
        if (type.equals("-1")) {
            Toast.makeText(this, "请先选择回收类别", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> data = new ArrayList();
        List<Map<String,Object>> catlist;
        // Any type other than "0" uses the type "1" list.
        if (type.equals("0")) {
            catlist = catlist0;
        } else {
            catlist = catlist1;
        }
        // catlist is null if the category data never loaded.
        if (catlist == null) {
            Toast.makeText(this, "没有可选择", Toast.LENGTH_SHORT).show();
            return;
        }

        // Names without "cat_name" are skipped, and so are their entries in named, so a picker
        // index always points at the entry whose name it shows.
        final List<Map<String, Object>> named = new ArrayList<>();
        for (int i=0;i<catlist.size();i++){
            if (catlist.get(i).containsKey("cat_name")){
                data.add(catlist.get(i).get("cat_name").toString());
                named.add(catlist.get(i));
            }
        }

        SinglePicker<String> picker = new SinglePicker(this, data);
        picker.setCanLoop(true);//不禁用循环
        picker.setLineVisible(true);//显示横线
        picker.setTextSize(14);
        picker.setSelectedIndex(0);
        picker.setWheelModeEnable(false);
        picker.setItemWidth(360);
        picker.setSelectedTextColor(Color.GREEN);//选中为绿色
        picker.setUnSelectedTextColor(Color.RED);
        picker.setOnItemPickListener(new OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                tvRubbishType.setText(item);
                // The tag holds the category id that onBill sends, while the text is only for
                // display.
                tvRubbishType.setTag(named.get(index).get("cat_id").toString());
                upItemData();
            }
        });
        picker.show();
    }

    /**
     * Tag of the row waiting for a scan result; it is empty until a scan is started.
     */
    private String focus_id = "";//正在扫描的条目

    private void upItemData() {
    }
}
