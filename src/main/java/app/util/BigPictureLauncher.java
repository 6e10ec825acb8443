/*
 * Opens BigPictureActivity for one image, passing its address as an intent extra.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import com.dortatro.cain.activity.BigPictureActivity;

public class BigPictureLauncher {

    /**
     * 打开大图模式，以图片查看器查看图片
     */
    public static void openBigPicture(Context context, String originImage) {
        Intent intent = new Intent(context, BigPictureActivity.class);
        // The viewer only gets the image through this "ImageUrl" key, so the reading side must use
        // the same string.
        intent.putExtra("ImageUrl", originImage);
        context.startActivity(intent);
    }

}
