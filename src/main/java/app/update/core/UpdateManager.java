/*
 * Runs the in-app update flow in this order: check, offer, download, install. check fetches the
 * version JSON on an OkHttp thread and compares versionCode with the installed one. If newer, it
 * moves to the UI thread to call offer. offer shows a dialog whose button starts download.
 * download streams the APK into UpdateOptions.apkFile behind a progress dialog, then back on the
 * UI thread either calls ApkInstaller.install or reports failure. All steps share one
 * UpdateOptions and the parsed JSON.
 */
package app.update.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.net.HttpClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 检查更新：读取版本信息（versionCode、versionName、notes、apkUrl），版本号高于已安装版本时提示更新，
 * 下载安装包后交给 ApkInstaller 安装
 */
public class UpdateManager {

    public static UpdateOptions.Builder newBuilder(Activity activity) {
        return new UpdateOptions.Builder(activity);
    }

    static void check(final UpdateOptions options) {
        // A failed version request is ignored, so the user sees nothing when the check cannot
        // reach the server.
        HttpClient.get(options.updateUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Bad JSON, a missing versionCode or a failed package lookup all land in the
                    // catch below, which only prints the stack trace.
                    final JSONObject info = new JSONObject(response.body().string());
                    long installed = options.activity.getPackageManager()
                            .getPackageInfo(options.activity.getPackageName(), 0).versionCode;
                    // Only a strictly higher server versionCode continues. For example, server 12
                    // against installed 11 offers the update, while 11 against 11 returns
                    // silently.
                    if (info.getInt("versionCode") <= installed) return;
                    // The HTTP callback runs off the main thread, so the dialog must be posted to
                    // the UI thread.
                    options.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            offer(options, info);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static void offer(final UpdateOptions options, final JSONObject info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(options.activity);
        builder.setTitle("发现新版本 " + info.optString("versionName"));
        builder.setMessage(info.optString("notes"));
        // In forced mode the dialog cannot be cancelled and, below, gets no "later" button, so the
        // only way out is the download.
        builder.setCancelable(!options.forceUpdate);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                download(options, info);
            }
        });
        if (!options.forceUpdate) {
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * The progress dialog is not cancellable, so it stays until finish dismisses it on success or
     * failure.
     */
    static void download(final UpdateOptions options, final JSONObject info) {
        final Activity activity = options.activity;
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("正在下载新版本…");
        progress.setCancelable(false);
        progress.show();
        HttpClient.get(info.optString("apkUrl"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response body is read fully into memory with bytes() and written in one call
                // to cacheDir/update/update.apk.
                File file = options.apkFile;
                // mkdirs creates the "update" folder under the cache directory on first use. It
                // does nothing if the folder already exists.
                file.getParentFile().mkdirs();
                // A non-2xx response writes no file and is reported as a failure.
                boolean ok = response.isSuccessful();
                if (ok) {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(response.body().bytes());
                    } finally {
                        out.close();
                    }
                }
                finish(ok);
            }

            // Posted to the UI thread because both the dialog and the toast must be touched there,
            // while this callback runs on an OkHttp thread.
            private void finish(final boolean ok) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (ok) {
                            ApkInstaller.install(activity, options.apkFile);
                        } else {
                            Toast.makeText(activity, "下载新版本失败", Toast.LENGTH_SHORT).show();
                            // When the update is forced, the offer dialog reappears after a failed
                            // download, so the user cannot dismiss the update by letting it fail.
                            if (options.forceUpdate) offer(options, info);
                        }
                    }
                });
            }
        });
    }
}
