/*
 * Drives the points ledger and donation screens against StubServer and checks both what they
 * render and what the server stores. Each test first prepares server state, either by adding a
 * table row or by posting a request straight to the backend. It then opens a screen through the
 * app's own navigation or directly, waits for list children to appear, and compares the flattened
 * window text. The donation tests share the donate helper, which goes through the dialog the
 * donate button opens. Balances are read back from the server's user records afterwards.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melveren.user.util.Des;

import org.junit.Test;

import java.io.IOException;

import backend.StubServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Jobs 14 and 15: my points and donations. */
public class PointsTest extends AppTestCase {

    /**
     * Counts the direct children of the container with the given id; the tests use this as the
     * number of entries a list shows.
     */
    private static int rows(android.app.Activity a, int list) {
        return ((ViewGroup) a.findViewById(list)).getChildCount();
    }

    @Test
    public void ledgerShowsBalanceAndTheEntryAnOrderMade() throws IOException {
        loggedIn(MOBILE_A);
        // Places an order for MOBILE_A over HTTP before the ledger opens, so the screen has a
        // fresh deduction to show. The query string, including the login token, is DES-encrypted
        // into the single parameter field.
        FormBody trade = new FormBody.Builder().add("parameter", Des.encrypt("item_id=2&sku_id=201&addr_id=1&number=2&show_password=654321"
                + "&buyer_message=&token=" + Global.token)).build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(StubServer.HOST + "/public/index.php/wap/apppassport-trade")
                .post(trade).build()).execute().body().string();
        assertTrue(reply, reply.contains("success"));
        MainActivity main = mine();
        click(main, R.id.mine_llMyPoints);
        MyPointsActivity points = follow(main, MyPointsActivity.class);
        // Four entries: the deduction from the order just placed plus the three older ones that
        // close the expected text.
        waitUntil(() -> rows(points, R.id.mypoints_llList) == 4);
        String tid = StubServer.table("goods_orders").getJSONObject(1).getString("tid");
        String texts = texts(points.getWindow().getDecorView());
        // The new entry's own timestamp sits between these two checks and is never compared,
        // because it depends on when the order was placed. A balance of 900 after a deduction of
        // 100 matches the 1000 MOBILE_A has before donating in the donation test.
        assertTrue(texts, texts.startsWith("我的积分 | 当前积分： | 900 | 下单扣除积分 | 订单编号：" + tid + " | "));
        assertTrue(texts, texts.endsWith(" | -100 | 回收订单 | 订单编号：20240102090000002 | 2024-01-03 09:00:00 | +10 | "
                + "下单扣除积分 | 订单编号：20240101100000001 | 2024-01-01 10:00:00 | -300 | "
                + "扫码获取积分 | 订单编号：20231231080000000 | 2023-12-31 08:00:00 | +50 | "));
    }

    @Test
    public void withoutTheMineTotalTheLedgerTotalIsShown() {
        loggedIn(MOBILE_B);
        // An empty myPoints extra gives the screen no total from its caller, so the 200 shown must
        // come from the ledger request for MOBILE_B, whose ledger has no rows.
        MyPointsActivity points = open(MyPointsActivity.class, new Intent().putExtra("myPoints", ""));
        waitUntil(() -> text(points.getWindow().getDecorView(), R.id.mypoints_tvPoints).equals("200"));
        assertEquals(0, rows(points, R.id.mypoints_llList));
    }

    /**
     * Goes through the whole donation dialog: tap the donate button, type the amount into the
     * dialog's field, then confirm. Callers read the resulting toast themselves.
     */
    private static void donate(DonateActivity donate, String amount) {
        click(donate, R.id.donate_tvDonate);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.donate_etScore)).setText(amount);
        dialog.findViewById(R.id.donate_tvConfirm).performClick();
    }

    @Test
    public void donationLowersBalanceAndJoinsBothLists() {
        // One donation by another user already exists, so the all-donations list starts with one
        // row and the own-donations list with none.
        StubServer.table("donations").add(JSON.parseObject("{user_id:2,point:20,donation:'139****0000 捐赠了 20 积分'}"));
        MainActivity main = mine();
        click(main, R.id.mine_llDonate);
        DonateActivity donate = follow(main, DonateActivity.class);
        // There is no loggedIn call here; the check on MOBILE_A's balance further down shows that
        // mine() works as that user.
        waitUntil(() -> text(donate.getWindow().getDecorView(), R.id.donate_tvScore).equals("1000")
                && rows(donate, R.id.donate_llDonateList) == 1);
        assertEquals(0, rows(donate, R.id.donate_llDonateMy));
        donate(donate, "100");
        assertEquals("捐赠成功", toast());
        waitUntil(() -> rows(donate, R.id.donate_llDonateList) == 2 && rows(donate, R.id.donate_llDonateMy) == 1);
        // After donating 100 the balance is 1000 - 100 = 900. The new donation heads the whole
        // list above the older one and is also the only row of the own list.
        assertEquals("爱心捐赠 | 我的积分： | 900 | 我要捐赠 | 捐赠记录 | 我的捐赠 | 138****0000 捐赠了 100 积分 | 139****0000 捐赠了 20 积分 | "
                + "138****0000 捐赠了 100 积分 | ", texts(donate.getWindow().getDecorView()));
        assertEquals(900, StubServer.user(MOBILE_A).getIntValue("point"));
        JSONObject entry = StubServer.table("ledger").getJSONObject(StubServer.table("ledger").size() - 1);
        // The last ledger row is the donation, with type 4 and 100 points.
        assertEquals("4 100", entry.getString("type") + " " + entry.getString("integral"));
        // Switching to the own tab shows only that list and hides the whole list.
        click(donate, R.id.donate_tvMy);
        assertEquals(View.VISIBLE, donate.findViewById(R.id.donate_llDonateMy).getVisibility());
        assertEquals(View.GONE, donate.findViewById(R.id.donate_llDonateList).getVisibility());
    }

    @Test
    public void donationRefusesANonNumberAndMoreThanTheBalance() {
        loggedIn(MOBILE_B);
        DonateActivity donate = open(DonateActivity.class);
        // A non-number is refused before anything is sent, and the dialog stays open for another
        // try, so it is closed by hand before the next attempt.
        donate(donate, "abc");
        assertEquals("请输入有效数字", toast());
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();
        // 500 is more than MOBILE_B's 200 points. The shown balance, the server record and the
        // empty donations table all stay unchanged.
        donate(donate, "500");
        assertEquals("积分不足", toast());
        waitUntil(() -> text(donate.getWindow().getDecorView(), R.id.donate_tvScore).equals("200"));
        assertEquals(200, StubServer.user(MOBILE_B).getIntValue("point"));
        assertEquals(0, StubServer.table("donations").size());
    }
}
