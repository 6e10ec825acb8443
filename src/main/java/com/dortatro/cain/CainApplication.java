/*
 * Holds the app-wide state through a static instance set in onCreate. That state covers the
 * logged-in user's fields, server-supplied config flags, screen size, level thresholds, the SQLite
 * helper and one shared SharedPreferences editor. Login screens write the user fields, and other
 * screens read them through getInstance. Saved account and password are loaded at start so a later
 * automatic login can reuse them. The video cache proxy is created lazily on first request.
 */
package com.dortatro.cain;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.DisplayMetrics;

import com.danikula.videocache.HttpProxyCacheServer;
import com.simple.spiderman.SpiderMan;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.comic.model.ResourceBean;

/**
 * 应用全局对象：登录状态、配置、数据库与偏好设置
 */
public class CainApplication extends Application {

    private static CainApplication instance;
    /**
     * Created once by getProxy and reused for the app's lifetime.
     */
    private HttpProxyCacheServer proxy;

    // 账号（"User"/"0" 表示游客）
    public String account;
    public String password;
    public boolean loggedIn;
    /**
     * These defaults describe a guest until a login response overwrites them.
     */
    public Integer userId = 10;
    public String userName = "游客";
    public String avatarUrl = "null";
    public String mail = "";
    public String token = "";
    public boolean isVip;
    /** 0 无，1 永久，其余为到期时间（秒） */
    public int vipExpire;
    /** 观看时长，即经验 */
    public int experience;
    public boolean canComment;
    public boolean canSendBarrage;
    public boolean emailBound, phoneBound;
    public boolean adFree;
    public String userInfo;

    // 配置
    public String apkSign = "";
    public boolean signVerified;
    public boolean adEnabled;
    public String publishUrl, licenseUrl, bigPictureUrl, reportImageUrl;
    public String territoriality = "";
    public boolean loadFailed;
    public boolean splashPending = true;
    public boolean homeLoaded, isActivated;
    public String homeData;
    public List<ResourceBean> resourceList;
    /** 交给播放器与下载页的剧集或章节列表 */
    public List contentList = new ArrayList<>();
    public boolean danmakuLimitEnabled;
    public int screenWidth, screenHeight;

    // 等级经验阈值
    public int levelExp0 = 0, levelExp1 = 60, levelExp2 = 300, levelExp3 = 1200,
            levelExp4 = 3600, levelExp5 = 10800, levelExp6 = 36000;

    public SQLiteOpenHelper dbHelper;
    public SharedPreferences preferences;
    /**
     * One editor shared by all callers; writes become persistent only after apply() or commit().
     */
    public SharedPreferences.Editor editor;

    public static CainApplication getInstance() {
        return instance;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast assumes the application class is CainApplication, which holds whenever this
        // class is the manifest's application.
        CainApplication app = (CainApplication) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(app);
        }
        return app.proxy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance works for code that runs during or after the rest of onCreate.
        instance = this;
        SpiderMan.init(this);
        preferences = getSharedPreferences("Cain", MODE_PRIVATE);
        editor = preferences.edit();
        // "User" and "0" are the guest defaults used when nothing was saved.
        account = preferences.getString("Account", "User");
        password = preferences.getString("Password", "0");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen size is read once at start and is not refreshed on rotation or configuration
        // changes.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        dbHelper = new DatabaseHelper(this);
        apkSign = readApkSign();
    }

    public boolean isDarkMode() {
        // Masks uiMode down to its night bits, so only the explicit night setting counts as dark.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 安装包签名证书的 SHA-1，大写十六进制，每字节后跟 ':' */
    private String readApkSign() {
        try {
            Signature[] signatures = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Without signatures an empty string is returned, and the same happens for any
            // exception below.
            if (signatures == null || signatures.length == 0) return "";
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Every byte is followed by ':', including the last, so a 20-byte SHA-1 gives 60
                // characters ending with a colon.
                builder.append(String.format("%02X:", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version 1. onUpgrade is empty, so raising the version leaves existing tables
            // unchanged.
            super(context, "Cain.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table ReadHistory(Name text, Alias text, Author text, ImgUrl text, Description text, Category text, Year text, Area text, Id integer)");
            db.execSQL("create table SearchHistory(Search text)");
            // Id is the primary key, so each title keeps at most one last-episode row.
            db.execSQL("create table LastReadHistory(Id integer primary key, Episode integer)");
            db.execSQL("create table LastComicReadHistory(Id integer primary key, Episode integer)");
            db.execSQL("create table VipTimeLogs(TimeStamp text, Year text, Month text, Day text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
