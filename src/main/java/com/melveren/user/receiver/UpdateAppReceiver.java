/*
 * Installs the app update once the system download manager reports a finished download. On
 * ACTION_DOWNLOAD_COMPLETE it takes the download id stored in DownloadAppUtil, queries that
 * download's status, and only on success launches the package installer for the file path also
 * kept there. Other states, a missing row or a null path end without action, and any exception is
 * logged.
 */
package com.melveren.user.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.melveren.user.util.DownloadAppUtil;

import java.io.File;

/**
 * 监听app下载完成后安装apk
 */
public class UpdateAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("gc1199","onReceive 下载完成");
        //判断是否下载完成的广播
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) && DownloadAppUtil.downloadUpdateApkId >= 0) {
            // Declared outside the try so the finally block can close it whatever happens.
            Cursor c = null;
            try {
                //获取当前下载的ID
                long downloadUpdateApkId = DownloadAppUtil.downloadUpdateApkId;
                Toast.makeText(context, "downloadUpdateApkId=" + downloadUpdateApkId, Toast.LENGTH_SHORT).show();
                DownloadManager.Query query = new DownloadManager.Query();
                //通过下载的id查找
                query.setFilterById(downloadUpdateApkId);
                DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The query uses the stored id rather than the id carried in the broadcast, so any
                // completed download leads to a check of that stored download.
                c = downManager.query(query);
                // An empty cursor, for example when the download no longer exists, skips all
                // handling.
                if(c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    switch (status) { //在广播中取出下载任务的下载状态
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            //安装apk
                            if (DownloadAppUtil.downloadUpdateApkFilePath != null) {
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    File file = (new File(DownloadAppUtil.downloadUpdateApkFilePath));
                                    Log.e("gc119","here2   com.melveren.user  位置:  "+DownloadAppUtil.downloadUpdateApkFilePath+"     是否存在："+file.exists());
                                    // The authority must match a FileProvider declared in the
                                    // manifest whose paths cover this file; otherwise
                                    // getUriForFile throws and the catch below logs it.
                                    Uri contentUri = FileProvider.getUriForFile(context,  "com.melveren.user.fileProvider", file);
                                    install.setDataAndType(contentUri,  "application/vnd.android.package-archive");
                                } else {
                                    install.setDataAndType(Uri.parse("file://" + DownloadAppUtil.downloadUpdateApkFilePath), "application/vnd.android.package-archive");
                                    // NEW_TASK is required because a receiver's context is not an
                                    // activity.
                                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(install);
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e("gc1199","onReceive61");
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
