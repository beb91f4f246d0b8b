/*
 * Builds a recycling bill from rows the user adds, computes points for each row and for the total,
 * and posts the rows to the server. loadData fetches a points rate and a list of sub-categories
 * for each of the two main waste types. Rows read these through inter0/inter1 and
 * catlist0/catlist1, so a row scores 0 and offers no sub-categories until that response arrives.
 * Each row is a layout inflated by addItem and tagged with a running id, so a barcode scan result
 * can be written back to the row that asked for it. onBill checks every row, joins their fields
 * into one parameter and, on success, opens ReturnOrderListActivity.
 */
package com.zaldario.user;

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

public class ScoreBillActivity extends BaseActivity implements View.OnClickListener{
    private String num="";
    private TextView tvBill;
    private TextView tvScoreAll;
    private LinearLayout llReturn;
    private TextView tvAdd;
    /**
     * Tag for the next row. It starts at 1 and only grows, so tags stay unique even after rows are
     * deleted.
     */
    private int item_id=1;
    private List<Map<String,Object>>catlist1,catlist0;
    /**
     * Points rates as text, empty until loadData's response sets them. inter1 pairs with main type
     * tag "1" and catlist1; inter0 pairs with tag "0" and catlist0.
     */
    private String inter0="",inter1="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_score_bill);
        super.onCreate(savedInstanceState);
        Intent it=getIntent();
        // The "num" extra only prefills the first row, the one added with isFirst true.
        if (it.hasExtra("num")){
            num=it.getStringExtra("num");
        }
        initView();
        initListener();
        loadData();
    }

    private void initView() {
        tvBill=(TextView)findViewById(R.id.scoreBill_tvBill);
        tvScoreAll=(TextView)findViewById(R.id.scoreBill_tvScoreAll);
        llReturn=(LinearLayout)findViewById(R.id.scoreBill_llReturn);
        tvAdd=(TextView)findViewById(R.id.scoreBill_tvAdd);
        // The container is emptied before the first row is added, so the screen always opens with
        // exactly one row.
        llReturn.removeAllViews();
        addItem(true);
    }

    private void initListener() {
        tvBill.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.scoreBill_tvBill:
                onBill();
                break;
            case R.id.scoreBill_tvAdd:
                addItem(false);
                break;
        }
    }

    private void addItem(boolean isFirst) {
        View view= View.inflate(this,R.layout.layout_score_bill_item,null);
        LinearLayout llReturnType=(LinearLayout)view.findViewById(R.id.scoreBill_llReturnType);
        TextView tvReturnType=(TextView)view.findViewById(R.id.scoreBill_tvReturnType);
        EditText etScanNum=(EditText)view.findViewById(R.id.scoreBill_etScanNum);
        LinearLayout llReturnTypeItem=(LinearLayout)view.findViewById(R.id.scoreBill_llRubbishType);
        TextView tvReturnTypeItem=(TextView)view.findViewById(R.id.scoreBill_tvRubbishType);
        EditText etWeight=(EditText)view.findViewById(R.id.scoreBill_etWeight);
        TextView tvScoreItem=(TextView)view.findViewById(R.id.scoreBill_tvScoreItem);
        ImageView imgDel=(ImageView)view.findViewById(R.id.scoreBill_imgDel);
        RelativeLayout rlScan=(RelativeLayout)view.findViewById(R.id.scoreBill_rlScan);
        // The view tag identifies the row for scan results; onActivityResult reads it back through
        // focus_id.
        view.setTag(""+item_id);

        // "-1" marks a row with no main type chosen. showRubbishType refuses to open for it, and
        // the type picker replaces it with "1" or "0".
        tvReturnType.setTag("-1");
        if (isFirst){
            etScanNum.setText(num);
        }

        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed first so that upScore no longer counts it in the total.
                llReturn.removeView(view);
                upScore();
            }
        });

        llReturnType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReturnType(tvReturnType,tvReturnTypeItem);
            }
        });

        llReturnTypeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRubbishType(tvReturnType.getTag().toString(),tvReturnTypeItem);
            }
        });

        rlScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers which row asked for the scan before leaving the screen, because the
                // result arrives later in onActivityResult. If camera permission is missing, it is
                // only requested here and the scanner does not open on this tap.
                focus_id=view.getTag().toString();
                if (ContextCompat.checkSelfPermission(ScoreBillActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScoreBillActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent it = new Intent(ScoreBillActivity.this, CaptureActivity.class);
                    startActivityForResult(it, 1);
                }
            }
        });

        etWeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every weight edit recomputes all rows and the total, not just this row.
                upScore();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        llReturn.addView(view);
        item_id++;
    }

    /**
     * Tag of the row whose scan button was tapped last; empty until a scan is started.
     */
    private String focus_id="";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫描二维码/条码回传
        if (resultCode == RESULT_OK) {
            if (data != null) {
                //返回扫描结果
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    Toast.makeText(this, "扫描信息为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    // Writes the scanned text into the row whose tag matches. If that row was
                    // deleted while scanning, no row matches and the result is dropped.
                    for (int i=0;i<llReturn.getChildCount();i++){
                        if (llReturn.getChildAt(i).getTag().toString().equals(focus_id)){
                            ((EditText)llReturn.getChildAt(i).findViewById(R.id.scoreBill_etScanNum)).setText(result);
                        }
                    }
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Row points are rate times weight. Rate 2.5 with weight 4 gives "10.0", shown as "10". A row
     * with no main type chosen, or whose rate has not loaded, counts as 0. The weight text is read
     * as a whole number.
     */
    private void upScore() {
        // The total is rebuilt from every row on each call, so the result does not depend on which
        // row changed. For example, rows of 10 and 3.5 points give 13.5.
        Float score_all=0.0f;
        for (int i=0;i<llReturn.getChildCount();i++){
           RelativeLayout view=(RelativeLayout) llReturn.getChildAt(i);
           TextView tvReturnType=(TextView)view.findViewById(R.id.scoreBill_tvReturnType);
            TextView tvScoreItem=(TextView)view.findViewById(R.id.scoreBill_tvScoreItem);
            Float inter=0.0f;
            // The rate is chosen by the row's displayed type label, which showReturnType sets
            // together with the tag. An empty rate leaves the row at 0.
            if (tvReturnType.getText().toString().equals("可回收垃圾") && !inter1.equals("")){
                inter=Float.parseFloat(inter1);
            }else if (tvReturnType.getText().toString().equals("不可回收垃圾") && !inter0.equals("")){
                inter=Float.parseFloat(inter0);
            }
            EditText etWeight=(EditText)view.findViewById(R.id.scoreBill_etWeight);
            int weight=0;
            if (!etWeight.getText().toString().equals("")){
                weight=Integer.parseInt(etWeight.getText().toString());
            }
            // trimZero drops the trailing ".0" that float-to-text conversion adds.
            tvScoreItem.setText("获得"+trimZero(""+inter*weight)+"积分");
            score_all+=inter*weight;
        }
        tvScoreAll.setText(trimZero(""+score_all));
    }

    private void onBill() {
        // With no rows there is nothing to send, and the trailing-comma cuts below need at least
        // one row.
        if (llReturn.getChildCount()==0){
            Toast.makeText(this, "请添加回收项目", Toast.LENGTH_SHORT).show();
            return;
        }
        String nums="";
        String cats="";
        String weight="";
        for (int i=0;i<llReturn.getChildCount();i++){
            RelativeLayout view=(RelativeLayout) llReturn.getChildAt(i);
            EditText etScanNum=(EditText)view.findViewById(R.id.scoreBill_etScanNum);
            TextView tvCat=(TextView)view.findViewById(R.id.scoreBill_tvRubbishType);
            EditText etWeight=(EditText)view.findViewById(R.id.scoreBill_etWeight);
            // Checks run row by row: scan number, then sub-category, then weight. The first gap
            // shows a toast and returns without posting, even if earlier rows passed.
            if (etScanNum.getText().toString().equals("")){
                Toast.makeText(this, "请填写编号", Toast.LENGTH_SHORT).show();
                return;
            }
            nums+=etScanNum.getText().toString()+",";

            // A new row never sets this tag, so it is null until a sub-category is picked, and
            // showReturnType resets it to "" when the main type changes. Both values mean no
            // sub-category.
            if (tvCat.getTag() == null || tvCat.getTag().toString().equals("")){
                Toast.makeText(this, "请选择商品类别", Toast.LENGTH_SHORT).show();
                return;
            }
            cats+=tvCat.getTag().toString()+",";

            if (etWeight.getText().toString().equals("")){
                Toast.makeText(this, "选择填写商品重量", Toast.LENGTH_SHORT).show();
                return;
            }
            weight+=etWeight.getText().toString()+",";
        }
        // Each field was appended with a trailing comma, and cutting the last character leaves
        // three lists aligned by row order. Two rows with numbers A1 and B2, categories 5 and 7,
        // and weights 3 and 4 give para=A1,B2;5,7;3,4.
        nums=nums.substring(0,nums.length()-1);
        cats=cats.substring(0,cats.length()-1);
        weight=weight.substring(0,weight.length()-1);
        Log.e("gc196","para="+nums+";"+cats+";"+weight);
        post("para="+nums+";"+cats+";"+weight+"&token="+Global.token,"/public/index.php/wap/apppassport-order", billHandler);
    }

    Handler billHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // On success a toast shows the server's message, the order list opens and this screen
            // closes. On failure the user stays on this screen and can retry.
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    Intent it=new Intent();
                    it.setClass(ScoreBillActivity.this,ReturnOrderListActivity.class);
                    startActivity(it);
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    private void loadData() {
        post("token="+Global.token,"/public/index.php/wap/apppassport-garbageorder", handler);
    }

    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc93",msg.obj.toString());
                    List<Map<String,Object>>list= JsonUtil.GetMapList(msg.obj.toString());
                    // Needs at least two entries: the first sets the rate and sub-categories for
                    // main type "1", the second for type "0". With fewer entries, both rates stay
                    // empty and both lists stay null.
                    if (list.size()>1){
                        if (list.get(0).containsKey("integral")){
                            inter1=list.get(0).get("integral").toString();
                        }
                        if (list.get(0).containsKey("cat")){
                            catlist1=JsonUtil.GetMapList(list.get(0).get("cat").toString());
                        }
                        if (list.get(1).containsKey("integral")){
                            inter0=list.get(1).get("integral").toString();
                        }
                        if (list.get(1).containsKey("cat")){
                            catlist0=JsonUtil.GetMapList(list.get(1).get("cat").toString());
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(ScoreBillActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Setting a main type also clears the row's sub-category text and tag, because the old
     * sub-category came from the other type's list. It then recalculates points, since the rate
     * changed.
     */
    private void showReturnType(final TextView tv, final TextView tvRubbishType) {
        ArrayList<String> list = new ArrayList<>();
        list.add("可回收垃圾");
        list.add("不可回收垃圾");
        SinglePicker picker = new SinglePicker<>(this, list);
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
                if (item.equals("可回收垃圾")){
                    // Tags "1" and "0" are what showRubbishType uses to choose catlist1 or
                    // catlist0.
                    tv.setTag("1");
                    tv.setText("可回收垃圾");
                }else if (item.equals("不可回收垃圾")){
                    tv.setTag("0");
                    tv.setText("不可回收垃圾");
                }
                tvRubbishType.setText("");
                tvRubbishType.setTag("");
                upScore();
            }
        });
        picker.show();
    }

    private void upItemData() {

    }

    private void showRubbishType(String type,final TextView tv) {
        if (type.equals("-1")){
            Toast.makeText(this, "请先选择回收类别", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Map<String,Object>>catlist = null;
        // "0" selects catlist0; any other tag, which here can only be "1", selects catlist1.
        if (type.equals("0")){
            catlist=catlist0;
        }else {
            catlist=catlist1;
        }
        // The list is null if the category data never loaded.
        if (catlist == null){
            Toast.makeText(this, "没有可选择", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        // Entries without a name are left out of named too, so a picked index matches its entry.
        final List<Map<String,Object>> named = new ArrayList<>();
        for (int i=0;i<catlist.size();i++){
            if (catlist.get(i).containsKey("cat_name")){
                list.add(catlist.get(i).get("cat_name").toString());
                named.add(catlist.get(i));
            }
        }
        SinglePicker picker = new SinglePicker<>(this, list);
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
                    tv.setText(item);
                    // The chosen cat_id goes into the tag, which onBill sends; the name is only
                    // shown.
                    tv.setTag(named.get(index).get("cat_id").toString());
                upItemData();
            }
        });
        picker.show();
    }

    /**
     * Trims trailing zeros only when a dot appears after the first character, so "100" stays
     * whole. "10.50" gives "10.5", and "10.0" gives "10." and then "10" once the final dot is
     * removed.
     */
    private String trimZero(String text){
        if(text.indexOf(".") > 0){
            //去掉多余的0
            text = text.replaceAll("0+?$", "");
            //如最后一位是.则去掉
            text = text.replaceAll("[.]$", "");
        }
        return text;
    }
}
