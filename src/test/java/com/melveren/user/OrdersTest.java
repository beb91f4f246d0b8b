/*
 * Covers goods orders reached from the Mine tab: the list split into status tabs, the detail where
 * receipt is confirmed, evaluating a received order with stars, text and a picture, and the list
 * of evaluations. Tests change the seeded order SHIPPED in goods_orders and read it back through
 * order(tid) to confirm each status step; the asserts trace status 2 as 待收货, 3 as 待评价 and 4 as
 * 已经评价. Tab pages are located through the "android:switcher:" fragment tags that
 * FragmentPagerAdapter assigns. Pictures are copied into external storage so that the image picker
 * has files to list.
 */
package com.melveren.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.StubServer;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Jobs 10 and 11: goods orders by status, detail and receipt; evaluating an order and the list of evaluations. */
public class OrdersTest extends AppTestCase {
    private static final String SHIPPED = "20240101100000001";

    /**
     * Returns the goods_orders row whose tid matches, and throws if none does; the row is the
     * table's own object, so a put on it changes the stub's data.
     */
    private static JSONObject order(String tid) {
        return (JSONObject) StubServer.table("goods_orders").stream()
                .filter(o -> ((JSONObject) o).getString("tid").equals(tid)).findFirst().get();
    }

    /** The order list shown by the tab at this position. */
    private static ViewGroup tab(GoodsOrderListActivity a, int position) {
        // Waits until the adapter has added the fragment for this position, then returns the order
        // list inside its view.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.orderList_viewPager + ":" + position) != null);
        View page = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.orderList_viewPager + ":" + position).getView();
        return page.findViewById(R.id.pointsOrder_llOrderList);
    }

    /** Taps Mine's shortcut with this id on the main screen, which it returns. */
    private static MainActivity mine(int id) {
        loggedIn(MOBILE_A);
        MainActivity main = open(MainActivity.class);
        // Waits for the shortcut view to exist before tapping it, since the tab's views may not be
        // in place right after open.
        waitUntil(() -> main.findViewById(id) != null);
        click(main, id);
        return main;
    }

    @Test
    public void ordersByStatusOpenTheDetailWhereReceiptIsConfirmed() {
        JSONObject second = new JSONObject();
        // A copy of SHIPPED with a new tid, title and status 1 makes a second order awaiting
        // shipment, so the all tab holds two rows and each status tab holds one.
        second.putAll(order(SHIPPED));
        second.put("tid", "20240103100000003");
        second.put("trade_title", "矿泉水");
        second.put("status", 1);
        StubServer.table("goods_orders").add(second);
        GoodsOrderListActivity list = follow(mine(R.id.mine_llPointsOrder), GoodsOrderListActivity.class);
        ViewGroup all = tab(list, 0);
        waitUntil(() -> all.getChildCount() == 2);
        // The copy is listed first, and both rows show the creation time inherited from SHIPPED.
        assertTrue(texts(all).startsWith("订单编号：20240103100000003 | 待发货 | 2024-01-01 10:00:00 | 矿泉水 |"));
        assertTrue(texts(all).contains("订单编号：20240101100000001 | 待收货 | 2024-01-01 10:00:00 | 保温杯 |"));
        ViewGroup waitSend = tab(list, 1);
        waitUntil(() -> waitSend.getChildCount() == 1);
        // Taps the 待收货 header so that the pager shows page 2 before it is read.
        click(list, R.id.orderList_tvWaitGet);
        ViewGroup waitGet = tab(list, 2);
        waitUntil(() -> waitGet.getChildCount() == 1);
        waitGet.getChildAt(0).performClick();

        GoodsOrderDetailAvtivity detail = follow(list, GoodsOrderDetailAvtivity.class);
        View screen = detail.getWindow().getDecorView();
        waitUntil(() -> text(screen, R.id.orderDetail_tvState).length() > 0);
        assertEquals("待收货", text(screen, R.id.orderDetail_tvState));
        assertEquals("广东佛山顺德碧桂园1栋101", text(screen, R.id.orderAddAddress_tvAddress));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.orderDetail_tvConfirm).getVisibility());
        click(detail, R.id.orderDetail_tvConfirm);
        // Cancel on the confirm dialog must leave the status at 2.
        latestDialog().findViewById(R.id.dialog_confirm_cancle).performClick();
        assertEquals(2, order(SHIPPED).getIntValue("status"));
        // Reset so that latestDialog returns the new confirm dialog and not the cancelled one.
        ShadowDialog.reset();
        click(detail, R.id.orderDetail_tvConfirm);
        Dialog confirm = latestDialog();
        assertEquals("确定收货?", text(confirm.getWindow().getDecorView(), R.id.dialog_confirm_tvContent));
        confirm.findViewById(R.id.dialog_confirm_sure).performClick();
        assertEquals("确认收货成功", toast());
        // Confirming moves the status from 2 to 3, which the detail shows as 待评价 along with the
        // evaluate button.
        assertEquals(3, order(SHIPPED).getIntValue("status"));
        assertEquals("待评价", text(screen, R.id.orderDetail_tvState));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.orderDetail_tvEvaluate).getVisibility());
        // the lists reload: the order leaves 待收货
        waitUntil(() -> waitGet.getChildCount() == 0 && texts(all).contains("待评价"));
        destroy(detail);
        destroy(list);
        // Destroying the detail and the list must unregister the receivers of both.
        assertTrue(receivers("get_confirm").isEmpty() && receivers("evaluate_success_goods").isEmpty());
    }

    @Test
    public void receivedOrderIsEvaluatedWithStarsTextAndPictureAndListed() throws IOException {
        // Putting status 3 on the row before the detail loads makes the order ready for
        // evaluation.
        order(SHIPPED).put("status", 3);
        // A stored 5-star evaluation gives the evaluation list a second row to compare with the
        // new one.
        StubServer.table("evaluations").add(JSON.parseObject("{user_id:1, content:'回收很及时', attitude_score:'5', created_time:'2024-01-04 10:00:00'}"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Two copies of the bundled seed.png give the picker at least two files.
        for (String name : new String[]{"a.png", "b.png"}) {
            Files.copy(StubServer.class.getResourceAsStream("seed.png"), new File(pictures, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        loggedIn(MOBILE_A);
        GoodsOrderDetailAvtivity detail = open(GoodsOrderDetailAvtivity.class, new Intent().putExtra("tid", SHIPPED));
        waitUntil(() -> detail.findViewById(R.id.orderDetail_tvEvaluate).getVisibility() == View.VISIBLE);
        click(detail, R.id.orderDetail_tvEvaluate);
        EvaluateActivity evaluate = follow(detail, EvaluateActivity.class);

        // Tapping imgStar2 gives the score that is later saved as attitude_score 3 and shown as
        // three filled stars.
        click(evaluate, R.id.bargainComment_imgStar2);
        click(evaluate, R.id.bargainComment_btSubmit);
        // Stars without text are refused.
        assertEquals("评价内容不能留空", toast());
        // the first tap on 添加图片 asks for storage access; once granted the picker opens
        click(evaluate, R.id.comment_tvAdd);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(evaluate).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(evaluate).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(evaluate, R.id.comment_tvAdd);
        Intent pick = nextStarted(evaluate);
        MultiImageSelectorActivity picker = open(MultiImageSelectorActivity.class, new Intent(pick));
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        waitUntil(() -> files.getChildCount() >= 2);
        // performItemClick is used so that the list's item listener selects the file at position
        // 1.
        files.performItemClick(files.getChildAt(1), 1, 1);
        shadowOf(evaluate).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(2, ((ViewGroup) evaluate.findViewById(R.id.bargainComment_flImgBox)).getChildCount());
        // With the picture in, the image box holds two children and the add control is hidden.
        assertEquals(View.GONE, evaluate.findViewById(R.id.bargainComment_llAdd).getVisibility());
        type(evaluate, R.id.bargainComment_etContent, "杯子很好用&不贵=实惠");
        click(evaluate, R.id.bargainComment_btSubmit);
        assertEquals("评价成功", toast());
        assertTrue(evaluate.isFinishing());
        JSONObject saved = StubServer.table("evaluations").getJSONObject(1);
        // One string checks the content, score 3 and type 2; the & and = in the content arriving
        // intact show the text survived the request.
        assertEquals("杯子很好用&不贵=实惠 3 2", saved.get("content") + " " + saved.get("attitude_score") + " " + saved.get("type"));
        // rate_pic must name a file that the stub received as an upload.
        assertTrue(StubServer.files().containsKey(saved.getString("rate_pic")));
        assertEquals(4, order(SHIPPED).getIntValue("status"));
        // The detail is still open and shows status 4 as 已经评价, so it reloads after the evaluation.
        waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.orderDetail_tvState).equals("已经评价"));

        EvaluateListActivity list = follow(mine(R.id.mine_llEvaluate), EvaluateListActivity.class);
        LinearLayout rows = list.findViewById(R.id.evaluateList_llList);
        waitUntil(() -> rows.getChildCount() == 2);
        // The newer evaluation is listed before the stored one.
        assertTrue(texts(rows).matches("张三 .*杯子很好用&不贵=实惠 .*张三 .*回收很及时 .*"));
        assertEquals(3, filledStars(rows.getChildAt(0)));
        assertEquals(5, filledStars(rows.getChildAt(1)));
    }

    /**
     * Counts the stars in a row whose drawable was created from comment_icon_star1, the icon the
     * asserts treat as a filled star.
     */
    private static int filledStars(View row) {
        ViewGroup stars = row.findViewById(R.id.evaluateItem_llStar);
        int n = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            if (shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.comment_icon_star1) n++;
        }
        return n;
    }
}
