/*
 * Stand-in for the sjm ad SDK (com.sjm.sjmsdk), which is not served here: a plain stand-in with
 * no ads to show. Only the members that the app calls.
 */
package com.sjm.sjmsdk.ad;

public class SjmSize {

    public final int width, height;

    public SjmSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
