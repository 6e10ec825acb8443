/*
 * Mutable set of text-drawing options with chainable setters. Each setter returns this, so calls
 * such as new TextOptions().setText(s).setSize(20) can be strung together.
 */
package app.comic.model;

import android.graphics.Color;

public class TextOptions
{
    public String  text;
    /**
     * Boxed, so setSize accepts null, unlike the other numeric options.
     */
    public Integer size;
    public long    delay;
    public int     gravity;
    public int     color;
    public int     shadowColor;
    public boolean bold;
    /**
     * There is no setter, so this keeps the white default unless the public field is written
     * directly.
     */
    public int     outline;
    public int     style;
    /**
     * A plain int, so it is 0 until setUserId is called.
     */
    public int     userId;

    /**
     * Defaults are size 15, no delay, gravity 0, white text with a black shadow, not bold, a white
     * outline and style 1. text stays null until setText is called.
     */
    public TextOptions()
    {
        size = 15;
        delay = 0L;
        gravity = 0;
        color = Color.WHITE;
        shadowColor = Color.BLACK;
        bold = false;
        outline = Color.WHITE;
        style = 1;
    }

    public TextOptions setStyle(int style)
    {
        this.style = style;
        return this;
    }

    public String getText()
    {
        return text;
    }

    public int getStyle()
    {
        return style;
    }

    public TextOptions setGravity(int gravity)
    {
        this.gravity = gravity;
        return this;
    }

    public int getColor()
    {
        return color;
    }

    public int getShadowColor()
    {
        return shadowColor;
    }

    public TextOptions setShadowColor(int shadowColor)
    {
        this.shadowColor = shadowColor;
        return this;
    }

    public Integer getSize()
    {
        return size;
    }

    public long getDelay()
    {
        return delay;
    }

    public int getGravity()
    {
        return gravity;
    }

    public boolean isBold()
    {
        return bold;
    }

    public TextOptions setText(String text)
    {
        this.text = text;
        return this;
    }

    public TextOptions setColor(int color)
    {
        this.color = color;
        return this;
    }

    public int getOutline()
    {
        return outline;
    }

    public TextOptions setSize(Integer size)
    {
        this.size = size;
        return this;
    }

    public TextOptions setDelay(long delay)
    {
        this.delay = delay;
        return this;
    }

    public TextOptions setBold(boolean bold)
    {
        this.bold = bold;
        return this;
    }

    public TextOptions setUserId(int userId)
    {
        this.userId = userId;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    /** The outline colour drawn around bold text. */
    public int getBorderColor()
    {
        return outline;
    }
}
