/*
 * Shows a list of evaluations fetched from the server, one inflated row per entry. loadData posts
 * a form-style query carrying the inherited page value and Global.token to the evaluation-list
 * endpoint, and names handler as the receiver of the reply. handler turns a SUCCESS reply into
 * rows appended to llList and shows a FAIL reply as a toast. Pull-to-refresh waits one second,
 * requests again, resets page to 1 and clears the rows already shown.
 */
package com.zaldario.user;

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

public class EvaluateListActivity extends BaseActivity {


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

    private void initView() {
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.evaluateList_pcfContent);
        llList = (LinearLayout) findViewById(R.id.evaluateList_llList);
        // Starts the list empty, dropping any rows the layout itself declares.
        llList.removeAllViews();
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets a pull begin only when the content view cannot scroll further up, so
                // pulling in the middle of the list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The 1000 ms delay runs on the UI thread through the view's message queue.
                // loadData reads page before it is set back to 1, so that request carries the
                // value page had at that moment.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        page = 1;
                        llList.removeAllViews();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Created without a Looper, so it dispatches on the thread that builds the activity. Each
     * message is expected to have what set to SUCCESS or FAIL and obj holding the reply text; any
     * other what value only hides the progress indicator.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc40", msg.obj.toString());
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    // A reply without a "list" key adds no rows and leaves the current ones in
                    // place.
                    if (map.containsKey("list")) {
                        List<Map<String, Object>> listItem = JsonUtil.GetMapList(map.get("list").toString());
                        for (int i = 0; i < listItem.size(); i++) {
                            Map<String, Object> item = listItem.get(i);
                            View view = View.inflate(EvaluateListActivity.this, R.layout.layout_evaluate_list_item, null);
                            ImageView imgUser = (ImageView) view.findViewById(R.id.evaluateItem_imgUser);
                            TextView tvUser = (TextView) view.findViewById(R.id.evaluateItem_tvUser);
                            TextView tvAddTime = (TextView) view.findViewById(R.id.evaluateItem_tvAddTime);
                            LinearLayout llStar = (LinearLayout) view.findViewById(R.id.evaluateItem_llStar);
                            TextView tvContent = (TextView) view.findViewById(R.id.evaluateItem_tvContent);

                            // Each field is filled only when its key exists; a missing key leaves
                            // that view as the layout inflates it. The avatar is cropped to a
                            // circle and shows the default user drawable until the image loads.
                            if (item.containsKey("headimg")) {
                                Picasso.with(EvaluateListActivity.this).load(ImageUtil.initUrl(item.get("headimg").toString())).transform(new ImageCircleTransformUtil()).fit().centerCrop().placeholder(R.drawable.app_default_user).into(imgUser);
                            }
                            if (item.containsKey("created_time")) {
                                tvAddTime.setText(item.get("created_time").toString());
                            }
                            if (item.containsKey("name")) {
                                tvUser.setText(item.get("name").toString());
                            }
                            if (item.containsKey("content")) {
                                tvContent.setText(item.get("content").toString());
                            }
                            if (item.containsKey("attitude_score")) {
                                // Star i (0 to 4) is empty when the score is at most i, and filled
                                // otherwise. For example, a score of 2.5 fills stars 0, 1 and 2
                                // and empties stars 3 and 4. A score of 0 fills none. A score
                                // that cannot be parsed throws here.
                                Float score = Float.parseFloat(item.get("attitude_score").toString());
                                for (int index = 0; index < 5; index++) {
                                    // Assumes llStar holds at least five ImageView children; with
                                    // fewer, getChildAt returns null here.
                                    ImageView imgStar=(ImageView)llStar.getChildAt(index);
                                    if(score<=index){
                                        imgStar.setImageResource(R.drawable.comment_icon_star0);
                                    }else{
                                        imgStar.setImageResource(R.drawable.comment_icon_star1);
                                    }
                                }

                            }
                            // Rows are appended after any existing ones, in the order the list
                            // gives them.
                            llList.addView(view);
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(EvaluateListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData() {
        Log.e("gc31","type=0&garde_id=1&classify=1&page=" + page);
        // Values are joined into the body as they are, without URL encoding, and Global.token is
        // an empty string until something assigns it.
        post("type=0&garde_id=1&classify=1&page=" + page + "&token=" + Global.token, "/public/index.php/wap/evaluatelist", handler);
    }
}
