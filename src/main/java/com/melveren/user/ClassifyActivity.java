/*
 * Shows the goods of one category in a grid, titled with the category name that the launching
 * Intent supplies. onCreate needs both the "cat_name" and "cat_id" extras. It then binds the
 * views, wires the back button, requests the first page and installs pull-to-refresh. loadData
 * posts cat_id, the inherited page value and the token to the category endpoint. Its handler turns
 * the JSON "list" into maps and binds them through an anonymous SimpleAdapter, whose getView fills
 * in each cell and opens GoodsDetailActivity with the cell's item_id when tapped.
 */
package com.melveren.user;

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

    private ImageView imgBack;
    private TextView tvTitle;
    private PtrClassicFrameLayout pcfContent;
    private MyGridView gvGoods;

    /**
     * Both start empty and are overwritten from the Intent before any request is built, because
     * onCreate finishes early when the extras are missing.
     */
    private String cat_name = "";
    private String cat_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        Intent intent = getIntent();
        // Both extras must be present. If either is missing, a short toast is shown, the activity
        // finishes, and the return stops initView and loadData from running with empty ids.
        if(intent.hasExtra("cat_name") && intent.hasExtra("cat_id")){
            cat_name = intent.getStringExtra("cat_name");
            cat_id = intent.getStringExtra("cat_id");
        }else{
            Toast.makeText(ClassifyActivity.this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initView must run first because initListener uses imgBack and initRefresh uses
        // pcfContent; without it both would dereference null fields.
        initView();
        initListener();
        loadData();
        initRefresh();
    }

    private void initView(){
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.classify_pcfContent);
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        gvGoods = (MyGridView) findViewById(R.id.classify_gvGoods);
        tvTitle.setText(cat_name);
    }

    private void initListener(){
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh may start only when the content cannot scroll further up, as decided
                // by the library's default check.
                return checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload runs on the UI thread 1000 ms after the pull. refreshComplete is
                // called right after loadData returns, which closes the refresh header.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // page is reset to 1, so a refresh always reloads the first page whatever
                        // page was loaded before.
                        page = 1;
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData(){
        // The request is sent as a form-style body. For example, cat_id "7" and page 1 give
        // "cat_id=7&page=1&token=" followed by the current token.
        String url = "cat_id="+cat_id+"&page="+page+"&token="+Global.token;
        post(url,"/public/index.php/wap/appcatid",handler);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so handleMessage runs where it may touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden first, whatever the result code is.
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc63",msg.obj.toString());
                    // Only the "list" key is used; if it is absent, the grid keeps its current
                    // adapter and items.
                    Map<String,Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    if(map.containsKey("list")){
                        // goodsList is final so the adapter's getView and the click listeners
                        // created inside it can capture it.
                        final List<Map<String,Object>> goodsList = JsonUtil.GetMapList(map.get("list").toString());
                        for (int i = 0; i < goodsList.size(); i++) {
                            // The empty from/to arrays mean SimpleAdapter binds nothing itself. It
                            // only inflates the item layout or reuses convertView and supplies the
                            // count, and all field binding happens in getView below.
                            SimpleAdapter adapter = new SimpleAdapter(ClassifyActivity.this,goodsList,R.layout.layout_home_goods_item,new String[]{},new int[]{}){
                                @Override
                                public View getView(final int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    ImageView imgGood = (ImageView) v.findViewById(R.id.homeGoodsItem_imgGood);
                                    TextView tvName = (TextView) v.findViewById(R.id.homeGoodsItem_tvName);
                                    TextView tvMarketPrice = (TextView) v.findViewById(R.id.homeGoodsItem_tvMarketPrice);
                                    TextView tvScore = (TextView) v.findViewById(R.id.homeGoodsItem_tvScore);

                                    // Each field is set only when its key exists, so a missing key
                                    // leaves that child as inflated, or as it was left on a reused
                                    // convertView.
                                    if(goodsList.get(position).containsKey("image_default_id")){
                                        String imgPath = goodsList.get(position).get("image_default_id").toString();
                                        // Picasso scales the image to the ImageView's size with a
                                        // centre crop and decodes it as RGB_565, which uses 2
                                        // bytes per pixel instead of 4. The placeholder drawable
                                        // shows until the image loads.
                                        Picasso.with(ClassifyActivity.this).load(ImageUtil.initUrl(imgPath)).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGood);
                                    }
                                    if(goodsList.get(position).containsKey("title")){
                                        tvName.setText(goodsList.get(position).get("title").toString());
                                    }
                                    if(goodsList.get(position).containsKey("mkt_price")){
                                        // The market price is shown after a fixed prefix, exactly
                                        // as the server sent it.
                                        tvMarketPrice.setText("市场价"+goodsList.get(position).get("mkt_price").toString());
                                    }
                                    if(goodsList.get(position).containsKey("integral")){
                                        // "integral" is parsed as a float and truncated to int for
                                        // display, e.g. "12.9" shows as "12"; a non-numeric value
                                        // throws NumberFormatException.
                                        tvScore.setText((int) Float.parseFloat(goodsList.get(position).get("integral").toString()) + "");
                                    }
                                    // A click listener is attached only when item_id exists. The
                                    // id is read again from goodsList at the captured position
                                    // when the cell is tapped.
                                    if(goodsList.get(position).containsKey("item_id")){
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
                                                intent.putExtra("item_id",goodsList.get(position).get("item_id").toString());
                                                intent.setClass(ClassifyActivity.this,GoodsDetailActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                    return v;
                                }
                            };
                            // Setting the adapter replaces whatever the grid held before, so after
                            // a refresh only the newest response's items are shown.
                            gvGoods.setAdapter(adapter);
                        }
                    }

                    break;
                // For FAIL, msg.obj's text is shown as a toast; any other code is ignored apart
                // from hiding the progress indicator.
                case Constants.FAIL:
                    Toast.makeText(ClassifyActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
