/*
 * Converts images between Bitmap, Base64 text, content Uris and remote URLs, and scales or
 * compresses Bitmaps. initUrl also turns a server-relative path into a full URL, and the download
 * helper uses it too. The methods that catch exceptions return null on failure, while urlToBitmap
 * lets IOException reach the caller.
 */
package com.melveren.user.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.melveren.user.Global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

    /**
     * null, and strings of 4 chars or fewer, become "abc". Anything starting with "http"
     * (including "https") passes through. Otherwise Global.urlHost is prefixed, e.g. "/a.png"
     * becomes urlHost + "/a.png".
     */
    public static String initUrl(String imgUrl){
        imgUrl = imgUrl == null ? "" : imgUrl;
        String result ="";
        if (imgUrl.length() <= 4) {
            result = "";
        } else if (imgUrl.substring(0, 4).equals("http")) {
            result = imgUrl;
        } else {
            result = Global.urlHost + imgUrl;
        }
        result = result.equals("") ? "abc" : result;
        return result;
    }



    /**
     * String转Bitmap
     *
     * @param iconUrl
     * @return
     */
    public static Bitmap stringToBitmap(String iconUrl) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // The argument is Base64 image data, not a URL; bad Base64 is caught, and bytes that
            // do not decode make decodeByteArray return null.
            bitmapArray = Base64.decode(iconUrl, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Bitmap转String
     *
     * @param bitmap
     * @return
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored; stringToBitmap decodes the result back.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] appicon = baos.toByteArray();
        return Base64.encodeToString(appicon, Base64.DEFAULT);
    }

    /**
     * 描述：Bitmap转Uri.
     *
     * @param bm      the bm
     * @param context the context
     * @return the uri
     */
    public static Uri bitmapToUri(Bitmap bm, Context context) {

        // Inserts the bitmap into the shared MediaStore images, so each call adds another entry to
        // the device gallery.
        return Uri.parse(MediaStore.Images.Media.insertImage(
                context.getContentResolver(), bm, null, null));

    }

    /**
     * 描述：Uri转Bitmap.
     *
     * @param uri     the uri
     * @param context the context
     * @return the bitmap
     */
    public static Bitmap uriToBitmap(Uri uri, Context context) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * url 到 Bitmap
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static Bitmap urlToBitmap(String url) throws IOException {
        Bitmap bitmap = null;

        // Does blocking network I/O, so it must run off the main thread. Only a connect timeout is
        // set, and any status other than 200 returns null.
        URL url1 = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");


        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        conn.disconnect();

        return bitmap;
    }


    /**
     * ImageView显示适配Bitmap
     * @param bitmap
     * @param imageView
     * @param imgWidth
     * @param imgHeight
     */
    public static void setBsetBitmap(Bitmap bitmap,ImageView imageView,int imgWidth,int imgHeight){

        //计算缩放比例
        float sx = ((float) imgWidth / (float) bitmap.getWidth());
        float sy = ((float) imgHeight / (float) bitmap.getHeight());
        // Takes the larger factor so the image covers the view and the overflow is cropped. For
        // example, a 100x100 bitmap in a 200x100 view gives s = 2, a 200x200 image, dx = 0 and dy
        // = -50, which trims 50 px top and bottom.
        float s = sx>sy?sx:sy;

        //计算图片初始偏移量
        float dx = (imgWidth - bitmap.getWidth() * s) / 2;
        float dy = (imgHeight - bitmap.getHeight() * s) / 2;
        Matrix matrix = new Matrix();//创建矩形
        // The image matrix only takes effect when the scale type is MATRIX.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postScale(s, s);//固定放大倍数 不用设置pivot中心点
        matrix.postTranslate(dx, dy);//初始偏移量

        imageView.setImageMatrix(matrix);
        imageView.setImageBitmap(bitmap);

    }

    /**
     * 压缩到指定大小(kb)
     * @param image
     * @param maxkb 最大kb限制
     * @param recycleImage 压缩完成后是否回收原图
     * @return
     */
    public static Bitmap compressImage(Bitmap image,int maxkb,boolean recycleImage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // Size is compared in whole KB by integer division, so a 2047-byte result counts as 1 KB.
        while ( baos.toByteArray().length / 1024>maxkb) {	//循环判断压缩后图片是否大于maxkb,大于继续压缩
            // Quality steps through 100, 90, ... 10. Once options reaches 0, the quality-10 bytes
            // are returned even if they are still above maxkb.
            if(options <= 0) {
                if (recycleImage) {
                    image.recycle();
                }
                // Both exits decode the JPEG bytes into a new Bitmap, so any alpha channel is
                // lost.
                return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
            }
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            Log.e("gc442","bitmap size:" + baos.toByteArray().length/1024 + "k");
            options-=10;
        }

        if (recycleImage) {
            image.recycle();
        }
        Log.e("gc442end","bitmap size:" + baos.toByteArray().length/1024 + "k");
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
    }


    /**
     * 缩放Bitmap满足控件大小
     *
     * @param bitmap     原Bitmap
     * @param fitTargetW 控件宽度
     * @return
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, float fitTargetW) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float heightF = (float) height;
        float widthF = (float) width;
        Matrix matrix = new Matrix();
        // Both factors reduce to fitTargetW / width, so the aspect ratio is kept: 400x300 with a
        // target of 200 gives 0.5 and a 200x150 result.
        matrix.postScale(fitTargetW / widthF, (fitTargetW * heightF / widthF) / heightF);
        Bitmap resizeBitmap;
        resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap hands back the source itself when the scale is 1
        if (resizeBitmap != bitmap) {
            // The source is recycled, so callers must not draw it after this call.
            bitmap.recycle();
        }
        return resizeBitmap;
    }
}
