/*
 * Shows a list of community bulletins and opens the chosen one in TextActivity. loadData posts the
 * token and the current page, and the reply reaches handler. handler turns each entry under
 * "armodel" into a clickable row, appended to llList. Pulling down on pcfContent resets page to 1,
 * clears llList and calls loadData again. Clearing first matters because handler only ever
 * appends.
 */
package com.zaldario.user;

import android.content.Intent;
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
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

/**
 * 社区
 */
public class CommunityBulletinListActivity extends BaseActivity {

    /**
     * Pull-to-refresh frame around the list. Its handler, set in initRefresh, drives each reload.
     */
    private PtrClassicFrameLayout pcfContent;
    /**
     * Holds one inflated row per bulletin. handler never removes rows, so every reload path has to
     * empty this first or old rows would stay above the new ones.
     */
    private LinearLayout llList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_community_bulletin_list);
        super.onCreate(savedInstanceState);

        // Views are bound first because initRefresh attaches its handler to pcfContent, and the
        // reply from loadData fills llList.
        initView();
        initRefresh();
        loadData();
    }

    private void initView() {
        pcfContent = findViewById(R.id.bulletin_pcfContent);
        llList = findViewById(R.id.bulletin_llList);
        llList.removeAllViews();
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the content is scrolled to its top, so a pull in the
                // middle of the list just scrolls.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After a one-second delay, page is reset so the first page is fetched again, and
                // the list is cleared before the reload. refreshComplete hides the header as soon
                // as the request is sent, not when the reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        llList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Created together with the activity on the main thread, so its messages run on the main
     * looper, where the views may be changed.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            hideProgress();

            // On SUCCESS, msg.obj carries the JSON reply text. On FAIL it carries text that is
            // shown as is in a toast.
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc40",msg.obj.toString());
                    Map<String, Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without "armodel" adds no rows, and rows already shown stay in
                    // place.
                    if(maps.containsKey("armodel")){
                        List<Map<String, Object>> list = JsonUtil.GetMapList(maps.get("armodel").toString());
                        for(int i=0;i<list.size();i++){
                            Map<String, Object> map = list.get(i);
                            final View itemView = View.inflate(CommunityBulletinListActivity.this,R.layout.layout_community_bulletin_item,null);
                            TextView tvTitle = itemView.findViewById(R.id.bulletinItem_tvTitle);
                            TextView tvTime = itemView.findViewById(R.id.bulletinItem_tvTime);
                            if(map.containsKey("title")){
                                tvTitle.setText(map.get("title").toString());
                            }
                            if(map.containsKey("modified")){
                                tvTime.setText(map.get("modified").toString());
                            }
                            // The id is kept as the row's tag and read again when the row is
                            // clicked. Without it the tag stays null.
                            if(map.containsKey("article_id")){
                                itemView.setTag(map.get("article_id").toString());
                            }
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rows built from entries with no or an empty article_id only
                                    // show a toast and open nothing.
                                    if(itemView.getTag() == null || itemView.getTag().toString().equals("")){
                                        Toast.makeText(CommunityBulletinListActivity.this,"未知文章",Toast.LENGTH_SHORT).show();
                                    }else{
                                        Intent intent = new Intent();
                                        // TextActivity gets the article id and a fixed page title.
                                        intent.putExtra("article_id",itemView.getTag().toString())
                                                .putExtra("title","社区公告");
                                        intent.setClass(CommunityBulletinListActivity.this,TextActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                            llList.addView(itemView);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(CommunityBulletinListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void loadData() {
        // The body is form-style key=value pairs joined by "&". The page sent is whatever page
        // holds, which is 1 right after a pull-to-refresh.
        post("token=" + Global.token + "&page=" + page, "/public/index.php/wap/userarticle", handler);
    }

}
