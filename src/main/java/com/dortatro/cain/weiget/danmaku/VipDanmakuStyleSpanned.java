/*
 * Restyles VIP danmaku text by drawing each line twice through SpannedCacheStuffer: first with a
 * two-color gradient fill and stroke, then as plain white fill on top. The second pass covers the
 * glyph interiors, so the gradient shows mainly as an outline around the white text.
 */
package com.dortatro.cain.weiget.danmaku;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;

public class VipDanmakuStyleSpanned extends SpannedCacheStuffer {

    // Draws a gradient stroke first, then the plain white text on top of it.
    @Override
    public void drawText(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, TextPaint paint, boolean fromWorkerThread) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(3.0F);
        int[] bg = new int[]{Color.parseColor("#FFA0F6"), Color.parseColor("#68EAFF")};
        // The gradient runs from the canvas's top-left corner to its bottom-right corner, not
        // across the text's bounds, so short lines pick up only part of the color range.
        paint.setShader(new LinearGradient(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), bg, null, Shader.TileMode.CLAMP));
        super.drawText(danmaku, lineText, canvas, left, top, paint, fromWorkerThread);
        paint.setStyle(Paint.Style.FILL);
        // The shader has to be cleared, because while a Paint has a shader its color is ignored
        // and the second pass would paint the gradient again instead of white.
        paint.setShader(null);
        paint.setColor(Color.WHITE);
        super.drawText(danmaku, lineText, canvas, left, top, paint, fromWorkerThread);
    }

}
