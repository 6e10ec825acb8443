/*
 * Draws image captchas: getBitmap picks four random characters, stores them as the current code
 * and renders them on a 200×70 bitmap with noise lines. getCode returns the code of the last
 * bitmap drawn. The single shared instance means any new bitmap replaces the code that an earlier
 * screen was checking against.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * 图形验证码：getBitmap 生成新的验证码图片，getCode 为最近一张图片上的字符
 */
public class CaptchaHelper {

    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static CaptchaHelper instance;

    private final Random random = new Random();
    /**
     * Stays empty until the first getBitmap call, and each later call overwrites it.
     */
    private String code = "";

    public static synchronized CaptchaHelper getInstance() {
        if (instance == null) {
            instance = new CaptchaHelper();
        }
        return instance;
    }

    public Bitmap getBitmap() {
        StringBuilder builder = new StringBuilder();
        // The four characters are drawn uniformly from CHARS, so the code's case matches what was
        // drawn.
        for (int i = 0; i < 4; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        code = builder.toString();

        Bitmap bitmap = Bitmap.createBitmap(200, 70, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        paint.setFakeBoldText(true);
        for (int i = 0; i < code.length(); i++) {
            // Each channel is kept below 150 so the text stays dark against the light gray
            // background.
            paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
            // Glyphs sit 44 px apart starting at x=20, that is at 20, 64, 108 and 152. Each
            // baseline is picked from 48 to 59 so the characters do not line up.
            canvas.drawText(String.valueOf(code.charAt(i)), 20 + i * 44, 48 + random.nextInt(12), paint);
        }
        // Four lines with random endpoints inside the 200×70 area and channels below 200 are drawn
        // over the text as noise.
        for (int i = 0; i < 4; i++) {
            paint.setStrokeWidth(2);
            paint.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            canvas.drawLine(random.nextInt(200), random.nextInt(70), random.nextInt(200), random.nextInt(70), paint);
        }
        return bitmap;
    }

    public String getCode() {
        return code;
    }
}
