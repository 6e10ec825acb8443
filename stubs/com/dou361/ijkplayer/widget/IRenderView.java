/*
 * Stand-in for the dou361 ijkplayer widgets (com.dou361.ijkplayer.widget), which are not served
 * here: a plain stand-in on android.widget.VideoView with only the members the app calls.
 */
package com.dou361.ijkplayer.widget;

public interface IRenderView {
    int AR_ASPECT_FIT_PARENT = 0;
}
