/*
 * Exercises the main screen's four tabs and the screens they open, under Robolectric with the stub
 * server. start logs in with the given account and consumes the LoadErrorActivity start recorded
 * by the failed signature check. It then fills in the fields the check skipped and waits for the
 * splash overlay to go. Tests reach fragments by index: 0 home, 1 schedule, 2 AI search, 3 user.
 * Started screens are checked by popping Robolectric's queue with next. Tests that change server
 * data use their own users, unique codes or a finally block, since the store is shared across
 * tests.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatro.cain.activity.AiSearchResultActivity;
import com.dortatro.cain.activity.BigPictureActivity;
import com.dortatro.cain.activity.MainActivity;
import com.dortatro.cain.activity.resource.ClassifyActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.resource.SearchActivity;
import com.dortatro.cain.activity.user.LevelActivity;
import com.dortatro.cain.activity.user.LoadErrorActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.ReportActivity;
import com.dortatro.cain.activity.user.UserEditActivity;
import com.dortatro.cain.activity.user.UserHistoryActivity;
import com.dortatro.cain.activity.user.UserLoveActivity;
import com.dortatro.cain.activity.user.VipActivity;
import com.dortatro.cain.activity.user.WebActivity;
import com.dortatro.cain.fragment.ScheduleCallback;
import com.dortatro.cain.fragment.SchedulingFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import app.comic.model.ResourceBean;
import server.MainApi;
import server.ResourceApi;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private CainApplication app;
    /**
     * Set by start and used by tests to tear the screen down; tests that never call start leave it
     * unset.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Runs before each test, so TestServer prepares the stub server before the application
        // instance is read.
        TestServer.setUp();
        app = CainApplication.getInstance();
    }

    /**
     * Starts the app as the launcher does. This build fails the signature check, which sends it to
     * LoadErrorActivity; the test then begins behind the check, where Init.json has been read.
     */
    private MainActivity start(String account, String password) throws Exception {
        // Account and password are set before the build, so the launch logs in with them; User
        // with 0 is the guest.
        app.account = account;
        app.password = password;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Popping the LoadErrorActivity start here keeps later next calls aligned with the starts
        // each test causes.
        next(activity, LoadErrorActivity.class);
        activity.showAnnouncement = true;
        activity.announcementTitle = "公告";
        // The content holds a backslash followed by n, not a newline; the announcement test
        // expects the screen to show a real line break.
        activity.announcementContent = "欢迎使用！\\n本服务为本地测试服务器。";
        app.licenseUrl = TestServer.server().baseUrl() + "/files/license.html";
        activity.initDone = true;
        // Each poll advances one fake second. The splash is gone once the overlay view has been
        // removed from its parent.
        TestServer.waitFor("the splash to go", () -> {
            idle(1000);
            return activity.overlayView.getParent() == null;
        });
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        // Pops the oldest recorded start. If there is none, intent is null and getComponent
        // throws, which fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Binds row `position` of a list and taps its click area. */
    private static void tap(RecyclerView list, int position, int clickId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created and bound directly, outside layout, so any position can be tapped
        // whether or not it is on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        holder.itemView.findViewById(clickId).performClick();
    }

    /** A user of the test's own: other tests change the seed users' tickets and VIP. */
    private static JSONObject ownUser(int id, String account, int vip, int vTime) throws Exception {
        StubServer server = TestServer.server();
        // The shared store is locked because server threads use it too. The user is created only
        // once per store, so a second call with the same id returns the existing entry unchanged.
        // The returned object is the live entry, so later reads see what the server wrote, such as
        // the Token after login or Vip after a redeem.
        synchronized (server.store) {
            if (server.store.user(id) == null) {
                server.store.users.put(new JSONObject().put("Id", id).put("Account", account).put("Password", "pw8").put("Name", account)
                        .put("ImgUrl", "null").put("Mail", "").put("Vip", vip).put("Comment", 1).put("Barrage", 1).put("VTime", vTime)
                        .put("DownloadTicket", 3).put("RecommendTicket", 2));
            }
            return server.store.user(id);
        }
    }

    @Test
    public void launcherStartIsStoppedBySignatureCheck() {
        // Built without start, so the signature check runs as on a real launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent error = next(activity, LoadErrorActivity.class);
        assertEquals("签名验证错误！请重新下载客户端", error.getStringExtra("Reason"));
        assertTrue(activity.isFinishing());
        // once destroyed, the screen's one-second poll stops
        assertTrue(activity.pollHandler.hasCallbacks(activity.pollTask));
        controller.pause().stop().destroy();
        assertFalse(activity.pollHandler.hasCallbacks(activity.pollTask) || activity.pollHandler.hasMessages(0));
    }

    @Test
    public void startLogsInThenAnnouncesReportsRegionAndSwitchesTabs() throws Exception {
        JSONObject user = ownUser(1807, "start8", 0, 100);
        // Clearing any address left by an earlier run makes the wait below depend on this start's
        // report.
        MainApi.userAddresses.remove(1807);
        MainActivity activity = start("start8", "pw8");
        assertTrue(app.loggedIn);
        assertEquals(1807, (int) app.userId);
        assertEquals("start8", app.userName);
        assertEquals(user.getString("Token"), app.token);
        AlertDialog announcement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("公告", text(announcement.getWindow().getDecorView(), R.id.title));
        // The escaped \n in the content appears as a line break.
        assertEquals("欢迎使用！\n本服务为本地测试服务器。", text(announcement.getWindow().getDecorView(), R.id.content));
        // The wait needs both the stored report for this user and the app's territoriality. The
        // stored province is the longer 北京市, while the app's territoriality is 北京.
        TestServer.waitFor("the IP report", () -> MainApi.userAddresses.containsKey(1807) && "北京".equals(app.territoriality));
        assertEquals("北京市", MainApi.userAddresses.get(1807).getString("province"));

        // Navigation and pager stay in step both ways: the user item selects page 3, and setting
        // page 1 checks menu item 1.
        activity.bottomNavigationView.setSelectedItemId(R.id.navigation_user);
        assertEquals(3, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(1, false);
        assertTrue(activity.bottomNavigationView.getMenu().getItem(1).isChecked());
    }

    @Test
    public void newerReleaseIsDownloadedAndInstalledAfterThePermission() throws Exception {
        // publish returns the release it replaces, and the finally block publishes that one again,
        // so other tests are offered no update.
        JSONObject old = MainApi.publish(new JSONObject("{\"VersionCode\":2,\"VersionName\":\"2.0\",\"Notes\":\"修复问题\",\"Apk\":\"files/update.apk\"}"));
        try {
            MainActivity activity = start("User", "0");
            TestServer.waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "发现新版本 2.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            // Accepting the offer leads to the APK download and then the request for the
            // install-unknown-apps permission.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // every start is recorded for results too, LoadErrorActivity's first: wait for the request itself
            TestServer.waitFor("the install permission request", () -> shadowOf(activity).peekNextStartedActivityForResult() != null
                    && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(shadowOf(activity).peekNextStartedActivityForResult().intent.getAction()));
            // The request is popped here, so only the install start remains to be read after the
            // result.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
            // The APK is already on disk by the time the permission screen is requested.
            assertTrue(activity.apkFile.length() > 0);
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // The permission is granted and RESULT_OK is delivered by hand, which lets the screen
            // go on to the install step.
            activity.onActivityResult(0x01, Activity.RESULT_OK, null);
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent carries the APK MIME type and a content URI under the update
            // authority, not a file path.
            assertEquals("content://com.dortatro.cain.update/update/update.apk", install.getData().toString());
        } finally {
            MainApi.publish(old);
        }
    }

    @Test
    public void passwordWithHashAndAmpersandLogsInAndIsLoggedInAgainAtTheNextStart() throws Exception {
        // put changes the live store entry, so the server now expects a password containing # and
        // &. These characters must be encoded to survive in a query string.
        JSONObject user = ownUser(1811, "vera8", 0, 0).put("Password", "Vera#2026&x");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.accountInput.setText("vera8");
        login.passwordInput.setText("Vera#2026&x");
        login.loginButton.performClick();
        // The login screen finishes only once the login has succeeded.
        TestServer.waitFor("the login", login::isFinishing);
        String first = app.token;
        assertEquals(1811, (int) app.userId);

        // The next start uses the account and password the login saved to preferences. A token
        // different from the first shows that a new login took place.
        start(app.preferences.getString("Account", null), app.preferences.getString("Password", null));
        TestServer.waitFor("the auto-login", () -> !first.equals(app.token));
        assertEquals(user.getString("Token"), app.token);
    }

    @Test
    public void homeShowsSectionsAndFeaturedAndOpensEachScreen() throws Exception {
        MainActivity activity = start("User", "0");
        assertFalse(app.loggedIn);
        // Without a login, the name is the guest label.
        assertEquals("游客", app.userName);
        View root = activity.fragments.get(0).getView();
        RecyclerView hot = root.findViewById(R.id.gridOne);
        // Both the home data and the adapter must exist before the section counts are read.
        TestServer.waitFor("the home sections", () -> app.homeData != null && hot.getAdapter() != null);
        assertEquals(6, hot.getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) root.findViewById(R.id.recentList)).getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) root.findViewById(R.id.horizontalList)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.gridFive)).getAdapter().getItemCount());
        TestServer.waitFor("the featured card", () -> "龙城剑客".equals(text(root, R.id.week_title_text)));
        assertEquals("剑戟打斗一流，每一话都很燃！", text(root, R.id.author_text));
        // The recommender shown is the name of store user 1001.
        assertEquals(TestServer.server().store.user(1001).getString("Name"), text(root, R.id.recommend_from_text));

        tap(hot, 2, R.id.item_image_title_click);
        // Row 2 of the first grid opens resource 7; the featured card below opens resource 3.
        assertEquals(7, (int) ((ResourceBean) next(activity, ResourceInfoActivity.class).getSerializableExtra("Data")).getId());
        root.findViewById(R.id.card_layout).performClick();
        assertEquals(3, (int) ((ResourceBean) next(activity, ResourceInfoActivity.class).getSerializableExtra("Data")).getId());
        root.findViewById(R.id.to_pay).performClick();
        // As a guest, paying shows a toast and opens login, and the level row also goes to login.
        assertEquals("请先完成登录！", ShadowToast.getTextOfLatestToast());
        next(activity, LoginActivity.class);
        root.findViewById(R.id.to_level).performClick();
        next(activity, LoginActivity.class);
        root.findViewById(R.id.search).performClick();
        next(activity, SearchActivity.class);
        root.findViewById(R.id.classify).performClick();
        next(activity, ClassifyActivity.class);
    }

    @Test
    public void redeemRefusesAWrongCodeAndTakesAGoodOne() throws Exception {
        JSONObject user = ownUser(1808, "redeem8", 0, 0);
        // nanoTime makes the code unique per run, so it never matches one added by another test or
        // run against the same store.
        String code = "CODE8-" + System.nanoTime();
        MainApi.addActivationCode(code, "secret8", 30);
        MainActivity activity = start("redeem8", "pw8");
        View root = activity.fragments.get(0).getView();
        // The wrong secret goes first and must leave the account unactivated; the right secret
        // then activates it.
        for (String secret : new String[]{"wrong", "secret8"}) {
            root.findViewById(R.id.to_pay).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.id_text)).setText(code);
            ((EditText) dialog.findViewById(R.id.key_text)).setText(secret);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String expected = secret.equals("wrong") ? "兑换码或密钥错误" : "兑换成功";
            TestServer.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(!secret.equals("wrong"), app.isActivated);
        }
        // Vip holds the expiry in epoch seconds. A 30-day code must put it more than 29 days
        // (2,505,600 s) past now, which leaves a day for timing.
        assertTrue(user.getLong("Vip") > System.currentTimeMillis() / 1000 + 29 * 86400L);
    }

    @Test
    public void userTabRedeemShowsTheNewExpiry() throws Exception {
        JSONObject user = ownUser(1810, "vip8", 0, 0);
        String code = "CODE8U-" + System.nanoTime();
        MainApi.addActivationCode(code, "secret8", 30);
        MainActivity activity = start("vip8", "pw8");
        View root = activity.fragments.get(3).getView();
        root.findViewById(R.id.Layout_Redeem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.Edit_AccessKey)).setText(code);
        ((EditText) dialog.findViewById(R.id.Edit_SecretKey)).setText("secret8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor("兑换成功", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        // 1.5 fake seconds let the user tab refresh its header after the redeem.
        idle(1500);
        // The Vip seconds times 1000 give the Date to format, and the label must match this local
        // yyyy-MM-dd HH:mm form.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(user.getLong("Vip") * 1000));
        assertEquals("VIP用户 " + expiry + " 到期", text(root, R.id.Text_VipStatus));
    }

    @Test
    public void scheduleHighlightsTodayAndOpensTheTappedResource() throws Exception {
        MainActivity activity = start("User", "0");
        SchedulingFragment schedule = (SchedulingFragment) activity.fragments.get(1);
        TestServer.waitFor("the schedule", () -> schedule.pager.getAdapter() != null);
        idle(200);
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Maps Calendar's Sunday-first numbering to Monday 1 through Sunday 7. Wednesday is 4,
        // which gives 3, so pager item 2 and label index 2 show 今.
        int today = dow == Calendar.SUNDAY ? 7 : dow - 1;
        assertEquals(7, schedule.pager.getAdapter().getCount());
        assertEquals(today - 1, schedule.pager.getCurrentItem());
        TextView[] labels = {schedule.dayOneLabel, schedule.dayTwoLabel, schedule.dayThreeLabel, schedule.dayFourLabel,
                schedule.dayFiveLabel, schedule.daySixLabel, schedule.daySevenLabel};
        assertEquals("今", labels[today - 1].getText().toString());

        schedule.dayOneTab.performClick();
        assertEquals(0, schedule.pager.getCurrentItem());
        // instantiateItem returns Monday's page view, so its list can be tapped without scrolling.
        View monday = (View) schedule.adapter.instantiateItem(schedule.pager, 0);
        tap((RecyclerView) monday.findViewById(R.id.homeList), 1, R.id.item_image_title_click);
        assertEquals(8, (int) ((ResourceBean) next(activity, ResourceInfoActivity.class).getSerializableExtra("Data")).getId());

        // The callback is built by hand to feed in a network failure. Its toast is posted, so
        // idle(0) runs it before the check.
        new ScheduleCallback(schedule, today).onFailure(null, new IOException("offline"));
        idle(0);
        assertEquals("获取排期表失败", ShadowToast.getTextOfLatestToast());

        // a failure or reply that comes after the user has left finds no screen and is dropped
        controller.pause().stop().destroy();
        // After destroy, both a failure and a valid empty reply must pass without throwing;
        // nothing else is asserted.
        new ScheduleCallback(schedule, today).onFailure(null, new IOException("offline"));
        new ScheduleCallback(schedule, today).onResponse(null, new Response.Builder()
                .request(new Request.Builder().url(TestServer.server().baseUrl()).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), "{\"rootData\":[]}")).build());
    }

    @Test
    public void aiTabSearchesAPictureAndShowsTheScenes() throws Exception {
        MainActivity activity = start("User", "0");
        // The pick button asks for content through a result request.
        activity.fragments.get(2).getView().findViewById(R.id.ai_pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick was also recorded as a plain start. Popping it leaves the plain queue clear for
        // the result screen's start, which is awaited below.
        shadowOf(activity).getNextStartedActivity();
        File picture = File.createTempFile("scene", ".png");
        // The stub's own frame image is copied to a temp file and returned as the picked file URI.
        Files.copy(new File(StubServer.defaultDataDir(), "files/frames/frame4.png").toPath(), picture.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestServer.waitFor("the result screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = next(activity, AiSearchResultActivity.class);

        // The result screen is built from the intent the AI tab sent, so it lists that search's
        // matches.
        AiSearchResultActivity result = Robolectric.buildActivity(AiSearchResultActivity.class, shown).setup().get();
        ListView list = result.findViewById(R.id.results_listview);
        // Row 0 is the best match; its title, episode, time span and similarity come from the
        // stub's reply.
        View best = list.getAdapter().getView(0, null, list);
        assertEquals("龙城剑客", text(best, R.id.result_native_title));
        assertEquals("第2集", text(best, R.id.result_episode));
        assertEquals("10:00 - 10:03", text(best, R.id.result_time));
        assertEquals("100%", text(best, R.id.result_similarity));
        list.performItemClick(best, 0, 0);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button copies the title to the clipboard; idle(0) lets the click handler
        // run before the clipboard is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("龙城剑客", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list.performItemClick(best, 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // On the second dialog, the positive button opens BigPictureActivity with the matched
        // frame's image URL.
        assertEquals(TestServer.server().store.url("files/frames/frame4.png"), next(result, BigPictureActivity.class).getStringExtra("ImageUrl"));
    }

    @Test
    public void userTabShowsAccountCountsHistoryRowsAndLogsOut() throws Exception {
        // A ReadHistory row for resource 2 gives the history list its one entry.
        app.dbHelper.getWritableDatabase().execSQL("insert into ReadHistory(Name,Alias,Author,ImgUrl,Description,Category,Year,Area,Id) values(?,?,?,?,?,?,?,?,?)",
                new String[]{"夏日物语", "Summer Tale", "白石", "", "海边小镇的一个夏天。", "日常 恋爱", "2024", "日本", "2"});
        // This user has Vip 1, which the header shows as the permanent VIP label asserted below.
        ownUser(1809, "user8", 1, 40000);
        // one comment with one reply and one danmaku of this user, on a resource that no other test reads
        synchronized (ResourceApi.of(TestServer.server())) {
            // Both stores are locked while adding, since server threads read them.
            ResourceApi.of(TestServer.server()).comments.put(new JSONObject("{\"Id\":1809,\"ResourceId\":7,\"UserId\":1809,\"Content\":\"好看\","
                    + "\"Time\":\"2024-05-02 20:15\",\"Territoriality\":\"北京\",\"Heat\":0,\"LikedBy\":[],\"Replies\":[{\"UserId\":1809,"
                    + "\"Type\":0,\"Addition\":\"\",\"Content\":\"同感\",\"Time\":\"2024-05-02 21:00\",\"Territoriality\":\"北京\"}]}"));
        }
        synchronized (TestServer.server().store.barrages) {
            TestServer.server().store.barrages.put(new JSONObject("{\"BelongId\":7,\"BelongEpisode\":1,\"UserId\":1809,"
                    + "\"BarrageContent\":\"好燃\",\"BarrageType\":1,\"BarrageColor\":\"#FFFFFF\",\"BarrageTime\":500}"));
        }
        MainActivity activity = start("user8", "pw8");
        View root = activity.fragments.get(3).getView();
        idle(1500);
        assertEquals("UID 1809", text(root, R.id.Text_UID));
        assertEquals("user8", text(root, R.id.Text_Login));
        assertEquals("VIP用户 永久", text(root, R.id.Text_VipStatus));
        // The counts load later than the header, so 3 more seconds pass before the wait. The
        // tickets come from ownUser (3 and 2), the comment count covers the comment and its reply
        // (2), and the barrage count covers the one added (1).
        idle(3000);
        TestServer.waitFor("the counts", () -> "3".equals(text(root, R.id.Text_DownloadTicket)));
        assertEquals("2", text(root, R.id.Text_RecommendTicket));
        assertEquals("2", text(root, R.id.Text_CommentCount));
        assertEquals("1", text(root, R.id.Text_BarrageCount));

        RecyclerView history = root.findViewById(R.id.Recycler_History);
        assertEquals(1, history.getAdapter().getItemCount());
        // The history row opens resource 2, the one inserted above.
        tap(history, 0, R.id.item_image_list_click);
        assertEquals(2, (int) ((ResourceBean) next(activity, ResourceInfoActivity.class).getSerializableExtra("Data")).getId());
        int[] rows = {R.id.Layout_History, R.id.Layout_Love, R.id.Layout_Level, R.id.Layout_Report, R.id.Layout_EditProfile, R.id.Layout_License};
        Class<?>[] screens = {UserHistoryActivity.class, UserLoveActivity.class, LevelActivity.class, ReportActivity.class, UserEditActivity.class, WebActivity.class};
        // Each row must start its screen in this order, and the license row passes the licenseUrl
        // set by start.
        for (int i = 0; i < rows.length; i++) {
            root.findViewById(rows[i]).performClick();
            Intent intent = next(activity, screens[i]);
            if (screens[i] == WebActivity.class) assertEquals(app.licenseUrl, intent.getStringExtra("Url"));
        }
        root.findViewById(R.id.Layout_Support).performClick();
        // Confirming the support dialog leads to the VIP screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        next(activity, VipActivity.class);
        root.findViewById(R.id.Layout_ClearCache).performClick();
        // Clear cache first asks for confirmation, with a message that gives the total and starts
        // with 共.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("共"));

        root.findViewById(R.id.Text_Name).performClick();
        // Confirming the name dialog hides the history section.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(View.GONE, root.findViewById(R.id.Layout_History).getVisibility());

        root.findViewById(R.id.Layout_Logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(app.loggedIn);
        // Logout restores the guest: user id 10, with the guest account and password saved back to
        // preferences.
        assertEquals(10, (int) app.userId);
        assertEquals("User", app.preferences.getString("Account", null));
        assertEquals("0", app.preferences.getString("Password", null));
        idle(1500);
        // After 1.5 s the header shows the login prompt again.
        assertEquals("登录/注册", text(root, R.id.Text_Login));

        // leaving the screen ends the header's redraw loop
        controller.pause().stop().destroy();
        ((TextView) root.findViewById(R.id.Text_Login)).setText("");
        // The header was blanked after destroy. If the redraw loop still ran, these 3 seconds
        // would write the login text back.
        idle(3000);
        assertEquals("", text(root, R.id.Text_Login));
    }
}
