/*
 * Loads a URL into an ImageView with Glide, keeping the downloaded source data in the disk cache.
 */
package app.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 图片加载
 */
public class ImageLoader {

    public static void load(Context context, String url, ImageView target) {
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(target);
    }
}
