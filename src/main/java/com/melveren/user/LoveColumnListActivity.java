/*
 * Requests one page of type-2 information entries, using the user's token and the inherited page
 * value, then inflates one row per entry into llList. A row that has both "article_id" and "title"
 * shows the title and, when tapped, opens TextActivity with both values as extras. A row missing
 * either key is still added, but it keeps the layout's text and has no click action. A failed
 * request shows its message as a toast.
 */
package com.melveren.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.List;
import java.util.Map;

public class LoveColumnListActivity extends BaseActivity {
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_love_column_list);
        super.onCreate(savedInstanceState);
        initView();
        loadData();
    }

    private void initView(){
        pcfContent = (PtrClassicFrameLayout)findViewById(R.id.loveColumn_pcfContent);
        llList = (LinearLayout)findViewById(R.id.loveColumn_llList);
        // Clears any children the layout was inflated with, so only rows from the response remain.
        llList.removeAllViews();
    }

    private void loadData(){
        // page comes from the inherited state; loadData runs once, from onCreate.
        post("type=2&token=" + Global.token + "&page=" + page, "/public/index.php/wap/information", handler);
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Progress is hidden for both outcomes.
            LoveColumnListActivity.this.hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc40", msg.obj.toString());
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    // A response without a "list" key adds no rows.
                    if (map.containsKey("list")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("list").toString());
                        for (int i = 0; i < list.size(); i++) {
                            final Map<String, Object> map_item = list.get(i);
                            View v = View.inflate(LoveColumnListActivity.this, R.layout.layout_love_column_item, null);

                            TextView tvTitle = (TextView)v.findViewById(R.id.loveItem_tvTitle);

                            if (map_item.containsKey("article_id") && map_item.containsKey("title")) {

                                tvTitle.setText(map_item.get("title").toString());
                            // Copied into final locals so the anonymous click listener can capture
                            // them.
                            final String article_id = map_item.get("article_id").toString();
                            final String title = map_item.get("title").toString();
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setClass(LoveColumnListActivity.this, TextActivity.class)
                                            .putExtra("article_id", article_id)
                                    .putExtra("title",title);
                                    startActivity(intent);
                                }
                            });
                            }
                            // Rows are appended in response order, and nothing here removes
                            // earlier rows, so a second load would add after them.
                            LoveColumnListActivity.this.llList.addView(v);

                        }
                    }

                    break;

                case Constants.FAIL:
                    Toast.makeText(LoveColumnListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
