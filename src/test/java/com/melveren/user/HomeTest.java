/*
 * Checks the Home tab of MainActivity and the category screen it leads to, using the seeded
 * StubServer categories, items and banner. home logs in and waits until the goods grid shows its
 * first item, so every test starts from a loaded screen. Where a test only needs to know where a
 * tap leads, it reads the intent MainActivity last started; follow is used when the next screen
 * itself must be checked. Tests change the stub's tables either before home, so the first load
 * sees the change, or before a pull to refresh.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;


import backend.StubServer;

/** Jobs 6 and 7: the Home tab (banner, category pages, goods, entries, pull to refresh) and a category's goods. */
public class HomeTest extends AppTestCase {

    private static MainActivity home() {
        loggedIn(MOBILE_A);
        MainActivity main = open(MainActivity.class);
        // Waiting on a goods title instead of a fixed delay copes with the asynchronous load.
        waitUntil(() -> texts(main.findViewById(R.id.home_gvGoods)).contains("保温杯"));
        return main;
    }

    private static String goods(MainActivity main) {
        return texts(main.findViewById(R.id.home_gvGoods));
    }

    /** Taps the category tile with this name on whichever page of the nav pager holds it. */
    private static void tapTile(MainActivity main, String name) {
        // The nav pager's children are GridView pages. A tile matches when its joined text starts
        // with the name, and performItemClick is used so the GridView's item listener fires, which
        // a click on the child view alone would not do.
        ViewGroup pager = main.findViewById(R.id.home_vpNav);
        for (int p = 0; p < pager.getChildCount(); p++) {
            GridView page = (GridView) pager.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (texts(page.getChildAt(i)).startsWith(name)) {
                    page.performItemClick(page.getChildAt(i), i, page.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        // Reaching this line means no laid-out page holds a tile with that name.
        throw new AssertionError("no tile " + name);
    }
    /** Taps the entry and names the screen it opens, with its article_id and title extras. */
    private static String opened(MainActivity main, int id) {
        click(main, id);
        Intent i = nextStarted(main);
        // Yields the simple class name, the article_id extra and the title extra; missing extras
        // print as null, as they do for CommunityServiceActivity.
        return i.getComponent().getClassName().replace("com.melveren.user.", "") + " " + i.getStringExtra("article_id") + " " + i.getStringExtra("title");
    }

    @Test
    public void homeShowsBannerCategoriesGoodsAndOpensItsEntries() {
        MainActivity main = home();
        ViewGroup banner = main.findViewById(R.id.home_banner);
        assertEquals(2, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
        assertEquals("生活用品 | 食品饮料 | ", texts(main.findViewById(R.id.home_vpNav)));
        // Each goods cell gives its title, its market price, its points and the word 积分, in that
        // order.
        assertEquals("保温杯 | 市场价59.00 | 300 | 积分 | 矿泉水 | 市场价2.00 | 50 | 积分 | 环保购物袋 | 市场价10.00 | 20 | 积分 | ", goods(main));

        assertEquals("TextActivity 10 平台资讯", opened(main, R.id.home_llInformation));
        assertEquals("TextActivity 9 操作说明", opened(main, R.id.home_llExplain));
        assertEquals("CommunityServiceActivity null null", opened(main, R.id.home_llCommunity));
        assertEquals("LoveColumnListActivity null null", opened(main, R.id.home_llColumn));
        ((GridView) main.findViewById(R.id.home_gvGoods)).getChildAt(1).performClick();
        // Child 1 is the second goods cell, whose item_id is 2.
        assertEquals("2", follow(main, GoodsDetailActivity.class).getIntent().getStringExtra("item_id"));
    }

    @Test
    public void pullToRefreshReloadsTheGoods() {
        MainActivity main = home();
        // Renaming the second item in the table proves that the refresh re-reads the server, since
        // only a new request can bring in the new title.
        StubServer.table("items").getJSONObject(1).put("title", "苏打水");
        pullDown(main.findViewById(R.id.home_pcfContent));
        waitUntil(() -> goods(main).contains("苏打水"));
    }

    @Test
    public void categoryTileListsItsGoodsWithTheirPointsAndOpensOne() {
        MainActivity main = home();
        tapTile(main, "生活用品");
        ClassifyActivity classify = follow(main, ClassifyActivity.class);
        GridView list = classify.findViewById(R.id.classify_gvGoods);
        // Two of the three goods belong to 生活用品.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("生活用品", text(classify.getWindow().getDecorView(), R.id.title_tvTitle));
        // the points slot shows each item's points, not its stock (24 and 50)
        assertEquals("保温杯 | 市场价59.00 | 300 | 积分 | 环保购物袋 | 市场价10.00 | 20 | 积分 | ", texts(list));
        list.getChildAt(1).performClick();
        // The second row, 环保购物袋, carries item_id 3.
        assertEquals("3", follow(classify, GoodsDetailActivity.class).getIntent().getStringExtra("item_id"));
    }

    @Test
    public void tileOnTheSecondCategoryPageOpensItsOwnCategory() {
        // Categories 3 to 5 are added before home so that the first load builds tiles for them,
        // and tapTile has to search every pager page for 分类5.
        for (int id = 3; id <= 5; id++) {
            JSONObject cat = new JSONObject();
            cat.put("cat_id", id);
            cat.put("cat_name", "分类" + id);
            StubServer.table("cats").add(cat);
        }
        MainActivity main = home();
        assertTrue(texts(main.findViewById(R.id.home_vpNav)).contains("分类5"));
        tapTile(main, "分类5");
        Intent next = nextStarted(main);
        // cat_id arrives as the string "5", though it was stored as a number.
        assertEquals("5", next.getStringExtra("cat_id"));
        assertEquals("分类5", next.getStringExtra("cat_name"));
    }
}
