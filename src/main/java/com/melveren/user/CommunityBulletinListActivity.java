/*
 * Lists community bulletins as rows inflated into a LinearLayout inside a pull-to-refresh
 * container. loadData posts the token and the inherited page value to the article endpoint. The
 * handler appends one row per entry of the "armodel" array, showing its title and modified time
 * and storing its article_id in the row's tag. Tapping a row opens TextActivity with that id.
 * Pull-to-refresh clears the rows, resets page to 1 and loads again.
 */
package com.melveren.user;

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

public class CommunityBulletinListActivity extends BaseActivity {


    private LinearLayout llList;
    private PtrClassicFrameLayout pcfContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_community_bulletin_list);
        super.onCreate(savedInstanceState);
        initView();
        initRefresh();
        loadData();
    }

    private void initView(){
        pcfContent = findViewById(R.id.bulletin_pcfContent);
        llList = findViewById(R.id.bulletin_llList);
        // Any children defined in the layout XML are removed, so the list holds only rows built
        // from responses.
        llList.removeAllViews();
    }

    private void initRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        // The rows must be cleared before reloading because the handler only
                        // appends; without this, each refresh would duplicate the list.
                        llList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData(){
        String url = "token="+Global.token+"&page="+page;
        post(url,"/public/index.php/wap/userarticle",handler);
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc40",msg.obj.toString());
                    Map<String,Object> maps = JsonUtil.Json2Map(msg.obj.toString());
                    // When "armodel" is missing, existing rows are left as they are and nothing is
                    // added.
                    if(maps.containsKey("armodel")){
                        List<Map<String,Object>> list = JsonUtil.GetMapList(maps.get("armodel").toString());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String,Object> map = list.get(i);
                            // The row is inflated without a parent, so the root's XML layout
                            // params are not applied. addView then gives it the LinearLayout's
                            // default params.
                            View view = View.inflate(CommunityBulletinListActivity.this,R.layout.layout_community_bulletin_item,null);
                            TextView tvTitle = view.findViewById(R.id.bulletinItem_tvTitle);
                            TextView tvTime = view.findViewById(R.id.bulletinItem_tvTime);

                            if(map.containsKey("title")){
                                tvTitle.setText(map.get("title").toString());
                            }
                            if(map.containsKey("modified")){
                                tvTime.setText(map.get("modified").toString());
                            }
                            if(map.containsKey("article_id")){
                                // The article id travels in the view's tag, and the click listener
                                // reads it back from there rather than from map.
                                view.setTag(map.get("article_id").toString());
                            }

                            // Every row gets a listener. Rows whose tag is null or an empty string
                            // show a toast instead of opening the article.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(view.getTag() == null || view.getTag().toString().equals("")){
                                        Toast.makeText(CommunityBulletinListActivity.this,"未知文章",Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent intent = new Intent();
                                    // The title extra is a fixed string for every article, not the
                                    // row's own title.
                                    intent.putExtra("article_id",view.getTag().toString()).putExtra("title","社区公告");
                                    intent.setClass(CommunityBulletinListActivity.this,TextActivity.class);
                                    startActivity(intent);
                                }
                            });

                            llList.addView(view);
                        }

                    }

                    break;
                case Constants.FAIL:
                    // For FAIL, msg.obj's text is shown as a toast, and no rows are changed.
                    Toast.makeText(CommunityBulletinListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
