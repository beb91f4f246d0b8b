/*
 * Requests a list of information items with type 2 for the current token and page, and adds one
 * inflated row per returned item to a vertical list. The handler parses the JSON reply, and for
 * each map in its "list" entry it sets the row title when a "title" key is present.
 */
package com.zaldario.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.loveColumn_pcfContent);
        llList = (LinearLayout) findViewById(R.id.loveColumn_llList);
        // Clears any children declared in the layout, so only rows built from the reply appear.
        llList.removeAllViews();
    }

    private void loadData(){
        // The token and page go into the form body as they are, without encoding.
        String param = "type=2&token="+ Global.token +"&page="+page;
        post(param,"/public/index.php/wap/information",handler);
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc40", msg.obj.toString());
                    Map<String,Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without a "list" key adds no rows.
                    if (maps.containsKey("list")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(maps.get("list").toString());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String,Object> map = list.get(i);

                            View itemView = View.inflate(LoveColumnListActivity.this, R.layout.layout_love_column_item, null);
                            TextView tvTitle = (TextView) itemView.findViewById(R.id.loveItem_tvTitle);

                            // Rows without a title keep the layout's default text.
                            if (map.containsKey("title")) tvTitle.setText(map.get("title").toString());

                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                            // Rows are appended in reply order after any rows already present, so
                            // a second load adds to the list instead of replacing it.
                            llList.addView(itemView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    // On failure the reply text is shown as a toast and the list is left as it
                    // was.
                    Toast.makeText(LoveColumnListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
