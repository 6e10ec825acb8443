/*
 * Shows short text messages in a custom toast layout whose text color can be chosen per message.
 * onShowToast builds a new instance each time, sets the text and color, and shows it for
 * Toast.LENGTH_SHORT.
 */
package com.dortatro.cain.weiget.ijkplayer;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.R;

public class DanmakuToast extends Toast {

    public TextView view_video_surface_controller_normal_custom_toast_text;


    public DanmakuToast(Context context) {
        super(context);
        // The layout is inflated with no parent because setView hands the whole view to the Toast.
        View custom_toast = LayoutInflater.from(context).inflate(R.layout.view_video_surface_controller_custom_toast, null);
        view_video_surface_controller_normal_custom_toast_text = custom_toast.findViewById(R.id.view_video_surface_controller_normal_custom_toast_text);
        setView(custom_toast);
    }

    /**
     * Nothing is cached between calls, so two quick calls show two separate toasts rather than
     * updating one.
     */
    public static void onShowToast(Context context, String s, @ColorInt int color) {
        DanmakuToast toast = new DanmakuToast(context);
        toast.setText(s, color);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Private because the text view only exists after the constructor has inflated the layout.
     */
    private void setText(String s, @ColorInt int color) {
        view_video_surface_controller_normal_custom_toast_text.setText(s);
        view_video_surface_controller_normal_custom_toast_text.setTextColor(color);
    }

}
