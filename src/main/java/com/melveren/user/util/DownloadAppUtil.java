/*
 * Downloads an app package through the system DownloadManager to a file in external storage. If
 * that setup throws, it falls back to opening the URL in a browser. downloadForAutoInstall
 * resolves the URL with ImageUtil.initUrl, clears any old file at the target path, enqueues the
 * request, and records the request id and path in the shared static fields.
 */
package com.melveren.user.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * app下载工具
 */
public class DownloadAppUtil {

    private final static String TAG = DownloadAppUtil.class.getSimpleName();

    /**
     * Id of the last request enqueued by downloadForAutoInstall; -1 until one is enqueued.
     */
    public static long downloadUpdateApkId = -1;
    /**
     * Absolute target path; it is set as soon as mounted storage is found, even if enqueuing then
     * fails.
     */
    public static String downloadUpdateApkFilePath = null;


    public static void downloadWithBrower(Context context, String downloadUrl) {
        Uri uri=Uri.parse(downloadUrl);
        Intent intent=new Intent(Intent.ACTION_VIEW, uri);
        // Needed when context is not an Activity, since starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void downloadForAutoInstall(Context context, String downloadUrl,
                                              String saveName, String appName) {

        Log.e("gc47",downloadUrl+"   "+saveName+"   "+appName);
        // An empty or null URL returns silently, with no toast and no browser fallback.
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }
        try {
            Uri resource = Uri.parse(ImageUtil.initUrl(downloadUrl));
            DownloadManager downloadManager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(resource);
            request.setVisibleInDownloadsUi(true);
            request.setTitle(appName);

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                downloadUpdateApkFilePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator +
                        saveName;
            } else {
                Log.i(TAG, "没有sd卡");
                // Without mounted storage it returns with no browser fallback and leaves both
                // static fields unchanged.
                return;
            }
            deleteFile(downloadUpdateApkFilePath);
            Uri fileUri = Uri.parse("file://" + downloadUpdateApkFilePath);

            Log.e("gc11968","file://" + downloadUpdateApkFilePath);
            request.setDestinationUri(fileUri);
            downloadUpdateApkId = downloadManager.enqueue(request);
            Toast.makeText(context,"正在下载",Toast.LENGTH_SHORT).show();
        } catch (final Exception e) {
            e.printStackTrace();
            try {
                // The fallback opens the raw downloadUrl, not the initUrl form, so a relative path
                // reaches the browser without the host prefix.
                DownloadAppUtil.downloadWithBrower(context, downloadUrl);
                Toast.makeText(context,"downloadWithBrower",Toast.LENGTH_SHORT).show();
            } catch (final Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        return file.delete();
    }


}
