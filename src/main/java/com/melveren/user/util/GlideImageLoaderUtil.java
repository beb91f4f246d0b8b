/*
 * Loads banner images with Picasso from each path's toString, scaled inside the ImageView in
 * RGB_565, with a placeholder shown until the image arrives.
 */
package com.melveren.user.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melveren.user.R;
import com.squareup.picasso.Picasso;
import com.youth.banner.loader.ImageLoader;

/**
 * 轮播图
 * */

public class GlideImageLoaderUtil extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        // fit() makes Picasso wait until the ImageView has been measured.
        Picasso.with(context).load(path.toString()).fit().centerInside().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imageView);
    }
}
