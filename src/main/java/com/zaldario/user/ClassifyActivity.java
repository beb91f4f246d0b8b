/*
 * Lists the goods of one category, named by the cat_name and cat_id extras, in a grid that can be
 * refreshed by pulling it down. onCreate closes the screen with a toast when either extra is
 * missing; otherwise it sets up the views, requests the first load and wires up the refresh.
 * loadData posts the category, the page counter and the global token. handler builds a
 * SimpleAdapter from the reply's "list" array; its getView fills each cell by hand and opens
 * GoodsDetailActivity for the tapped item_id. A refresh waits one second, resets the page to 1 and
 * loads again.
 */
package com.zaldario.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.myview.MyGridView;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class ClassifyActivity extends BaseActivity {

    private MyGridView gvGoods;
    private ImageView imgBack;
    private TextView tvTitle;
    private PtrClassicFrameLayout pcfContent;
    private String cat_name = "";
    private String cat_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        Intent intent = getIntent();
        // Both extras are required. Views, listeners, the first request and the refresh are set up
        // only when both are present.
        if (intent.hasExtra("cat_name") && intent.hasExtra("cat_id")) {
            cat_name = intent.getStringExtra("cat_name");
            cat_id = intent.getStringExtra("cat_id");
            initView();
            initListener();
            loadData();
            initRefresh();
        } else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initView() {
        pcfContent = findViewById(R.id.classify_pcfContent);
        tvTitle = findViewById(R.id.title_tvTitle);
        imgBack = findViewById(R.id.title_imgBack);
        gvGoods = findViewById(R.id.classify_gvGoods);
        tvTitle.setText(cat_name);
    }

    private void initListener() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles replies to loadData on the thread that created the activity. FAIL shows the message
     * text. SUCCESS parses the body and replaces the grid adapter when a "list" key exists, so a
     * reply without it leaves the grid as it was.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(ClassifyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Log.e("gc63", msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("list")) {
                        // goodsList is final because getView and the click listeners inside the
                        // adapter read it by position.
                        final List<Map<String, Object>> goodsList = JsonUtil.GetMapList(map.get("list").toString());
                        for (int i = 0; i < goodsList.size(); i++) {
                            // The from and to arrays are empty, so SimpleAdapter binds nothing
                            // itself and all filling is left to the overridden getView.
                            SimpleAdapter simpleAdapter = new SimpleAdapter(ClassifyActivity.this, goodsList
                                    , R.layout.layout_home_goods_item, new String[]{}, new int[]{}) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // super.getView supplies the item view; each field is then set
                                    // from the goodsList entry at this position, and only when
                                    // that entry has the key.
                                    View v = super.getView(position, convertView, parent);
                                    ImageView imgGood = v.findViewById(R.id.homeGoodsItem_imgGood);
                                    TextView tvName = v.findViewById(R.id.homeGoodsItem_tvName);
                                    TextView tvMarketPrice = v.findViewById(R.id.homeGoodsItem_tvMarketPrice);
                                    TextView tvScore = v.findViewById(R.id.homeGoodsItem_tvScore);
                                    if (goodsList.get(position).containsKey("image_default_id")) {
                                        // The image id goes through ImageUtil.initUrl before
                                        // loading. fit and centerCrop scale the image to the view,
                                        // and RGB_565 uses two bytes per pixel instead of the four
                                        // of ARGB_8888. The placeholder shows until the image
                                        // arrives.
                                        Picasso.with(ClassifyActivity.this).load(ImageUtil.initUrl(goodsList.get(position)
                                                .get("image_default_id").toString())).fit()
                                                .centerCrop().config(Bitmap.Config.RGB_565)
                                                .placeholder(R.drawable.app_default_user).into(imgGood);
                                    }
                                    if (goodsList.get(position).containsKey("title")) {
                                        tvName.setText(goodsList.get(position).get("title").toString());
                                    }
                                    if (goodsList.get(position).containsKey("mkt_price")) {
                                        tvMarketPrice.setText("市场价" + goodsList.get(position).get("mkt_price").toString());
                                    }
                                    if (goodsList.get(position).containsKey("integral")) {
                                        // "integral" may arrive as a decimal string; e.g. "12.0" is
                                        // parsed and shown as 12 after truncation.
                                        tvScore.setText("" + (int) Float.parseFloat(goodsList.get(position).get("integral").toString()));
                                    }
                                    if (goodsList.get(position).containsKey("item_id")) {
                                        // The listener is set again on each getView call, so it
                                        // opens the item at the position this cell shows now.
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.putExtra("item_id", goodsList.get(position).get("item_id").toString());
                                                intent.setClass(ClassifyActivity.this, GoodsDetailActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                    return v;
                                }
                            };
                            gvGoods.setAdapter(simpleAdapter);
                        }
                    }
                    break;
            }
        }
    };

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Defers to the library's default check of whether the content can be pulled down,
                // so that check decides when a refresh may start.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // page is reset so a refresh always requests the first page again.
                        // refreshComplete is called as soon as loadData returns, without waiting
                        // for handler to receive the reply.
                        page = 1;
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData() {
        // For cat_id "7" on page 1, the body begins "cat_id=7&page=1&token=", followed by the
        // global token; the reply goes to handler.
        String str = "cat_id=" + cat_id + "&page=" + page + "&token=" + Global.token;
        post(str, "/public/index.php/wap/appcatid", handler);
    }
}
