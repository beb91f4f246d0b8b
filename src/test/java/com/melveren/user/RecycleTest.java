/*
 * Covers the recycling bill form and the recycling order screens, all backed by the recycle_orders
 * table of StubServer. The bill form goes from scanned or typed bag codes through per-row type,
 * category and weight to submitting. Bill rows live in one LinearLayout and are reached by index,
 * and choices are made through list dialogs; fillRow always picks the type before the category.
 * The order list has one fragment per status tab, found by its status argument, and the helpers
 * return null or -1 until that tab's view exists so waitUntil can poll them. Extra orders are
 * cloned from the first table row with some fields changed.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StubServer;

/** Jobs 12 and 13: the recycling bill and the recycling orders. */
public class RecycleTest extends AppTestCase {

    /** Taps row i of the picker the screen shows. */
    private static void pick(int i) {
        // The dialog's content holds the list as its first child; clicking position i selects that
        // entry the way a tap would.
        ListView list = (ListView) ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, i, i);
    }

    /** Fills bill row r: the type and category picked by position, and the weight. */
    private static void fillRow(ScoreBillActivity bill, int r, int type, int cat, String weight) {
        // The type is picked before the category because the category picker refuses to open until
        // a type is set, and changing the type clears the category.
        View row = row(bill, r);
        row.findViewById(R.id.scoreBill_llReturnType).performClick();
        pick(type);
        row.findViewById(R.id.scoreBill_llRubbishType).performClick();
        pick(cat);
        ((EditText) row.findViewById(R.id.scoreBill_etWeight)).setText(weight);
    }

    private static View row(ScoreBillActivity bill, int r) {
        return ((LinearLayout) bill.findViewById(R.id.scoreBill_llReturn)).getChildAt(r);
    }

    /** Waits for the category data the bill screen loads on opening. */
    private static ScoreBillActivity loaded(ScoreBillActivity bill) {
        // The bill screen shows a dialog while its category data loads; once the latest dialog is
        // hidden, the data has arrived or been refused.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return bill;
    }

    /** Types the code into the scanner screen the activity has started, confirms, and hands the result back. */
    private static void scan(Activity from, String code) {
        // The scanner is built from the intent the screen started. Its content holds a small form
        // whose first child is the code field and whose second is the confirm button. The result
        // it sets is delivered back as an activity result.
        Intent scan = nextStarted(from);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(code);
        form.getChildAt(1).performClick();
        shadowOf(from).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void scannedBagBillBecomesOrders() {
        MainActivity main = mine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.mine_rlBillScan);
        // Scanning from the main screen opens the bill with this code already in row 0.
        scan(main, "BAG1234");

        ScoreBillActivity bill = loaded(follow(main, ScoreBillActivity.class));
        assertEquals("BAG1234", text(row(bill, 0), R.id.scoreBill_etScanNum));
        fillRow(bill, 0, 0, 1, "3");
        // Type 0, category 1 and 3 kg give 6 points, which is 2 per kg; row 1 below, type 1,
        // category 0 and 4 kg, gives 4, which is 1 per kg.
        assertEquals("获得6积分", text(row(bill, 0), R.id.scoreBill_tvScoreItem));
        click(bill, R.id.scoreBill_tvAdd);
        ((EditText) row(bill, 1).findViewById(R.id.scoreBill_etScanNum)).setText("BAG5678");
        fillRow(bill, 1, 1, 0, "4");
        assertEquals("获得4积分", text(row(bill, 1), R.id.scoreBill_tvScoreItem));
        // The total is the sum of the rows: 6 + 4 = 10.
        assertEquals("10", text(bill.getWindow().getDecorView(), R.id.scoreBill_tvScoreAll));
        click(bill, R.id.scoreBill_tvAdd);
        fillRow(bill, 2, 0, 0, "9");
        // A third row with type 0, category 0 and 9 kg adds 18, giving 28; deleting it brings the
        // total back to 10.
        assertEquals("28", text(bill.getWindow().getDecorView(), R.id.scoreBill_tvScoreAll));
        row(bill, 2).findViewById(R.id.scoreBill_imgDel).performClick();
        assertEquals("10", text(bill.getWindow().getDecorView(), R.id.scoreBill_tvScoreAll));

        click(bill, R.id.scoreBill_tvBill);
        ReturnOrderListActivity list = follow(bill, ReturnOrderListActivity.class);
        assertEquals("下单成功", toast());
        assertTrue(bill.isFinishing());
        // One existing order plus one per submitted row: 1 + 2 = 3.
        assertEquals(3, StubServer.table("recycle_orders").size());
        JSONObject a = StubServer.table("recycle_orders").getJSONObject(1), b = StubServer.table("recycle_orders").getJSONObject(2);
        // Categories are stored by id: position 1 under type 0 became cat_id 2 and position 0
        // under type 1 became cat_id 3. The points match the row values 6 and 4.
        assertEquals("BAG1234 2 3 6", a.get("garbage") + " " + a.get("cat_id") + " " + a.get("weight") + " " + a.get("point"));
        assertEquals("BAG5678 3 4 4", b.get("garbage") + " " + b.get("cat_id") + " " + b.get("weight") + " " + b.get("point"));
        waitUntil(() -> count(list, "1") == 2);
        // The status 1 tab holds the two new orders, with the one from the second bill row at the
        // top.
        assertEquals("【不可回收】4公斤厨余 预计获得4积分", text(orders(list, "1").getChildAt(0), R.id.returnItem_tvName) + " "
                + text(orders(list, "1").getChildAt(0), R.id.returnItem_tvScore));
    }

    @Test
    public void manualBillRefusesRowsWithoutCodeCategoryOrWeight() {
        MainActivity main = mine();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.mine_rlBillByWrite);
        ScoreBillActivity bill = loaded(follow(main, ScoreBillActivity.class));
        View row = row(bill, 0);
        // A bill opened for manual entry starts with one empty row.
        assertEquals("", text(row, R.id.scoreBill_etScanNum));
        click(bill, R.id.scoreBill_tvBill);
        assertEquals("请填写编号", toast());

        row.findViewById(R.id.scoreBill_rlScan).performClick();
        // An empty scan result is refused with a toast; the second scan, with a real code, fills
        // the row.
        scan(bill, "");
        assertEquals("解析二维码失败", toast());
        row.findViewById(R.id.scoreBill_rlScan).performClick();
        scan(bill, "BAG9");
        assertEquals("BAG9", text(row, R.id.scoreBill_etScanNum));

        row.findViewById(R.id.scoreBill_llRubbishType).performClick();
        assertEquals("请先选择回收类别", toast());
        click(bill, R.id.scoreBill_tvBill);
        // Submit checks the code first, then the category, then the weight.
        assertEquals("请选择商品类别", toast());
        fillRow(bill, 0, 1, 1, "");
        assertEquals("其他", text(row, R.id.scoreBill_tvRubbishType));
        click(bill, R.id.scoreBill_tvBill);
        assertEquals("选择填写商品重量", toast());
        // Picking a type again clears the chosen category, so submit falls back to the category
        // error.
        row.findViewById(R.id.scoreBill_llReturnType).performClick();
        pick(0);
        assertEquals("", text(row, R.id.scoreBill_tvRubbishType));
        click(bill, R.id.scoreBill_tvBill);
        assertEquals("请选择商品类别", toast());

        // With the only row deleted, submit refuses an empty bill. No order was sent at any point,
        // and the screen stays open.
        row.findViewById(R.id.scoreBill_imgDel).performClick();
        click(bill, R.id.scoreBill_tvBill);
        assertEquals("请添加回收项目", toast());
        assertEquals(1, StubServer.table("recycle_orders").size());
        assertFalse(bill.isFinishing());
    }

    @Test
    public void billWithoutCategoryDataPricesNothingAndOffersNoCategory() {
        ScoreBillActivity bill = open(ScoreBillActivity.class); // not logged in: the category data is refused
        assertEquals("请先登录", toast());
        View row = row(bill, 0);
        row.findViewById(R.id.scoreBill_llReturnType).performClick();
        pick(0);
        // Without category data every row prices at zero, and the category picker has nothing to
        // offer.
        assertEquals("获得0积分", text(row, R.id.scoreBill_tvScoreItem));
        row.findViewById(R.id.scoreBill_llRubbishType).performClick();
        assertEquals("没有可选择", toast());
    }

    /** The view of the order tab whose fragment was given this status. */
    private static View tab(ReturnOrderListActivity list, String status) {
        // The tabs are fragments sharing one layout; the status argument tells them apart, and a
        // tab whose view does not exist yet is skipped.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && status.equals(f.getArguments().getString("status"))) {
                return f.getView();
            }
        }
        // Null means the tab has no view yet; callers poll until it appears.
        return null;
    }

    private static ViewGroup orders(ReturnOrderListActivity list, String status) {
        View tab = tab(list, status);
        return tab == null ? null : (ViewGroup) tab.findViewById(R.id.returnOrder_llOrderList);
    }

    private static int count(ReturnOrderListActivity list, String status) {
        // -1 for a tab not yet shown keeps waitUntil polling instead of failing on a null list.
        return orders(list, status) == null ? -1 : orders(list, status).getChildCount();
    }

    /** Adds an order of user A like the seeded one, with these fields changed. */
    private static void order(String fields) {
        // The clone keeps the first order's user and other fields; only the given keys are
        // overwritten before it is appended.
        JSONObject o = (JSONObject) StubServer.table("recycle_orders").getJSONObject(0).clone();
        o.putAll(JSON.parseObject(fields));
        StubServer.table("recycle_orders").add(o);
    }

    @Test
    public void ordersByStatusDetailAndEvaluation() {
        // A second order in status 1, with 4 expected points and none granted yet.
        order("{tid:'20240103090000003',status:1,weight:2,point:4,actual_point:0}");
        MainActivity main = mine();
        click(main, R.id.mine_llAllOrder);
        ReturnOrderListActivity list = follow(main, ReturnOrderListActivity.class);
        // Tab 0 lists every order and tab 1 only status 1 orders, so the added order appears in
        // both.
        waitUntil(() -> count(list, "0") == 2 && count(list, "1") == 1);
        assertEquals("订单号：20240103090000003 | 待回收 | 2024-01-02 09:00:00 | 【可回收】2公斤纸类 | 预计获得4积分 | 评价 | "
                + "订单号：20240102090000002 | 待评价 | 2024-01-02 09:00:00 | 【可回收】5公斤纸类 | 获得10积分 | 评价 | ", texts(tab(list, "0")));
        assertTrue(texts(tab(list, "1")).startsWith("订单号：20240103090000003 | 待回收"));
        // Tapping the collected header shows the status 2 tab, which holds only the earlier
        // completed order.
        click(list, R.id.orderList_tvHasget);
        waitUntil(() -> count(list, "2") == 1);
        View done = orders(list, "2").getChildAt(0);
        assertEquals("订单号：20240102090000002", text(done, R.id.returnItem_tvOrderNum));

        done.performClick();
        ReturnOrderDetailActivity detail = follow(list, ReturnOrderDetailActivity.class);
        waitUntil(() -> !text(detail.getWindow().getDecorView(), R.id.orderDetail_tvOrderState).isEmpty());
        assertEquals("订单详情 | 订单编号：20240102090000002 | 已完成 | 回收编号： | BAG0001 | 姓名： | 张三 | 地址： | 广东佛山顺德碧桂园1栋101 | "
                + "重量： | 5千克 | 积分： | 10 | 下单时间： | 2024-01-02 09:00:00 | ", texts(detail.getWindow().getDecorView()));

        // The completed order's evaluate button is visible while it has not been evaluated.
        View evaluateButton = done.findViewById(R.id.returnItem_tvEvaluate);
        assertEquals(View.VISIBLE, evaluateButton.getVisibility());
        evaluateButton.performClick();
        EvaluateActivity evaluate = follow(list, EvaluateActivity.class);
        assertEquals("1", evaluate.getIntent().getStringExtra("type"));
        type(evaluate, R.id.bargainComment_etContent, "分类清楚");
        click(evaluate, R.id.bargainComment_btSubmit);
        assertEquals("评价成功", toast());
        // After evaluating, the list refreshes. The order keeps its completed state, its evaluate
        // button is hidden, and the server records one evaluation in num.
        waitUntil(() -> count(list, "2") == 1 && text(orders(list, "2").getChildAt(0), R.id.returnItem_tvState).equals("已完成"));
        assertEquals(View.GONE, orders(list, "2").getChildAt(0).findViewById(R.id.returnItem_tvEvaluate).getVisibility());
        assertEquals(1, StubServer.table("recycle_orders").getJSONObject(0).getIntValue("num"));
    }

    @Test
    public void pendingAndScrappedOrdersShowTheirStateAndPoints() {
        // Two more orders based on the first one: one in status 4, and one in status 2 with 4
        // points.
        order("{tid:'20240104090000004',status:4}");
        order("{tid:'20240103090000003',status:2,point:4}");
        loggedIn(MOBILE_A);
        ReturnOrderListActivity list = open(ReturnOrderListActivity.class);
        waitUntil(() -> count(list, "0") == 3);
        ViewGroup all = orders(list, "0");
        // The row appended last is expected at the top even though its tid is the smaller one.
        // Status 2 shows its expected points, while status 4 shows the scrapped text in place of
        // points.
        assertEquals("待确认 预计获得4积分", text(all.getChildAt(0), R.id.returnItem_tvState) + " " + text(all.getChildAt(0), R.id.returnItem_tvScore));
        assertEquals("已作废 已作废", text(all.getChildAt(1), R.id.returnItem_tvState) + " " + text(all.getChildAt(1), R.id.returnItem_tvScore));
        // In the detail, status 2 shows its 4 points and status 4 shows 0.
        assertEquals("待确认 4", detailStateAndPoints(list, all.getChildAt(0)));
        assertEquals("订单报废 0", detailStateAndPoints(list, all.getChildAt(1)));
    }

    @Test
    public void ordersThatComeBackAfterTheScreenClosedAreDropped() {
        loggedIn(MOBILE_A);
        synchronized (StubServer.class) { // holds the server's replies until the screen is gone
            Robolectric.buildActivity(ReturnOrderListActivity.class).setup().pause().stop().destroy();
        }
        // Once the lock is released, finishRequests lets the held replies complete after the
        // screen was destroyed, and idling the main looper runs whatever they post.
        finishRequests();
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen must not have left its evaluation receiver registered.
        assertTrue(receivers("evaluate_success_return").isEmpty());
    }

    private static String detailStateAndPoints(Activity list, View row) {
        row.performClick();
        ReturnOrderDetailActivity detail = follow(list, ReturnOrderDetailActivity.class);
        View v = detail.getWindow().getDecorView();
        // The state field stays empty until the detail data arrives, so it is awaited before state
        // and points are read.
        waitUntil(() -> !text(v, R.id.orderDetail_tvOrderState).isEmpty());
        return text(v, R.id.orderDetail_tvOrderState) + " " + text(v, R.id.orderDetail_tvPoints);
    }
}
