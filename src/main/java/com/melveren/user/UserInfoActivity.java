/*
 * Shows the signed-in user's profile and lets them change the avatar, view it full size, open the
 * address, password and pay-password screens, or log out. onCreate finds the views, attaches click
 * listeners, requests the profile through post and registers two broadcast receivers, which
 * onDestroy unregisters. Each network call is paired with its own Handler. handler fills the text
 * fields and avatar from the profile JSON. imgHandler takes the reply to an avatar upload started
 * in onActivityResult. logoutHandler clears the stored token and moves to the login screen. The
 * userpic field is shared by these paths and holds the current avatar path; it is empty until one
 * is known.
 */
package com.melveren.user;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import pub.devrel.easypermissions.EasyPermissions;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvLogout,tvAddress,tvName,tvPhone;
    private RelativeLayout rlAddress,rlPayPassword,rlUserPic,rlChangePassWord;
    /**
     * An empty string means no avatar is known yet, and onClick uses that to choose between
     * previewing the avatar and picking a new image.
     */
    private String userpic = "";
    private ImageView imgUser;
    /**
     * Request code handed to startActivityForResult for the image picker and checked again in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the picker is handled; a cancelled pick or any other
        // request code does nothing.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // In single-select mode the picker's result list carries the chosen file path as its
            // first entry.
            List<String> path = data.getStringArrayListExtra("select_result");
            // The decoded file is cut to a thumbnail with argument 520 and then compressed with
            // argument 170. The same bitmap is both displayed and uploaded, so the upload is not
            // the full-size photo.
            Bitmap bitmap = ImageUtil.compressImage(ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(path.get(0)),520),170,true);
            imgUser.setImageBitmap(bitmap);
            // The avatar is sent inline as a data URI with a PNG type, built from the bitmap's
            // base64 string. The reply goes to imgHandler, which records the new path.
            post("token=" + Global.token + "&headimg=data:image/png;base64," + ImageUtil.bitmapToString(bitmap),"/public/index.php/wap/apppassport-setUserMsg",imgHandler);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        super.onCreate(savedInstanceState);

        // Views must be found before listeners are attached and before the profile reply can write
        // into them.
        initView();

        initListener();

        loadData();

        // Both receivers stay registered for the activity's whole life and are removed in
        // onDestroy.
        registerReceiver(br, new IntentFilter("change_password"));
        registerReceiver(upbr, new IntentFilter("up_user_info"));
    }

    /**
     * Closes this screen when a change_password broadcast arrives, so the profile is not left open
     * after the password changes.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Reloads the avatar from userpic whenever up_user_info is broadcast, including the broadcast
     * imgHandler sends after a successful upload.
     */
    BroadcastReceiver upbr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The random query string makes each URL distinct, so Picasso fetches the picture
            // again instead of reusing a cached copy for the same path.
            Picasso.with(UserInfoActivity.this).load(ImageUtil.initUrl(userpic)+"?"+ Math.random())
                    .transform(new ImageCircleTransformUtil()).fit().centerInside().into(imgUser);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is released here; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        unregisterReceiver(br);
        unregisterReceiver(upbr);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        tvLogout = (TextView) findViewById(R.id.userInfo_tvLogout);
        rlAddress = (RelativeLayout) findViewById(R.id.userInfo_rlAddress);
        rlPayPassword = (RelativeLayout) findViewById(R.id.userInfo_rlPayPassword);
        tvAddress = (TextView) findViewById(R.id.userInfo_tvAddress);
        tvName = (TextView) findViewById(R.id.userInfo_tvName);
        tvPhone = (TextView) findViewById(R.id.userInfo_tvPhone);
        imgUser = (ImageView) findViewById(R.id.userInfo_imgUser);
        rlUserPic = (RelativeLayout) findViewById(R.id.userInfo_rlUserPic);
        rlChangePassWord = (RelativeLayout) findViewById(R.id.userInfo_rlChangePassWord);
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        tvLogout.setOnClickListener(this);
        rlAddress.setOnClickListener(this);
        rlPayPassword.setOnClickListener(this);
        imgUser.setOnClickListener(this);
        rlUserPic.setOnClickListener(this);
        rlChangePassWord.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        // One Intent serves every branch, and each case sets its own target class before starting
        // it.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.userInfo_imgUser:
                //放大查看；没有头像时继续执行选择图片
                if(!userpic.equals("")){
                    intent.putExtra("url",userpic);
                    intent.setClass(UserInfoActivity.this, PreviewSingleActivity.class);
                    UserInfoActivity.this.startActivity(intent);
                    // The break sits inside the if, which is what lets an empty userpic carry on
                    // into the picker case below.
                    break;
                }
            case R.id.userInfo_rlUserPic:
                //选择图片
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        &&EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The picker opens only when both storage permissions are already granted. The
                    // request branch below does not open the picker itself.
                    intent.setClass(UserInfoActivity.this, MultiImageSelectorActivity.class);

                    intent.putExtra("show_camera", true);

                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE); // 单选
                    startActivityForResult(intent, REQUEST_IMAGE);
                } else {
                    // 申请读写存储权限
                    try{
                        // Request code 1 here belongs to the permission request, which is a
                        // separate channel from activity results even though REQUEST_IMAGE has the
                        // same value. Any exception from the request ends as a toast rather than a
                        // crash.
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", 1,
                                Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } catch (Exception e){
                        Toast.makeText(this,"权限未开通",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.userInfo_tvLogout:
                //退出登入
                post("token=" + Global.token, "/public/index.php/wap/apppassport-userexit", logoutHandler);
                break;
            case R.id.userInfo_rlAddress:
                //收货地址
                intent.setClass(UserInfoActivity.this, AddressListActivity.class);
                startActivity(intent);
                break;
            case R.id.userInfo_rlChangePassWord:
                //修改密码
                intent.setClass(UserInfoActivity.this, PasswordChangeActivity.class);
                intent.putExtra("type","1");
                startActivity(intent);
                break;
            case R.id.userInfo_rlPayPassword:
                //设置支付密码
                intent.setClass(UserInfoActivity.this, PayPasswordActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    /**
     * 加载用户资料
     */
    private void loadData() {
        // The reply is handled by handler, which fills only the fields present in the returned
        // JSON.
        post("token=" + Global.token, "/public/index.php/wap/apppassport-getuserPersonal", handler);
    }

    /**
     * Handles the avatar upload reply. On success msg.obj carries the new image path as text. On
     * failure it carries the message shown in the toast.
     */
    Handler imgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc51",msg.obj.toString());
                    Toast.makeText(UserInfoActivity.this,"修改成功",Toast.LENGTH_SHORT).show();
                    // The server path takes the "mnine" prefix, so userpic loads as it is here, in
                    // the refresh receiver and in the preview.
                    userpic = "mnine"+ msg.obj.toString();
                    Picasso.with(UserInfoActivity.this).load(ImageUtil.initUrl(userpic)+"?"+ Math.random())
                            .transform(new ImageCircleTransformUtil()).fit().centerCrop().placeholder(R.drawable.app_default_user)
                            .into(imgUser);
                    // Broadcasting up_user_info lets upbr here, and any other receiver registered
                    // for it, reload the avatar.
                    sendBroadcast(new Intent("up_user_info"));
                    break;
                case Constants.FAIL:
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 用户信息handler
     */
    Handler handler = new Handler() {
        // Each field is set only when its key is present, so a reply without a key leaves that
        // view as it was.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc68",msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("address")) {
                        tvAddress.setText(map.get("address").toString());
                    }
                    if (map.containsKey("name")) {
                        tvName.setText(map.get("name").toString());
                    }
                    if (map.containsKey("mobile")) {
                        tvPhone.setText(map.get("mobile").toString());
                    }
                    if (map.containsKey("headimg")) {
                        // userpic is updated so that a later tap on the avatar previews the
                        // server's copy.
                        userpic = map.get("headimg").toString();
                        // The random query forces a fresh download after an avatar change, and the
                        // placeholder shows the default picture while the image loads.
                        Picasso.with(UserInfoActivity.this).load(ImageUtil.initUrl(map.get("headimg").toString())+"?"+ Math.random())
                                .transform(new ImageCircleTransformUtil()).fit().centerCrop().placeholder(R.drawable.app_default_user)
                                .into(imgUser);
                    }

                    break;
                case Constants.FAIL:
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 退出登入
     */
    Handler logoutHandler = new Handler() {
        // The switch only decides whether to show the success toast; the cleanup after it runs for
        // every message.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Toast.makeText(UserInfoActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                    break;
                case Constants.FAIL:

                    break;
                default:
                    break;
            }
            SharedPreferences pre = UserInfoActivity.this.getSharedPreferences("userinfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            // The token is cleared both in memory and in the userinfo preferences, so the stored
            // copy no longer holds it either.
            Global.token = "";
            editor.putString("token", "");
            editor.putString("mobile", "");

            //更新数据立即生效
            editor.commit();

            Intent intent = new Intent();
            intent.setClass(UserInfoActivity.this, LoginActivity.class);
            UserInfoActivity.this.startActivity(intent);

            UserInfoActivity.this.sendBroadcast(new Intent("logout"));//发送退出登录广播
            // Closes the profile so that leaving the login screen does not return to the cleared
            // profile.
            finish();
        }
    };
}
