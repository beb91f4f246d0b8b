/*
 * Lets the user rate an item with one to five stars, write text and attach a picture, then submits
 * it all. onActivityResult adds a thumbnail tile for each picked image path, tagged with that
 * path. onSubmit later reads the path back from the first tile and sends it base64-encoded with
 * tid, type, the text, the score and the token. A successful reply sends a broadcast chosen by
 * type, so another screen can refresh, and then closes the activity.
 */
package com.zaldario.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.ImageUtil;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 评价
 */
public class EvaluateActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * image picker's result is handled there.
     */
    private static final int REQUEST_IMAGE = 2;

    private FlexboxLayout flImgBox;
    private LinearLayout llStarbox,llAdd;
    private ImageView imgStar0, imgStar1, imgStar2, imgStar3, imgStar4;
    private EditText etContent;
    private Button btSubmit;
    private TextView tvAdd;

    /**
     * Paths returned by the image picker the last time. Each one becomes a tile in flImgBox.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Sent as attitude_score. It stays 5 unless a star is tapped.
     */
    private int score = 5;//默认5星

    private String tid = "";
    /**
     * Decides which broadcast is sent after a success: "1" or "2". Any other value sends none.
     */
    private String type = "";//评价类型：1或2

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from other requests, or a cancelled pick, are ignored.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
            for (int i = 0; i < mSelectPath.size(); i++) {
                final View itemView = View.inflate(this, R.layout.layout_comment_img_item, null);//创建一个新的View
                final ImageView imgChoose = itemView.findViewById(R.id.comment_imgChoose);
                TextView tvDel = itemView.findViewById(R.id.comment_tvDel);
                tvDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting a tile shows the add tile again, so another image can be
                        // picked.
                        flImgBox.removeView(itemView);
                        llAdd.setVisibility(View.VISIBLE);
                    }
                });
                Bitmap bitmap = BitmapFactory.decodeFile(mSelectPath.get(i));
                // Each picked image is scaled with a 520 size limit and compressed with a limit of
                // 200 for its on-screen preview.
                bitmap = ImageUtil.createBitmapThumbnail(bitmap, 520f);
                bitmap = ImageUtil.compressImage(bitmap, 200, true);
                imgChoose.setImageBitmap(bitmap);
                // onSubmit reads this path to load the full image again for upload.
                itemView.setTag(mSelectPath.get(i));
                // Inserted before the last child, which keeps that child at the end. With only
                // that child present, count 1, the tile goes to index 0.
                flImgBox.addView(itemView, flImgBox.getChildCount() - 1);
            }
            // Once any image tile exists, the add tile is hidden.
            if (flImgBox.getChildCount() > 1) {
                llAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bargain_comment);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A toast is shown when an extra is missing, but the activity carries on.
        if (!intent.hasExtra("tid") || !intent.hasExtra("type")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        // getStringExtra returns null for a missing extra, so a missing value replaces the empty
        // default with null.
        tid = intent.getStringExtra("tid");
        type = intent.getStringExtra("type");

        initView();
        initListener();
    }

    private void initView() {
        flImgBox = findViewById(R.id.bargainComment_flImgBox);
        llAdd = findViewById(R.id.bargainComment_llAdd);
        llStarbox = findViewById(R.id.bargainComment_llStarbox);
        imgStar0 = findViewById(R.id.bargainComment_imgStar0);
        imgStar1 = findViewById(R.id.bargainComment_imgStar1);
        imgStar2 = findViewById(R.id.bargainComment_imgStar2);
        imgStar3 = findViewById(R.id.bargainComment_imgStar3);
        imgStar4 = findViewById(R.id.bargainComment_imgStar4);
        etContent = findViewById(R.id.bargainComment_etContent);
        btSubmit = findViewById(R.id.bargainComment_btSubmit);
        tvAdd = findViewById(R.id.comment_tvAdd);
    }

    private void initListener() {
        imgStar0.setOnClickListener(this);
        imgStar1.setOnClickListener(this);
        imgStar2.setOnClickListener(this);
        imgStar3.setOnClickListener(this);
        imgStar4.setOnClickListener(this);
        btSubmit.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bargainComment_imgStar0:
                changeScore(1);
                break;
            case R.id.bargainComment_imgStar1:
                changeScore(2);
                break;
            case R.id.bargainComment_imgStar2:
                changeScore(3);
                break;
            case R.id.bargainComment_imgStar3:
                changeScore(4);
                break;
            case R.id.bargainComment_imgStar4:
                changeScore(5);
                break;
            case R.id.bargainComment_btSubmit:
                onSubmit();
                break;
            case R.id.comment_tvAdd:
                // Hide the soft keyboard, then check storage permissions
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The picker starts only when both the read and the write storage permissions are
                // held. Otherwise they are requested with request code 1.
                boolean readPermission = EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                boolean writePermission = EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (readPermission && writePermission) {
                    Intent imgIntent = new Intent(this, MultiImageSelectorActivity.class);
                    imgIntent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
                    // Single-select mode, so each pick usually returns one path.
                    imgIntent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
                    startActivityForResult(imgIntent, REQUEST_IMAGE);
                } else {
                    // Do not have permissions, request them now
                    try {
                        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", 1, permissions);
                    } catch (Exception e) {
                        Toast.makeText(this, "权限未开通", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private void changeScore(int score) {
        this.score = score;
        // Redraws the five children of llStarbox in order, so its first five children must be
        // ImageViews. For example, score 3 fills children 0 to 2 and empties children 3 and 4.
        for (int i = 0; i < 5; i++) {
            ImageView imageView = (ImageView) llStarbox.getChildAt(i);
            if (i < score) {
                imageView.setImageResource(R.drawable.comment_icon_star1);
            } else {
                imageView.setImageResource(R.drawable.comment_icon_star0);
            }
        }
    }

    private void onSubmit() {
        // Text is required. Images are optional.
        if (etContent.getText().toString().length() == 0) {
            Toast.makeText(this, "评价内容不能留空", Toast.LENGTH_SHORT).show();
            return;
        }
        /**
         * 图片上传
         */
        String rate_pic = "";
        // The exact class name of the first child is compared, so only a plain RelativeLayout tile
        // counts as an image. A subclass would not match.
        if (flImgBox.getChildAt(0).getClass().toString().equals("class android.widget.RelativeLayout")) {
            Bitmap bit = BitmapFactory.decodeFile(((RelativeLayout) flImgBox.getChildAt(0)).getTag().toString());
            bit = ImageUtil.createBitmapThumbnail(bit, 520f);
            // The upload uses a compression limit of 170, lower than the preview's 200, and goes
            // through the same 520 scaling.
            bit = ImageUtil.compressImage(bit, 170, true);
            // 图片加base64处理
            rate_pic = ImageUtil.bitmapToString(bit);
        }
        // The logged body and the posted one carry the same fields. The posted one also
        // URI-encodes the text and the image data and adds the token. Line breaks are removed from
        // the base64 first. With no image, rate_pic is sent as the data-URL prefix alone.
        Log.e("gc188", "tid=" + tid + "&type=" + type + "&content=" + etContent.getText().toString() + "&attitude_score=" + score + "&rate_pic=data:image/png;base64," + rate_pic.replaceAll("(\r\n|\r|\n|\n\r)", ""));
        //data:image/png;base64,  *****图片base64加的头
        post("tid=" + tid + "&type=" + type + "&content=" + Uri.encode(etContent.getText().toString()) + "&attitude_score=" + score + "&token=" + Global.token + "&rate_pic=data:image/png;base64," + Uri.encode(rate_pic.replaceAll("(\r\n|\r|\n|\n\r)", "")), "/public/index.php/wap/evaluate", handler);
    }

    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc213", msg.obj.toString());
                    Toast.makeText(EvaluateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    // "1" and "2" select different broadcast actions for whatever screen listens
                    // for them.
                    if ("1".equals(type)) {
                        //返回刷新广播
                        sendBroadcast(new Intent("evaluate_success_return"));
                    } else if ("2".equals(type)) {
                        //商品订单返回刷新广播
                        sendBroadcast(new Intent("evaluate_success_goods"));
                    }
                    // The activity closes only on success. On FAIL it stays open so the user can
                    // submit again.
                    finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(EvaluateActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
