// Stand-in for the banner library's ImageLoaderInterface: fills one banner page with one image.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T imageView);
}
