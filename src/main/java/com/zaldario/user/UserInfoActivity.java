/*
 * Shows the signed-in user's address, name, mobile and avatar, and lets the user change the
 * avatar, open the address, pay-password and password screens, or log out. Each server call goes
 * through the inherited post with a form-style body, a server path and the Handler that receives
 * the reply. handler fills the profile, imgHandler handles an avatar upload, and logoutHandler
 * clears the session. The userpic field is shared state: it is set by the profile reply or the
 * upload reply, and read by the avatar click and the up_user_info receiver. Both receivers are
 * registered in onCreate and must stay paired with the unregister calls in onDestroy.
 */
package com.zaldario.user;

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
import com.melveren.user.PayPasswordActivity;
import com.melveren.user.PreviewSingleActivity;
import com.melveren.user.PasswordChangeActivity;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvLogout;
    /**
     * Request code that links the picker started in onClick to the branch in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 1;
    private RelativeLayout rlAddress;
    private TextView tvAddress;
    private RelativeLayout rlPayPassword;
    private TextView tvName;
    private TextView tvPhone;
    private ImageView imgUser;
    private RelativeLayout rlUserPic;
    private RelativeLayout rlChangePassWord;
    /**
     * Empty means no avatar is known yet, and onClick uses that to choose between previewing and
     * picking a new image.
     */
    private String userpic = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results are handled, and a cancelled pick (result other than RESULT_OK)
        // uploads nothing.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The picker runs in single-select mode, so the first path is the one chosen
                // image.
                List<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                // The file is decoded and run through ImageUtil's thumbnail and compression steps.
                // The bitmapToString text is then sent as a PNG base64 data URI in the headimg
                // field, and imgHandler gets the reply.
                Bitmap bitmap = ImageUtil.createBitmapThumbnail(BitmapFactory.decodeFile(path.get(0)), 520);
                bitmap = ImageUtil.compressImage(bitmap, 170, true);
                post("token=" + Global.token +
                        "&headimg=data:image/png;base64," + ImageUtil.bitmapToString(bitmap) , "/public/index.php/wap/apppassport-setUserMsg",imgHandler);

            }
        }
    }

    /**
     * Closes this screen whenever a "change_password" broadcast arrives.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        super.onCreate(savedInstanceState);
        // initView has to run after setContentView, because findViewById only finds views in the
        // inflated layout.
        initView();
        initListener();
        loadData();
        registerReceiver(br, new IntentFilter("change_password"));
        registerReceiver(upbr, new IntentFilter("up_user_info"));
    }

    /**
     * Reloads the avatar from userpic. The random query suffix makes each URL different, so
     * Picasso's URL-keyed cache cannot return the old picture. imgHandler also sends this action,
     * so this receiver fires here after each upload.
     */
    BroadcastReceiver upbr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Picasso.with(UserInfoActivity.this)
                    .load(ImageUtil.initUrl(userpic)+"?"+Math.random())
                    .transform(new ImageCircleTransformUtil())
                    .fit()
                    .centerInside()
                    .into(imgUser);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
        unregisterReceiver(upbr);
    }

    private void initView() {
        tvLogout = (TextView) findViewById(R.id.userInfo_tvLogout);
        rlAddress = (RelativeLayout) findViewById(R.id.userInfo_rlAddress);
        rlPayPassword = (RelativeLayout) findViewById(R.id.userInfo_rlPayPassword);
        tvAddress = (TextView) findViewById(R.id.userInfo_tvAddress);
        tvName = (TextView) findViewById(R.id.userInfo_tvName);
        tvPhone = (TextView) findViewById(R.id.userInfo_tvPhone);
        imgUser = (ImageView) findViewById(R.id.userInfo_imgUser);
        rlUserPic = findViewById(R.id.userInfo_rlUserPic);
        rlChangePassWord = findViewById(R.id.userInfo_rlChangePassWord);
    }

    private void initListener() {
        tvLogout.setOnClickListener(this);
        rlAddress.setOnClickListener(this);
        rlPayPassword.setOnClickListener(this);
        imgUser.setOnClickListener(this);
        rlUserPic.setOnClickListener(this);
        rlChangePassWord.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A single Intent serves every branch, and each case sets only its own target class and
        // extras.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.userInfo_tvLogout://退出登录
                post("token=" + Global.token,
                        "/public/index.php/wap/apppassport-userexit",
                        logoutHandler);
                break;
            case R.id.userInfo_rlAddress://管理地址
                intent.setClass(UserInfoActivity.this, AddressListActivity.class);
                startActivity(intent);
                break;
            case R.id.userInfo_rlPayPassword://支付密码
                intent.setClass(UserInfoActivity.this, PayPasswordActivity.class);
                startActivity(intent);
                break;
            // The break sits inside the if, so an empty userpic falls through to the picker case
            // below.
            case R.id.userInfo_imgUser:
                if(!userpic.equals("")) {
                    intent.putExtra("url", userpic);
                    intent.setClass(this, PreviewSingleActivity.class);
                    startActivity(intent);
                    break;
                }
                //没有头像时直接进入选择图片
            case R.id.userInfo_rlUserPic: //头像
                // Both storage permissions are required. If either is missing, this branch
                // requests both with request code 1 and does not open the picker.
                if (!(EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)&&EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    try {
                        EasyPermissions.requestPermissions(this, "需要访问图片资源的权限", 1, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }catch (Exception e)
                    {
                        // Any exception thrown by the permission request is reduced to a short
                        // toast.
                        Toast.makeText(this,"权限未开通",Toast.LENGTH_SHORT).show();
                    }

                } else {
                    intent.setClass(this, MultiImageSelectorActivity.class);
// 是否显示拍摄图片
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
// 选择模式
                    intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
                    // The selection comes back through onActivityResult under REQUEST_IMAGE.
                    startActivityForResult(intent, REQUEST_IMAGE);
                }

                break;
            case R.id.userInfo_rlChangePassWord:
                intent.setClass(this,PasswordChangeActivity.class);
                // Passes the string "1" under the key "type" to the password screen.
                intent.putExtra("type","1");
                startActivity(intent);
                break;
            default:
        }
    }

    /**
     * Called once from onCreate, and the reply fills the views through handler.
     */
    private void loadData() {

        post("token=" + Global.token,
                "/public/index.php/wap/apppassport-getuserPersonal",
                handler);
    }

    /**
     * Receives the avatar-upload reply. The progress view is hidden for every message, whatever
     * its result.
     */
    Handler imgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    // On success, msg.obj holds the new image path as text.
                    Log.e("gc51",msg.obj.toString());
                    //更换头像成功后，一些ui事件
                    Toast.makeText(UserInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    // The stored path takes the "mnine" prefix the server path needs, so the load
                    // below, the preview and the refresh receiver all use the same value.
                    userpic = "mnine"+msg.obj.toString();
                    // The random query suffix bypasses cached copies of the old image, and the
                    // placeholder shows until the new one loads.
                    Picasso.with(UserInfoActivity.this)
                            .load(ImageUtil.initUrl(userpic)+"?"+Math.random())
                            .transform(new ImageCircleTransformUtil())
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.app_default_user)
                            .into(imgUser);


                    // Tells other screens that the avatar changed, and also triggers this
                    // activity's own upbr.
                    sendBroadcast(new Intent("up_user_info"));

                    break;
                case Constants.FAIL:
                    // On failure, the text in msg.obj is shown unchanged.
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    /**
     * Receives the profile reply, which is parsed as a JSON object into a map.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    Log.e("gc68",msg.obj.toString());
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    // Each view is updated only when its key is present, so a missing field leaves
                    // the layout's text in place.
                    if(map.containsKey("address")) {
                        tvAddress.setText(map.get("address").toString());
                    }
                    if(map.containsKey("name")) {
                        tvName.setText(map.get("name").toString());
                    }
                    if(map.containsKey("mobile")) {
                        tvPhone.setText(map.get("mobile").toString());
                    }
                    if(map.containsKey("headimg")) {
                        // Kept so the avatar click and upbr can reuse the same path later.
                        userpic = map.get("headimg").toString();
                        Picasso.with(UserInfoActivity.this)
                                .load(ImageUtil.initUrl(map.get("headimg").toString())+"?"+Math.random())
                                .transform(new ImageCircleTransformUtil())
                                .fit()
                                .centerCrop()
                                .placeholder(R.drawable.app_default_user)
                                .into(imgUser);
                    }
                    break;
                case Constants.FAIL:
                    Toast.makeText(UserInfoActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };


    /**
     * Clears the session for every reply, successful or not, and shows the success toast only on
     * SUCCESS.
     */
    Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            if (msg.what == Constants.SUCCESS) {
                //退出登录成功后，一些ui事件
                Toast.makeText(UserInfoActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
            }
            // The token is cleared both in memory and in the "userinfo" preferences. commit writes
            // synchronously, so the preferences are already empty when LoginActivity starts.
            SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            //清空editor内容
            Global.token="";
            editor.putString("token", "");
            editor.putString("mobile","");
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(UserInfoActivity.this, LoginActivity.class);
            startActivity(intent);

            // The "logout" broadcast lets other screens react, and then this screen closes.
            sendBroadcast(new Intent("logout"));
            finish();
        }
    };


}
