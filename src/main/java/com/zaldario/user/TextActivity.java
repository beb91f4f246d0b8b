/*
 * Opens an article page in a WebView, using the "title" extra for the header and the "article_id"
 * extra in the page address. Without both extras it shows a toast and closes. Tapped links load
 * inside the same WebView, and a progress bar tracks loading.
 */
package com.zaldario.user;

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

//文章页
public class TextActivity extends BaseActivity {
    private WebView webview;
    private ProgressBar progressBar;
    private String title="";
    private String article_id="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        Intent it=getIntent();
        // initView must run before the settings below, since it assigns webview; it also fills the
        // header with the title extra.
        if (it.hasExtra("title")&&it.hasExtra("article_id")){
            title=it.getStringExtra("title");
            article_id=it.getStringExtra("article_id");
            initView();
            initListener();

            WebSettings mWebSettings=webview.getSettings();
            mWebSettings.setJavaScriptEnabled(true);
            mWebSettings.setAllowFileAccess(true);
            Log.e("gc41",Global.urlHost+"public/index.php/wap/content-info.html?article_id="+article_id);
            // No slash is added between Global.urlHost and the content path, so the address is a
            // plain concatenation. For example, article_id "42" ends the address with
            // article_id=42.
            webview.loadUrl(Global.urlHost+"public/index.php/wap/content-info.html?article_id="+article_id);
        }else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initView() {
        webview=(WebView)findViewById(R.id.text_webview);
        progressBar=(ProgressBar)findViewById(R.id.text_progressBar);
        tvTitle=(TextView)findViewById(R.id.title_tvTitle);
        imgBack=(ImageView)findViewById(R.id.title_imgBack);
        tvTitle.setText(title);
    }

    private void initListener() {
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            // The page's own title is only passed to super; the header keeps the title from the
            // extra.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar is hidden once loading reaches 100 and shown again while a later page
                // loads; the progress value is updated either way.
                if (newProgress==100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webview.setWebViewClient(new WebViewClient(){

            // Loading the url here and returning true keeps every tapped link inside this WebView
            // instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
            // Load errors get the default handling; the progress bar is driven only by
            // onProgressChanged.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }
}
