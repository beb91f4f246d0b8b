/*
 * Drives the login, registration and password-reset screens and checks what the app shows (toasts,
 * next screen, saved preferences) as well as what StubServer recorded. Registration walks
 * BindingVillageActivity's area, community and building pickers, found as ListViews in the latest
 * non-progress dialog, then fills RegisterActivity. The flows that change credentials end by
 * logging in with them, proving the server accepted them.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melveren.user.dialog.ProgressDialog;
import com.melveren.user.util.Des;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.StubServer;

/** Jobs 2-4: log in, register (area, community, building), forgot password; and the rules they rest on. */
public class AccountTest extends AppTestCase {

    /**
     * Opens a fresh login screen, fills both fields and taps login; callers then check the toast
     * or the next screen.
     */
    private static LoginActivity typeLogin(String mobile, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_etUser, mobile);
        type(login, R.id.login_etPassword, password);
        click(login, R.id.login_tvLogin);
        return login;
    }

    /**
     * Passes only if login leads to MainActivity and the login screen finishes itself.
     */
    private static void assertLogsIn(String mobile, String password) {
        LoginActivity login = typeLogin(mobile, password);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** The picker dialog that shows next (not the progress dialog) and the lists in it. */
    private static List<ListView> picker() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        List<ListView> lists = new ArrayList<>();
        collect(d.getWindow().getDecorView(), lists);
        return lists;
    }

    /**
     * Depth-first, so lists come out in view order; in the area picker, index 2 is the county
     * list.
     */
    private static void collect(View v, List<ListView> out) {
        if (v instanceof ListView) out.add((ListView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void pick(ListView list, int row) {
        // No row view is passed, so the list's click listener receives null for it; row serves as
        // both position and id.
        list.performItemClick(null, row, row);
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Joins each adapter item's toString with spaces, e.g. "顺德 南海".
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(list.getAdapter().getItem(i)).append(' ');
        return b.toString().trim();
    }

    @Test
    public void logIn() {
        // A wrong password must be refused first; the right one is then tried on the same screen.
        LoginActivity login = typeLogin(MOBILE_A, "000000");
        assertEquals("账号或密码错误", toast());
        type(login, R.id.login_etPassword, "123456");
        click(login, R.id.login_tvLogin);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The server maps the app's new token to user id 1, the account behind MOBILE_A.
        assertEquals(Integer.valueOf(1), StubServer.tokens().getInteger(Global.token));
        assertEquals(MOBILE_A, Global.mobile);
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0);
        // The token is saved in encrypted form, readable through Des.decrypt, while the mobile is
        // saved as plain text.
        assertEquals(Global.token, Des.decrypt(sp.getString("token", "")));
        assertEquals(MOBILE_A, sp.getString("mobile", ""));
    }

    @Test
    public void emptyAccountOrPasswordIsRefused() {
        // Each case opens a new login screen, so no field carries over from the previous case.
        typeLogin("", "123456");
        assertEquals("请输入账号", toast());
        typeLogin(MOBILE_A, "");
        assertEquals("请输入密码", toast());
    }

    @Test
    public void registerThenLogIn() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_tvRegister);
        BindingVillageActivity bind = follow(login, BindingVillageActivity.class);
        click(bind, R.id.bindingVillage_rlSheng);
        List<ListView> area = picker();
        assertEquals("顺德 南海", rows(area.get(2)));
        pick(area.get(2), 0);
        // The confirm text is the first child of the lists' grandparent, the same layout pickArea
        // in AddressTest relies on.
        ViewGroup root = (ViewGroup) area.get(0).getParent().getParent();
        ((TextView) root.getChildAt(0)).performClick(); // 确定
        View bv = bind.getWindow().getDecorView();
        assertEquals("广东 佛山 顺德", text(bv, R.id.bindingVillage_tvSheng) + " " + text(bv, R.id.bindingVillage_tvShi)
                + " " + text(bv, R.id.bindingVillage_tvQu));

        click(bind, R.id.bindingVillage_rlVill);
        ListView villages = picker().get(0);
        assertEquals("碧桂园 美的花园", rows(villages));
        pick(villages, 0);
        // A building is picked for the first community so the next steps can show that changing
        // the community clears it.
        click(bind, R.id.bindingVillage_tvSeat);
        pick(picker().get(0), 0);
        click(bind, R.id.bindingVillage_rlVill); // another community: its building is chosen anew
        pick(picker().get(0), 1);
        assertEquals("", text(bv, R.id.bindingVillage_tvSeat));
        click(bind, R.id.bindingVillage_tvSeat);
        ListView seats = picker().get(0);
        assertEquals("A座 B座", rows(seats));
        pick(seats, 1);
        assertEquals("美的花园 B座", text(bv, R.id.bindingVillage_tvVill) + " " + text(bv, R.id.bindingVillage_tvSeat));
        click(bind, R.id.bindingVillage_tvConfirm);
        assertEquals("请填写门牌号", toast());
        type(bind, R.id.bindingVillage_etHouseNum, "303");
        click(bind, R.id.bindingVillage_tvConfirm);

        RegisterActivity reg = follow(bind, RegisterActivity.class);
        type(reg, R.id.register_etName, "王五");
        type(reg, R.id.register_etPhone, "13700000000");
        type(reg, R.id.register_etPassWord, "abc123");
        type(reg, R.id.register_etPassWord2, "abc123");
        // Ticks the agreement; without it registerFormRules shows registration is refused.
        click(reg, R.id.register_imgSelect);
        click(reg, R.id.register_tvRegister);
        assertEquals("注册成功", toast());
        assertTrue(reg.isFinishing());
        JSONObject u = StubServer.user("13700000000");
        // The record joins the three area codes and holds the ids of the second community and its
        // second building, matching the picks above.
        assertEquals("王五 440000,440600,440606 2 22 303", u.getString("name") + " " + u.getString("region_id") + " "
                + u.getString("ser_id") + " " + u.getString("sid") + " " + u.getString("address"));

        assertLogsIn("13700000000", "abc123");
    }

    @Test
    public void registerFormRules() {
        // Supplies the extras BindingVillageActivity would pass, so the form opens directly.
        Intent extras = new Intent().putExtra("region_id", "440000,440600,440606").putExtra("ser_id", "1")
                .putExtra("seat_id", "11").putExtra("address", "1");
        RegisterActivity reg = open(RegisterActivity.class, extras);
        click(reg, R.id.register_tvRegister);
        assertEquals("请输入您的姓名", toast());
        type(reg, R.id.register_etName, "王五");
        // Ten digits, and eleven digits starting with 12, are both refused; the number is the
        // assertion message, so a failure names it.
        for (String bad : new String[]{"1370000000", "12700000000"}) {
            type(reg, R.id.register_etPhone, bad);
            click(reg, R.id.register_tvRegister);
            assertEquals(bad, "不符合手机号格式规范", toast());
        }
        type(reg, R.id.register_etPhone, "13700000000");
        click(reg, R.id.register_tvRegister);
        assertEquals("请输入密码", toast());
        type(reg, R.id.register_etPassWord, "abc123");
        type(reg, R.id.register_etPassWord2, "abc124");
        click(reg, R.id.register_tvRegister);
        assertEquals("密码不一致", toast());
        type(reg, R.id.register_etPassWord2, "abc123");
        click(reg, R.id.register_tvRegister);
        assertEquals("请阅读并同意协议", toast());
        // None of the refused attempts created the account.
        assertNull(StubServer.user("13700000000"));
    }

    @Test
    public void forgotPasswordThenLogIn() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_tvForget);
        PasswordForgetActivity forget = follow(login, PasswordForgetActivity.class);
        type(forget, R.id.forgetPassword_etPhone, MOBILE_B);
        click(forget, R.id.forgetPassword_tvCode);
        // The server sends the code asynchronously; the test waits until it has recorded one.
        waitUntil(() -> StubServer.smsCode(MOBILE_B) != null);
        // The leading x makes the code wrong, so a bad code must be refused first.
        type(forget, R.id.forgetPassword_etCode, "x" + StubServer.smsCode(MOBILE_B));
        // &, = and % have meaning in form and URL encoding; the final check shows the password
        // reaches the server unchanged.
        type(forget, R.id.forgetPassword_etPassword, "new&7=8%9");
        type(forget, R.id.forgetPassword_etPasswordAgain, "new&7=8%9");
        click(forget, R.id.forgetPassword_tvSubmit);
        assertEquals("验证码错误", toast());
        type(forget, R.id.forgetPassword_etCode, StubServer.smsCode(MOBILE_B));
        click(forget, R.id.forgetPassword_tvSubmit);
        assertEquals("修改成功", toast());
        assertTrue(forget.isFinishing());
        assertEquals("new&7=8%9", StubServer.user(MOBILE_B).getString("password"));
        assertLogsIn(MOBILE_B, "new&7=8%9");
    }

    @Test
    public void staleTokenSendsBackToLogin() {
        loggedIn(MOBILE_A);
        // Clearing the server's tokens makes the app's token unknown, so the next request must
        // clear Global.token and send the user back to login.
        StubServer.tokens().clear();
        UserInfoActivity info = open(UserInfoActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertEquals("", Global.token);
        assertEquals("请先登录", toast());
    }
}
