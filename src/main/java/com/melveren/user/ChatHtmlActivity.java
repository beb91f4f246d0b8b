/*
 * Full-screen WebView that shows the online chat page from Global.urlHost and lets that page
 * upload images. Links stay in the same WebView, the page title is copied into the header, and
 * file requests from the page start a chooser activity. onActivityResult returns the chosen file
 * through the callback the request stored: uploadMessage for onShowFileChooser on Android 5.0 and
 * later, mUploadMessage for the openFileChooser methods otherwise.
 */
package com.melveren.user;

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

//在线聊天页面
public class ChatHtmlActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Pending callback from onShowFileChooser, answered in onActivityResult and then cleared.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 2;
    /**
     * Pending single-file callback stored by the openFileChooser methods, answered in
     * onActivityResult below Android 5.0.
     */
    private ValueCallback<Uri> mUploadMessage;

    private WebView webview;
    /**
     * These private fields hide BaseActivity's fields of the same name; initView looks up the same
     * header views again.
     */
    private ImageView imgBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat_html);
        // Layout is set first so BaseActivity's onCreate finds the title views.
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }

    private void initView() {
        tvTitle = (TextView)findViewById(R.id.title_tvTitle);
        imgBack = (ImageView)findViewById(R.id.title_imgBack);
        webview=(WebView)findViewById(R.id.chatHtml_webview);
        //获取WebView的属性设置类
        WebSettings webSettings=webview.getSettings();
        webSettings.setAllowFileAccess(true);
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        //设置自适应屏幕，两者合用
        webSettings.setLoadWithOverviewMode(true);
        //设置WebView是否支持使用JS
        webSettings.setJavaScriptEnabled(true);
        //默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        //开启数据库API功能
        webSettings.setDatabaseEnabled(true);
        //开启Application Cache API功能
        webSettings.setAppCacheEnabled(true);

        // setMixedContentMode exists only from Android 5.0, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webSettings.setBlockNetworkImage(false);    // 解决图片不显示
        webSettings.setPluginState(WebSettings.PluginState.ON);

        //使得点击链接在当前WebView中打开
        webview.setWebViewClient(new WebViewClient(){
            //复写shouldOverrideUrlLoading()方法，使得打开网页时不调用系统浏览器， 而是在本WebView中显示
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each link here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        setH5Camera(webview);
        // The query string is fixed; only the host comes from Global.urlHost.
        webview.loadUrl(Global.urlHost+"/mnine/public/index.php/wap/apppchatonline-chatpage?sender=4&getter=1&usertype=user");

    }
    private void initListener() {
        // Replaces the back listener set by BaseActivity, so the arrow finishes the activity
        // directly.
        imgBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_imgBack:
            {
                this.finish();
            }break;
        }
    }
    void setH5Camera(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tvTitle.setText(title);
            }
            // The openFileChooser overloads carry no @Override; each stores the single-Uri
            // callback and opens an image-only chooser under FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg,
                                           String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A callback still waiting from an earlier request is answered with null before
                // being replaced, so that request is closed.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // When no app can take the intent, the callback is dropped and false tells the
                    // WebView that no chooser opened.
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                           String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(Intent.createChooser(i,
                        "File Browser"), FILECHOOSER_RESULTCODE);

            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                ChatHtmlActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);

            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // From Android 5.0 only REQUEST_SELECT_FILE results are handled; other request codes are
        // ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Uri[] results = null;
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) {
                    return;
                }
                // parseResult gives null on cancel, and the callback is answered with it anyway so
                // the page is not left waiting.
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                uploadMessage.onReceiveValue(results);
                uploadMessage = null;
            }
        }
        else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage) {
                    return;
                }
                // Example: leaving the chooser with back gives RESULT_CANCELED, so the page
                // receives null.
                Uri result = intent == null || resultCode != RESULT_OK ? null: intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            } else {
                // Below Android 5.0, any other request code is reported as a failed upload.
                Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }

}
