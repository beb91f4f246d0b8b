/*
 * Shows one picture, given by the url extra, in a zoomable PhotoView and lets the user replace it.
 * The menu icon checks storage permissions and then opens a single-choice image picker. The picked
 * file is decoded, passed through ImageUtil helpers, converted to a string and posted as the
 * headimg field along with the token. On a successful upload the same url is reloaded and
 * up_user_info is broadcast.
 */
package com.melveren.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melveren.user.util.ImageUtil;
import com.bm.library.PhotoView;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 预览图片
 */

public class PreviewSingleActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llBack;
    private PhotoView pvUser;
    private ImageView imgMenu;
    /**
     * Set from the url extra in onCreate and reused both for the first load and for the reload
     * after an upload.
     */
    private String url = "";

    /**
     * Request code that ties the picker result in onActivityResult back to the menu tap.
     */
    private static final int REQUEST_IMAGE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_IMAGE == requestCode) {
            if (resultCode == RESULT_OK) {
                // Single mode is requested, so only index 0 is read; a cancelled pick returns a
                // non-OK code and skips this block.
                List<String> path = data.getStringArrayListExtra("select_result");
                Bitmap thumbnail = ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(path.get(0)), 520.0F);

                Bitmap compressImage = ImageUtil.compressImage(thumbnail, 170, true);
                // The encoded image is sent behind a data URI prefix; the reply goes to
                // imgHandler.
                post("token=" + Global.token + "&headimg=data:image/png;base64," + ImageUtil.bitmapToString(compressImage),
                        "/public/index.php/wap/apppassport-setUserMsg", imgHandler);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_single);

        Intent it = getIntent();
        // Without a url there is nothing to show, so the screen closes before any view is looked
        // up.
        if (!it.hasExtra("url")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        url = it.getStringExtra("url");
        Log.e("gc32", url);

        initView();
        initListener();
    }

    private void initView() {
        llBack = ((LinearLayout) findViewById(R.id.previewSingle_llBack));
        pvUser = ((PhotoView) findViewById(R.id.previewSingle_pvUser));
        imgMenu = ((ImageView) findViewById(R.id.previewSingle_imgMenu));
        // A random query value makes each load request a fresh copy instead of a cached image at
        // the same address; RGB_565 uses two bytes per pixel instead of ARGB_8888's four.
        Picasso.with(this)
                .load(ImageUtil.initUrl(url) + "?" + Math.random()).fit().centerInside().config(Bitmap.Config.RGB_565)
                .into(pvUser);
    }

    private void initListener() {
        llBack.setOnClickListener(this);
        imgMenu.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previewSingle_llBack:
                finish();
                break;

            case R.id.previewSingle_imgMenu:
                // Both read and write storage permissions must already be granted for the picker
                // to open; otherwise only the permission request is made on this tap.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Intent intent = new Intent();

                    intent.setClass(this, MultiImageSelectorActivity.class);
                    // 是否显示调用相机拍照
                    intent.putExtra("show_camera", true);
                    // 设置为单选模式
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);

                    startActivityForResult(intent, REQUEST_IMAGE);
                }else {
                    try {
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", 1,
                                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE });
                    } catch (Exception e) {
                        // An exception thrown while requesting permissions becomes a toast instead
                        // of propagating.
                        Toast.makeText(PreviewSingleActivity.this, "权限未开通", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    Handler imgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.FAIL:
                    Toast.makeText(PreviewSingleActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case Constants.SUCCESS:
                    Log.e("gc51", msg.obj.toString());
                    Toast.makeText(PreviewSingleActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    // The reload uses the same url field and relies on the random query value to
                    // skip cached copies of the old picture.
                    Picasso.with(PreviewSingleActivity.this)
                            .load(ImageUtil.initUrl(url) + "?" + Math.random()).fit().centerInside().config(Bitmap.Config.RGB_565).into(pvUser);
                    sendBroadcast(new Intent("up_user_info"));
                    break;
            }
        }
    };
}
