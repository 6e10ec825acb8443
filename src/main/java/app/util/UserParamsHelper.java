/*
 * Adds the current user's id and URL-encoded name to a URL as query parameters.
 */
package app.util;

import android.net.Uri;

import com.dortatro.cain.CainApplication;

public class UserParamsHelper {

    public static CainApplication app = CainApplication.getInstance();

    /**
     * 跟加用户参数
     */
    public static String appendUserParams(String url) {
        // A URL with any "?" is assumed to have a query already: "a?p=1" becomes
        // "a?p=1&id=…&name=…", while "a" gets "?id=". Only the name is encoded.
        if (url.contains("?")) {
            url += "&id=" + app.userId + "&name=" + Uri.encode(app.userName);
        } else {
            url += "?id=" + app.userId + "&name=" + Uri.encode(app.userName);
        }
        return url;
    }

}
