/*
 * Exercises the two routes to the merchant app. From LoginActivity a download is queued with
 * DownloadManager and, once it completes, handed to the package installer; from the Mine tab an
 * installed merchant app is launched after storage permission is granted. A download is finished
 * by setting the status of the shadowed request and broadcasting ACTION_DOWNLOAD_COMPLETE, then
 * idling the main looper so that the receiver runs before the assertions. The request id is read
 * from DownloadAppUtil's static field.
 */
package com.melveren.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.melveren.user.util.DownloadAppUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 5: the merchant app is opened when installed, else downloaded and handed to the installer. */
public class MerchantAppTest extends AppTestCase {
    private static final String MERCHANT = "com.melveren.service";
    /**
     * Shared by the helpers, so permissions, the download service and started activities are all
     * checked on the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Marks the queued request with this id as finished with the given status, broadcasts
     * completion for that id, and idles the main looper so that the registered receiver handles it
     * before the caller asserts.
     */
    private void downloadFinishes(long id, int status) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginDownloadsMerchantAppAndInstallsItWhenDone() {
        grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_tvDownload);
        assertEquals("正在下载", toast());
        long id = DownloadAppUtil.downloadUpdateApkId;
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://app-host.example/upload/apk/merchant_service.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        // Queuing the download starts no activity by itself.
        assertNull(shadowOf(login).getNextStartedActivity());

        downloadFinishes(id, DownloadManager.STATUS_FAILED);
        // A failed download starts no installer; the same id is then completed successfully.
        assertNull(shadowOf(app).getNextStartedActivity());

        downloadFinishes(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider as a content URI with read permission
        // granted, and NEW_TASK is set because the start goes through the application rather than
        // an activity.
        assertEquals("content://com.melveren.user.fileProvider/download/com.melveren.service.apk", install.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
    }

    @Test
    public void mineAsksForStorageThenOpensInstalledMerchantApp() {
        loggedIn(MOBILE_A);
        // Registers the merchant package plus a launcher activity with a MAIN/LAUNCHER filter, so
        // that the package manager can resolve a launch intent for it.
        PackageInfo info = new PackageInfo();
        info.packageName = MERCHANT;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(MERCHANT, MERCHANT + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        MainActivity main = open(MainActivity.class);
        click(main, R.id.mine_llDownService);
        // Without storage permission the first tap only requests it; the request shows up as a
        // started activity, and nothing else is started.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        grantStorage();
        click(main, R.id.mine_llDownService);
        // With the permission granted, the second tap starts the launcher component registered
        // above.
        assertEquals(launcher, nextStarted(main).getComponent());
    }
}
