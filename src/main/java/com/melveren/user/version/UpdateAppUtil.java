/*
 * Reads the installed app's version code and name, asks the server for its current version, and
 * checks whether a package is installed. getAPPServerVersion stores the calling context and any
 * download address in static fields. The static handler reads these fields later, when a
 * version-check result arrives. The handler compares the server's version with the local version
 * code, or the oldest allowed version when the context is MainActivity. It shows a toast for bad
 * data, and for an up-to-date app outside MainActivity.
 */
package com.melveren.user.version;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melveren.user.Constants;
import com.melveren.user.Global;
import com.melveren.user.MainActivity;
import com.melveren.user.util.JsonUtil;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateAppUtil {
    /**
     * Assigned only in getAPPServerVersion, so that method must run before handler receives a
     * message; the handler uses it for the local version and for every toast.
     */
    private static Context currentContext;
    /**
     * Download address from the last response that carried one; the handler may overwrite it, and
     * it stops while the address is null or empty.
     */
    private static String apkPath;
    /*
    * 获取版本号（内部识别号）
    * */
    public static int getAppLocalVersion(Context ctx) {
        // Stays 0 if the package lookup throws.
        int versionCode = 0;
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取版本号名称
     */
    public static String getAppLocalVersionName(Context ctx) {
        String versionName = "";
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Posts client=service synchronously with OkHttp, blocking the caller until the response
     * arrives, and returns the server's version or 0.
     */
    public static int getAPPServerVersion(final Context context){

        currentContext = context;
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder params = new FormBody.Builder();
        params.add("client", "service");

        FormBody body = params.build();
        Request request = new Request.Builder().url(Global.apiUrl + "").post(body).build();
        try {
            Response response = client.newCall(request).execute();
            Map m = JsonUtil.Json2Map(response.body().string());
            // A missing state, a non-success state, a missing version, an unparseable number or a
            // network error all end at return 0, since every Throwable is caught.
            if(m.get("state").equals("success")) {
                Map message = JsonUtil.Json2Map(m.get("message").toString());
                if(message.containsKey("version")) {
                    // The download address is stored before the version is parsed, so it is kept
                    // even when parsing fails.
                    apkPath = message.get("download_address").toString();
                    return Integer.parseInt(message.get("version").toString());
                }
            }
        } catch (Throwable e) {
        }
        return 0;
    }
    /**
     * 处理版本检查结果
     */
    static Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String versionName = "";
            String upContent = "";
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc130",msg.obj.toString());
                    Map m = JsonUtil.Json2Map(msg.obj.toString());
                    int currentVersion = getAppLocalVersion(currentContext);
                    Log.e("gc119", currentVersion + "   " + msg.obj.toString());
                    if(m.containsKey("version") && m.containsKey("oldestversion")){

                        int netVerion = 0;
                        try {
                            // Example: with local code 12, MainActivity reads oldestversion 10 and
                            // sees no newer build, while another screen reads version 12 and shows
                            // the up-to-date toast.
                            if(currentContext.getClass().getSimpleName().equals("MainActivity")) {
                                //MainActivity 检查最低版本号
                                netVerion = Integer.parseInt(m.get("oldestversion").toString());
                            }else {
                                netVerion = Integer.parseInt(m.get("version").toString());
                            }
                        }catch (NumberFormatException e) {
                            Toast.makeText(currentContext, "版本信息有误", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                            return;
                        }
                        // A result without download_address keeps the address saved by an earlier
                        // call, if there is one.
                        if(m.containsKey("download_address")) {
                            apkPath = m.get("download_address").toString();
                        }
                        if(apkPath == null || apkPath.equals("")) {
                            Toast.makeText(currentContext, "下载地址出错，请在应用宝市场下载!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(m.containsKey("versionName")) {
                            versionName = m.get("versionName").toString();
                        }
                        if(m.containsKey("upContent")) {
                            upContent  = m.get("upContent").toString();
                        }
                        // A newer server build takes no action here; only the case where the
                        // server build is not newer is handled.
                        if(netVerion>currentVersion ) {
                            //服务器有更新版本，此处不做处理
                        }else {
                            boolean isMainActivity = false;
                            try {
                                // Unlike the simple-name check above, this is a type check, so
                                // subclasses of MainActivity also count.
                                isMainActivity = (Activity) currentContext instanceof MainActivity;
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(!isMainActivity) {
                                Toast.makeText(currentContext, "已经是最新版本!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(currentContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 判断软件是否安装
     */
    public static boolean isAvilible(Context ctx, String packagename) {
        // 获取packagemanager
        final PackageManager packageManager = ctx.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        // Scans every installed package and matches the name ignoring case, returning on the first
        // hit.
        for (int i = 0; i < packageInfos.size(); i++) {
            if(packageInfos.get(i).packageName.equalsIgnoreCase(packagename)){
                return true;
            }
        }
        return false;
    }

}
