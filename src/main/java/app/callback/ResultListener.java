/*
 * Callback that receives one ResourceBean through its single onResult method.
 */
package app.callback;

import app.comic.model.ResourceBean;

public interface ResultListener {
    void onResult(ResourceBean resourceBean);
}
