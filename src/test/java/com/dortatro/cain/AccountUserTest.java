/*
 * Robolectric tests for the user account flows: login, registration and password recovery, profile
 * edits with an avatar upload, VIP time earned by watching reward ads, and episode or chapter
 * downloads paid for with coupons. Most tests register a fresh user through the server's
 * /EmailVerify and /Reg with newUser, then copy its fields into the CainApplication singleton with
 * signIn, so no test depends on another's changes; the login test uses a seeded account instead.
 * Server state is read back through the Store's user records and through AccountApi's recorded
 * codes and uploads, while screens are driven through their public views and waitFor polls for
 * replies that arrive on other threads. Reward ads are switched on per test with
 * SjmRewardVideoAd.setAdAvailableForTest and switched off again after every test.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dortatro.cain.activity.DownloadActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.UserEditActivity;
import com.dortatro.cain.activity.user.VipActivity;
import com.sjm.sjmsdk.ad.SjmRewardVideoAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.comic.model.ComicContent;
import app.comic.model.ResourceContent;
import app.util.net.Md5Util;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.AccountApi;
import server.Store;

/** Login, register, recover, profile edit, VIP by ads and downloads, each with a user of its own. */
@RunWith(RobolectricTestRunner.class)
public class AccountUserTest {

    /**
     * The application singleton whose login, VIP and download fields the tests set and check.
     */
    private CainApplication app;
    private Store store;

    /**
     * Store and application are re-read after TestServer.setUp() for every test.
     */
    @Before
    public void setUp() {
        store = TestServer.setUp().store;
        app = CainApplication.getInstance();
    }

    /**
     * Runs after every test, so a test that made ads available never leaves them on for the next
     * one.
     */
    @After
    public void noAds() {
        SjmRewardVideoAd.setAdAvailableForTest(false);
    }

    /** Registers a fresh user through /EmailVerify and /Reg, as the login screen does. */
    static JSONObject newUser(Store store) throws Exception {
        // nanoTime makes the account differ from every other one registered in this run, so
        // repeated registrations do not collide.
        String account = "u" + System.nanoTime();
        // /EmailVerify is called first so AccountApi.registerCodes holds this mail's code; /Reg
        // then sends that code with a key that is the 32-character MD5 of the account followed by
        // "pw".
        String mail = account + "@example.com";
        get(TestServer.server().baseUrl() + "/EmailVerify?mail=" + mail);
        get(TestServer.server().baseUrl() + "/Reg?account=" + account + "&password=pw&mail=" + mail + "&code="
                + AccountApi.registerCodes.get(mail) + "&key=" + Md5Util.md5(account + "pw", false, 32));
        // Returns the Store's own record, which the server edits later; the tests see name,
        // password and VIP changes on it without fetching again.
        return store.userByAccount(account);
    }

    static String get(String url) throws Exception {
        // Synchronous GET that returns the body as text; a failed connection throws and fails the
        // calling test.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** The app's state after logging this user in. */
    private void signIn(JSONObject user) throws Exception {
        // Sets the same fields a successful login does, with experience taken from the user's
        // VTime.
        app.loggedIn = true;
        app.userId = user.getInt("Id");
        app.userName = user.getString("Name");
        app.account = user.getString("Account");
        app.password = user.getString("Password");
        app.experience = user.getInt("VTime");
    }

    private static void waitForToast(String text) throws Exception {
        // Polls until the most recent toast is exactly this text.
        TestServer.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog has been shown, so waitFor conditions can poll it before
        // the dialog exists.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginRefusesAWrongPasswordThenFillsTheAppAndSavesTheAccount() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A seeded account tried first with a wrong password.
        activity.accountInput.setText("bob");
        activity.passwordInput.setText("wrong");
        activity.loginButton.performClick();
        waitForToast("账号或密码错误");
        // A refused login leaves the screen open and the app logged out.
        assertFalse(activity.isFinishing());
        assertFalse(app.loggedIn);

        activity.passwordInput.setText("bob123");
        activity.loginButton.performClick();
        // A successful login finishes the screen; the reply arrives asynchronously, so the test
        // polls for that.
        TestServer.waitFor("login", activity::isFinishing);
        assertTrue(app.loggedIn);
        // The app now holds the seeded user's id 1002, its name, 100 experience, no VIP and the
        // token stored on the server.
        assertEquals(Integer.valueOf(1002), app.userId);
        assertEquals("Bob", app.userName);
        assertEquals(100, app.experience);
        assertFalse(app.isVip);
        assertEquals(store.userByAccount("bob").getString("Token"), app.token);
        // The account and password are also kept in preferences.
        assertEquals("bob", app.preferences.getString("Account", null));
        assertEquals("bob123", app.preferences.getString("Password", null));
    }

    @Test
    public void registerAndRecoverWithMailedCodes() throws Exception {
        String account = "r" + System.nanoTime();
        String mail = account + "@example.com";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.accountInput.setText(account);
        activity.passwordInput.setText("first");
        activity.mailInput.setText(mail);
        activity.registerCodeButton.performClick();
        waitForToast("验证码已发送");
        // Picks a code sure to differ from the mailed one: 111111 when the mailed code is 000000,
        // otherwise 000000.
        activity.codeInput.setText("000000".equals(AccountApi.registerCodes.get(mail)) ? "111111" : "000000");
        activity.registerButton.performClick();
        waitForToast("验证码错误");
        activity.codeInput.setText(AccountApi.registerCodes.get(mail));
        activity.registerButton.performClick();
        waitForToast("注册成功");
        // The server stored the password typed in at registration.
        assertEquals("first", store.userByAccount(account).getString("Password"));

        // Clears the toast left by the registration code, so the wait below can only match the
        // toast sent for the recovery code.
        ShadowToast.reset();
        activity.recoverCodeButton.performClick();
        waitForToast("验证码已发送");
        activity.passwordInput.setText("second");
        // The recovery code has its own table, AccountApi.recoverCodes; the new password goes in
        // the same password field.
        activity.codeInput.setText(AccountApi.recoverCodes.get(mail));
        activity.recoverButton.performClick();
        waitForToast("密码已重置");
        // Logging in with the new password succeeds; the new user's name is the account itself.
        activity.loginButton.performClick();
        TestServer.waitFor("login", activity::isFinishing);
        assertEquals(account, app.userName);
        assertEquals("second", app.password);
    }

    @Test
    public void profileEditUploadsTheAvatarAndChangesNameAndPassword() throws Exception {
        JSONObject user = newUser(store);
        signIn(user);
        // 500 experience passes the screen's level check for editing the profile.
        app.experience = 500;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserEditActivity activity = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        assertEquals(user.getString("Name"), activity.nameInput.getText().toString());
        activity.avatarImage.performClick();
        // Tapping the avatar starts an ACTION_PICK request for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a picked image makes the screen start a crop request whose "output" extra
        // points at cropFile.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(activity.cropFile), crop.getParcelableExtra("output"));
        byte[] picture = Files.readAllBytes(new File("stubs/server/data/files/avatar.png").toPath());
        // No crop app runs under Robolectric, so the test writes the cropped bytes to cropFile
        // itself before sending back the crop result.
        Files.write(activity.cropFile.toPath(), picture); // what the crop app writes
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        // A successful crop result marks the avatar for upload.
        assertTrue(activity.avatarCropped);

        activity.nameInput.setText("新名字 & #1");
        activity.passwordInput.setText("new&pw#1");
        activity.saveButton.performClick();
        // The loading layer is shown while the upload and the profile change are running.
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        TestServer.waitFor("profile saved", activity::isFinishing);
        // The server records uploads in AccountApi.cosObjects, keyed by a path that ends with the
        // user's id.
        String object = "YOUR_BUCKET_NAME-YOUR_APPID/Cain/UserImg/" + user.getInt("Id") + ".jpg";
        assertArrayEquals(picture, AccountApi.cosObjects.get(object));
        // The name and password are checked on the server's record of the user, which the server
        // changed.
        assertEquals("新名字 & #1", user.getString("Name"));
        assertEquals("new&pw#1", user.getString("Password"));
        // The user's new ImgUrl on the server serves exactly the uploaded bytes.
        assertArrayEquals(picture, new OkHttpClient().newCall(new Request.Builder().url(user.getString("ImgUrl")).build()).execute().body().bytes());
        // After saving, the app's name, the stored password and the avatar address are all
        // updated.
        assertEquals("新名字 & #1", app.userName);
        assertEquals("new&pw#1", app.preferences.getString("Password", null));
        assertEquals("http://img-cdn.example/Cain/UserImg/" + user.getInt("Id") + ".jpg", app.avatarUrl);
    }

    @Test
    public void profileEditIsRefusedBelowLv2AndDropsItsLoadingLayerWhenTheKeyIsRefused() throws Exception {
        JSONObject user = newUser(store);
        signIn(user);
        UserEditActivity activity = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        // A fresh user's experience is below Lv2, so saving is refused at once with a toast and
        // the loading layer never appears.
        activity.saveButton.performClick();
        assertEquals("Lv2解锁修改个人资料", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());

        // 300 experience passes the level check.
        app.experience = 300;
        // The server finds no user by this name and gives no upload key, so the upload stops with
        // a toast, the loading layer is hidden again and the screen stays open.
        app.userName = "not-" + user.getString("Name"); // the server does not know this user: no upload key
        // Marks the avatar as cropped without going through pick and crop, so saving tries the
        // upload.
        activity.avatarCropped = true;
        activity.saveButton.performClick();
        waitForToast("获取图片上传接口失败");
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefusedProfileChangeKeepsTheNameAndPassword() throws Exception {
        JSONObject user = newUser(store);
        signIn(user);
        app.experience = 300;
        String saved = app.preferences.getString("Password", null);
        UserEditActivity activity = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        activity.nameInput.setText("新名字");
        // An empty password makes the server refuse the change.
        activity.passwordInput.setText("");
        activity.saveButton.performClick();
        // The reply has been handled once the loading layer is gone.
        TestServer.waitFor("the reply", () -> activity.loadingLayout.getVisibility() == View.GONE);
        // showedToast searches every toast shown, not just the latest one.
        assertTrue(ShadowToast.showedToast("昵称和密码不能为空"));
        assertFalse(activity.isFinishing());
        // After the refusal, the app's name, password and saved preference keep their old values.
        assertEquals(user.getString("Name"), app.userName);
        assertEquals(user.getString("Password"), app.password);
        assertEquals(saved, app.preferences.getString("Password", null));
    }

    @Test
    public void vipShowsForEverADateExpiredAndNone() {
        // Minute precision matches the expiry text the screen shows.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long now = System.currentTimeMillis() / 1000;
        app.isVip = true;
        // isVip with an expiry of 1 is shown as forever, with ∞ days.
        app.vipExpire = 1;
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals("永久", activity.expireText.getText().toString());
        assertEquals("∞", activity.dayCount.getText().toString());

        // Three days and 1800 seconds ahead: the day count is 3 and the hour count 0, because 1800
        // seconds is less than an hour.
        app.vipExpire = (int) (now + 3 * 86400 + 1800);
        activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        // Expiry is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so it
        // does not overflow an int.
        assertEquals(minute.format(app.vipExpire * 1000L), activity.expireText.getText().toString());
        assertEquals("3", activity.dayCount.getText().toString());
        assertEquals("0", activity.hourCount.getText().toString());

        // One day in the past: the date gets the expired suffix and the day count is 0.
        app.vipExpire = (int) (now - 86400);
        activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals(minute.format(app.vipExpire * 1000L) + "(已过期)", activity.expireText.getText().toString());
        assertEquals("0", activity.dayCount.getText().toString());

        app.isVip = false;
        // Not VIP with expiry 0 shows the no-VIP text.
        app.vipExpire = 0;
        activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        assertEquals("暂无", activity.expireText.getText().toString());
    }

    @Test
    public void everySecondAdExtendsVipUntilTheSevenDayCapThenOnlyCoupons() throws Exception {
        JSONObject user = newUser(store);
        signIn(user);
        // With ads available a click plays the reward at once, so the toast can be checked right
        // after it.
        SjmRewardVideoAd.setAdAvailableForTest(true);
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        activity.watchAdButton.performClick();
        // The first ad only logs a row in VipTimeLogs and counts 1; VIP is not granted yet.
        assertEquals("感谢观看！奖励已发放", ShadowToast.getTextOfLatestToast());
        assertEquals("1", activity.adCountText.getText().toString());
        assertEquals(1, todaysAdRows());
        activity.watchAdButton.performClick();
        // The second ad makes the server extend VIP, which arrives asynchronously.
        TestServer.waitFor("vip extended", () -> app.isVip);
        long now = System.currentTimeMillis() / 1000;
        // The new expiry is about one day from now, within 60 seconds, and equals the server's Vip
        // value.
        assertTrue(Math.abs(app.vipExpire - (now + 86400)) < 60);
        assertEquals(app.vipExpire, user.getLong("Vip"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(app.vipExpire * 1000L), activity.expireText.getText().toString());

        // Eight days ahead is beyond the seven-day cap, so each further ad asks for confirmation
        // in a dialog, and the positive button is pressed.
        app.vipExpire = (int) (now + 8 * 86400);
        for (int i = 0; i < 2; i++) {
            activity.watchAdButton.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work that the confirmation queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both capped ads were still logged, making 4 rows today.
        assertEquals(4, todaysAdRows());
        // The pause and idle give any late server reply a chance to arrive, so the checks below
        // see that VIP was not extended.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the app's expiry nor the server's changed after the cap.
        assertEquals((int) (now + 8 * 86400), app.vipExpire);
        assertTrue(Math.abs(user.getLong("Vip") - (now + 86400)) < 60);
    }

    @Test
    public void noMoreThanEightAdsADay() {
        // Today's date split into year, month and day strings, matching the VipTimeLogs columns.
        String[] date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()).split("-");
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        for (int i = 0; i < 8; i++) {
            // Eight rows dated today, the daily maximum.
            db.execSQL("insert into VipTimeLogs(TimeStamp,Year,Month,Day) values(?,?,?,?)", new String[]{"" + i, date[0], date[1], date[2]});
        }
        // Same month and day but another year; it must not count, so the count below shows that
        // all three columns are compared.
        db.execSQL("insert into VipTimeLogs(TimeStamp,Year,Month,Day) values(?,?,?,?)", new String[]{"9", "2001", date[1], date[2]});
        SjmRewardVideoAd.setAdAvailableForTest(true);
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        // The screen shows 8, refuses the next ad with a toast and adds no row.
        assertEquals("8", activity.adCountText.getText().toString());
        activity.watchAdButton.performClick();
        assertEquals("适度观看广告，感谢您的支持", ShadowToast.getTextOfLatestToast());
        assertEquals(8, todaysAdRows());
    }

    private int todaysAdRows() {
        String[] date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()).split("-");
        // Counts the rows whose year, month and day are today's, and closes the cursor before
        // returning.
        Cursor cursor = app.dbHelper.getReadableDatabase().rawQuery("select * from VipTimeLogs where Year = ? and Month = ? and Day = ?", date);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A download user with coupons, signed in, storage granted, the list handed over as its caller does. */
    private DownloadActivity openDownloads(int type, List<?> contents, int coupons) throws Exception {
        // Each download test gets its own user; the record is changed under the store's lock
        // because server threads use the same object.
        JSONObject user = newUser(store);
        synchronized (store) {
            user.put("DownloadTicket", coupons).put("Password", "pw&#1");
        }
        signIn(user);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The list reaches the screen through app.contentList, with only the type in the intent: 0
        // for episodes, 1 for chapters.
        app.contentList = contents;
        return Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class).putExtra("Type", type)).setup().get();
    }

    private void download(DownloadActivity activity, int position) {
        // Tapping a row opens a confirmation dialog; its positive button starts the download.
        shadowOf(activity.listView).performItemClick(position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void downloadSavesAnEpisodeForACouponAndReportsServerRefusals() throws Exception {
        JSONObject resource = store.resource(1);
        List<ResourceContent> episodes = new ArrayList<>();
        JSONArray list = resource.getJSONArray("Episodes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            // One ResourceContent per episode of resource 1, all with an empty Url field.
            episodes.add(new ResourceContent(e.getString("Name"), e.getInt("Episode"), e.getString("Url"), 1, resource.getString("Name"), 0));
        }
        // An episode that the server's resource does not have.
        episodes.add(new ResourceContent("第99话", 99, "", 1, resource.getString("Name"), 0));
        DownloadActivity activity = openDownloads(0, episodes, 1);
        // Resource 1's three episodes plus the extra one; each row shows the episode name.
        assertEquals(4, activity.listView.getAdapter().getCount());
        assertEquals("第1话", activity.listView.getAdapter().getItem(0));

        download(activity, 0);
        // An episode is saved as CainFun/<resource name>/番剧/<episode name>.mp4 under external
        // storage.
        File file = new File(Environment.getExternalStorageDirectory(), "CainFun/" + resource.getString("Name") + "/番剧/第1话.mp4");
        TestServer.waitFor("download finished", () -> ("已保存至：" + file).equals(dialogMessage()));
        // The saved file is as long as the video the server serves.
        assertEquals(new File("stubs/server/data/files/video.mp4").length(), file.length());
        // When the download ends, the screen starts ACTION_VIEW on the saved file.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());
        // The server took the one coupon, leaving 0.
        assertEquals(0, store.userByAccount(app.account).getInt("DownloadTicket"));
        assertFalse(activity.downloading);

        // With no coupons left the second episode is refused; the missing episode gets the
        // not-found toast instead, even without coupons.
        download(activity, 1);
        waitForToast("下载券不足，观看广告可获得下载券");
        download(activity, 3);
        waitForToast("资源不存在");
    }

    @Test
    public void aDownloadCutOffMidwayDropsTheProgressLayerAndFreesTheList() throws Exception {
        // the video host sends the start of the file, then the connection drops
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The latch holds the connection open until the test has seen the progress layer.
            CountDownLatch drop = new CountDownLatch(1);
            new Thread(() -> {
                try (Socket socket = host.accept()) {
                    // Announces 100000 bytes but sends only 1000, so the client keeps waiting for
                    // more.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    socket.getOutputStream().write(new byte[1000]);
                    socket.getOutputStream().flush();
                    drop.await(20, TimeUnit.SECONDS);
                    // Linger with a zero timeout makes the close reset the connection, so the
                    // client's read fails instead of reaching a normal end.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            JSONObject resource = store.resource(1);
            JSONArray list = resource.getJSONArray("Episodes");
            synchronized (store) {
                // Adds episode 97, pointing at the local socket, to the store under its lock; the
                // finally block removes it again.
                list.put(new JSONObject().put("Name", "第97话").put("Episode", 97).put("Url", "http://127.0.0.1:" + host.getLocalPort() + "/97.mp4"));
            }
            try {
                List<ResourceContent> episodes = new ArrayList<>();
                episodes.add(new ResourceContent("第97话", 97, "", 1, resource.getString("Name"), 0));
                DownloadActivity activity = openDownloads(0, episodes, 1);
                download(activity, 0);
                // Waits until the progress layer shows that bytes are flowing, then lets the
                // connection drop.
                TestServer.waitFor("download started", () -> activity.progressLayout.getVisibility() == View.VISIBLE);
                drop.countDown();
                // The failed read ends with the generic error toast, the progress layer hidden,
                // the list enabled and downloading cleared.
                waitForToast("发生未知错误");
                assertEquals(View.GONE, activity.progressLayout.getVisibility());
                assertTrue(activity.listView.isEnabled());
                assertFalse(activity.downloading);
            } finally {
                synchronized (store) {
                    list.remove(list.length() - 1);
                }
            }
        }
    }

    @Test
    public void downloadSavesEveryPageOfAChapter() throws Exception {
        // Resource 2's first chapter, downloaded as type 1.
        JSONObject resource = store.resource(2);
        JSONObject chapter = resource.getJSONArray("Chapters").getJSONObject(0);
        List<ComicContent> chapters = new ArrayList<>();
        chapters.add(new ComicContent(chapter.getString("Name"), chapter.getInt("Episode"), "", 2, resource.getString("Name")));
        DownloadActivity activity = openDownloads(1, chapters, 1);
        download(activity, 0);
        // A chapter is saved as a folder CainFun/<resource name>/漫画/<chapter name>.
        File folder = new File(Environment.getExternalStorageDirectory(), "CainFun/" + resource.getString("Name") + "/漫画/" + chapter.getString("Name"));
        TestServer.waitFor("pages saved", () -> ("已保存至：" + folder).equals(dialogMessage()));
        // One file per page of the chapter.
        assertEquals(chapter.getJSONArray("Pages").length(), folder.list().length);
        // Page files are named by their index, starting at 0.jpg.
        assertTrue(new File(folder, "0.jpg").length() > 0);
    }

    @Test
    public void downloadOfAChapterWithAMissingPageStillFinishes() throws Exception {
        JSONObject resource = store.resource(8);
        JSONObject chapter = resource.getJSONArray("Chapters").getJSONObject(2);
        // The original page list, put back in the finally block.
        JSONArray pages = chapter.getJSONArray("Pages");
        synchronized (store) {
            // Three pages whose middle one the server does not have.
            chapter.put("Pages", new JSONArray().put("files/page1.png").put("files/missing.png").put("files/page3.png"));
        }
        try {
            List<ComicContent> chapters = new ArrayList<>();
            chapters.add(new ComicContent(chapter.getString("Name"), chapter.getInt("Episode"), "", 8, resource.getString("Name")));
            DownloadActivity activity = openDownloads(1, chapters, 1);
            download(activity, 0);
            File folder = new File(Environment.getExternalStorageDirectory(), "CainFun/" + resource.getString("Name") + "/漫画/" + chapter.getString("Name"));
            TestServer.waitFor("chapter finished", () -> ("已保存至：" + folder).equals(dialogMessage()));
            assertFalse(activity.downloading);
            assertTrue(new File(folder, "0.jpg").length() > 0);
            // The missing page is skipped: no 1.jpg, while pages 0 and 2 are saved and the
            // finished dialog still appears.
            assertFalse(new File(folder, "1.jpg").exists());
            assertTrue(new File(folder, "2.jpg").length() > 0);
        } finally {
            synchronized (store) {
                // Restores the original pages under the store's lock.
                chapter.put("Pages", pages);
            }
        }
    }
}
