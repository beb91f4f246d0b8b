// Stand-in for the banner library's ImageLoader: the ImageView loader the app subclasses.
package com.youth.banner.loader;

import android.widget.ImageView;

public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {
}
