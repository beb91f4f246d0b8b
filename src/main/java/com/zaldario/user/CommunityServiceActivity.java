/*
 * Shows a list of community service locations. onCreate binds and empties llServiceList, then
 * loadData posts the token and page. handler adds one row per entry under the reply's "list" key,
 * each showing its "village" text. The rows have no click action and the screen has no refresh.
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

import java.util.List;
import java.util.Map;

/**
 * 社区
 */
public class CommunityServiceActivity extends BaseActivity {

    /**
     * Gets one inflated row per service entry. It is emptied once in initView and only appended to
     * after that.
     */
    private LinearLayout llServiceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_community_service);
        super.onCreate(savedInstanceState);

        initView();
        loadData();
    }

    private void initView() {
        llServiceList = findViewById(R.id.communityService_llServiceList);
        llServiceList.removeAllViews();
    }

    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Hides the progress view for every reply code, before the reply is handled.
            hideProgress();

            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc42",msg.obj.toString());
                    Map<String, Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without "list" leaves the container empty.
                    if(maps.containsKey("list")){
                        List<Map<String, Object>> list = JsonUtil.GetMapList(maps.get("list").toString());
                        for(int i=0;i<list.size();i++){
                            Map<String, Object> map = list.get(i);
                            final View itemView = View.inflate(CommunityServiceActivity.this,R.layout.layout_community_service_item,null);
                            TextView tvAddress = itemView.findViewById(R.id.communityItem_tvAddress);
                            // Entries without "village" keep whatever text the item layout gives
                            // the address view.
                            if(map.containsKey("village")){
                                tvAddress.setText(map.get("village").toString());
                            }
                            llServiceList.addView(itemView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(CommunityServiceActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void loadData() {
        // Same body format as the bulletin list: the token and the page number as form pairs.
        post("token=" + Global.token + "&page=" + page, "/public/index.php/wap/com-service", handler);
    }

}
