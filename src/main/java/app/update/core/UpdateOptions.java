/*
 * Holds the settings for one update run: the activity that hosts the dialogs, the URL of the
 * version JSON, the forced flag and the target APK file. The Builder collects these values, and
 * update() freezes them into an immutable UpdateOptions and starts UpdateManager.check.
 */
package app.update.core;

import android.app.Activity;

import java.io.File;

/**
 * 更新配置：版本信息地址、是否强制更新，以及安装包的下载位置
 */
public class UpdateOptions {

    final Activity activity;
    final String updateUrl;
    final boolean forceUpdate;
    final File apkFile;

    UpdateOptions(Builder builder) {
        activity = builder.activity;
        updateUrl = builder.updateUrl;
        forceUpdate = builder.forceUpdate;
        // The APK location is derived from the activity's cache directory when the options are
        // built, not set by the caller.
        apkFile = builder.getApkFile();
    }

    public static class Builder {
        private final Activity activity;
        private String updateUrl;
        /**
         * Stays false unless setForceUpdate is called, so updates can be skipped by default.
         */
        private boolean forceUpdate;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        /** 强制更新：更新提示不能关闭 */
        public Builder setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            return this;
        }

        /** 下载的安装包存放的文件 */
        public File getApkFile() {
            // Always the same path, cacheDir/update/update.apk, so each download overwrites the
            // previous one.
            return new File(activity.getCacheDir(), "update/update.apk");
        }

        /** 读取版本信息，有新版本时提示更新 */
        public void update() {
            // Each call snapshots the current builder values, so later setter calls do not affect
            // a check that is already running.
            UpdateManager.check(new UpdateOptions(this));
        }
    }
}
