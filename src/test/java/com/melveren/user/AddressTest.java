/*
 * Exercises the address list, the add and edit screen, and deletion against StubServer's addresses
 * table, which starts with one address, id 1, for user A. The area picker is driven by walking its
 * dialog's view tree, and each list row carries its address id as a tag that links it to the
 * table. The order test checks that deleting the chosen address also withdraws it from the order
 * screen.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import backend.StubServer;

/** Job 16: the user's addresses — list, add, edit, delete, and choose one for an order. */
public class AddressTest extends AppTestCase {

    /**
     * The container whose children are the address rows, in list order.
     */
    private static ViewGroup rows(Activity list) {
        return list.findViewById(R.id.addressList_llList);
    }

    /** Taps the area row, then picks the county at the given row of the picker dialog and confirms. */
    private static void pickArea(AddressAddActivity add, int county) {
        click(add, R.id.addressAdd_llArea);
        Dialog picker = latestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Inside the picker, content's first child is the root; its first child is the confirm
        // text, and its second child holds the lists, of which the third is the counties.
        ListView counties = (ListView) ((ViewGroup) root.getChildAt(1)).getChildAt(2);
        // County rows exist only after layout, so the test waits for enough children before
        // tapping one.
        waitUntil(() -> counties.getChildCount() > county);
        counties.performItemClick(counties.getChildAt(county), county, county);
        ((TextView) root.getChildAt(0)).performClick();
    }

    private static JSONObject address(Object addrId) {
        for (Object o : StubServer.table("addresses"))
            if (((JSONObject) o).getString("addr_id").equals(String.valueOf(addrId))) return (JSONObject) o;
        return null;
    }

    @Test
    public void addEditAndDeleteFromProfile() {
        loggedIn(MOBILE_A);
        UserInfoActivity info = open(UserInfoActivity.class);
        click(info, R.id.userInfo_rlAddress);
        AddressListActivity list = follow(info, AddressListActivity.class);
        // User A's one seeded address fills the first row.
        waitUntil(() -> rows(list).getChildCount() == 1);

        click(list, R.id.addressList_tvAdd);
        AddressAddActivity add = follow(list, AddressAddActivity.class);
        type(add, R.id.addressAdd_etUserName, "王五");
        type(add, R.id.addressAdd_etPhone, "13700000000");
        pickArea(add, 1);
        assertEquals("广东佛山南海", text(add.getWindow().getDecorView(), R.id.addressAdd_tvArea));
        type(add, R.id.addressAdd_etDetail, "美的花园A座1号");
        click(add, R.id.addressAdd_tvConfirm);
        assertEquals("操作成功", toast());
        waitUntil(() -> rows(list).getChildCount() == 2);
        assertEquals("王五 | 13700000000 | 广东佛山南海美的花园A座1号 | ", texts(rows(list).getChildAt(1)));
        // The row's tag is the new address id, used to find its stored record.
        String newId = (String) rows(list).getChildAt(1).getTag();
        assertEquals("440000,440600,440605", address(newId).getString("region_id"));

        rows(list).getChildAt(1).findViewById(R.id.addressAdd_imgWrite).performClick();
        AddressAddActivity edit = follow(list, AddressAddActivity.class);
        assertEquals("修改地址 | 王五 | 13700000000 | 所在地区： | 广东佛山南海 | 美的花园A座1号 | 保存 | ",
                texts(edit.findViewById(android.R.id.content)));
        // The & checks that the detail is stored exactly, and the region must stay as picked at
        // creation.
        type(edit, R.id.addressAdd_etDetail, "美的花园B座2号&3号");
        click(edit, R.id.addressAdd_tvConfirm);
        waitUntil(() -> rows(list).getChildCount() == 2 && texts(rows(list).getChildAt(1)).contains("B座2号"));
        assertEquals("美的花园B座2号&3号", address(newId).getString("addr"));
        assertEquals("440000,440600,440605", address(newId).getString("region_id"));

        // Deletes the seeded address after the confirm dialog, leaving only the new one at row 0.
        rows(list).getChildAt(0).findViewById(R.id.addressAdd_imgDel).performClick();
        latestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitUntil(() -> rows(list).getChildCount() == 1 && newId.equals(rows(list).getChildAt(0).getTag()));
        assertNull(address(1));
        assertEquals(1, StubServer.table("addresses").size());
        // Once destroyed, the list must have unregistered its refresh receiver.
        destroy(list);
        assertTrue(receivers(Action.REFRESH_ADDRESS_LIST).isEmpty());
    }

    @Test
    public void emptyFieldsAreRefusedInOrder() {
        loggedIn(MOBILE_A);
        AddressAddActivity add = open(AddressAddActivity.class);
        // Checks run in field order: each confirm is refused by the first empty field, and nothing
        // reaches the table.
        click(add, R.id.addressAdd_tvConfirm);
        assertEquals("请填写收货人姓名", toast());
        type(add, R.id.addressAdd_etUserName, "王五");
        click(add, R.id.addressAdd_tvConfirm);
        assertEquals("请填写电话号码", toast());
        type(add, R.id.addressAdd_etPhone, "13700000000");
        click(add, R.id.addressAdd_tvConfirm);
        assertEquals("请选择地区", toast());
        pickArea(add, 0);
        click(add, R.id.addressAdd_tvConfirm);
        assertEquals("请填写详细地址", toast());
        assertEquals(1, StubServer.table("addresses").size());
    }

    @Test
    public void orderConfirmChoosesAnAddressAndDropsItWhenDeleted() {
        loggedIn(MOBILE_A);
        // A second address, id 7, for user 1, so the list shows two rows; the cart data below
        // preselects address 1.
        JSONObject second = new JSONObject();
        second.put("addr_id", 7);
        second.put("user_id", 1);
        second.put("name", "王五");
        second.put("mobile", "13700000000");
        second.put("region_id", "440000,440600,440605");
        second.put("area", "广东佛山南海");
        second.put("addr", "美的花园A座1号");
        StubServer.table("addresses").add(second);
        Intent cart = new Intent().putExtra("sku_id", "101").putExtra("data",
                "{\"user\":{\"addr_id\":1,\"name\":\"张三\",\"mobile\":\"13800000000\",\"area\":\"广东佛山顺德\",\"addr\":\"碧桂园1栋101\"}}");
        GoodsAddOrderActivity order = open(GoodsAddOrderActivity.class, cart);
        View shown = order.findViewById(R.id.orderAddAddress_llContract);

        shown.performClick();
        Intent request = nextStarted(order);
        assertEquals("1", request.getStringExtra("comeType"));
        // A copy of the request intent carries comeType 1; in that case a row tap returns result
        // code 2, which is handed back to the order screen by hand.
        AddressListActivity list = open(AddressListActivity.class, new Intent(request));
        waitUntil(() -> rows(list).getChildCount() == 2);
        rows(list).getChildAt(1).performClick();
        assertEquals(2, shadowOf(list).getResultCode());
        shadowOf(order).receiveResult(request, 2, shadowOf(list).getResultIntent());
        assertEquals("王五 | 13700000000 | 广东佛山南海美的花园A座1号 | ", texts(shown));

        shown.performClick();
        AddressListActivity again = open(AddressListActivity.class, new Intent(nextStarted(order)));
        waitUntil(() -> rows(again).getChildCount() == 2);
        // Deleting the chosen address from a second list must clear it on the order screen without
        // any result coming back, and ordering is then refused.
        rows(again).getChildAt(1).findViewById(R.id.addressAdd_imgDel).performClick();
        latestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitUntil(() -> rows(again).getChildCount() == 1);
        assertEquals("请选择地址 | ", texts(shown));
        click(order, R.id.orderAdd_tvAddOrder);
        assertEquals("请选择地址", toast());
    }
}
