/*
 * Exercises ClassifyActivity, the filtered resource list, against the stub server: filter chips in
 * the panel rows, paging when the list reaches its end, requests that overlap a filter change, a
 * failed page, and switching between grid and list styles. setUp adds 25 resources in a category
 * no other data uses, enough to need a second page, and tearDown takes them out of the store
 * again. Helpers give the RecyclerViews a size and a layout pass, because holders for a position
 * exist only after layout, and every reply is awaited with TestServer.waitFor.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.dortatro.cain.activity.resource.ClassifyActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.comic.model.ResourceBean;
import server.SearchApi;
import server.Store;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClassifyTest {

    /** A category only this test's own resources have. */
    private static final String PAGED = "分页测试";
    /**
     * Store behind the stub server; its resources array is changed only while holding the store's
     * monitor.
     */
    private Store store;

    @Before
    public void setUp() throws Exception {
        store = TestServer.setUp().store;
        synchronized (store) {
            // Ids 7001 to 7025 with popularity falling from 99 to 75, the order the tests expect:
            // 分页22 at index 21 and 分页25 at index 24.
            for (int i = 1; i <= 25; i++) {
                store.resources.put(new JSONObject().put("Id", 7000 + i).put("Name", "分页" + i).put("Alias", "")
                        .put("Author", "测").put("Category", PAGED).put("Popularity", 100 - i).put("Year", 2019)
                        .put("Area", "日本").put("Status", 1).put("NewestEpisode", "").put("ImgUrl", "files/cover1.png")
                        .put("Description", "d"));
            }
        }
    }

    @After
    public void tearDown() {
        synchronized (store) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < store.resources.length(); i++) {
                // Keeps every resource with an id up to 7000, which drops the 7001–7025 added in
                // setUp.
                if (store.resources.optJSONObject(i).optInt("Id") <= 7000) kept.put(store.resources.opt(i));
            }
            while (store.resources.length() > 0) store.resources.remove(0);
            for (int i = 0; i < kept.length(); i++) store.resources.put(kept.opt(i));
        }
    }

    private static void layout(RecyclerView view) {
        // Fixed 1000 × 1500 bounds; a measure and layout pass is what creates holders for the
        // visible positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1500);
    }

    /** Taps a chip of one of the filter panel's rows, opening the panel from the menu first if a scroll closed it. */
    private static void chip(ClassifyActivity activity, RecyclerView row, int position) {
        if (!activity.filterVisible) shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        layout(row);
        row.scrollToPosition(position);
        // A second pass after scrolling binds the holder at that position; without it
        // findViewHolderForAdapterPosition can return null.
        layout(row);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Leaves the list scrolled to its bottom with the scroll state back at idle. */
    private static void scrollToBottom(RecyclerView list) {
        layout(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        // The fling enters the settling state and stopScroll at once returns it to idle while the
        // list still sits at its last item, so scroll-state listeners see the end reached.
        list.fling(0, -5000);
        list.stopScroll();
    }

    private static ClassifyActivity open() throws Exception {
        ClassifyActivity activity = Robolectric.setupActivity(ClassifyActivity.class);
        // The category list and the first page both come from the server, so both are polled for.
        TestServer.waitFor("categories and first page", () -> activity.categories != null && !activity.resourceList.isEmpty());
        return activity;
    }

    @Test
    public void filtersPageAndOpenResources() throws Exception {
        ClassifyActivity activity = open();
        assertEquals("全部", activity.categories[0]);
        // Unfiltered, the first page holds 21 rows.
        assertEquals(21, activity.resourceList.size());
        assertEquals(View.GONE, activity.classifyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        assertEquals(View.VISIBLE, activity.classifyView.getVisibility());

        // Area chip 1 is expected to be 中国, the area of three stored resources; chip 0 in every
        // row clears that row's filter.
        chip(activity, activity.classifyView.view_classify_layout_area, 1);
        TestServer.waitFor("中国 resources", () -> activity.resourceList.size() == 3);
        for (ResourceBean bean : activity.resourceList) assertEquals("中国", bean.getArea());
        chip(activity, activity.classifyView.view_classify_layout_area, 0);
        TestServer.waitFor("every area", () -> activity.resourceList.size() == 21);
        // Chips follow the activity's years array, so the position is looked up instead of fixed.
        chip(activity, activity.classifyView.view_classify_layout_year, Arrays.asList(activity.years).indexOf("2020"));
        TestServer.waitFor("2020 resources", () -> activity.resourceList.size() == 1);
        assertEquals("校园侦探", activity.resourceList.get(0).getName());
        chip(activity, activity.classifyView.view_classify_layout_year, 0);
        TestServer.waitFor("every year", () -> activity.resourceList.size() == 21);
        chip(activity, activity.classifyView.view_classify_layout_category, Arrays.asList(activity.categories).indexOf(PAGED));
        // Also waits on the adapter count, so list and adapter agree before any scrolling.
        TestServer.waitFor("first page of the category", () -> activity.resourceList.size() == 21
                && activity.resourceList.get(0).getCategory().equals(PAGED) && activity.adapter.getItemCount() == 21);
        assertEquals(PAGED, activity.categoryText.getText().toString());

        List<String> inserted = new ArrayList<>();
        // Records every range insert so the test can tell an appended page from a full refresh.
        activity.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        scrollToBottom(activity.recyclerView);
        scrollToBottom(activity.recyclerView); // again before the reply: the page in flight is not followed by another
        // page counts the pages asked for beyond the first: 0 after opening, 1 once the second
        // page is requested.
        assertEquals(1, activity.page);
        TestServer.waitFor("second page", () -> activity.resourceList.size() == 25 && !activity.loading);
        assertEquals(1, activity.page);
        // The second page brings the remaining four of the 25, in popularity order.
        assertEquals("分页25", activity.resourceList.get(24).getName());
        assertEquals("[21+4]", inserted.toString()); // the list is told of the four rows the page added

        activity.recyclerView.scrollToPosition(24);
        layout(activity.recyclerView);
        // Clicking row 24 opens its details, with the resource in the Data extra.
        activity.recyclerView.findViewHolderForAdapterPosition(24).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7025, (int) ((ResourceBean) intent.getSerializableExtra("Data")).getId());

        assertEquals(View.GONE, activity.classifyView.getVisibility()); // the scroll closed the panel
        // The menu item toggles the panel: open, then closed again.
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        assertEquals(View.VISIBLE, activity.classifyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        assertEquals(View.GONE, activity.classifyView.getVisibility());
    }

    @Test
    public void aFilterChangedWhileRowsShowOrAPageIsInFlightShowsOnlyTheNewFilter() throws Exception {
        ClassifyActivity activity = open();
        chip(activity, activity.classifyView.view_classify_layout_category, Arrays.asList(activity.categories).indexOf(PAGED));
        TestServer.waitFor("first page of the category", () -> activity.resourceList.size() == 21
                && activity.resourceList.get(0).getCategory().equals(PAGED) && !activity.loading);
        // another area, and the list scrolled before its reply
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // A 300 px height leaves room to scroll, so the scrollBy below has rows to move over.
        activity.recyclerView.layout(0, 0, 1000, 300);
        chip(activity, activity.classifyView.view_classify_layout_area, 1);
        activity.recyclerView.scrollBy(0, 1200);
        TestServer.waitFor("中国 in the category", () -> !activity.loading);
        // 中国 has no resources in this category, so the list ends empty; the scroll during the
        // request must not add a page under the old filter.
        assertEquals(0, activity.resourceList.size());
        chip(activity, activity.classifyView.view_classify_layout_area, 0);
        TestServer.waitFor("first page again", () -> activity.resourceList.size() == 21 && !activity.loading);

        // another category while the second page is asked
        scrollToBottom(activity.recyclerView);
        assertEquals(1, activity.page);
        // Chip 0 of the category row means every category; it is picked while the old category's
        // second page is still in flight.
        chip(activity, activity.classifyView.view_classify_layout_category, 0);
        TestServer.waitFor("every category", () -> !activity.loading && activity.resourceList.size() >= 21);
        // Real time lets a late answer to the abandoned page arrive, and the idle runs its
        // callback on the main looper before the checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // page back at 0 and 21 distinct ids show the old second page was neither counted nor
        // appended.
        assertEquals(0, activity.page);
        assertEquals(21, activity.resourceList.size());
        HashSet<Integer> ids = new HashSet<>();
        for (ResourceBean bean : activity.resourceList) ids.add(bean.getId());
        assertEquals(21, ids.size());
    }

    @Test
    public void aPageThatFailsIsAskedAgain() throws Exception {
        ClassifyActivity activity = open();
        chip(activity, activity.classifyView.view_classify_layout_category, Arrays.asList(activity.categories).indexOf(PAGED));
        TestServer.waitFor("first page of the category", () -> activity.resourceList.size() == 21
                && activity.resourceList.get(0).getCategory().equals(PAGED) && !activity.loading);
        StubServer server = TestServer.server();
        // A reply without a body: the stub server drops the connection without answering.
        server.on("/Classify", request -> new StubServer.Reply(200, "application/json", null));
        try {
            scrollToBottom(activity.recyclerView);
            TestServer.waitFor("the failed page", () -> !activity.loading);
        } finally {
            // Puts back the regular /Classify handler even if the wait fails, so later scrolls and
            // tests get real pages.
            SearchApi.register(server);
        }
        scrollToBottom(activity.recyclerView);
        TestServer.waitFor("second page", () -> activity.resourceList.size() == 25 && !activity.loading);
        // After the retry page is 1 and 分页22 at index 21 heads the second page, so the failure
        // neither skipped nor repeated a page.
        assertEquals(1, activity.page);
        assertEquals("分页22", activity.resourceList.get(21).getName());
    }

    @Test
    public void styleChipsSwitchGridAndListAndBackToTop() throws Exception {
        ClassifyActivity activity = open();
        // The panel starts hidden, so it is opened from the menu before the first style chip.
        shadowOf(activity).clickMenuItem(R.id.menu_item_filter);
        chip(activity, activity.classifyView.view_classify_layout_style, 1);
        // Style chip 1 switches to a linear list whose rows carry a tag layout, with the label 完整.
        assertTrue(activity.recyclerView.getLayoutManager() instanceof LinearLayoutManager);
        assertEquals("完整", activity.styleText.getText().toString());
        layout(activity.recyclerView);
        assertTrue(activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tagLayout) != null);

        scrollToBottom(activity.recyclerView);
        activity.backToTopLayout.performClick();
        // Five seconds of looper time let any scroll the back-to-top control posted run to the end
        // before the first visible row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        layout(activity.recyclerView);
        assertEquals(0, ((LinearLayoutManager) activity.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());

        // The bottom scroll closed the panel and chip reopens it; style 0 returns to the staggered
        // grid, with adapter type 1.
        chip(activity, activity.classifyView.view_classify_layout_style, 0);
        assertTrue(activity.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertEquals(1, activity.adapter.getType());
    }
}
