/*
 * Shows an in-app chat page from Global.urlHost in a WebView and lets the page upload files
 * through the system chooser. The WebView client keeps every link inside the same view, and the
 * chrome client copies each page title into the title bar. File selection uses two pending
 * callbacks: uploadMessage for the onShowFileChooser path under REQUEST_SELECT_FILE, and
 * mUploadMessage for the openFileChooser variants under FILECHOOSER_RESULTCODE. onActivityResult
 * hands the result to whichever callback matches the request and SDK level, then clears it so each
 * request is answered once.
 */
package com.zaldario.user;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ChatHtmlActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imgBack;
    private TextView tvTitle;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat_html);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        tvTitle = findViewById(R.id.title_tvTitle);
        imgBack = findViewById(R.id.title_imgBack);
        webview = findViewById(R.id.chatHtml_webview);

        // All settings are applied before any URL is loaded, so the first page already runs with
        // JavaScript, DOM storage and the other options below.
        WebSettings webSettings = webview.getSettings();
        //设置是否支持访问文件。默认值true
        webSettings.setAllowFileAccess(false);
        //设置是否使用其宽视图portmode。默认值false
        webSettings.setUseWideViewPort(true);
        //设置内容是否按照概览模式加载，即按比例缩放WebView默认false
        webSettings.setLoadWithOverviewMode(true);
        //启用或禁用Javascript执行。默认是false。
        webSettings.setJavaScriptEnabled(true);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置是否启用DOM存储API。默认值false
        webSettings.setDomStorageEnabled(true);
        // 设置是否启用数据库存储API。默认值false
        webSettings.setDatabaseEnabled(true);
        // 设置是否启用应用程序缓存API。默认值false
        webSettings.setAppCacheEnabled(true);
        //API 21以上开启混合模式加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //不限制加载网络图片  setBlockNetworkImage为限制网络图片的，如果为了省流量就要设置为true
        webSettings.setBlockNetworkImage(false);
        //支持插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Loading each requested URL into this same WebView and returning true keeps navigation
        // inside the app instead of passing links to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The chrome client is installed before loading, so title and upload callbacks apply from
        // the first page on.
        setH5Camera(webview);
        webview.loadUrl(Global.urlHost + "/mnine/public/index.php/wap/apppchatonline-chatpage?sender=4" +
                "&getter=1&usertype=user");
    }

    private void initListener() {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_imgBack:
                finish();
                break;
        }
    }

    /**
     * Holds the pending single-Uri callback of the openFileChooser variants. It is set when a
     * chooser is launched and cleared once a result is delivered.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * This request code ties chooser results back to mUploadMessage; its value differs from
     * REQUEST_SELECT_FILE.
     */
    private final static int FILECHOOSER_RESULTCODE = 2;

    void setH5Camera(WebView webview) {
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tvTitle.setText(title);
            }

            // The openFileChooser overloads are not framework overrides, which is why they carry
            // no @Override: older WebView versions call them by name. All three limit the chooser
            // to images.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // For Android 5.0+
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A request still waiting from an earlier chooser is answered with null first, so
                // it is released before the new callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                // The intent is built from the page's own file-input parameters, so unlike the
                // older path it is not limited to images.
                Intent intent = fileChooserParams.createIntent();
                try {
                    ChatHtmlActivity.this.startActivityForResult(intent, ChatHtmlActivity.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

        });
    }

    public final static int REQUEST_SELECT_FILE = 100;
    /**
     * Holds the pending multi-Uri callback from onShowFileChooser; it is answered in
     * onActivityResult for results with code REQUEST_SELECT_FILE.
     */
    public ValueCallback<Uri[]> uploadMessage;

    //重写activity回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // for 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult turns the result code and intent into a Uri array and gives null
                // when the user cancels, so a cancelled chooser still answers the page's request.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) { // for < 5.0
            if (null == mUploadMessage)
                return;
            // A cancelled chooser or missing data passes null, which still completes the page's
            // request.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else
            Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }
}
