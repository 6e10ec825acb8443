/*
 * Drives the comic reading screen under Robolectric against the stub server. open builds the same
 * extras the chapter list hands over, taken from the store's resource JSON. Tests then move pages
 * by pager, seek bar, touch events, volume keys and controller buttons, and assert on the
 * activity's fields and on toasts. Chapter URLs and page images arrive on background threads, so
 * every check that depends on them goes through until or showing, which advance the main looper's
 * clock while real time passes. One test replaces a server route and puts the regular one back in
 * a finally block, because the stub server is shared by all tests.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatro.cain.activity.resource.ResourceComicActivity;
import com.dortatro.cain.weiget.comic.ComicReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import app.comic.model.ComicContent;
import app.comic.model.ResourceBean;
import server.ComicApi;
import server.Store;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {

    private CainApplication app;

    @Before
    public void setUp() {
        // Runs before each test, so TestServer prepares the stub server before the application
        // instance is read.
        TestServer.setUp();
        app = CainApplication.getInstance();
    }

    /** The extras ResourceComicFragment hands: its ArrayList of chapters, the tapped index, the resource. */
    private ActivityController<ResourceComicActivity> open(int resourceId, int position) throws Exception {
        // Chapter order follows the resource's Chapters array, so position indexes it: open(4, 1)
        // opens the second entry, which the first test expects to be titled 第2话.
        Store store = TestServer.server().store;
        JSONObject r = store.resource(resourceId);
        ArrayList<ComicContent> chapters = new ArrayList<>();
        JSONArray list = r.getJSONArray("Chapters");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            // The third constructor argument is left null. The screen fetches the chapter's pages
            // itself afterwards, which is why the tests wait for them.
            chapters.add(new ComicContent(c.getString("Name"), c.getInt("Episode"), null, resourceId, r.getString("Name")));
        }
        ResourceBean bean = new ResourceBean(r.getString("Name"), r.getString("Alias"), r.getString("Author"),
                store.url(r.getString("ImgUrl")), r.getString("Description"), r.getString("Category"),
                r.getInt("Popularity"), r.getInt("Year"), r.getString("Area"), resourceId);
        Intent intent = new Intent(app, ResourceComicActivity.class);
        // The cast selects the Serializable overload of putExtra for the list.
        intent.putExtra("ChapterList", (Serializable) chapters);
        intent.putExtra("Position", position);
        intent.putExtra("ResourceBean", bean);
        // setup() takes the activity through create, start and resume, so the screen is running
        // when open returns. The caller keeps the controller so it can pause, stop or destroy the
        // screen later.
        return Robolectric.buildActivity(ResourceComicActivity.class, intent).setup();
    }

    /** Runs the main looper with the clock moving (the reader re-checks a pending chapter every second). */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall-clock time. Each pass advances fake main-looper time by 500
        // ms, so one real pass moves the reader's one-second re-check along by half a step.
        long end = System.currentTimeMillis() + 10000;
        // A condition that is already true returns at once, without moving the clock.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The 20 ms real sleep gives network threads time to deliver between passes.
            Thread.sleep(20);
        }
    }

    private static void showing(ResourceComicActivity a, String chapter) throws Exception {
        // Waiting on both the hidden loading layout and the title ties the wait to the named
        // chapter, not to whichever chapter last finished loading.
        until(chapter, () -> a.loadingLayout.getVisibility() == View.GONE && a.titleView.getText().toString().equals(chapter));
        // An extra 100 ms of fake time runs work posted after the title changed, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void swipe(View reader, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // No ACTION_DOWN is sent. The reader gets only a MOVE at fromX and an UP at toX 50 ms
        // later, both at y 100. Going from 300 to 100 moves left by 200 px, which the tests use to
        // go forward; 100 to 300 goes back.
        reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX, 100, 0));
        reader.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void swipeVertically(View reader, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Same shape along y at x 100, for the vertical reader.
        reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, fromY, 0));
        reader.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** A plain tap: down and up at one point, with no move between. */
    private static void tap(View reader, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Equal start and end points let the tests check that a tap is never read as a swipe in
        // either direction.
        reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensTheTappedChapterAndFollowsSwipesAndTheSeekBar() throws Exception {
        ResourceComicActivity a = open(4, 1).get();
        showing(a, "第2话");
        // Resource 4's second chapter has three pages, and the first page URL is the stub's page1
        // file.
        assertEquals(3, a.reader.getDataList().size());
        assertTrue(a.reader.getDataList().get(0).toString().endsWith("/files/page1.png"));
        // The page count shows 3 and the page index is one-based, so the first page shows 1.
        assertEquals("3", a.pageCountView.getText().toString());
        assertEquals("1", a.pageIndexView.getText().toString());
        View page = a.reader.view_comic_reader_horizontal_reader.getChildAt(0);
        // The page's loading spinner hides once its image is loaded; only after that is a drawable
        // expected on the photo view.
        until("page image", () -> page.findViewById(R.id.adapter_comic_horizontal_reader_loading).getVisibility() == View.GONE);
        assertTrue(((ImageView) page.findViewById(R.id.adapter_comic_horizontal_reader_photo_view)).getDrawable() != null);
        // Pager item 2 is shown one-based on both displays: index text 3 and seek bar progress 3.
        a.reader.view_comic_reader_horizontal_reader.setCurrentItem(2);
        assertEquals("3", a.pageIndexView.getText().toString());
        assertEquals(3, a.controller.view_comic_reader_controller_seek_bar.getProgress());
        // releasing the seek bar at page 2 shows page 2 (index 1), at 0 the first page
        a.controller.setVisibility(View.VISIBLE);
        a.controller.view_comic_reader_controller_seek_bar.setProgress(2);
        // The listener is called directly, as on release of the seek bar. Progress p maps to pager
        // item p - 1, and progress 0 maps to position 0, not -1.
        a.controller.getOnComicControllerListener().onSeekBarChange(2);
        assertEquals(1, a.reader.view_comic_reader_horizontal_reader.getCurrentItem());
        assertEquals("2", a.pageIndexView.getText().toString());
        a.controller.getOnComicControllerListener().onSeekBarChange(0);
        assertEquals(0, a.reader.getPosition());
    }

    @Test
    public void controllerAndEdgeSwipesChangeChapterUntilTheEnds() throws Exception {
        ResourceComicActivity a = open(2, 0).get();
        showing(a, "第1话");
        View photo = a.reader.view_comic_reader_horizontal_reader.getChildAt(0).findViewById(R.id.adapter_comic_horizontal_reader_photo_view);
        until("page image", () -> ((ImageView) photo).getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // A tap on the loaded page image, dispatched as down then up, brings up the controller.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        until("the controller", () -> a.controller.getVisibility() == View.VISIBLE);
        // On the first chapter, the previous-chapter button only shows a toast.
        a.controller.view_comic_reader_controller_text_view_last_episode.performClick();
        assertEquals("没有上一章了~", ShadowToast.getTextOfLatestToast());
        // last page, swipe left twice: armed, then the next chapter
        View pager = a.reader.view_comic_reader_horizontal_reader;
        // Item 2 is the last of the first chapter's three pages, where a leftward swipe can arm
        // the next chapter.
        a.reader.view_comic_reader_horizontal_reader.setCurrentItem(2);
        swipe(pager, 300, 100);
        // The first swipe only shows the swipe-again toast; the chapter changes on the second
        // swipe.
        assertEquals("再次滑动切换下一章", ShadowToast.getTextOfLatestToast());
        swipe(pager, 300, 100);
        showing(a, "第2话");
        // currentChapter is the zero-based index into the chapter list, so the second chapter is
        // 1.
        assertEquals(1, a.currentChapter);
        // Resource 2 has no chapter after the second, so the next button only shows a toast.
        a.controller.view_comic_reader_controller_text_view_next_episode.performClick();
        assertEquals("已是最新章节~", ShadowToast.getTextOfLatestToast());
        // first page, swipe right twice: back to the previous chapter
        swipe(pager, 100, 300);
        // The new chapter opened at its first page, so a rightward pair of swipes here leads back.
        swipe(pager, 100, 300);
        showing(a, "第1话");
        // From the first chapter, the controller's next button loads the second chapter directly,
        // with no arming step.
        a.controller.view_comic_reader_controller_text_view_next_episode.performClick();
        showing(a, "第2话");
    }

    @Test
    public void aPlainTapOnEitherReaderIsNoSwipe() throws Exception {
        ResourceComicActivity a = open(2, 1).get();
        showing(a, "第2话");
        // Resetting the toast record makes the null checks below see only toasts raised by the
        // taps.
        ShadowToast.reset();
        // first page of the second chapter: a swipe right would arm, then open, the previous chapter
        tap(a.reader.view_comic_reader_horizontal_reader, 300, 300);
        // At the first page of the second chapter, a pair of swipes to the right would arm and
        // then open the previous chapter. Two taps must do neither.
        tap(a.reader.view_comic_reader_horizontal_reader, 300, 300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.currentChapter);

        a.controller.setVisibility(View.VISIBLE);
        a.controller.view_comic_reader_controller_text_view_next_setting.performClick();
        // The switch to vertical goes through the settings panel, as a user would. The reader must
        // then report being at its top, so the taps below happen at the start of the chapter, as
        // the horizontal ones did.
        a.settingView.view_comic_reader_controller_setting_text_view_vertical.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.reader.isVerticalTop);
        ShadowToast.reset();
        tap(a.reader.view_comic_reader_vertical_reader, 300, 300);
        tap(a.reader.view_comic_reader_vertical_reader, 300, 300);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.currentChapter);
    }

    @Test
    public void theNextChapterStartsAtItsFirstPage() throws Exception {
        ResourceComicActivity a = open(2, 0).get();
        showing(a, "第1话");
        // imageUrlMap holds page URLs by chapter index. Once index 1 is present, the next chapter
        // is already fetched, so the click below switches synchronously and the asserts can follow
        // it at once.
        until("the next chapter's pages", () -> a.imageUrlMap.get(1) != null);
        View pager = a.reader.view_comic_reader_horizontal_reader;
        a.reader.view_comic_reader_horizontal_reader.setCurrentItem(2);
        a.controller.setVisibility(View.VISIBLE);
        a.controller.view_comic_reader_controller_text_view_next_episode.performClick();
        assertEquals(1, a.currentChapter);
        // Position 0, rather than the previous chapter's item 2, is what makes the later right
        // swipe arm the previous chapter.
        assertEquals(0, a.reader.getPosition());
        swipe(pager, 100, 300);
        assertEquals("再次滑动切换上一章", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verticalSwipeBeforeTheFirstChapterArrivesIsNoCrash() throws Exception {
        // ReaderType is saved before opening, so the screen starts with the vertical reader.
        app.editor.putInt("ReaderType", ComicReader.READER_TYPE_VERTICAL).commit();
        ResourceComicActivity a = open(2, 0).get();
        // No chapter has arrived yet, so the data list is still null when the swipe comes. The
        // test passes if onTouchEvent does not throw and the chapter still loads afterwards.
        assertNull(a.reader.getDataList());
        swipeVertically(a.reader.view_comic_reader_vertical_reader, 300, 100);
        showing(a, "第1话");
    }

    @Test
    public void tappingABitmapPageInTheVerticalReaderShowsTheController() throws Exception {
        ResourceComicActivity a = open(2, 0).get();
        showing(a, "第1话");
        // The reader is switched in code and given two Bitmap pages instead of URLs, so the
        // vertical adapter binds bitmaps.
        a.reader.setReaderType(ComicReader.READER_TYPE_VERTICAL);
        Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        a.reader.setDataList(new ArrayList<>(Arrays.asList(page, page)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = a.reader.view_comic_reader_vertical_reader.getChildAt(0);
        // After 100 ms of layout, a click on the first row's photo view must show the controller.
        row.findViewById(R.id.adapter_comic_vertical_reader_photo_view).performClick();
        assertEquals(View.VISIBLE, a.controller.getVisibility());
    }

    @Test
    public void directoryListsTheChaptersAndLoadsTheTappedOne() throws Exception {
        // Resource 8 has three chapters, and the directory panel lists them by name.
        ResourceComicActivity a = open(8, 0).get();
        showing(a, "第1话");
        assertEquals("厨神少女", a.directory.view_comic_controller_directory_text_view_comic_name.getText().toString());
        ListView list = a.directory.view_comic_controller_directory_list_view;
        assertEquals(3, list.getAdapter().getCount());
        // The adapter is asked for row 2's view directly, outside layout, and its button is
        // clicked to load that chapter.
        TextView row = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textView_item_btn_blue);
        assertEquals("第3话", row.getText().toString());
        row.performClick();
        showing(a, "第3话");
        assertEquals(2, a.currentChapter);
        // A fresh view for row 2 after the switch marks the current chapter with the text colour
        // 0xFF2196F3.
        TextView current = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textView_item_btn_blue);
        assertEquals(0xFF2196F3, current.getCurrentTextColor());
    }

    @Test
    public void settingsApplyAreSavedAndComeBackOnTheNextOpen() throws Exception {
        // The system brightness is set to 100 before opening, and the light seek bar starts from
        // that value.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<ResourceComicActivity> c = open(3, 0);
        ResourceComicActivity a = c.get();
        showing(a, "第1话");
        assertEquals(100, a.settingView.view_comic_reader_controller_setting_seek_bar_screen_light.getProgress());
        // Volume down is consumed (returns true) and turns one page, from 1 to 2, because volume
        // paging is on before it is switched off below.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals("2", a.pageIndexView.getText().toString());

        a.controller.setVisibility(View.VISIBLE);
        a.controller.view_comic_reader_controller_text_view_next_setting.performClick();
        assertEquals(View.VISIBLE, a.settingView.getVisibility());
        a.settingView.view_comic_reader_controller_setting_text_view_vertical.performClick();
        assertEquals("已切换至垂直阅读", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.reader.view_comic_reader_vertical_reader.getVisibility());
        a.settingView.view_comic_reader_controller_setting_check_box_read_turn.performClick();
        assertEquals("开启阅读翻转", ShadowToast.getTextOfLatestToast());
        // With read turn on, the page list is reversed, so the third page comes first.
        assertTrue(a.reader.getDataList().get(0).toString().endsWith("/files/page3.png"));
        a.settingView.view_comic_reader_controller_setting_check_box_dark_mode.performClick();
        assertEquals(View.VISIBLE, a.darkMaskView.getVisibility());
        // Volume paging and image caching are both switched off here; the second open checks that
        // they stay off.
        a.settingView.view_comic_reader_controller_setting_check_box_voice_turn.performClick();
        a.settingView.view_comic_reader_controller_setting_check_box_cache_image.performClick();
        assertFalse(a.reader.isCacheImage());
        a.settingView.view_comic_reader_controller_setting_seek_bar_screen_light.setProgress(51);
        // Progress 51 gives a window brightness of 51 / 255 = 0.2.
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // The first screen is fully torn down before resource 3 is reopened, so the second screen
        // can only show what was saved.
        c.pause().stop().destroy();

        ResourceComicActivity b = open(3, 0).get();
        showing(b, "第1话");
        // The saved reader type comes back, together with the vertical reader being visible.
        assertEquals(1, b.reader.getReaderType());
        assertEquals(View.VISIBLE, b.reader.view_comic_reader_vertical_reader.getVisibility());
        assertTrue(b.readTurn);
        assertTrue(b.reader.getDataList().get(0).toString().endsWith("/files/page3.png"));
        assertEquals(View.VISIBLE, b.darkMaskView.getVisibility());
        assertFalse(b.voiceTurn);
        assertFalse(b.reader.isCacheImage());
        // With volume paging saved off, the key is not consumed and onKeyDown returns false.
        assertFalse(b.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void progressIsSavedOnPauseAndReadTimeSentOnStop() throws Exception {
        // The seed user's JSON lives in the shared store. It is read under the store's lock
        // because server threads update VTime.
        JSONObject bob = TestServer.server().store.user(1002);
        app.loggedIn = true;
        app.userId = 1002;
        app.userName = "Bob";
        ActivityController<ResourceComicActivity> c = open(6, 1);
        ResourceComicActivity a = c.get();
        showing(a, "第2话");
        int before;
        synchronized (TestServer.server().store) {
            before = bob.getInt("VTime");
        }
        // readSeconds counts fake seconds of reading; the looper idling in showing has already
        // moved it past zero.
        int sent = a.readSeconds;
        assertTrue(sent > 0);
        c.pause().stop();
        // After pause and stop, the last-read row for resource 6 holds episode 2, the chapter at
        // index 1.
        Cursor cursor = app.dbHelper.getReadableDatabase().rawQuery("select Episode from LastComicReadHistory where Id = ?", new String[]{"6"});
        assertTrue(cursor.moveToNext());
        assertEquals("2", cursor.getString(0));
        cursor.close();
        // The server's VTime must grow by exactly the seconds the screen had counted.
        TestServer.waitFor("VTime", () -> {
            synchronized (TestServer.server().store) {
                return bob.getInt("VTime") == before + sent;
            }
        });
        // The counter is zeroed once the time is sent, so the same seconds are not sent twice.
        assertEquals(0, a.readSeconds);

        // once closed, the clock and the read-time counter stop
        c.destroy();
        // 91 fake seconds pass after destroy. A counter still at 0 and no what-0 message on
        // clockHandler show that the clock no longer reschedules itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(0, a.readSeconds);
        assertFalse(a.clockHandler.hasMessages(0));
    }

    @Test
    public void aChapterTheServerCouldNotGiveIsAskedAgainWhileTheReaderIsOpen() throws Exception {
        StubServer server = TestServer.server();
        AtomicInteger asked = new AtomicInteger();
        // The replacement /ComicUrl route counts every request and always answers code 500, so no
        // chapter can load while it is in place.
        server.on("/ComicUrl", request -> {
            asked.incrementAndGet();
            return StubServer.Reply.json(Store.reply(500, "服务器繁忙"));
        });
        ActivityController<ResourceComicActivity> c;
        try {
            // a reader closed while its chapter could not be had asks no more
            ActivityController<ResourceComicActivity> closed = open(2, 0);
            // The first screen is closed only after its request has been answered with the error,
            // so its chapter is still missing when it goes.
            TestServer.waitFor("an answer", () -> asked.get() > 0);
            closed.get().controller.getOnComicControllerListener().onBackClick();
            closed.pause().stop().destroy();
            // The real sleeps let any in-flight request land before counting. The 3 fake seconds
            // between the two counts cover several one-second re-checks, if any were still
            // scheduled.
            Thread.sleep(300);
            int before = asked.get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(300);
            assertEquals(before, asked.get());

            // an open one shows the chapter once the server gives it
            c = open(2, 0);
            // The second, open screen must ask again after the earlier count.
            TestServer.waitFor("an answer", () -> asked.get() > before);
            Thread.sleep(300);
        } finally {
            // The regular route is registered again in finally, even when an assert fails. This
            // lets the open screen's next re-check get the chapter, and later tests see the usual
            // server.
            ComicApi.register(server);
        }
        // showing advances the clock until a re-check succeeds and the first chapter is up.
        showing(c.get(), "第1话");
    }

    @Test
    public void missingExtrasFinishWithoutCrash() {
        // With no extras at all, the screen shows a toast and finishes itself instead of failing
        // on the missing chapter list.
        ActivityController<ResourceComicActivity> c = Robolectric.buildActivity(ResourceComicActivity.class,
                new Intent(app, ResourceComicActivity.class)).setup();
        assertEquals("非法请求！", ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }
}
