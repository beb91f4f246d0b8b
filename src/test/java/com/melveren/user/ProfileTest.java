/*
 * Walks through the profile screen and the password screens against StubServer, checking both the
 * feedback the UI gives and the user record the server keeps. Activities are opened directly or
 * followed from the one that started them. The avatar test also runs the external image picker
 * in-process and feeds its result back to the screen that asked for it; this relies on putPictures
 * having written exactly two images first. The password tests type into the form fields, read the
 * toast after each submit, and confirm the stored value on the server.
 */
package com.melveren.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melveren.user.dialog.PayPasswordDialog;
import com.melveren.user.util.Des;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import backend.StubServer;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Job 18: profile details, avatar change and preview, login and pay passwords, log out. */
public class ProfileTest extends AppTestCase {

    /**
     * Reaches the profile through the settings row of the main screen rather than opening it
     * directly, so that navigation is covered as well.
     */
    private static UserInfoActivity openProfile() {
        MainActivity main = open(MainActivity.class);
        click(main, R.id.mine_rlSetting);
        return follow(main, UserInfoActivity.class);
    }

    /** Picks row `row` in the image picker the activity opened and hands the result back. */
    private static void pickImage(Activity from, int row) {
        // The picker is built from the very intent the screen started, so whatever options it set
        // apply. The result code and data the picker sets on selection are then delivered to the
        // screen as an activity result.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, started.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Only the two pictures from putPictures are listed, so callers pass row 0 or 1.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, row, row);
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Two small pictures, a.png and b.png, in the device's Pictures folder. */
    private static void putPictures() throws Exception {
        // Storage permissions are granted first so the picker is allowed to read the Pictures
        // folder.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (String name : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Each picture is an 8x8 ARGB bitmap saved as PNG at quality 100. Its content does
                // not matter, only that a readable image file exists.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void detailsAndAvatarChange() throws Exception {
        putPictures();
        loggedIn(MOBILE_A);
        UserInfoActivity info = openProfile();
        View v = info.getWindow().getDecorView();
        // The details arrive after the screen opens, so the name is awaited before the other
        // fields are compared.
        waitUntil(() -> text(v, R.id.userInfo_tvName).equals("张三"));
        assertEquals(MOBILE_A, text(v, R.id.userInfo_tvPhone));
        assertEquals("广东佛山顺德碧桂园1栋101", text(v, R.id.userInfo_tvAddress));

        click(info, R.id.userInfo_imgUser); // no avatar yet: the tap opens the picker
        pickImage(info, 0);
        assertEquals("修改成功", toast());
        String path = StubServer.user(MOBILE_A).getString("headimg");
        byte[] first = StubServer.files().get(path);
        // The server keeps the upload under a path in /uploads/head/ and records that path as
        // headimg. The bytes stored for it are kept to compare against the second upload.
        assertTrue(path, path.startsWith("/uploads/head/") && first != null);

        click(info, R.id.userInfo_imgUser); // an avatar now: the tap opens the preview
        PreviewSingleActivity preview = follow(info, PreviewSingleActivity.class);
        // The preview receives the stored path with the mnine prefix as its url extra.
        assertEquals("mnine" + path, preview.getIntent().getStringExtra("url"));
        click(preview, R.id.previewSingle_imgMenu);
        pickImage(preview, 1);
        // The second pick comes from the preview's menu and uses row 1, the other picture.
        assertEquals("修改成功", toast());
        // the preview reloads its own url: it must be where the new picture now is
        assertEquals(path, StubServer.user(MOBILE_A).getString("headimg"));
        assertTrue(StubServer.files().get(path) != first); // a new upload
    }

    @Test
    public void changeLoginPassword() {
        loggedIn(MOBILE_A);
        UserInfoActivity info = open(UserInfoActivity.class);
        click(info, R.id.userInfo_rlChangePassWord);
        PasswordChangeActivity change = follow(info, PasswordChangeActivity.class);
        // A wrong original password is tried first; the screen must refuse it and stay open for
        // the corrected one typed next.
        type(change, R.id.changePassword_etPasswordOriginal, "000000");
        // The new password holds &, = and %, which act as delimiters in a form body or query, so
        // the exact match on the server shows the value survived encoding unchanged.
        type(change, R.id.changePassword_etPassword, "24&6=8%10");
        type(change, R.id.changePassword_etPasswordAgain, "24&6=8%10");
        click(change, R.id.changePassword_tvSubmit);
        assertEquals("原密码错误", toast());
        type(change, R.id.changePassword_etPasswordOriginal, "123456");
        click(change, R.id.changePassword_tvSubmit);
        assertEquals("操作成功", toast());
        assertTrue(change.isFinishing());
        assertEquals("24&6=8%10", StubServer.user(MOBILE_A).getString("password"));
        // Once the profile screen is destroyed, no receiver for its two broadcasts may remain
        // registered.
        destroy(info);
        assertTrue(receivers("change_password").isEmpty() && receivers("up_user_info").isEmpty());
    }

    @Test
    public void setThenChangePayPassword() {
        loggedIn(MOBILE_B);
        UserInfoActivity info = open(UserInfoActivity.class);
        click(info, R.id.userInfo_rlPayPassword);
        PayPasswordActivity pay = follow(info, PayPasswordActivity.class);
        assertEquals(MOBILE_B, text(pay.getWindow().getDecorView(), R.id.payPassword_tvPhone));
        click(pay, R.id.payPassword_tvCode);
        // Tapping for a code makes StubServer issue an SMS code for MOBILE_B; the test waits for
        // that code and types it back in.
        waitUntil(() -> StubServer.smsCode(MOBILE_B) != null);
        type(pay, R.id.payPassword_etCode, StubServer.smsCode(MOBILE_B));
        type(pay, R.id.payPassword_etPassword, "112233");
        type(pay, R.id.payPassword_etPasswordAgain, "112233");
        click(pay, R.id.payPassword_tvSubmit);
        assertEquals("修改成功", toast());
        assertTrue(pay.isFinishing());
        // A successful set is also announced with a pay_password_set broadcast.
        assertTrue(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "pay_password_set".equals(i.getAction())));
        assertEquals("112233", StubServer.user(MOBILE_B).getString("pay_password"));

        // The change link of the pay password dialog, shown over the profile screen, opens the
        // same password change screen. This time it is titled for the pay password and needs the
        // pay password just set.
        PayPasswordDialog dialog = new PayPasswordDialog(info);
        dialog.show();
        dialog.findViewById(R.id.pay_tvChange).performClick();
        PasswordChangeActivity change = follow(info, PasswordChangeActivity.class);
        assertEquals("修改支付密码", text(change.getWindow().getDecorView(), R.id.title_tvTitle));
        type(change, R.id.changePassword_etPasswordOriginal, "112233");
        type(change, R.id.changePassword_etPassword, "445566");
        type(change, R.id.changePassword_etPasswordAgain, "445566");
        click(change, R.id.changePassword_tvSubmit);
        assertEquals("操作成功", toast());
        assertEquals("445566", StubServer.user(MOBILE_B).getString("pay_password"));
    }

    @Test
    public void logOut() {
        loggedIn(MOBILE_A);
        String token = Global.token;
        // The userinfo preferences are filled first with the DES-encrypted token and the mobile,
        // so the check below can see logout clear them.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", 0);
        sp.edit().putString("token", Des.encrypt(token)).putString("mobile", MOBILE_A).commit();
        // The main screen is opened as well, so the last step can check that logging out finishes
        // it too.
        MainActivity main = open(MainActivity.class);
        UserInfoActivity info = open(UserInfoActivity.class);
        click(info, R.id.userInfo_tvLogout);
        assertEquals("退出成功", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted(info).getComponent().getClassName());
        assertEquals("", Global.token);
        // With x as the default, an empty result means both keys are still present but set to
        // empty strings rather than removed.
        assertEquals("", sp.getString("token", "x") + sp.getString("mobile", "x"));
        // The server no longer holds the old token, which shows that logging out also reached the
        // backend.
        assertFalse(StubServer.tokens().containsKey(token));
        waitUntil(main::isFinishing);
    }
}
