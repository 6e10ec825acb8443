/*
 * Drives the episode player ResourceAnimeActivity, and also VideoActivity, under Robolectric
 * against a stub server that supplies the resource, its danmaku, recommendations, user records and
 * the video file. Each test builds the launch intent the way the episode list does and may mark a
 * user as logged in on the application. It then steps the main looper and polls with
 * TestServer.waitFor for results that come back from the server. Player timing comes from a
 * ShadowMediaPlayer profile that setUp registers for the video's address, so durations, countdowns
 * and toasts all follow from its 8000 ms length.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dortatro.cain.activity.DownloadActivity;
import com.dortatro.cain.activity.VideoActivity;
import com.dortatro.cain.activity.resource.ResourceAnimeActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.activity.user.ReportActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.comic.model.ResourceBean;
import app.comic.model.ResourceContent;
import app.comic.model.TextOptions;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnimePlayerTest {

    private CainApplication app;
    private StubServer server;
    /**
     * Address the stub store serves the video at; play() waits until the player's data source
     * equals it, and the media profile below is registered under this exact address.
     */
    private String videoUrl;

    @Before
    public void setUp() {
        server = TestServer.setUp();
        app = CainApplication.getInstance();
        videoUrl = server.store.url("files/video.mp4");
        // The platform player gets the stream's length after a second and reports the first frame when it plays.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, 1000);
        // The event fires 100 ms into playback, so counted from setting the stream the first frame
        // comes at about 1000 + 100 = 1100 ms; play() idles 1200 ms to pass it.
        info.scheduleInfoAtOffset(100, 3, 0);
        // Keyed by the data source, so only a player given exactly videoUrl plays with this 8000
        // ms profile.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), info);
    }

    /**
     * Writes the session straight onto the application, where the player's login, level and
     * barrage checks find it; tests later raise app.experience alone to cross a level gate without
     * logging in again.
     */
    private void login(int id, String name, int exp, boolean barrage) {
        app.loggedIn = true;
        app.userId = id;
        app.userName = name;
        app.experience = exp;
        app.canSendBarrage = barrage;
    }

    /** What ResourceAnimeFragment hands the player when an episode of resource 1 is tapped. */
    private Intent episodeIntent(int episode) throws Exception {
        // Resource 1 holds three episodes, which the next-episode and download tests rely on.
        JSONObject r = server.store.resource(1);
        ResourceBean bean = new ResourceBean(r.getString("Name"), r.getString("Alias"), r.getString("Author"), r.getString("ImgUrl"),
                r.getString("Description"), r.getString("Category"), r.getInt("Popularity"), r.getInt("Year"), r.getString("Area"), 1);
        List<ResourceContent> list = new ArrayList<>();
        JSONArray episodes = r.getJSONArray("Episodes");
        for (int i = 0; i < episodes.length(); i++) {
            // One ResourceContent per JSON episode in array order, so the list index is the
            // episode number minus one, e.g. episode 3 is list.get(2).
            list.add(new ResourceContent(episodes.getJSONObject(i).getString("Name"), episodes.getJSONObject(i).getInt("Episode"), null, 1, bean.getName(), 1));
        }
        // The whole episode list also goes onto the application; the download test expects it
        // still to hold all three after DownloadActivity is started.
        app.contentList = list;
        return new Intent(app, ResourceAnimeActivity.class).putExtra("ResourceBean", bean).putExtra("ResourceContentBean", list.get(episode - 1));
    }

    /** Opens the episode and waits until its danmaku are loaded and the video is playing. */
    private ResourceAnimeActivity play(int episode, int barrages) throws Exception {
        ResourceAnimeActivity a = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(episode)).setup().get();
        // The count must equal exactly what the server holds for the episode (3 for episode 1, 1
        // for episode 2 before anything is sent), or the condition never matches.
        TestServer.waitFor("danmaku", () -> a.barrageList.size() == barrages);
        TestServer.waitFor("stream", () -> videoUrl.equals(a.mediaPlayer.getDataSource()));
        // Passes the 1000 ms preparation delay and the first-frame event at about 1100 ms, so
        // isPlayerReady can become true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TestServer.waitFor("playing", () -> a.mediaPlayer.isPlaying() && a.isPlayerReady);
        return a;
    }

    private static List<String> texts(List<BaseDanmaku> danmakus) {
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a null text into "null" instead of throwing; callers compare the
        // joined list by its toString form.
        for (BaseDanmaku d : danmakus) texts.add(String.valueOf(d.text));
        return texts;
    }

    @Test
    public void playsTheEpisodeWithItsDanmaku() throws Exception {
        ResourceAnimeActivity a = play(1, 3);
        assertEquals("第1话", a.episodeText.getText().toString());
        // The duration comes from the 8000 ms media profile, not from the file.
        assertEquals(8000, a.duration);
        // Both layers are moved to 2100 ms so the visible sets are what is on screen at that
        // moment; index 1 below relies on the collection's order.
        a.danmakuView.seekTo(2100L);
        a.danmakuViewSecondary.seekTo(2100L);
        assertEquals("[开头好燃, 前方高能]", texts(a.danmakuView.getCurrentVisibleDanmakus().getCollection()).toString());
        BaseDanmaku top = a.danmakuView.getCurrentVisibleDanmakus().getCollection().get(1);
        assertEquals(BaseDanmaku.TYPE_FIX_TOP, top.getType());
        assertEquals(0xFFFF3131, top.textColor);
        // #687FFF goes to the second layer, drawn by VipDanmakuStyleSpanned.
        assertEquals("[蓝色弹幕]", texts(a.danmakuViewSecondary.getCurrentVisibleDanmakus().getCollection()).toString());
        // Draws both layers onto a 320 × 200 off-screen bitmap; there is no assertion, so the
        // check is that rendering, including the second layer's style, completes without an
        // exception.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
        a.danmakuView.draw(canvas);
        a.danmakuViewSecondary.draw(canvas);
        // Recommendations load apart from the episode, hence a poll until the adapter exists and
        // holds six items.
        TestServer.waitFor("recommendations", () -> a.resourceRecycler.getAdapter() != null && a.resourceRecycler.getAdapter().getItemCount() == 6);
        // Opening an episode writes a reading-history row keyed by resource id; the Episode column
        // is read as a string, so episode 1 compares as "1".
        Cursor c = app.dbHelper.getReadableDatabase().rawQuery("select Episode from LastReadHistory where Id = ?", new String[]{"1"});
        assertTrue(c.moveToNext());
        assertEquals("1", c.getString(0));
        c.close();
    }

    @Test
    public void switchesEpisodesFromTheStripAndTheNextButton() throws Exception {
        ResourceAnimeActivity a = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(3)).setup().get();
        // A short idle lets the episode strip lay out so child 0 exists; the strip starts at
        // episode 1 although episode 3 is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.episodeRecycler.getChildAt(0).findViewById(R.id.item_tab_title).performClick();
        // getNextStartedActivity pops the recorded intent, so every later call only sees
        // activities started after it.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(1, ((ResourceContent) next.getSerializableExtra("ResourceContentBean")).getEpisode().intValue());
        // Picking an episode from the strip replaces this player instead of stacking a second one.
        assertTrue(a.isFinishing());

        ResourceAnimeActivity last = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(3)).setup().get();
        last.videoController.view_video_surface_controller_normal_image_next_episode.performClick();
        // Episode 3 is the last of the three, so the next button only shows a toast.
        assertEquals("没有最新的一集了~", ShadowToast.getTextOfLatestToast());
        // Each player is a fresh activity from a fresh intent, and episodeIntent resets
        // app.contentList each time.
        ResourceAnimeActivity second = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(2)).setup().get();
        second.videoController.view_video_surface_controller_normal_image_next_episode.performClick();
        next = shadowOf(second).getNextStartedActivity();
        assertEquals(3, ((ResourceContent) next.getSerializableExtra("ResourceContentBean")).getEpisode().intValue());
    }

    private void send(ResourceAnimeActivity a, String text) {
        // Text goes into the controller's own field and the send button is clicked, the same path
        // a user takes, so every level gate is checked.
        a.videoController.view_video_surface_controller_normal_edit_text_barrage.setText(text);
        a.videoController.view_video_surface_controller_image_danmaku_send.performClick();
    }

    @Test
    public void sendsDanmakuWithinTheLevelGates() throws Exception {
        login(1002, "Bob", 100, true);
        ResourceAnimeActivity a = play(2, 1);
        // At 100 experience even a plain danmaku is refused with the level-2 toast.
        send(a, "一级");
        assertEquals("Lv2解锁弹幕", ShadowToast.getTextOfLatestToast());

        app.experience = 300;
        // Opens the style panel so its top, bottom and colour buttons can be clicked; with 300
        // experience the plain-send gate is passed but the level-4 gates for top position and
        // colour are not.
        a.videoController.view_video_surface_controller_normal_danmaku_edit.performClick();
        a.danmakuEditController.view_video_surface_controller_danmaku_edit_image_view_top.performClick();
        assertEquals("Lv4解锁顶部弹幕~", ShadowToast.getTextOfLatestToast());
        a.danmakuEditController.view_video_surface_controller_danmaku_edit_color_2.performClick();
        assertEquals("Lv4解锁彩色弹幕", ShadowToast.getTextOfLatestToast());
        send(a, "二级弹幕");
        // Polled because the send completes only when the server answers; no earlier toast said
        // success, so the first match belongs to this send.
        TestServer.waitFor("sent", () -> "发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // 3600 experience clears level 4 but not level 5, so top and red are accepted while bottom
        // is refused.
        app.experience = 3600;
        a.danmakuEditController.view_video_surface_controller_danmaku_edit_image_view_bottom.performClick();
        assertEquals("Lv5解锁底部弹幕~", ShadowToast.getTextOfLatestToast());
        a.danmakuEditController.view_video_surface_controller_danmaku_edit_image_view_top.performClick();
        a.danmakuEditController.view_video_surface_controller_danmaku_edit_color_2.performClick();
        // Clears the earlier success toast so the next wait can only match the answer to this
        // send.
        ShadowToast.reset();
        send(a, "红色顶部");
        TestServer.waitFor("sent", () -> "发送成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Moves the primary layer to the playback position so the danmaku just added is among the
        // visible ones; it is the last of them and has a non-zero border colour.
        a.danmakuView.seekTo(a.mediaPlayer.getCurrentPosition());
        List<BaseDanmaku> shown = a.danmakuView.getCurrentVisibleDanmakus().getCollection();
        BaseDanmaku own = shown.get(shown.size() - 1);
        assertEquals("红色顶部", String.valueOf(own.text));
        assertEquals(BaseDanmaku.TYPE_FIX_TOP, own.getType());
        assertTrue(own.borderColor != 0);

        // Whoever opens the episode next gets both danmaku from the server, with their style.
        ResourceAnimeActivity again = play(2, 3);
        TextOptions red = null;
        // If the text appeared twice the last match wins; user id, style value, red and bold are
        // what the server stored for this send.
        for (TextOptions t : again.barrageList) if (t.getText().equals("红色顶部")) red = t;
        assertEquals(1002, red.getUserId());
        assertEquals(5, red.getStyle());
        assertEquals(0xFFFF3131, red.getColor());
        assertTrue(red.isBold());
    }

    @Test
    public void bannedUserCannotSendDanmaku() throws Exception {
        // 5000 experience clears every level gate, so only the barrage permission, set to false,
        // can block sending.
        login(1003, "Carol", 5000, false);
        ResourceAnimeActivity a = play(1, 3);
        assertFalse(a.videoController.view_video_surface_controller_normal_edit_text_barrage.isEnabled());
        // Calling sendBarrage directly skips the disabled field and still ends in the ban toast,
        // so the check is in the send path itself.
        a.sendBarrage("#FFFFFF", "禁言中");
        assertEquals("当前账号已被禁止发送弹幕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchTimeIsRecordedOnStop() throws Exception {
        login(1002, "Bob", 100, true);
        // Only setup(), not play(): this test measures the watch clock, not playback.
        org.robolectric.android.controller.ActivityController<ResourceAnimeActivity> c =
                Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(1)).setup();
        // 61 seconds of main-looper time let the watch clock run; the count is read back instead
        // of assumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        int watched = c.get().watchSeconds;
        assertTrue(watched > 0);
        int before;
        // Holds the store's monitor while reading the user's record; the polling below does the
        // same.
        synchronized (server.store) {
            before = server.store.user(1002).getInt("VTime");
        }
        // Pausing and stopping is what uploads the watched seconds, and they must be added exactly
        // once, e.g. a stored 40 with 61 watched must become 101.
        c.pause().stop();
        TestServer.waitFor("watch time", () -> {
            synchronized (server.store) {
                return server.store.user(1002).getInt("VTime") == before + watched;
            }
        });

        // once closed, the clock and the progress loop stop
        c.destroy();
        // Snapshot after destroy; another 61 seconds must leave it unchanged and leave no message
        // with what 0 queued on progressHandler.
        int counted = c.get().watchSeconds;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(counted, c.get().watchSeconds);
        assertFalse(c.get().progressHandler.hasMessages(0));
    }

    @Test
    public void controllerClockStopsWhenThePlayerCloses() throws Exception {
        org.robolectric.android.controller.ActivityController<ResourceAnimeActivity> c =
                Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(1)).setup();
        // Keeps the view itself, which stays readable after the activity is destroyed.
        TextView clock = c.get().videoController.view_video_surface_controller_normal_text_time;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the controller has written the playback time at least once.
        assertFalse(clock.getText().toString().isEmpty());
        c.pause().stop().destroy();
        // Blanking the text makes any later tick visible: if the clock still ran, two idle seconds
        // would write a time back.
        clock.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void settingsAreSavedAndFullScreenComesAndGoes() throws Exception {
        ResourceAnimeActivity a = play(1, 3);
        // Full screen requests landscape; leaving it requests portrait again.
        a.videoController.view_video_surface_controller_normal_image_full_screen.performClick();
        assertTrue(a.isFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The system's back in full screen only leaves full screen.
        a.onBackPressed();
        assertFalse(a.isFullScreen);
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a.videoController.view_video_surface_controller_normal_image_full_screen.performClick();
        assertTrue(a.isFullScreen);
        a.videoController.view_video_surface_controller_image_settings.performClick();
        assertEquals(View.VISIBLE, a.settingsController.getVisibility());
        // Position 6 of the playback-speed list and position 4 of the danmaku-speed list are
        // expected to mean 2.0, and progress 40 on the alpha bar alpha 0.4.
        a.settingsController.normalViewAdapter.listener.onClick(6);
        a.settingsController.danmakuSpeedViewAdapter.listener.onClick(4);
        a.settingsController.view_video_controller_settings_seek_bar_danmaku_alpha.setProgress(40);
        // The playback speed is saved in the application's preferences under this key, where the
        // next player finds it.
        assertEquals(2.0f, app.preferences.getFloat("IJK_PLAYER_NORMAL_SPEED", 0), 0);
        assertEquals(2.0f, a.danmakuConfig.scrollSpeedFactor, 0);
        assertEquals(0.4f, a.danmakuView.getAlpha(), 0.001);

        // Back in full screen only leaves full screen.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Unlike onBackPressed above, this path goes through dispatchKeyEvent with both a down and
        // an up event.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFullScreen);
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // Out of full screen the system's back closes the player and stops its progress loop.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Finishing also clears the progress loop; only messages with what 0 are checked.
        assertFalse(a.progressHandler.hasMessages(0));

        // The next episode opens with the saved settings.
        ResourceAnimeActivity b = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(2)).setup().get();
        // Half a second suffices since these checks read settings applied as the player opens, not
        // playback state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2.0f, b.mediaPlayer.getSpeed(1.0f), 0);
        // Checks the second layer this time, so the saved speed and alpha reach both danmaku
        // views, not only the one changed above.
        assertEquals(2.0f, b.danmakuConfigSecondary.scrollSpeedFactor, 0);
        assertEquals(0.4f, b.danmakuViewSecondary.getAlpha(), 0.001);
        // The speed list reopens with position 6 selected.
        assertEquals(6, b.settingsController.normalViewAdapter.getSelect());
    }

    @Test
    public void danmakuAlphaIsSetWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // A comma decimal separator in the default locale must not change progress 40 giving alpha
        // 0.4.
        Locale.setDefault(Locale.GERMANY);
        try {
            ResourceAnimeActivity a = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(1)).setup().get();
            a.settingsController.view_video_controller_settings_seek_bar_danmaku_alpha.setProgress(40);
            assertEquals(0.4f, a.danmakuView.getAlpha(), 0.001);
        } finally {
            // Restores the default locale even when an assertion fails, since it is JVM-wide and
            // other tests format numbers under it.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void leavingInTheLastSecondsOpensNoNextEpisode() throws Exception {
        ResourceAnimeActivity a = play(1, 3);
        // Four more seconds into the 8000 ms stream reach its last stretch, where the switch
        // countdown is announced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("将在5秒后为您切换到下一集", ShadowToast.getTextOfLatestToast());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // Six seconds outlast the five-second countdown, so a pending switch would have started
        // the next episode by now; none may start once the player has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void reportAndDownloadFollowLoginAndLevel() throws Exception {
        ResourceAnimeActivity a = Robolectric.buildActivity(ResourceAnimeActivity.class, episodeIntent(1)).setup().get();
        // No login yet: report opens directly, while download sends the user to log in.
        a.reportButton.performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.downloadButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        login(1002, "Bob", 100, true);
        a.downloadButton.performClick();
        // 100 experience is below level 3, which download needs; only a toast follows.
        assertEquals("Lv3开放下载功能", ShadowToast.getTextOfLatestToast());
        // Null because the login intent was already popped and nothing new was started.
        assertNull(shadowOf(a).getNextStartedActivity());
        app.experience = 40000;
        a.downloadButton.performClick();
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        // The Type extra must be 0; the -1 default would show it missing.
        assertEquals(0, download.getIntExtra("Type", -1));
        assertEquals(3, app.contentList.size());
    }

    @Test
    public void closesOnARequestWithoutAnEpisode() {
        // The system skips start and resume of an activity that finishes in onCreate.
        ResourceAnimeActivity a = Robolectric.buildActivity(ResourceAnimeActivity.class, new Intent()).create().destroy().get();
        // An empty Intent carries neither ResourceBean nor ResourceContentBean, so the player
        // shows the illegal-request toast and finishes.
        assertEquals("非法请求！", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoActivityPlaysItsUrlUntilClosed() {
        // setup() runs create, start and resume; the shadow records the URI and play state without
        // decoding anything.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("Url", videoUrl)).setup();
        VideoActivity a = controller.get();
        ShadowVideoView video = shadowOf(a.videoView);
        assertEquals(videoUrl, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        controller.pause().stop().destroy();
        // Destroying the activity leaves the video view stopped.
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }
}
