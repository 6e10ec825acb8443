/*
 * Robolectric tests for account screens that read app state or the test server without changing a
 * user on it: the level page, the report form, the web page and the full-size picture viewer. Each
 * test takes the server's base URL from TestServer.setUp(), sets fields on the CainApplication
 * singleton, builds the activity and drives it through its public views. Replies that arrive on
 * other threads are awaited with TestServer.waitFor, while the report screen's repeated input
 * check is advanced by moving the main looper's clock with idleFor. The picture tests grant
 * storage permissions and look for files under the external storage directory; the failure test
 * puts a plain file where the picture folder belongs and deletes it again in a finally block.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.dortatro.cain.activity.BigPictureActivity;
import com.dortatro.cain.activity.user.LevelActivity;
import com.dortatro.cain.activity.user.ReportActivity;
import com.dortatro.cain.activity.user.WebActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.adapter.PageFragmentAdapter;
import app.util.CaptchaHelper;
import server.AccountApi;

/** Screens of the account area that change no user on the server: level, report, web page, big picture. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private CainApplication app;
    /**
     * Base URL of the test server, used to build the addresses handed to the web and picture
     * screens.
     */
    private String base;

    /**
     * Runs before every test, so each one gets the server URL and application that
     * TestServer.setUp() has just prepared.
     */
    @Before
    public void setUp() {
        base = TestServer.setUp().baseUrl();
        app = CainApplication.getInstance();
    }

    @Test
    public void levelShowsTheUsersLevelAndTheSixPrivilegePagesSwipe() throws Exception {
        // With 1500 experience the screen must show Lv3 with 3600 as the next threshold, and the
        // pager opens on index 2, one less than the level.
        app.experience = 1500;
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        assertEquals("Lv3", activity.levelText.getText().toString());
        assertEquals("经验 1500 / 3600", activity.expText.getText().toString());
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(6, activity.viewPager.getAdapter().getCount());
        // Jumping to the last of the six pages; the wait checks that fragment 5 gets its view once
        // the pager reaches it.
        activity.viewPager.setCurrentItem(5);
        TestServer.waitFor("page 6", () -> ((PageFragmentAdapter) activity.viewPager.getAdapter()).fragments.get(5).getView() != null);
    }

    @Test
    public void reportRenewsItsCaptchaAndChecksMailAndCaptchaBeforeSending() throws Exception {
        // With no report image the screen must still build its captcha and run its input checks.
        app.reportImageUrl = null;
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertNotNull(activity.captchaImage.getDrawable());
        // The first code has four characters; tapping the image must replace it with the one
        // CaptchaHelper now holds.
        String first = activity.captchaCode;
        assertEquals(4, first.length());
        activity.captchaImage.performClick();
        assertNotEquals(first, activity.captchaCode);
        assertEquals(CaptchaHelper.getInstance().getCode(), activity.captchaCode);
        // the submit check runs even without a report image: an empty form cannot be sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.submitButton.isEnabled());

        // The user name and the content contain &, #, % and Chinese text, and they are compared
        // with what the server stored, so any loss on the way fails the test.
        app.userName = "Kay & Ray #1";
        // The nanoTime suffix makes this report's content different from any earlier report's.
        String content = "画质差 & 音画不同步 #第3集 100% " + System.nanoTime();
        activity.contentInput.setText(content);
        activity.emailInput.setText("not-a-mail");
        // The captcha is typed in lower case and the submission later succeeds, so the code
        // comparison ignores case.
        activity.codeInput.setText(activity.captchaCode.toLowerCase());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once all three fields are filled the check enables submit even though the mail is
        // malformed; the mail format is judged only on click.
        assertTrue(activity.submitButton.isEnabled());
        activity.submitButton.performClick();
        assertEquals("邮箱格式错误", ShadowToast.getTextOfLatestToast());
        // a long word without an at sign is refused at once, not after seconds of matching
        ShadowToast.reset();
        activity.emailInput.setText("mynameisjonathanlivingstone7");
        // The click, including its mail check, must return within two seconds.
        long start = System.nanoTime();
        activity.submitButton.performClick();
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        assertEquals("邮箱格式错误", ShadowToast.getTextOfLatestToast());
        activity.emailInput.setText("tester@example.com");
        // A code the test expects never to match the captcha, giving the wrong-code toast.
        activity.codeInput.setText("????");
        activity.submitButton.performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        activity.codeInput.setText(activity.captchaCode.toLowerCase());
        activity.submitButton.performClick();
        // The report is sent asynchronously; the success toast marks the server's reply.
        TestServer.waitFor("report reply", () -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        // AccountApi.reports records every report the server received; the last entry is the one
        // this test sent.
        JSONObject report = AccountApi.reports.get(AccountApi.reports.size() - 1);
        assertEquals(content, report.getString("Content"));
        assertEquals("tester@example.com", report.getString("Mail"));
        assertEquals("Kay & Ray #1", report.getString("Name"));
    }

    @Test
    public void reportStopsCheckingItsInputsWhenClosed() {
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class).setup();
        ReportActivity activity = controller.get();
        // While the screen is open, checkRunnable is queued on its handler.
        assertTrue(activity.handler.hasCallbacks(activity.checkRunnable));
        controller.pause().stop().destroy();
        // After destroy neither checkRunnable nor any message with what 0 is left queued on the
        // handler.
        assertFalse(activity.handler.hasCallbacks(activity.checkRunnable) || activity.handler.hasMessages(0));
    }

    @Test
    public void webLoadsItsUrlAndReloadsOnPull() throws Exception {
        // The page address comes in the "Url" extra; any page the server serves will do.
        Intent intent = new Intent(app, WebActivity.class).putExtra("Url", base + "/Init.json");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(base + "/Init.json", shadowOf(activity.webView).getLastLoadedUrl());
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // reflection is used to call it as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.refreshLayout)).onRefresh();
        // A pull reloads the page exactly once and clears the refreshing indicator.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.refreshLayout.isRefreshing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore's insertImage decodes the saved file
    public void bigPictureShowsSavesAndClosesOnTap() throws Exception {
        // Both storage permissions are granted up front, so saving does not stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, BigPictureActivity.class).putExtra("ImageUrl", base + "/files/cover1.png");
        BigPictureActivity activity = Robolectric.buildActivity(BigPictureActivity.class, intent).setup().get();
        // The save button is enabled only once the picture has loaded.
        TestServer.waitFor("picture", () -> activity.saveButton.isEnabled());
        assertNotNull(activity.photoView.getDrawable());
        activity.saveButton.performClick();
        // Saving runs off the main thread; the result dialog marks the end of it.
        TestServer.waitFor("saved dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The picture lands in CainFun/下载图片 under external storage, and it must be the only file
        // there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "CainFun/下载图片").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the full local path of the saved file.
        assertEquals("本地路径：" + saved[0], message.getText().toString());
        // Tapping the picture closes the screen.
        activity.photoView.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bigPictureSaysSoWhenThePictureCannotBeWritten() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a file where the picture folder belongs: nothing can be written there
        File folder = new File(Environment.getExternalStorageDirectory(), "CainFun/下载图片");
        // Only the parent folder is created; createNewFile then puts a plain file at the picture
        // folder's path, and it returns false if something is already there, so leftovers fail the
        // assert.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        try {
            Intent intent = new Intent(app, BigPictureActivity.class).putExtra("ImageUrl", base + "/files/cover1.png");
            BigPictureActivity activity = Robolectric.buildActivity(BigPictureActivity.class, intent).setup().get();
            TestServer.waitFor("picture", () -> activity.saveButton.isEnabled());
            activity.saveButton.performClick();
            // A failed write is reported by toast only; no result dialog is shown.
            TestServer.waitFor("failure toast", () -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // The blocking file is removed even when an assertion above fails.
            folder.delete();
        }
    }

    @Test
    public void bigPictureWithoutUrlClosesWithoutCrashing() {
        // Without an "ImageUrl" extra the screen shows a toast and finishes during setup instead
        // of throwing.
        BigPictureActivity activity = Robolectric.buildActivity(BigPictureActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("非法请求！", ShadowToast.getTextOfLatestToast());
    }
}
