/*
 * Drives the goods detail screen, its buy sheet dialog and the order screen through Robolectric,
 * checking what is shown and what the StubServer tables record. Each test logs a user in, opens
 * the detail with an item_id extra and waits for the name to load before acting, because the
 * screen fills in asynchronously. Helpers that read the newest dialog reset ShadowDialog before
 * the tap that opens it, so latestDialog returns that dialog and not one from an earlier step.
 * Points, addresses and goods_orders are read back from StubServer to confirm what each order did.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.StubServer;

/** Jobs 8 and 9: the goods detail with its buy sheet, and placing a points order. */
public class GoodsTest extends AppTestCase {

    /**
     * Waits for a non-empty name rather than asserting at once, because the detail is filled only
     * after its request returns; the returned activity is then ready for buySheet and assertions.
     */
    private static GoodsDetailActivity detail(String itemId) {
        GoodsDetailActivity d = open(GoodsDetailActivity.class, new Intent().putExtra("item_id", itemId));
        waitUntil(() -> text(d.getWindow().getDecorView(), R.id.goodDetail_tvName).length() > 0);
        return d;
    }

    /** Taps 立即兑换 and returns the buy sheet. */
    private static View buySheet(GoodsDetailActivity d) {
        // Clearing the shadow's dialog record first makes latestDialog below return the sheet this
        // tap opens; without it, a second buySheet call on the same activity could hand back the
        // earlier sheet.
        ShadowDialog.reset();
        click(d, R.id.pointsGoodDetail_llBill);
        return latestDialog().getWindow().getDecorView();
    }

    /** Taps the option chip with this text, once the sheet has laid it out. */
    private static void chip(View sheet, String name) {
        // Chips are built only after the sheet's own data arrives, so the lookup is retried until
        // a TextView with this exact text exists under the attribute list, and the match is then
        // clicked.
        waitUntil(() -> find(sheet.findViewById(R.id.goodsBuy_mlvattr), name) != null);
        find(sheet.findViewById(R.id.goodsBuy_mlvattr), name).performClick();
    }

    /**
     * Depth-first search that returns the first TextView in child order whose text equals the
     * argument exactly, or null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void addAddress(String mobile, int id, String addr) {
        // Writes the row straight into the stub's addresses table, tied to the user looked up by
        // mobile through its user_id; addr is pasted inside single quotes, so a quote in it would
        // break the JSON parse.
        StubServer.table("addresses").add(JSON.parseObject("{addr_id:" + id + ", user_id:" + StubServer.user(mobile).get("user_id")
                + ", name:'王五', mobile:'13700000000', region_id:'440000,440600,440605', area:'广东佛山南海', addr:'" + addr + "'}"));
    }

    /** Types the pay password into a fresh PayPasswordDialog opened by 提交订单 and confirms it. */
    private static void pay(GoodsAddOrderActivity order, String password) {
        // Reset before the tap for the same reason as in buySheet: each call must see the dialog
        // that this 提交订单 tap opens.
        ShadowDialog.reset();
        click(order, R.id.orderAdd_tvAddOrder);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.pay_etPassword)).setText(password);
        dialog.findViewById(R.id.pay_tvConfirm).performClick();
    }

    @Test
    public void detailShowsTheGoodsAndTheBuySheetChoosesOptionsAndQuantity() {
        loggedIn(MOBILE_A);
        GoodsDetailActivity d = detail("1");
        View screen = d.getWindow().getDecorView();
        assertEquals("保温杯", text(screen, R.id.goodDetail_tvName));
        assertEquals("300", text(screen, R.id.pointsGoodDetail_tvNeedPoints));
        assertEquals("市场价¥59.00", text(screen, R.id.pointsGoodDetail_tvMarketPrice));
        // The banner's first child is its ViewPager; the assertion checks that the adapter holds
        // two pages for item 1.
        assertEquals(2, ((ViewPager) ((ViewGroup) d.findViewById(R.id.goodDetail_banner)).getChildAt(0)).getAdapter().getCount());

        View sheet = buySheet(d);
        chip(sheet, "白色");
        // The expected string lists the group titles and their chips in layout order.
        assertEquals("颜色 | 白色 | 黑色 | 容量 | 350ml | 500ml | ", texts(sheet.findViewById(R.id.goodsBuy_mlvattr)));
        chip(sheet, "黑色");
        chip(sheet, "500ml");
        // These are the points and stock of the 黑色 and 500ml combination; its stock of 1 is what
        // makes the later quantity of 2 fail.
        assertEquals("350积分", text(sheet, R.id.goodsBuy_tvScore));
        assertEquals("库存：1件", text(sheet, R.id.goodsBuy_tvStock));
        assertEquals("已选：\"黑色\"、\"500ml\"", text(sheet, R.id.goodsBuy_tvAttr));
        sheet.findViewById(R.id.goodsBuy_tvadd).performClick();
        sheet.findViewById(R.id.goodsBuy_tvadd).performClick();
        sheet.findViewById(R.id.goodsBuy_tvminus).performClick();
        // Starting from 1, two taps on plus and one on minus give 1 + 2 - 1 = 2.
        assertEquals("2", text(sheet, R.id.goodsBuy_etnum));
        // two of the last one in stock: the server refuses
        sheet.findViewById(R.id.goodsBuy_tvConfirm).performClick();
        assertEquals("库存不足", toast());
    }

    @Test
    public void buySheetAsksForEveryOptionAndKeepsTheQuantityAtLeastOne() {
        loggedIn(MOBILE_A);
        View sheet = buySheet(detail("1"));
        // Waiting for the attribute list to reach four children makes sure the sheet's data is in
        // before the quantity buttons are tested.
        waitUntil(() -> ((ViewGroup) sheet.findViewById(R.id.goodsBuy_mlvattr)).getChildCount() == 4);
        sheet.findViewById(R.id.goodsBuy_tvminus).performClick();
        // Minus at the starting quantity of 1 leaves 1, so the quantity never drops below one.
        assertEquals("1", text(sheet, R.id.goodsBuy_etnum));
        // The cleared-field case runs once for plus and once for minus; both must give 1, so plus
        // on an empty field does not yield 2.
        for (int button : new int[]{R.id.goodsBuy_tvadd, R.id.goodsBuy_tvminus}) {
            ((EditText) sheet.findViewById(R.id.goodsBuy_etnum)).setText(""); // a cleared quantity starts again at 1
            sheet.findViewById(button).performClick();
            assertEquals("1", text(sheet, R.id.goodsBuy_etnum));
        }
        sheet.findViewById(R.id.goodsBuy_tvConfirm).performClick();
        // With nothing chosen, confirm names the first group, 颜色; after choosing only 黑色 it names
        // 容量, so the groups are checked in order.
        assertEquals("请选择颜色", toast());
        chip(sheet, "黑色");
        sheet.findViewById(R.id.goodsBuy_tvConfirm).performClick();
        assertEquals("请选择容量", toast());
    }

    @Test
    public void orderWithAnotherAddressAndThePayPasswordSpendsThePoints() {
        loggedIn(MOBILE_A);
        // Adding address 50 gives the picker two rows; the order screen first shows the user's
        // existing address.
        addAddress(MOBILE_A, 50, "桂城路8号");
        GoodsDetailActivity d = detail("1");
        View sheet = buySheet(d);
        chip(sheet, "白色");
        chip(sheet, "500ml");
        sheet.findViewById(R.id.goodsBuy_tvadd).performClick();
        // Quantity 2 of 白色 and 500ml is within stock, so confirm opens the order screen instead of
        // showing the stock toast.
        sheet.findViewById(R.id.goodsBuy_tvConfirm).performClick();
        GoodsAddOrderActivity order = follow(d, GoodsAddOrderActivity.class);
        View screen = order.getWindow().getDecorView();
        assertEquals("广东佛山顺德碧桂园1栋101", text(screen, R.id.orderAddAddress_tvAddress));
        assertEquals("保温杯", text(screen, R.id.orderAdd_tvGoodsName));
        assertEquals("颜色:白色 容量:500ml", text(screen, R.id.orderAdd_tvAttr));
        // 700.0 is 350 points times 2; the balance later falls by the same amount, from 1000 to
        // 300.
        assertEquals("700.0积分", text(screen, R.id.orderAdd_tvOrderScore));

        click(order, R.id.orderAddAddress_llContract);
        Intent pick = nextStarted(order);
        assertEquals("1", pick.getStringExtra("comeType"));
        // Robolectric records the start without running the activity, so the list is opened by
        // hand from a copy of the captured intent.
        AddressListActivity list = open(AddressListActivity.class, new Intent(pick));
        LinearLayout rows = list.findViewById(R.id.addressList_llList);
        waitUntil(() -> rows.getChildCount() == 2);
        // Tapping the second row, the added address, finishes the list with a result;
        // receiveResult then replays that result on the order screen the way the system would.
        rows.getChildAt(1).performClick();
        assertTrue(list.isFinishing());
        shadowOf(order).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("广东佛山南海桂城路8号", text(screen, R.id.orderAddAddress_tvAddress));
        assertEquals("王五", text(screen, R.id.orderAddAddress_tvContract));

        // The order of attempts matters: the empty and the wrong password must both leave the
        // balance alone before the right one spends it.
        pay(order, "");
        assertEquals("请输入支付密码", toast());
        pay(order, "111111");
        assertEquals("支付密码错误", toast());
        // The balance is still the starting 1000 after the wrong password, so a refused payment
        // charges nothing.
        assertEquals(1000, StubServer.user(MOBILE_A).getIntValue("point"));
        pay(order, "654321");
        assertEquals("兑换成功", toast());
        assertTrue(order.isFinishing());
        assertEquals(300, StubServer.user(MOBILE_A).getIntValue("point"));
        JSONObject placed = (JSONObject) StubServer.table("goods_orders").get(1);
        // One joined string checks sku 102, quantity 2, status 1 and the picked address of the row
        // at index 1.
        assertEquals("102 2 1 桂城路8号", placed.get("sku_id") + " " + placed.get("itemnum") + " " + placed.get("status") + " " + placed.get("receiver_address"));
    }

    @Test
    public void userWithoutAddressIsSentToAddOneAndWithoutPayPasswordToSetOne() {
        loggedIn(MOBILE_B);
        GoodsDetailActivity d = detail("2");
        buySheet(d).findViewById(R.id.goodsBuy_tvConfirm).performClick();
        // MOBILE_B has no address, so confirm is refused before any order screen appears, and the
        // detail starts AddressAddActivity instead.
        assertEquals("请先填写收货地址", toast());
        assertEquals(AddressAddActivity.class.getName(), nextStarted(d).getComponent().getClassName());

        addAddress(MOBILE_B, 60, "桂城路9号");
        // The same detail activity is reused here; the reset in buySheet lets this call pick up
        // the new sheet.
        buySheet(d).findViewById(R.id.goodsBuy_tvConfirm).performClick();
        GoodsAddOrderActivity order = follow(d, GoodsAddOrderActivity.class);
        click(order, R.id.orderAdd_tvAddOrder);
        assertEquals("请先设置支付密码", toast());
        PayPasswordActivity set = follow(order, PayPasswordActivity.class);
        StubServer.db().getJSONObject("sms").put(MOBILE_B, "246810"); // the code the SMS would bring
        // The typed code must match the value just put into the stub's sms map for the change to
        // succeed.
        type(set, R.id.payPassword_etCode, "246810");
        // The password contains & and =, which would split the value if it were sent unescaped as
        // form data; the successful payment below shows that it arrived intact.
        type(set, R.id.payPassword_etPassword, "13&57=90");
        type(set, R.id.payPassword_etPasswordAgain, "13&57=90");
        click(set, R.id.payPassword_tvSubmit);
        assertEquals("修改成功", toast());
        pay(order, "13&57=90");
        assertEquals("兑换成功", toast());
        assertEquals(150, StubServer.user(MOBILE_B).getIntValue("point"));
    }
}
