/*
 * Shows a list of evaluations fetched from the server, with pull-to-refresh. onCreate empties
 * llList, requests the first load and then installs the refresh handler. loadData posts a fixed
 * query with the inherited page value, and handler appends one inflated row per entry of the
 * reply's list. A refresh reloads after a one-second delay and clears the rows shown so far.
 */
package com.melveren.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class EvaluateListActivity extends BaseActivity{
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_evaluate_list);
        super.onCreate(savedInstanceState);

        initView();

        loadData();

        initRefresh();
    }

    private void initView(){
        pcfContent=(PtrClassicFrameLayout)findViewById(R.id.evaluateList_pcfContent);

        llList=(LinearLayout)findViewById(R.id.evaluateList_llList);
        llList.removeAllViews();
    }

    private void initRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets a refresh start only when the content cannot scroll further up, per the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Runs on the main thread after one second. loadData builds its query before page
                // is reset, so the request uses the page value at that moment. A reply delivered
                // as a message to handler is processed only after this runnable ends, so
                // removeAllViews runs first and new rows fill an empty list.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // update UI
                        loadData();
                        page=1;
                        llList.removeAllViews();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData(){
        // type, garde_id and classify are fixed; only page varies. The logged copy leaves out the
        // token.
        String param="type=0"+"&garde_id=1"+"&classify=1"+"&page="+page+"&token="+Global.token;
        Log.e("gc31","type=0"+"&garde_id=1"+"&classify=1"+"&page="+page);
        post(param,"/public/index.php/wap/evaluatelist",handler);
    }

    /**
     * Parses the reply; without a list key nothing is added. Rows are appended after existing
     * ones, so a load that is not preceded by clearing adds to the list.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc40",msg.obj.toString());
                    Map<String,Object> map=JsonUtil.Json2Map(msg.obj.toString());

                    if (map.containsKey("list")){
                        List<Map<String,Object>> itemData=JsonUtil.GetMapList(map.get("list").toString());
                        for (int i=0;i<itemData.size();i++){
                            Map<String ,Object> item=itemData.get(i);
                            final View itemView=View.inflate(EvaluateListActivity.this,R.layout.layout_evaluate_list_item,null);

                            ImageView imgUser=(ImageView)itemView.findViewById(R.id.evaluateItem_imgUser);
                            TextView tvUser=(TextView)itemView.findViewById(R.id.evaluateItem_tvUser);
                            TextView tvAddTime=(TextView)itemView.findViewById(R.id.evaluateItem_tvAddTime);
                            LinearLayout llStar=(LinearLayout) itemView.findViewById(R.id.evaluateItem_llStar);
                            TextView tvContent=(TextView)itemView.findViewById(R.id.evaluateItem_tvContent);


                            //渲染
                            if (item.containsKey("headimg")){
                                // The avatar URL goes through ImageUtil.initUrl, is cropped round
                                // by ImageCircleTransformUtil, and the default user image shows
                                // while it loads.
                                Picasso.with(EvaluateListActivity.this).load(ImageUtil.initUrl(item.get("headimg").toString())).transform(new ImageCircleTransformUtil()).fit().centerCrop().placeholder(R.drawable.app_default_user).into(imgUser);
                            }
                            // Each field is set only when its key is present; otherwise the row
                            // keeps the inflated layout's text.
                            if (item.containsKey("created_time")){
                                tvAddTime.setText(item.get("created_time").toString());
                            }
                            if (item.containsKey("name")){
                                tvUser.setText(item.get("name").toString());
                            }
                            if (item.containsKey("content")){
                                tvContent.setText(item.get("content").toString());
                            }
                            if (item.containsKey("attitude_score")){
                                // Star j is filled when score > j: for 3.5, stars 0 to 3 are
                                // filled and star 4 is empty, so fractional scores round up. A
                                // non-numeric value throws NumberFormatException.
                                Float score=Float.parseFloat(item.get("attitude_score").toString());
                                for (int j=0;j<5;j++){
                                    ImageView imgStar=(ImageView)llStar.getChildAt(j);
                                    if (score<=j){
                                        imgStar.setImageResource(R.drawable.comment_icon_star0);
                                    }
                                    else {
                                        imgStar.setImageResource(R.drawable.comment_icon_star1);
                                    }
                                }
                            }

                            llList.addView(itemView);
                        }
                    }


                    break;
                case Constants.FAIL:
                    // On FAIL the server message is shown and the existing rows stay.
                    Toast.makeText(EvaluateListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
