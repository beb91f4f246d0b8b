/*
 * Shows one article in a WebView, loaded from the server by the article_id passed in the starting
 * intent, with the passed title in the title bar. onCreate checks both extras before anything
 * else, and if either is missing it shows a toast and finishes without building the view. A
 * progress bar follows the page load, and links clicked inside the page open in the same WebView.
 */
package com.melveren.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 功能 文章详情
 */
public class TextActivity extends BaseActivity {

    private WebView webview;
    private ProgressBar progressBar;
    private String title = "";
    private String article_id = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Intent intent = getIntent();
        // Both extras are needed. Views are looked up only in this branch, so webview stays null
        // when the screen finishes early.
        if (intent.hasExtra("title") && intent.hasExtra("article_id")){
            title = intent.getStringExtra("title");
            article_id = intent.getStringExtra("article_id");

            initView();
            initListener();

            WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);

            Log.e("gc41",Global.urlHost+"public/index.php/wap/content-info.html?article_id=" + article_id);
            // The address is Global.urlHost with the path and id appended and no separator added,
            // so it is well formed only if urlHost ends with "/".
            webview.loadUrl(Global.urlHost+"public/index.php/wap/content-info.html?article_id=" + article_id);
        }else {
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 初始化界面
     */
    private void initView(){
        //获取组件
        webview = (WebView) findViewById(R.id.text_webview);
        progressBar = (ProgressBar) findViewById(R.id.text_progressBar);
        // tvTitle and imgBack are not declared in this class, so they are inherited fields.
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        //数据初始化
        tvTitle.setText(title);
    }

    /**
     * 设置监听
     */
    private void initListener(){
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title is not used, so the bar keeps the title from the intent.
                super.onReceivedTitle(view, title);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and shows again while a later page loads; it receives the
                // value either way.
                if (newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads inside this WebView, and returning true tells the WebView that
                // this method has handled the URL itself.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }
}
