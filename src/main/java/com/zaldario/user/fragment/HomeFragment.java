/*
 * Home screen: one request to the integral-mall endpoint fills a banner of slider images, a paged
 * category navigator and a grid of goods, and four shortcut rows open article or list screens.
 * loadData posts the token and page. The handler reads the "data", "cat" and "goods" keys of the
 * reply and passes each to the code that builds that section; a missing key leaves its section
 * unchanged. Pull-to-refresh sets page to 1 and repeats the request. The banner images, navigator
 * adapter and grid adapter are replaced rather than appended to, so no clearing is needed first.
 */
package com.zaldario.user.fragment;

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

import com.zaldario.user.ClassifyActivity;
import com.zaldario.user.CommunityServiceActivity;
import com.zaldario.user.Constants;
import com.zaldario.user.Global;
import com.zaldario.user.GoodsDetailActivity;
import com.zaldario.user.LoveColumnListActivity;
import com.zaldario.user.R;
import com.zaldario.user.TextActivity;
import com.zaldario.user.adapter.HomeGridViewAdpter;
import com.zaldario.user.adapter.MyViewPagerAdapter;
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

//首页
public class HomeFragment extends BaseFragment implements View.OnClickListener, OnBannerListener {
    /**
     * Cached view tree; later onCreateView calls detach it from its old parent and return it.
     */
    private View root;


    //轮播图
    private Banner banner;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llInformation, llExplain, llCommunity, llColumn;
    private ViewPager vpNav;
    private MyGridView gvGoods;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners, the refresh handler and the first load are set up only once, when the
        // cached root does not exist yet.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
            initListener();
            setRefresh();
            loadData();
        } else {
            ViewGroup viewGroup = (ViewGroup) root.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(root);
            }
        }

        return root;
    }

    //组件
    private void initView() {
        llColumn = (LinearLayout) root.findViewById(R.id.home_llColumn);
        llExplain = (LinearLayout) root.findViewById(R.id.home_llExplain);
        llCommunity = (LinearLayout) root.findViewById(R.id.home_llCommunity);
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.home_pcfContent);
        gvGoods = (MyGridView) root.findViewById(R.id.home_gvGoods);
        banner = (Banner) root.findViewById(R.id.home_banner);
        llInformation = (LinearLayout) root.findViewById(R.id.home_llInformation);
        vpNav = (ViewPager) root.findViewById(R.id.home_vpNav);
    }

    //事件监听
    private void initListener() {
        llCommunity.setOnClickListener(this);
        llExplain.setOnClickListener(this);
        llInformation.setOnClickListener(this);
        llColumn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The information and explanation rows open TextActivity with article ids 10 and 9 and
        // their titles; the community and column rows open their own screens with no extras.
        switch (v.getId()) {
            case R.id.home_llInformation:
                intent.putExtra("title", "平台资讯");
                intent.putExtra("article_id", "10");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llExplain:
                intent.putExtra("title", "操作说明");
                intent.putExtra("article_id", "9");
                intent.setClass(getContext(), TextActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llCommunity:
                intent.setClass(getContext(), CommunityServiceActivity.class);
                startActivity(intent);
                break;
            case R.id.home_llColumn:
                intent.setClass(getContext(), LoveColumnListActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void setRefresh() {
        // A pull starts a refresh only when the content is scrolled to its top.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // After a 1000 ms delay the request is sent and the pull indicator is closed at
                // once, because the data comes back later through the handler.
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

    private void loadData() {
        // Plain parameters such as "token=abc&page=1" go to post(), which adds ip_address,
        // encrypts them and sends them to the integral-mall path.
        post("token=" + Global.token + "&page=" + page, "/public/index.php/wap/integral-mall", handler);
    }

    //轮播图数据
    private void initViewPager(List<String> data) {

        // Shows the given image URLs in order, loaded through GlideImageLoaderUtil, moves to the
        // next image every 5000 ms with an accordion transition, and sends taps to OnBannerClick;
        // the banner begins only when start() is called after this setup.
        banner.setImages(data)
                .setImageLoader(new GlideImageLoaderUtil())
                .setOnBannerListener(this).setBannerAnimation(AccordionTransformer.class)
                .setDelayTime(5000)
                .start();
    }

    @Override
    public void OnBannerClick(int position) {

    }

    //初始化导航
    private void initNav(String catStr) {
        Log.e("gc215", catStr);
        // The "cat" JSON array becomes one map per category, and each map is read for cat_name and
        // cat_id when tapped.
        final List<Map<String, Object>> list = JsonUtil.GetMapList(catStr);

        //初始化导航栏，每页4个分类
        double each = 4;
        // Division is done in doubles so that ceil rounds up: 10 categories give ceil(10 / 4.0) =
        // 3 pages, holding 4, 4 and 2. Integer division would give 2 and drop the last two. An
        // empty list gives 0 pages and an empty pager.
        double count = list.size() * 1.0;
        //向上取整
        int pages = (int) Math.ceil(count / each);
        List<View> viewList = new ArrayList<>();
        // Builds one GridView for each page of the pager.
        for (int i = 0; i < pages; i++) {
            GridView gridView = (GridView) View.inflate(getContext(), R.layout.layout_home_gridview_item, null);
            // Each page's adapter receives the whole category list together with its page index
            // and the page size of 4.
            gridView.setAdapter(new HomeGridViewAdpter(getContext(), list, i, (int) each));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent=new Intent();
                    // The position here is within the tapped page; the adapter's item id is the
                    // index in the full list.
                    intent.putExtra("cat_name", list.get((int) id).get("cat_name").toString());
                    intent.putExtra("cat_id", list.get((int) id).get("cat_id").toString());
                    intent.setClass(getContext(), ClassifyActivity.class);
                    startActivity(intent);

                }
            });
            viewList.add(gridView);
        }
        // Setting a new adapter replaces the pages built by any earlier reply.
        vpNav.setAdapter(new MyViewPagerAdapter(viewList));
    }

    //首页数据处理
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc102", msg.obj.toString());
                    //转化  Json字符串转成Map对象
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    //取data
                    if (map.containsKey("data")) {
                        // "data" holds the banner entries; each one must carry a sliderImage,
                        // which ImageUtil.initUrl turns into the URL given to the banner.
                        Log.e("gc125", map.get("data").toString());
                        List<String> imgData = new ArrayList<>();
                        List<Map<String, Object>> data = JsonUtil.GetMapList(map.get("data").toString());
                        for (int i = 0; i < data.size(); i++) {
                            String url = ImageUtil.initUrl(data.get(i).get("sliderImage").toString());
                            imgData.add(url);
                        }

                        initViewPager(imgData);
                    }
                    //取 导航
                    if (map.containsKey("cat")) {
                        // "cat" goes to initNav, which rebuilds the pager of category pages.
                        initNav(map.get("cat").toString());
                    }
                    //取 商品
                    if (map.containsKey("goods")) {
                        // "goods" fills the grid; the list is final so the anonymous adapter and
                        // its click listeners can read it.
                        Log.e("gc134", map.get("goods").toString());
                        final List<Map<String, Object>> goodsList = JsonUtil.GetMapList(map.get("goods").toString());

                        // Every pass sets an adapter over the whole goodsList, so the grid ends up
                        // with the adapter from the last pass. With an empty list no adapter is
                        // set and the grid keeps its previous one.
                        for (int i = 0; i < goodsList.size(); i++) {
                            // With empty from and to arrays, SimpleAdapter binds no fields itself;
                            // it only supplies the item layout, and the getView override below
                            // fills each view.
                            SimpleAdapter adapter = new SimpleAdapter(getContext(), goodsList, R.layout.layout_home_goods_item, new String[]{}, new int[]{}) {
                                @Override
                                public View getView(final int position, View convertView, ViewGroup parent) {
                                    // The parent class inflates a new row or returns convertView
                                    // for reuse; the fields below then show the goods at this
                                    // position.
                                    View view = super.getView(position, convertView, parent);
                                    ImageView imgGood = (ImageView) view.findViewById(R.id.homeGoodsItem_imgGood);
                                    TextView tvName = (TextView) view.findViewById(R.id.homeGoodsItem_tvName);
                                    TextView tvMarketPrice = (TextView) view.findViewById(R.id.homeGoodsItem_tvMarketPrice);
                                    TextView tvScore = (TextView) view.findViewById(R.id.homeGoodsItem_tvScore);

                                    // Each field is set only when its key is present in that goods
                                    // map.
                                    if (goodsList.get(position).containsKey("image_default_id")) {
                                        Picasso.with(getContext()).load(ImageUtil.initUrl(goodsList.get(position).get("image_default_id").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGood);
                                    }
                                    if (goodsList.get(position).containsKey("title")) {
                                        tvName.setText(goodsList.get(position).get("title").toString());
                                    }
                                    if (goodsList.get(position).containsKey("mkt_price")) {
                                        tvMarketPrice.setText("市场价" + goodsList.get(position).get("mkt_price").toString());
                                    }
                                    if (goodsList.get(position).containsKey("integral")) {
                                        // The points value is parsed as a float and cut to an int:
                                        // "120.50" becomes 120 and shows "120". A value that is
                                        // not numeric throws NumberFormatException.
                                        tvScore.setText((int) Float.parseFloat(goodsList.get(position).get("integral").toString()) + "");
                                    }
                                    if (goodsList.get(position).containsKey("item_id")) {
                                        // The click opens the detail screen with the item_id of
                                        // the captured position.
                                        view.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent();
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
                    // Shows the server's message or the fallback text from post() for a failed
                    // request.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };


}
