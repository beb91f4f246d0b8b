/*
 * Collects a one-to-five star score, text and an optional picture for the item named by the tid
 * and type extras, and posts them as an evaluation. onCreate reads the extras and wires the stars,
 * submit button and add tile to onClick. Star taps go through changeScore, and the add tile opens
 * a single-image picker. onActivityResult inserts each picked image as a preview row in flImgBox,
 * tagged with its file path. onSubmit re-reads the first row's path, encodes that image and posts
 * everything; handler then shows the server's reply, broadcasts by type on success and closes the
 * screen.
 */
package com.melveren.user;

import android.Manifest;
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

import com.google.android.flexbox.FlexboxLayout;
import com.melveren.user.util.ImageUtil;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import pub.devrel.easypermissions.EasyPermissions;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgStar0,imgStar1,imgStar2,imgStar3,imgStar4;
    private LinearLayout llStarbox,llAdd;
    private FlexboxLayout flImgBox;
    private TextView tvAdd;
    private EditText etContent;
    private Button btSubmit;
    /**
     * Default rating: if no star is tapped, 5 is what onSubmit sends as attitude_score.
     */
    private int score=5;
    /**
     * Holds the paths from the most recent picker result only; earlier picks live on as tagged
     * rows in flImgBox.
     */
    private ArrayList<String> mSelectPath;
    private static final int REQUEST_IMAGE = 2;
    /**
     * Filled from the launching intent in onCreate; type also selects which success broadcast
     * handler sends.
     */
    private String tid="";
    private String type="";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results from other requests and cancelled picks; the chosen paths arrive in the
        // select_result string list.
        if (requestCode==REQUEST_IMAGE&&resultCode==RESULT_OK){
            //获取选择的图片
            mSelectPath = data.getStringArrayListExtra("select_result");
            for (int i=0;i<mSelectPath.size();i++){
                // One preview row per path; its delete tap removes just that row and shows the add
                // tile again.
                final View itemView=View.inflate(this,R.layout.layout_comment_img_item,null);

                ImageView imgChoose=(ImageView)itemView.findViewById(R.id.comment_imgChoose);
                TextView tvDel=(TextView)itemView.findViewById(R.id.comment_tvDel);
                tvDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        flImgBox.removeView(itemView);
                        llAdd.setVisibility(View.VISIBLE);

                    }
                });

                // Decoded from disk, then shrunk by ImageUtil for the preview; onSubmit repeats
                // this from the path with its own compression setting.
                Bitmap bitmap= BitmapFactory.decodeFile(mSelectPath.get(i));

                bitmap= ImageUtil.createBitmapThumbnail(bitmap,520);
                bitmap= ImageUtil.compressImage(bitmap,200,true);
                imgChoose.setImageBitmap(bitmap);

                // The file path is kept on the row so that onSubmit can find the image file again.
                itemView.setTag(mSelectPath.get(i));
                // Inserting at count-1 keeps the box's current last child at the end: with one
                // child, count is 1 and the row goes in at index 0, ahead of it.
                int count=flImgBox.getChildCount();
                if (i==0){
                    flImgBox.addView(itemView,count-1);
                }
                else {
                    flImgBox.addView(itemView,count-1);
                }
            }

            // Hides the add tile once the box holds more than one child, so no further image can
            // be added until a row is deleted.
            if (flImgBox.getChildCount()>1){
                llAdd.setVisibility(View.GONE);
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bargain_comment);
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // Missing extras only raise a notice; the screen stays open and getStringExtra then
        // returns null for the absent value.
        if (!intent.hasExtra("tid")||!intent.hasExtra("type")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
        }
        tid=intent.getStringExtra("tid");
        type=intent.getStringExtra("type");

        initView();
        initListener();
    }

    private void initView(){
        flImgBox=(FlexboxLayout)findViewById(R.id.bargainComment_flImgBox);
        llAdd=(LinearLayout)findViewById(R.id.bargainComment_llAdd);
        llStarbox=(LinearLayout)findViewById(R.id.bargainComment_llStarbox);

        imgStar0=(ImageView)findViewById(R.id.bargainComment_imgStar0);
        imgStar1=(ImageView)findViewById(R.id.bargainComment_imgStar1);
        imgStar2=(ImageView)findViewById(R.id.bargainComment_imgStar2);
        imgStar3=(ImageView)findViewById(R.id.bargainComment_imgStar3);
        imgStar4=(ImageView)findViewById(R.id.bargainComment_imgStar4);

        etContent=(EditText)findViewById(R.id.bargainComment_etContent);

        btSubmit=(Button)findViewById(R.id.bargainComment_btSubmit);

        tvAdd=(TextView)findViewById(R.id.comment_tvAdd);
    }

    private void initListener(){
        imgStar0.setOnClickListener(this);
        imgStar1.setOnClickListener(this);
        imgStar2.setOnClickListener(this);
        imgStar3.setOnClickListener(this);
        imgStar4.setOnClickListener(this);

        btSubmit.setOnClickListener(this);
        tvAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Star views map to scores 1 through 5 in order, so tapping imgStar2 sets 3.
        switch (view.getId()){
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
                // Hides the soft keyboard before the picker or permission prompt appears; if the
                // window has no decor view yet, peekDecorView returns null and this step is
                // skipped.
                View decorView=EvaluateActivity.this.getWindow().peekDecorView();
                if (null!=decorView)
                {
                    //隐藏键盘
                    InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(decorView.getWindowToken(),0);
                }


                // Both storage permissions are needed; if either is missing, both are requested
                // with code 1 and the picker is not opened on this tap.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)||!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    try {
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限",1,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    catch (Exception e){
                        Toast.makeText(this,"权限未开通",Toast.LENGTH_SHORT).show();
                    }

                }
                else {
                    // Opens the picker in single-selection mode with a camera option; its result
                    // comes back to onActivityResult under REQUEST_IMAGE.
                    Intent intent=new Intent(this, MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera",true);
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
                    startActivityForResult(intent,REQUEST_IMAGE);
                }
                break;
        }
    }

    /**
     * Stores the score and repaints the first five children of llStarbox: for score 3, children 0
     * to 2 get comment_icon_star1 and 3 to 4 get comment_icon_star0. Assumes those children are
     * the star ImageViews in order.
     */
    private void changeScore(int score){
        this.score=score;
        for (int i=0;i<5;i++){
            ImageView imgStar=(ImageView) llStarbox.getChildAt(i);
            if (i<score){
                imgStar.setImageResource(R.drawable.comment_icon_star1);
            }
            else {
                imgStar.setImageResource(R.drawable.comment_icon_star0);

            }
        }
    }


    /**
     * Rejects empty text by length only, so whitespace-only content is accepted.
     */
    private void onSubmit(){
        if (etContent.getText().toString().length()==0){
            Toast.makeText(this,"评价内容不能留空",Toast.LENGTH_SHORT).show();
            return;
        }

        String imgStr="";
        // getClass().toString() is compared to an exact class name, so only a child whose runtime
        // class is exactly RelativeLayout counts as a picked image. Otherwise imgStr stays empty
        // and rate_pic is sent as the bare data URL prefix. Only the first row's image is sent.
        if (flImgBox.getChildAt(0).getClass().toString().equals("class android.widget.RelativeLayout")){   //如果有图
            //取出第一张图
            RelativeLayout layout=(RelativeLayout)flImgBox.getChildAt(0);
            Bitmap bitmap=BitmapFactory.decodeFile(layout.getTag().toString());
            bitmap=ImageUtil.createBitmapThumbnail(bitmap,520);
            bitmap=ImageUtil.compressImage(bitmap,170,true);
            imgStr = ImageUtil.bitmapToString(bitmap);
        }



        // Logs the fields that are posted below, before encoding and minus the token.
        Log.e("gc188","tid="+tid+"&type="+type+"&content="+etContent.getText().toString()+"&attitude_score="+score+"&rate_pic=data:image/png;base64,"+imgStr.replaceAll("(\r\n|\r|\n|\n\r)",""));

        // Base64 line breaks are stripped so the data URL is one token. The content and the image
        // are URL-encoded, so '&', '=' or '+' in them reach the server as they are.
        post("tid="+tid+"&type="+type+"&content="+Uri.encode(etContent.getText().toString())+"&attitude_score="+score+"&token="+Global.token+"&rate_pic=data:image/png;base64,"+Uri.encode(imgStr.replaceAll("(\r\n|\r|\n|\n\r)","")),"/public/index.php/wap/evaluate",handler);
    }

    /**
     * Receives the post reply and hides progress for either outcome. On SUCCESS the server text is
     * shown, type 1 or 2 sends its matching broadcast (other types send none) and the activity
     * finishes; on FAIL the text is shown and the form stays open for another try.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case Constants.SUCCESS:
                    Log.e("gc213",msg.obj.toString());
                    Toast.makeText(EvaluateActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    if ("1".equals(type)){
                        sendBroadcast(new Intent("evaluate_success_return"));
                    }
                    else if ("2".equals(type)){
                        sendBroadcast(new Intent("evaluate_success_goods"));
                    }

                    EvaluateActivity.this.finish();
                    break;
                case Constants.FAIL:
                    Toast.makeText(EvaluateActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
