/*
 * Runs a donation screen with a points balance and two tabs, a public donation list and the user's
 * own donations, which are switched by visibility. loadData sends three requests with
 * postWithoutWait, each with its own Handler: handler shows the balance, while listHandler and
 * myHandler rebuild their layouts from the "donation" values of the response's "point" array. The
 * donate button opens a DonateDialog. doSubmit posts submitted content through donateHandler,
 * which on success shows the reply and calls loadData again so the balance and both lists refresh.
 */
package com.melveren.user;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.dialog.DonateDialog;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;

import java.util.List;
import java.util.Map;

public class DonateActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvDonate, tvList, tvMy , tvScore;
    private ImageView imgBack;

    private LinearLayout llDonateList, llDonateMy;

    /**
     * These are the page numbers for the two lists. Both start at 1 and nothing here changes them,
     * so every load requests the first page.
     */
    private int listpage = 1 , mypage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        initView();
        initListener();
        // initView must run before loadData because the handlers write into tvScore and the two
        // list layouts.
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
        switch (v.getId()) {
            case R.id.donate_tvDonate:
                DonateDialog dialog = new DonateDialog(this);
                // The dialog is centred and its width is the display width minus 40 dp. For
                // example, if dp2px(40) returns 120 on a 1080-pixel-wide display, the width is
                // 960.
                dialog.getWindow().setGravity(Gravity.CENTER);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                Display d = dialogWindow.getWindowManager().getDefaultDisplay();
                lp.width = d.getWidth() - UnitUtil.dp2px(this, 40);
                // The attributes are applied before show, so the dialog opens at the computed
                // width.
                dialog.getWindow().setAttributes(lp);
                dialog.show();
                break;
            case R.id.donate_tvList:
                // The tabs only toggle visibility and swap the two background colours (white for
                // the selected tab, the accent colour for the other). No data is reloaded.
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
            case R.id.title_imgBack:
                finish();
                break;
            default:
                break;
        }
    }

    private void loadData() {
        String url = "token=" + Global.token;
        // Each response goes to its own Handler, so the three results are bound independently of
        // one another.
        postWithoutWait(url, "/public/index.php/wap/lovedonation", handler);
        String urlList = "token=" + Global.token + "&page=" + listpage;
        postWithoutWait(urlList, "/public/index.php/wap/donationlist", listHandler);
        String urlMy = "token=" + Global.token + "&page=" + mypage;
        postWithoutWait(urlMy, "/public/index.php/wap/mydonation", myHandler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Unlike donateHandler, this handler and the two list handlers do not call
            // hideProgress; they serve the requests sent with postWithoutWait.
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc96", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // Here "point" is the balance shown as text, while in the two list responses
                    // the same key holds an array of entries.
                    if (map.containsKey("point")) {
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

    Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc116", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // The layout is cleared before adding rows, so a reload after a donation
                    // replaces the list instead of appending. A response without "point" leaves
                    // the list empty.
                    llDonateList.removeAllViews();
                    if (map.containsKey("point")) {
                        List<Map<String, Object>> donateList = JsonUtil.GetMapList(map.get("point").toString());
                        for (int i = 0; i < donateList.size(); i++) {
                            Map<String, Object> itemMap = donateList.get(i);
                            View view = View.inflate(DonateActivity.this, R.layout.layout_donate_list_item, null);
                            TextView tvWord = view.findViewById(R.id.donateList_tvWord);
                            if (itemMap.containsKey("donation")) {
                                tvWord.setText(itemMap.get("donation").toString());
                            }
                            llDonateList.addView(view);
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
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc151", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // As in listHandler, the rows are cleared first, so repeated loads replace the
                    // user's list rather than growing it.
                    llDonateMy.removeAllViews();
                    if (map.containsKey("point")) {
                        List<Map<String, Object>> donateList = JsonUtil.GetMapList(map.get("point").toString());
                        for (int i = 0; i < donateList.size(); i++) {
                            View view = View.inflate(DonateActivity.this, R.layout.layout_donate_my_item, null);
                            TextView tvWord = view.findViewById(R.id.donateMy_tvWord);
                            if (donateList.get(i).containsKey("donation")) {
                                tvWord.setText((donateList.get(i).get("donation").toString()));
                            }
                            llDonateMy.addView(view);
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

    Handler donateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc111", msg.obj.toString());
                    // On success, the raw response text is shown as a toast. Then loadData
                    // refetches the balance and both lists so they reflect the new donation.
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadData();
                    break;
                case Constants.FAIL:
                    // On failure, only a toast is shown, and the balance and lists are not
                    // reloaded.
                    Toast.makeText(DonateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public void doSubmit(String content) {
        Log.e("gc210", content);
        // content is expected to be already-formed form pairs; the token is appended with "&". For
        // example, "a=1" becomes "a=1&token=" followed by the token.
        String url = content + "&token=" + Global.token;
        post(url, "/public/index.php/wap/donation", donateHandler);
    }
}
