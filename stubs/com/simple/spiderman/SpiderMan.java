/*
 * Stand-in for SpiderMan (com.simple:spiderman), the crash viewer, which is not served here.
 * Only the members the app calls: init() remembers the context, show() logs the error.
 */
package com.simple.spiderman;

import android.content.Context;
import android.util.Log;

public class SpiderMan {

    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Only logs the error, whereas SpiderMan opens its crash screen.
     */
    public static void show(Throwable e) {
        Log.e("SpiderMan", String.valueOf(context), e);
    }
}
