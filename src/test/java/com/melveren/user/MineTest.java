/*
 * Tests the Mine tab of MainActivity, with its entries and refreshes, the scan-to-bind flow and
 * the community bulletin list, against StubServer users and articles. Each tap is checked through
 * the intent it starts, using opens or nextStarted. Scanning is replayed by running
 * CaptureActivity with the intent MainActivity started and handing its result back by hand.
 * Refreshes are triggered by broadcast and by pull, and destroying the activity must leave no
 * receivers registered.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.uuzuche.lib_zxing.activity.CaptureActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import backend.StubServer;

/** Job 17: the Mine tab (user centre, nav pages, scan to bind) and job 20: the community bulletins. */
public class MineTest extends AppTestCase {
    /**
     * Clicks the entry and checks only the class of the next started activity, not its extras.
     */
    private static void opens(Activity from, View entry, Class<?> screen) {
        entry.performClick();
        assertEquals(screen.getName(), nextStarted(from).getComponent().getClassName());
    }

    /** Scans a code with the scanner stand-in from the Mine tab's 扫码绑定 entry. */
    private static void scanToBind(MainActivity main, String code) {
        click(main, R.id.mine_rlScan);
        Intent scan = nextStarted(main);
        // The scanner runs as a real activity built from the captured intent; its content root's
        // first child is a form whose first child takes the code and whose second child submits
        // it.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        // receiveResult replays the scanner's result on MainActivity, so that its result handling
        // runs as it would after a real scan.
        shadowOf(main).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void userCentreShowsTheUserAndOpensEveryEntry() {
        // Setting a head image path makes the avatar load through Picasso.
        StubServer.user(MOBILE_A).put("headimg", "/images/head.png");
        MainActivity main = mine();
        ImageView avatar = main.findViewById(R.id.mine_imgUser);
        // Polls until the avatar's drawable is Picasso's own drawable class, moving the clock
        // forward on every poll.
        waitUntil(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50)); // Picasso hands loaded images over after a delay
            return avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        View page = main.findViewById(R.id.mine_pcfContent);
        ViewGroup bulletins = main.findViewById(R.id.mine_llBulletin);
        waitUntil(() -> bulletins.getChildCount() == 2);
        assertEquals("张三", text(page, R.id.mine_tvUserName));
        assertEquals("垃圾分类宣传周 | 停水通知 | ", texts(bulletins));
        // The second bulletin opens article 5 under the title 社区公告.
        bulletins.getChildAt(1).performClick();
        Intent article = nextStarted(main);
        assertEquals("5", article.getStringExtra("article_id"));
        assertEquals("社区公告", article.getStringExtra("title"));

        main.findViewById(R.id.mine_llMyPoints).performClick();
        Intent points = nextStarted(main);
        assertEquals(MyPointsActivity.class.getName(), points.getComponent().getClassName());
        // The points entry passes the balance of 1000 as a string extra.
        assertEquals("1000", points.getStringExtra("myPoints"));
        opens(main, main.findViewById(R.id.mine_llUser), UserInfoActivity.class);
        // The user row and the settings entry both lead to UserInfoActivity.
        opens(main, main.findViewById(R.id.mine_rlSetting), UserInfoActivity.class);
        opens(main, main.findViewById(R.id.mine_rlBillByWrite), ScoreBillActivity.class);
        opens(main, main.findViewById(R.id.mine_llBulletinMore), CommunityBulletinListActivity.class);
        opens(main, main.findViewById(R.id.mine_llAllOrder), ReturnOrderListActivity.class);
        opens(main, main.findViewById(R.id.mine_llDonate), DonateActivity.class);
        opens(main, main.findViewById(R.id.mine_llPointsOrder), GoodsOrderListActivity.class);

        ViewPager nav = main.findViewById(R.id.mine_vpNav);
        assertEquals(2, nav.getAdapter().getCount());
        nav.setCurrentItem(1);
        // After switching to the second nav page, the parent of its evaluate entry serves as the
        // root for looking up that page's entries.
        View two = (View) main.findViewById(R.id.mine_llEvaluate).getParent();
        opens(main, two.findViewById(R.id.mine_llEvaluate), EvaluateListActivity.class);
        opens(main, two.findViewById(R.id.mine_llKefu), ChatHtmlActivity.class);
        two.findViewById(R.id.mine_llOperateTips).performClick();
        assertEquals("9", nextStarted(main).getStringExtra("article_id"));
    }

    @Test
    public void staleTokenSendsTheUserToLogin() {
        // A token the stub does not know makes MainActivity toast, open LoginActivity and clear
        // Global.token to an empty string.
        Global.token = "stale";
        MainActivity main = open(MainActivity.class);
        assertEquals("请先登录!", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals("", Global.token);
        // With the token cleared, the user row leads to login rather than to user info.
        opens(main, main.findViewById(R.id.mine_llUser), LoginActivity.class);
    }

    @Test
    public void scanBindsTheCodeOnceAndRefusesASecondBind() {
        MainActivity main = mine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // An empty code fails with the parse toast, INV001 binds, and INV002 is refused while
        // bind_code keeps INV001, so a user binds only once.
        scanToBind(main, "");
        assertEquals("解析二维码失败", toast());
        scanToBind(main, "INV001");
        assertEquals("绑定成功", toast());
        assertEquals("INV001", StubServer.user(MOBILE_A).getString("bind_code"));
        scanToBind(main, "INV002");
        assertEquals("已绑定", toast());
        assertEquals("INV001", StubServer.user(MOBILE_A).getString("bind_code"));
    }

    @Test
    public void userCentreReloadsOnBroadcastAndOnPull() {
        MainActivity main = mine();
        StubServer.user(MOBILE_A).put("name", "张三丰");
        // Nothing touches the screen after the name changes, so only this broadcast can make the
        // new name appear.
        main.sendBroadcast(new Intent(Action.UP_USER_INFO));
        waitUntil(() -> text(main.getWindow().getDecorView(), R.id.mine_tvUserName).equals("张三丰"));

        StubServer.user(MOBILE_A).put("mobile", "13800000001");
        pullDown(main.findViewById(R.id.mine_pcfContent));
        waitUntil(() -> text(main.getWindow().getDecorView(), R.id.mine_tvPhone).equals("13800000001"));
        destroy(main);
        // Destroying the activity must unregister both its UP_USER_INFO and its logout receivers.
        assertTrue(receivers(Action.UP_USER_INFO).isEmpty() && receivers("logout").isEmpty());
    }

    @Test
    public void bulletinListOpensArticlesAndReloadsOnPull() {
        MainActivity main = mine();
        click(main, R.id.mine_llBulletinMore);
        CommunityBulletinListActivity list = follow(main, CommunityBulletinListActivity.class);
        ViewGroup rows = list.findViewById(R.id.bulletin_llList);
        waitUntil(() -> rows.getChildCount() == 2);
        // Each row shows its title followed by its modified date.
        assertEquals("垃圾分类宣传周 | 2024-01-08 | 停水通知 | 2024-01-07 | ", texts(rows));
        rows.getChildAt(0).performClick();
        Intent article = nextStarted(list);
        assertEquals(TextActivity.class.getName(), article.getComponent().getClassName());
        // The first row opens article 6 in TextActivity.
        assertEquals("6", article.getStringExtra("article_id"));
        assertEquals("社区公告", article.getStringExtra("title"));

        // The row has type 3 but no article_id; after the pull it appears first, with the newest
        // date, and tapping it gives 未知文章 instead of opening an article.
        JSONObject untitled = new JSONObject();
        untitled.put("type", 3);
        untitled.put("title", "无编号公告");
        untitled.put("modified", "2024-01-09");
        StubServer.table("articles").add(untitled);
        pullDown(list.findViewById(R.id.bulletin_pcfContent));
        waitUntil(() -> rows.getChildCount() == 3);
        assertEquals("无编号公告 | 2024-01-09 | ", texts(rows.getChildAt(0)));
        rows.getChildAt(0).performClick();
        assertEquals("未知文章", toast());
    }
}
