/*
 * Robolectric tests for ResourceInfoActivity, covering its tab layout, header, read history, cover
 * viewer, and the anime and comic tabs' play, read, download, favourite, recommend and urge
 * actions. All tests run against the stub server behind TestServer. The static helpers are shared
 * with ResourceCommentTest. bean builds the launch extra from the server store, start and open
 * launch the screen and wait until its tabs are built, and login writes a seed user's session into
 * CainApplication. row returns a tab list row's title view, and confirm presses the positive
 * button of the latest dialog. Actions are checked through captured intents, toasts, the local
 * database or the server store.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import com.dortatro.cain.activity.BigPictureActivity;
import com.dortatro.cain.activity.DownloadActivity;
import com.dortatro.cain.activity.resource.ResourceAnimeActivity;
import com.dortatro.cain.activity.resource.ResourceComicActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.fragment.ResourceCommentFragment;
import com.dortatro.cain.fragment.ResourceIntroductionFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sjm.sjmsdk.ad.SjmRewardVideoAd;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.comic.model.ResourceBean;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceInfoTest {

    private CainApplication app;

    @Before
    public void setUp() {
        TestServer.setUp();
        app = CainApplication.getInstance();
    }

    /** A ResourceBean as the list screens build it from the server's list item. */
    static ResourceBean bean(int id) throws Exception {
        // Built from the store's list-item JSON, the same fields a list screen has. Status is set
        // separately because the constructor takes no status.
        JSONObject r = TestServer.server().store.resourceItem(TestServer.server().store.resource(id));
        ResourceBean bean = new ResourceBean(r.getString("Name"), r.getString("Alias"), r.getString("Author"), r.getString("ImgUrl"),
                r.getString("Desc"), r.getString("Category"), r.getInt("Popularity"), r.getInt("Year"), r.getString("Area"), id);
        bean.setStatus(r.getInt("Status"));
        return bean;
    }

    /**
     * Returns just the activity; use start when the test must drive the lifecycle itself.
     */
    static ResourceInfoActivity open(int id) throws Exception {
        return start(id).get();
    }

    static ActivityController<ResourceInfoActivity> start(int id) throws Exception {
        Intent intent = new Intent(CainApplication.getInstance(), ResourceInfoActivity.class).putExtra("Data", bean(id));
        final ActivityController<ResourceInfoActivity> controller = Robolectric.buildActivity(ResourceInfoActivity.class, intent).setup();
        // progressLayout turning GONE is the signal that the tabs have been built.
        TestServer.waitFor("tabs", () -> controller.get().progressLayout.getVisibility() == View.GONE);
        return controller;
    }

    @Test
    public void openResourceBuildsTabsIntroductionAndHistory() throws Exception {
        final ResourceInfoActivity activity = open(2);
        TabLayout tabs = activity.tabLayout;
        // The comment count arrives after the tabs, so the test waits on the label before counting
        // tabs. Resource 2 gets introduction, anime, comic and comment tabs.
        TestServer.waitFor("comment count", () -> "  评论(1)  ".equals(String.valueOf(tabs.getTabAt(3).getText())));
        assertEquals(4, tabs.getTabCount());
        assertEquals("  番剧  ", tabs.getTabAt(1).getText());
        assertEquals("  漫画  ", tabs.getTabAt(2).getText());
        ViewPager pager = activity.viewPager;
        // Selecting a tab moves the pager, and moving the pager selects the tab, so the two stay
        // in step both ways.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(3, tabs.getSelectedTabPosition());

        assertEquals("连载中", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("7600", ((TextView) activity.findViewById(R.id.tvPopularity)).getText().toString());
        // The description is shown with four leading tab characters.
        assertEquals("\t\t\t\t海边小镇的一个夏天。", ((TextView) activity.findViewById(R.id.tvDesc)).getText().toString());

        // Opening a resource writes a ReadHistory row keyed by its Id; the cursor is closed so the
        // database is not left with an open cursor.
        Cursor cursor = app.dbHelper.getReadableDatabase().rawQuery("select Name from ReadHistory where Id = ?", new String[]{"2"});
        assertTrue(cursor.moveToNext());
        assertEquals("夏日物语", cursor.getString(0));
        cursor.close();

        // Tapping the cover opens the full-size viewer with the bean's own image URL.
        activity.coverImage.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigPictureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(bean(2).getImgUrl(), started.getStringExtra("ImageUrl"));
    }

    @Test
    public void introductionRemovedBeforeItsCoverArrivesIsLeftAlone() throws Exception {
        // a slow cover: the header and the introduction each ask for it, and the server answers
        // only once the introduction has been removed
        CountDownLatch removed = new CountDownLatch(1);
        // asked counts requests that arrive, and answered counts replies sent. The handler blocks
        // each request on the latch for up to 20 seconds.
        AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();
        byte[] png = Files.readAllBytes(new File(StubServer.defaultDataDir(), "files/cover2.png").toPath());
        TestServer.server().on("/SlowCover", request -> {
            asked.incrementAndGet();
            removed.await(20, TimeUnit.SECONDS);
            answered.incrementAndGet();
            return new StubServer.Reply(200, "image/png", png);
        });
        ResourceBean b = bean(2);
        // The nanoTime query gives each run a URL that has not been requested before, so both
        // views must go to the handler.
        ResourceBean slow = new ResourceBean(b.getName(), b.getAlias(), b.getAuthor(), TestServer.server().baseUrl() + "/SlowCover?" + System.nanoTime(),
                b.getDescription(), b.getCategory(), b.popularity, b.getYear(), b.getArea(), 2);
        Intent intent = new Intent(app, ResourceInfoActivity.class).putExtra("Data", slow);
        ResourceInfoActivity activity = Robolectric.buildActivity(ResourceInfoActivity.class, intent).setup().get();
        // Two requests, one from the header and one from the introduction, must be held before the
        // fragment is removed.
        TestServer.waitFor("both cover requests", () -> asked.get() == 2);
        ResourceIntroductionFragment intro = (ResourceIntroductionFragment) activity.fragments.get(0);
        // commitNow removes the fragment synchronously, so it is gone before the latch releases
        // the replies.
        activity.getSupportFragmentManager().beginTransaction().remove(intro).commitNow();
        removed.countDown();
        TestServer.waitFor("both covers sent", () -> answered.get() == 2);
        // Nothing marks that a late image callback has been skipped, so the main looper is idled
        // for two seconds in 20 ms steps to let any pending callback run.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Passes only if the removed introduction never received the rounded cover.
        assertFalse(intro.coverImage.getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void leavingTheScreenStopsTheTabsOneSecondLoops() throws Exception {
        // Uses start rather than open so the controller can pause, stop and destroy the screen.
        ActivityController<ResourceInfoActivity> controller = start(2);
        ResourceInfoActivity activity = controller.get();
        ResourceCommentFragment comments = ResourceCommentTest.comments(activity);
        ImageView animeIcon = activity.findViewById(R.id.resource_anime_favorite_icon);
        ImageView comicIcon = activity.findViewById(R.id.收藏图标);
        // After destruction, the test clears both icons and enables send. Three idle seconds would
        // let any surviving one-second loop reset them, so unchanged values show the loops have
        // stopped.
        controller.pause().stop().destroy();
        animeIcon.setImageDrawable(null);
        comicIcon.setImageDrawable(null);
        comments.sendButton.setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(animeIcon.getDrawable());
        assertNull(comicIcon.getDrawable());
        assertTrue(comments.sendButton.isEnabled());
    }

    /** Logs a seed user in the way the login screen leaves the app (a fresh server token). */
    static void login(int userId) throws Exception {
        CainApplication app = CainApplication.getInstance();
        JSONObject user = TestServer.server().store.user(userId);
        app.loggedIn = true;
        app.userId = userId;
        app.userName = user.getString("Name");
        app.mail = user.getString("Mail");
        app.token = TestServer.server().store.newToken(user);
        app.canComment = user.getInt("Comment") == 1;
        app.experience = user.getInt("VTime");
    }

    /** The title view of row i of a tab's list, once the list has laid it out. */
    static TextView row(RecyclerView list, int i) throws Exception {
        // Unlike ResourceCommentTest.row, this does not scroll; it waits for the adapter and the
        // holder, and returns the title TextView rather than the whole row.
        TestServer.waitFor("row " + i, () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_tab_selectable_title);
    }

    /**
     * Acts on the latest dialog only, so call it right after the action that shows the dialog.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void animeTabPlaysDownloadsRecommendsAndUrges() throws Exception {
        login(1001);
        // The ticket count is read before the recommendation, so the test can check it drops by
        // one.
        int tickets = TestServer.server().store.user(1001).getInt("RecommendTicket");
        ResourceInfoActivity activity = open(1);
        assertEquals(3, activity.tabLayout.getTabCount());
        RecyclerView list = activity.findViewById(R.id.resource_anime_recyclerview);
        // Tapping row 2 starts the player with resource 1's bean and fills app.contentList with
        // its three episodes.
        row(list, 2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceAnimeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, (int) ((ResourceBean) play.getSerializableExtra("ResourceBean")).getId());
        assertEquals(3, app.contentList.size());

        // contentList is nulled so the download tap alone must refill it.
        app.contentList = null;
        activity.findViewById(R.id.resource_anime_download).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // Type 0 marks an anime download; the comic tab sends 1.
        assertEquals(0, download.getIntExtra("Type", -1));
        assertEquals(3, app.contentList.size());

        activity.findViewById(R.id.resource_anime_recommend).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("好看 推荐");
        confirm();
        TestServer.waitFor("recommend", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("推荐成功"));
        assertEquals(tickets - 1, TestServer.server().store.user(1001).getInt("RecommendTicket"));

        int downloadTickets = TestServer.server().store.user(1001).getInt("DownloadTicket");
        // The ad switch is static state, so finally resets it and it cannot leak into later tests.
        SjmRewardVideoAd.setAdAvailableForTest(true);
        try {
            activity.findViewById(R.id.resource_anime_urge).performClick();
            confirm();
            // The server keys urges as "<id>/Anime" or "<id>/Comic".
            TestServer.waitFor("urge", () -> server.ResourceApi.of(TestServer.server()).urges.containsKey("1/Anime"));
            // Watching the ad rewards one download ticket.
            TestServer.waitFor("reward", () -> TestServer.server().store.user(1001).getInt("DownloadTicket") == downloadTickets + 1);
        } finally {
            SjmRewardVideoAd.setAdAvailableForTest(false);
        }
    }

    @Test
    public void animeTabGatesDownloadAndRecommendByLevelAndCoupons() throws Exception {
        login(1002);
        ResourceInfoActivity activity = open(5);
        activity.findViewById(R.id.resource_anime_download).performClick();
        // User 1002's level blocks downloads before any screen starts.
        assertEquals("Lv3开放下载功能", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.resource_anime_recommend).performClick();
        confirm();
        TestServer.waitFor("no coupon", () -> "推荐券不足".equals(ShadowToast.getTextOfLatestToast()));
        // With no coupon the recommendation fails on the server, and no activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void comicTabHighlightsLastChapterAndOpensReader() throws Exception {
        // Seeds a last-read Episode 2 for resource 8 before the screen opens; the chapter list
        // highlights row 1 in #419DF8.
        app.dbHelper.getWritableDatabase().execSQL("insert into LastComicReadHistory(Id,Episode) values(?,?)", new String[]{"8", "2"});
        String favourite = TestServer.server().baseUrl() + "/UserLove?type=query-single&resourceId=8&id=1001&name=Alice";
        // Marks resource 8 as a favourite on the server through the add form of the query URL, so
        // the icon must load as favourite.
        AccountUserTest.get(favourite.replace("query-single", "add"));
        login(1001);
        ResourceInfoActivity activity = open(8);
        assertEquals("  漫画  ", activity.tabLayout.getTabAt(1).getText());
        ImageView icon = activity.findViewById(R.id.收藏图标);
        TestServer.waitFor("favourite state", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite);
        RecyclerView list = activity.findViewById(R.id.章节列表);
        assertEquals(Color.parseColor("#419DF8"), row(list, 1).getCurrentTextColor());
        // Tapping row 0 passes Position 0 and the whole three-chapter list to the reader.
        row(list, 0).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceComicActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(0, read.getIntExtra("Position", -1));
        assertEquals(3, ((List<?>) read.getSerializableExtra("ChapterList")).size());

        activity.findViewById(R.id.收藏按钮).performClick();
        // The button is disabled while the request runs, so it becoming enabled again marks
        // completion. The server query then reports "false", and after the second tap "true".
        TestServer.waitFor("unfavourite", () -> activity.findViewById(R.id.收藏按钮).isEnabled());
        assertEquals("false", new JSONObject(AccountUserTest.get(favourite)).getString("msg"));
        activity.findViewById(R.id.收藏按钮).performClick();
        TestServer.waitFor("favourite", () -> activity.findViewById(R.id.收藏按钮).isEnabled());
        assertEquals("true", new JSONObject(AccountUserTest.get(favourite)).getString("msg"));

        activity.findViewById(R.id.下载布局).performClick();
        // The comic tab's download sends Type 1 and fills contentList with three chapters.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("Type", -1));
        assertEquals(3, app.contentList.size());

        SjmRewardVideoAd.setAdAvailableForTest(true);
        try {
            activity.findViewById(R.id.催更按钮).performClick();
            confirm();
            TestServer.waitFor("urge", () -> server.ResourceApi.of(TestServer.server()).urges.containsKey("8/Comic"));
        } finally {
            SjmRewardVideoAd.setAdAvailableForTest(false);
        }
    }
}
