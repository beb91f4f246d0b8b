/*
 * Requests the community service entries once when the activity is created and adds one inflated
 * row per entry of the response's "list" array, showing that entry's "village" value. The activity
 * has no refresh path, so rows are only ever appended by the single load.
 */
package com.melveren.user;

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

public class CommunityServiceActivity extends BaseActivity {


    private LinearLayout llServiceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_community_service);
        super.onCreate(savedInstanceState);
        initView();
        loadData();
    }

    private void initView(){
        llServiceList = findViewById(R.id.communityService_llServiceList);
        // Children defined in the layout XML are removed, so only rows built from the response
        // appear.
        llServiceList.removeAllViews();
    }

    private void loadData(){
        // page is inherited and never changed here, so the request always carries its initial
        // value.
        String url = "token="+Global.token+"&page="+page;
        post(url,"/public/index.php/wap/com-service",handler);
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc42",msg.obj.toString());
                    Map<String,Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    // If "list" is absent, the layout stays empty after the clear done in
                    // initView.
                    if(maps.containsKey("list")){
                        List<Map<String,Object>> list = JsonUtil.GetMapList(maps.get("list").toString());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String,Object> map = list.get(i);
                            View view = View.inflate(CommunityServiceActivity.this,R.layout.layout_community_service_item,null);
                            TextView tvAddress = view.findViewById(R.id.communityItem_tvAddress);
                            // An entry without "village" still gets a row, which keeps the
                            // layout's default text.
                            if(map.containsKey("village")){
                                tvAddress.setText(map.get("village").toString());
                            }
                            llServiceList.addView(view);
                        }

                    }

                    break;
                case Constants.FAIL:
                    Toast.makeText(CommunityServiceActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
