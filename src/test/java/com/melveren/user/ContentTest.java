/*
 * Checks the screens that only show content: the community service and love column lists loaded
 * from StubServer, the WebView screens TextActivity and ChatHtmlActivity, and the About tab. The
 * URL each WebView was asked to load is read from Robolectric's shadow and then fetched separately
 * with OkHttp, proving the server answers it with the expected page.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Jobs 19, 21, 22 and 23: community services, love column, the article and chat pages, the About tab. */
public class ContentTest extends AppTestCase {

    /**
     * Logs user A in and opens the main screen without waiting for any tab to load.
     */
    private static MainActivity main() {
        loggedIn(MOBILE_A);
        return open(MainActivity.class);
    }

    /** The page the server answers a GET of the URL with (asserting a 200). */
    private static String page(String url) throws IOException {
        // try-with-resources closes the response once its body has been read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().string();
        }
    }

    private static String loadedUrl(android.app.Activity a, int webViewId) {
        // Robolectric's WebView records the last URL it was asked for without fetching it.
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void communityServicesAreListedFromHome() {
        MainActivity main = main();
        click(main, R.id.home_llCommunity);
        CommunityServiceActivity services = follow(main, CommunityServiceActivity.class);
        ViewGroup rows = services.findViewById(R.id.communityService_llServiceList);
        // Rows arrive asynchronously, so the count is awaited before the texts are read.
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("碧桂园社区服务站 | 美的花园社区服务站 | ", texts(rows));
    }

    @Test
    public void loveColumnListsItsArticlesAndOpensOne() {
        MainActivity main = main();
        click(main, R.id.home_llColumn);
        LoveColumnListActivity list = follow(main, LoveColumnListActivity.class);
        ViewGroup rows = list.findViewById(R.id.loveColumn_llList);
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("冬日送温暖 | 爱心助学活动 | ", texts(rows));
        // The second row must open article 3 with its own title.
        rows.getChildAt(1).performClick();
        TextActivity article = follow(list, TextActivity.class);
        assertEquals("爱心助学活动", text(article.getWindow().getDecorView(), R.id.title_tvTitle));
        assertEquals("3", article.getIntent().getStringExtra("article_id"));
    }

    @Test
    public void articlePageComesFromTheServer() throws IOException {
        TextActivity article = open(TextActivity.class, new Intent().putExtra("article_id", "4").putExtra("title", "冬日送温暖"));
        assertEquals("冬日送温暖", text(article.getWindow().getDecorView(), R.id.title_tvTitle));
        String url = loadedUrl(article, R.id.text_webview);
        // The URL is built from article_id and then fetched to check that the server serves that
        // article.
        assertEquals("http://127.0.0.1:8080/public/index.php/wap/content-info.html?article_id=4", url);
        assertTrue(page(url).contains("为困难家庭送去棉衣。"));

        // Without article_id the screen shows a toast and closes itself.
        TextActivity missing = open(TextActivity.class, new Intent().putExtra("title", "冬日送温暖"));
        assertEquals("参数不全", toast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void chatPageComesFromTheServer() throws IOException {
        loggedIn(MOBILE_A);
        String url = loadedUrl(open(ChatHtmlActivity.class), R.id.chatHtml_webview);
        // Compared exactly, so any change to how the chat URL or its query is assembled fails
        // here.
        assertEquals("http://127.0.0.1:8080//mnine/public/index.php/wap/apppchatonline-chatpage?sender=4&getter=1&usertype=user", url);
        assertTrue(page(url).contains("<title>在线客服</title>"));
    }

    @Test
    public void aboutTabShowsTheVersionAndOpensItsArticles() {
        MainActivity main = main();
        click(main, R.id.main_llMain3);
        // Tab 3 is the About page; each of its rows must open TextActivity with a fixed article id
        // and title.
        assertEquals("v1.0", text(main.getWindow().getDecorView(), R.id.about_tvVersion));
        click(main, R.id.about_rlIntroduce);
        Intent intro = nextStarted(main);
        assertEquals(TextActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("1", intro.getStringExtra("article_id"));
        assertEquals("平台简介", intro.getStringExtra("title"));
        click(main, R.id.about_rlContactUs);
        Intent contact = nextStarted(main);
        assertEquals(TextActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("2", contact.getStringExtra("article_id"));
        assertEquals("联系我们", contact.getStringExtra("title"));
    }
}
