/*
 * Donation screen. It shows the user's points, a list of all donations and a list of the user's
 * own donations, with two tabs that switch between the lists. loadData starts three separate
 * requests, each answered by its own handler. The donate button opens DonateDialog. doSubmit posts
 * a donation, and donateHandler calls loadData after a success so that all three views refresh.
 * The list handlers empty their containers before they fill them, so a reload replaces rows rather
 * than appending to them.
 */
package com.zaldario.user;

import android.graphics.Color;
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

import com.zaldario.user.dialog.DonateDialog;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;

import java.util.List;
import java.util.Map;

/**
 * 捐赠
 */
public class DonateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvScore,tvDonate,tvList,tvMy;
    private LinearLayout llDonateList,llDonateMy;
    /**
     * Page numbers for the two lists. Nothing in this class changes them from 1, so every load
     * asks for the first page.
     */
    private int listpage = 1,mypage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        initView();
        initListener();
        loadData();
    }

    private void initView() {
        tvDonate = findViewById(R.id.donate_tvDonate);
        tvList = findViewById(R.id.donate_tvList);
        tvMy = findViewById(R.id.donate_tvMy);
        imgBack = findViewById(R.id.title_imgBack);
        llDonateList = findViewById(R.id.donate_llDonateList);
        llDonateMy = findViewById(R.id.donate_llDonateMy);
        tvScore = findViewById(R.id.donate_tvScore);
        llDonateList.removeAllViews();
        llDonateMy.removeAllViews();
    }

    private void initListener() {
        tvDonate.setOnClickListener(this);
        tvList.setOnClickListener(this);
        tvMy.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The four ids match the four views registered in initListener.
        switch (v.getId()) {
            case R.id.title_imgBack:
                finish();
                break;
            case R.id.donate_tvDonate:
                DonateDialog donateDialog = new DonateDialog(this);
                donateDialog.getWindow().setGravity(Gravity.CENTER);
                Window window = donateDialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // The dialog is as wide as the display minus a 40dp margin. For example, a
                // 1080px-wide display with dp2px returning 120 gives 960px.
                lp.width = window.getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(this,40);
                donateDialog.getWindow().setAttributes(lp);
                donateDialog.show();
                break;
            // The tabs swap which list is visible. The selected tab gets a white background and
            // the other gets the peach colour, and the two tab cases mirror each other.
            case R.id.donate_tvList:
                llDonateMy.setVisibility(View.GONE);
                llDonateList.setVisibility(View.VISIBLE);
                tvList.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tvMy.setBackgroundColor(Color.parseColor("#FDD4A2"));
                break;
            case R.id.donate_tvMy:
                llDonateMy.setVisibility(View.VISIBLE);
                llDonateList.setVisibility(View.GONE);
                tvMy.setBackgroundColor(Color.parseColor("#FFFFFF"));
                tvList.setBackgroundColor(Color.parseColor("#FDD4A2"));
                break;
            default:
                break;
        }
    }

    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Unlike donateHandler, this handler does not call hideProgress. It only copies
            // "point" into tvScore.
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc96",msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if(map.containsKey("point")){
                        tvScore.setText(map.get("point").toString());
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The three requests run independently, so the replies can come back in any order. Each one
     * updates only its own view.
     */
    private void loadData() {
        postWithoutWait("token=" + Global.token , "/public/index.php/wap/lovedonation", handler);
        postWithoutWait("token=" + Global.token + "&page=" + listpage , "/public/index.php/wap/donationlist", listHandler);
        postWithoutWait("token=" + Global.token + "&page=" + mypage , "/public/index.php/wap/mydonation", myHandler);
    }


    Handler listHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc116",msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // Cleared on success, before the key check. A reply without "point" therefore
                    // leaves the list empty.
                    llDonateList.removeAllViews();
                    if(map.containsKey("point")){
                        // The donation entries are read from the "point" key, the same key name
                        // that handler reads as the score.
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("point").toString());
                        for(int i=0;i<list.size();i++){
                            Map<String, Object> itemMap = list.get(i);
                            View itemView = View.inflate(DonateActivity.this,R.layout.layout_donate_list_item,null);
                            final TextView tvWord = itemView.findViewById(R.id.donateList_tvWord);
                            if(itemMap.containsKey("donation")){
                                tvWord.setText(itemMap.get("donation").toString());
                            }
                            llDonateList.addView(itemView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    Handler myHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc151",msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // Same clear-then-fill order as listHandler, so the user's list is rebuilt on
                    // each reload.
                    llDonateMy.removeAllViews();
                    if(map.containsKey("point")){
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("point").toString());
                        for(int i=0;i<list.size();i++){
                            View itemView = View.inflate(DonateActivity.this,R.layout.layout_donate_my_item,null);
                            TextView tvWord = itemView.findViewById(R.id.donateMy_tvWord);
                            // Entries without "donation" still add a row, showing the item
                            // layout's default text.
                            if(list.get(i).containsKey("donation")){
                                tvWord.setText(list.get(i).get("donation").toString());
                            }
                            llDonateMy.addView(itemView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The content string is put in front of the body without a key, so the caller must pass it
     * already in "key=value" form.
     */
    public void doSubmit(String content) {
        Log.e("gc210",content);
        // The caller's pairs come first, then the token is appended with "&". The reply goes to
        // donateHandler.
        post(content + "&token=" + Global.token, "/public/index.php/wap/donation", donateHandler);
    }

    Handler donateHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            hideProgress();

            switch (msg.what) {
                // A success shows the server text and then calls loadData again, so the score and
                // both lists are fetched again.
                case Constants.SUCCESS:
                    Log.e("gc111",msg.obj.toString());
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadData();
                    break;
                case Constants.FAIL:
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
