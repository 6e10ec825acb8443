/*
 * Checks app-wide pieces outside any one screen: the defaults and database tables of a fresh
 * install, the signed login request to the stub server, the level thresholds, the file download
 * and bitmap save helpers, and the load-error screen. Network calls return on OkHttp's threads, so
 * results are handed back through AtomicReference fields and awaited with TestServer.waitFor. get
 * wraps this pattern for JSON replies.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.dortatro.cain.activity.user.LoadErrorActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiUrls;
import app.util.ImageDownloader;
import app.util.LevelHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private CainApplication app;

    @Before
    public void setUp() {
        // Runs before each test, so TestServer prepares the stub server before the application
        // instance is read.
        TestServer.setUp();
        app = CainApplication.getInstance();
    }

    @Test
    public void newInstallIsGuestWithEveryTable() {
        // A fresh install starts as the guest account with password 0, the splash still pending,
        // and not logged in.
        assertEquals("User", app.account);
        assertEquals("0", app.password);
        assertTrue(app.splashPending);
        assertFalse(app.loggedIn);
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // Each insert names every column the app writes, so a missing table or column makes
        // execSQL throw and fails the test.
        db.execSQL("insert into ReadHistory(Name,Alias,Author,ImgUrl,Description,Category,Year,Area,Id) values(?,?,?,?,?,?,?,?,?)",
                new String[]{"n", "a", "au", "u", "d", "c", "2020", "日本", "1"});
        db.execSQL("insert into SearchHistory(Search) values(?)", new String[]{"x"});
        db.execSQL("insert into LastReadHistory(Id,Episode) values(?,?)", new String[]{"1", "2"});
        db.execSQL("insert into LastComicReadHistory(Id,Episode) values(?,?)", new String[]{"1", "2"});
        db.execSQL("insert into VipTimeLogs(TimeStamp,Year,Month,Day) values(?,?,?,?)", new String[]{"1", "2026", "12", "15"});
        Cursor cursor = db.rawQuery("select * from ReadHistory", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void signedLoginRequestReachesTheServer() throws Exception {
        assertTrue(ApiUrls.loginUrl.startsWith("http://127.0.0.1:"));
        // Pins the helper's output for a fixed input before it is used to sign. With these
        // arguments it gives the lower-case 32-character hex form.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Md5Util.md5("123456", false, 32));
        // The key is the digest of the account followed by the password.
        String key = Md5Util.md5("alice" + "alice123", false, 32);
        JSONObject good = get(ApiUrls.loginUrl + "?account=alice&password=alice123&key=" + key);
        assertEquals(200, good.getInt("code"));
        assertEquals(1001, good.getJSONObject("data").getInt("Id"));
        assertFalse(good.getJSONObject("data").getString("Token").isEmpty());
        // The forged key keeps its length but drops the first character and appends 0, so the
        // server must answer 403 for a bad signature.
        JSONObject forged = get(ApiUrls.loginUrl + "?account=alice&password=alice123&key=" + key.substring(1) + "0");
        assertEquals(403, forged.getInt("code"));
        // A correctly signed key with a wrong password gets 201, a code distinct from the 403 for
        // a bad signature.
        JSONObject wrong = get(ApiUrls.loginUrl + "?account=alice&password=nope&key=" + Md5Util.md5("alicenope", false, 32));
        assertEquals(201, wrong.getInt("code"));
    }

    @Test
    public void levelBandsStartAtTheirThresholds() {
        assertEquals(0, LevelHelper.getLevel(app.levelExp0));
        // Each threshold is the first value of its level: one below levelExp1 is still level 0.
        assertEquals(0, LevelHelper.getLevel(app.levelExp1 - 1));
        assertEquals(1, LevelHelper.getLevel(app.levelExp1));
        assertEquals(2, LevelHelper.getLevel(app.levelExp2));
        assertEquals(3, LevelHelper.getLevel(app.levelExp3));
        // Anything past levelExp6 stays at level 6.
        assertEquals(6, LevelHelper.getLevel(app.levelExp6 + 1000));
    }

    @Test
    public void downloadFileReplacesALongerFileAtItsPath() throws Exception {
        byte[] page = Files.readAllBytes(new File("stubs/server/data/files/page1.png").toPath());
        File file = new File(app.getCacheDir(), "page1.png");
        // The existing file is all zeros and 100 bytes longer than the served page. An exact byte
        // match afterwards shows the download replaces the file rather than writing over its
        // start.
        Files.write(file.toPath(), new byte[page.length + 100]);
        final AtomicReference<String> finished = new AtomicReference<>();
        ImageDownloader.downloadFile(TestServer.server().baseUrl() + "/files/page1.png", file.toString(), new ImageDownloader.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onFinish(String filePath) {
                finished.set(filePath);
            }

            @Override
            public void onError(Exception e) {
                // Errors also set the reference, with a prefix, so the wait ends and the
                // assertEquals shows the exception.
                finished.set("error " + e);
            }
        });
        TestServer.waitFor("download", () -> finished.get() != null);
        assertEquals(file.toString(), finished.get());
        assertArrayEquals(page, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savedPageGoesIntoAnExistingEmptyFolder() {
        File folder = new File(app.getCacheDir(), "chapter");
        // mkdirs must succeed, so the folder exists and is empty before saveBitmap runs; index 0
        // names the file 0.jpg.
        assertTrue(folder.mkdirs());
        assertTrue(ImageDownloader.saveBitmap(folder.toString(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0));
        assertTrue(new File(folder, "0.jpg").length() > 0);
    }

    @Test
    public void loadErrorShowsItsReasonAndBackEndsTheApp() {
        Intent intent = new Intent(app, LoadErrorActivity.class).putExtra("Reason", "初始化软件失败！请尝试重新启动");
        ActivityController<LoadErrorActivity> controller = Robolectric.buildActivity(LoadErrorActivity.class, intent).setup();
        LoadErrorActivity activity = controller.get();
        // The Reason extra is shown verbatim.
        assertEquals("初始化软件失败！请尝试重新启动", ((TextView) activity.findViewById(R.id.reasonText)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static JSONObject get(String url) throws Exception {
        final AtomicReference<String> body = new AtomicReference<>();
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure sets code -1, so the wait ends and the caller's code assertions fail
                // with -1 instead of timing out.
                body.set("{\"code\":-1}");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's callback thread, and the AtomicReference hands it
                // to the test thread.
                body.set(response.body().string());
            }
        });
        TestServer.waitFor("reply", () -> body.get() != null);
        assertNotNull(body.get());
        return new JSONObject(body.get());
    }
}
