/*
 * Builds the home screen inside a pull-to-refresh container: a banner, paged category navigation,
 * a goods grid and four shortcut rows. onCreateView inflates and caches root once, binds views,
 * attaches click and refresh handlers, and calls loadData. loadData posts the token and page to
 * the integral-mall endpoint. handler splits the reply by key: data feeds the banner through
 * initViewPager, cat feeds initNav, and goods feeds gvGoods, while a failure is shown as a toast.
 * Taps open other activities and pass ids or article numbers as extras.
 */
package com.melveren.user.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.ClassifyActivity;
import com.melveren.user.CommunityServiceActivity;
import com.melveren.user.Constants;
import com.melveren.user.Global;
import com.melveren.user.GoodsDetailActivity;
import com.melveren.user.LoveColumnListActivity;
import com.melveren.user.R;
import com.melveren.user.TextActivity;
import com.melveren.user.adapter.HomeGridViewAdpter;
import com.melveren.user.adapter.MyViewPagerAdapter;
import com.melveren.user.myview.MyGridView;
import com.melveren.user.util.GlideImageLoaderUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.transformer.AccordionTransformer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles taps on the four shortcut rows through onClick. It also receives banner taps through
 * OnBannerClick once initViewPager registers it.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, OnBannerListener {

    private View root;
    private LinearLayout llCommunity, llExplain, llInformation, llColumn;
    private Banner banner;
    /**
     * Holds one GridView page per group of four categories, all built in initNav.
     */
    private ViewPager vpNav;
    private MyGridView gvGoods;
    private PtrClassicFrameLayout pcfContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null){
            root = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
            initListener();
            setRefresh();
            loadData();
        }else{
            ViewGroup p = (ViewGroup) root.getParent();
            if (null != p){
                p.removeView(root);
            }
        }

        return root;
    }

    private void initView(){
        llColumn = (LinearLayout) root.findViewById(R.id.home_llColumn);
        llExplain = (LinearLayout) root.findViewById(R.id.home_llExplain);
        llCommunity = (LinearLayout) root.findViewById(R.id.home_llCommunity);
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.home_pcfContent);
        gvGoods = (MyGridView) root.findViewById(R.id.home_gvGoods);
        llInformation = (LinearLayout) root.findViewById(R.id.home_llInformation);
        banner = (Banner) root.findViewById(R.id.home_banner);
        vpNav = (ViewPager) root.findViewById(R.id.home_vpNav);
    }

    private void initListener(){
        llCommunity.setOnClickListener(this);
        llExplain.setOnClickListener(this);
        llInformation.setOnClickListener(this);
        llColumn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One Intent is filled per branch. The two article rows differ only in title and
        // article_id, "9" and "10", which TextActivity receives as string extras. An unmatched id
        // starts nothing.
        Intent intent = new Intent();
        switch (view.getId()){
            case R.id.home_llCommunity:
                intent.setClass(getContext(), CommunityServiceActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llExplain:

                intent.putExtra("title", "操作说明");
                intent.putExtra("article_id", "9");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llInformation:
                intent.putExtra("title", "平台资讯");
                intent.putExtra("article_id", "10");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llColumn:
                intent.setClass(getContext(), LoveColumnListActivity.class);
                startActivity(intent);
                break;

        }
    }

    private void setRefresh(){
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Nothing is cleared before this reload. Each reply replaces the banner images and
                // sets new adapters on the navigation pager and the goods grid.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void loadData(){
        // Only token and page are sent. In this class page is only ever set to 1, so every request
        // asks for the first page.
        post("token=" + Global.token + "&page=" + page, "/public/index.php/wap/integral-mall", handler);
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc102", msg.obj.toString());

                    // map is the server's message field parsed as JSON. Each of data, cat and
                    // goods is handled only when present, so a reply missing one leaves that
                    // section as it was.
                    final Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    if (map.containsKey("data")){
                        Log.e("gc125", map.get("data").toString());
                        List<String> list = new ArrayList<>();
                        List<Map<String, Object>> banners = JsonUtil.GetMapList(map.get("data").toString());

                        // Every banner entry must hold sliderImage. ImageUtil.initUrl turns each
                        // value into the image address given to the banner, in reply order.
                        for (int i = 0; i < banners.size(); i++) {
                            list.add(ImageUtil.initUrl(banners.get(i).get("sliderImage").toString()));
                        }

                        initViewPager(list);
                    }

                    if (map.containsKey("cat")){
                        initNav(map.get("cat").toString());
                    }

                    if (map.containsKey("goods")){
                        Log.e("gc134", map.get("goods").toString());
                        final List<Map<String, Object>> goodsList = JsonUtil.GetMapList(map.get("goods").toString());

                        for (int i = 0; i < goodsList.size(); i++) {
                            // The from and to arrays are empty, so SimpleAdapter only inflates
                            // layout_home_goods_item for each position and binds nothing. getView
                            // fills every field itself from goodsList by position.
                            SimpleAdapter adapter = new SimpleAdapter(getContext(), goodsList,R.layout.layout_home_goods_item,new String[]{},new int[]{}){
                                @Override
                                public View getView(final int position, View convertView, ViewGroup parent) {

                                    View view = super.getView(position, convertView, parent);

                                    ImageView imgGood = (ImageView) view.findViewById(R.id.homeGoodsItem_imgGood);
                                    TextView tvName = (TextView) view.findViewById(R.id.homeGoodsItem_tvName);
                                    TextView tvMarketPrice = (TextView) view.findViewById(R.id.homeGoodsItem_tvMarketPrice);
                                    TextView tvScore = (TextView) view.findViewById(R.id.homeGoodsItem_tvScore);

                                    // Each field is written only when its key exists.
                                    // SimpleAdapter reuses convertView, so a reused cell keeps the
                                    // previous item's value for any key the current item lacks.
                                    if (goodsList.get(position).containsKey("image_default_id")){
                                        Picasso.with(getContext()).load(ImageUtil.initUrl(goodsList.get(position).get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGood);
                                    }
                                    if (goodsList.get(position).containsKey("title")){
                                        tvName.setText(goodsList.get(position).get("title").toString());
                                    }
                                    if (goodsList.get(position).containsKey("mkt_price")){
                                        tvMarketPrice.setText("市场价" + goodsList.get(position).get("mkt_price").toString());
                                    }
                                    if (goodsList.get(position).containsKey("integral")){
                                        // integral is parsed as a float and truncated to an int.
                                        // For example, "120.50" shows as 120 and "99.9" as 99. A
                                        // value that is not numeric throws NumberFormatException.
                                        tvScore.setText(((int)Float.parseFloat(goodsList.get(position).get("integral").toString())) + "");
                                    }

                                    if (goodsList.get(position).containsKey("item_id")){
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent();
                                                // The listener captures position and reads item_id
                                                // from goodsList at tap time, then passes it as a
                                                // string extra to GoodsDetailActivity.
                                                intent.putExtra("item_id", goodsList.get(position).get("item_id").toString());
                                                intent.setClass(getContext(), GoodsDetailActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                    }

                                    return view;
                                }
                            };

                            gvGoods.setAdapter(adapter);
                        }
                    }

                    break;
                case Constants.FAIL:
                    // Shows the error text prepared by post. Other message codes fall through both
                    // cases and leave the screen unchanged.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initNav(String catStr){
        Log.e("gc215", catStr);
        // Every page gets its own HomeGridViewAdpter over the full category list, together with
        // its page index and the column count.
        final List<Map<String, Object>> list = JsonUtil.GetMapList(catStr);

        int totalSize = list.size();
        int columns = 4;
        // Pages needed at four categories each, rounded up. For example, 9 categories give ceil(9
        // / 4.0) = 3 pages, and the last page holds one. An empty list gives 0 pages and an empty
        // pager.
        int pageCount = (int) Math.ceil(totalSize * 1.0 / columns);
        List<View> viewPagerList = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = (GridView) View.inflate(getContext(), R.layout.layout_home_gridview_item, null);
            gridView.setAdapter(new HomeGridViewAdpter(getContext(), list, i, columns));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent();
                    // The item id, not position, is used as an index into the full list.
                    // HomeGridViewAdpter must therefore return the overall category index from
                    // getItemId for the right category to open. cat_name and cat_id go to
                    // ClassifyActivity as string extras.
                    intent.setClass(getContext(), ClassifyActivity.class).putExtra("cat_name", list.get((int) id).get("cat_name").toString()).putExtra("cat_id", list.get((int) id).get("cat_id").toString());
                    startActivity(intent);
                }
            });
            viewPagerList.add(gridView);
        }

        // 导航栏
        MyViewPagerAdapter viewPagerAdapter = new MyViewPagerAdapter(viewPagerList);
        // Setting a new adapter on each reply replaces all navigation pages built from an earlier
        // reply.
        vpNav.setAdapter(viewPagerAdapter);
    }

    private void initViewPager(List<String> list){
        // Addresses are loaded by GlideImageLoaderUtil, the banner switches images every 5000 ms
        // with an accordion transition, and taps go to this fragment's OnBannerClick.
        banner.setImages(list)
                .setImageLoader(new GlideImageLoaderUtil())
                .setOnBannerListener(this)
                .setBannerAnimation(AccordionTransformer.class)
                .setDelayTime(5000)
                .start();
    }

    @Override
    public void OnBannerClick(int position) {

    }
}
