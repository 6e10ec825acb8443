/*
 * Tests the search screen and the search results screen under Robolectric, against the loopback
 * stub server. The search tests drive SearchActivity through its Enter key, action button, history
 * tags and clear dialog. They read what the activity would open from its shadow's next started
 * activity. The result tests build SearchResultActivity through results(), which pumps the main
 * looper until the reply has reached the UI. One test swaps the /SelectResource handler and
 * re-registers SearchApi in finally, so the shared server answers normally for later tests.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.resource.SearchActivity;
import com.dortatro.cain.activity.resource.SearchResultActivity;
import com.dortatro.cain.activity.user.ReportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import app.comic.model.ResourceBean;
import server.SearchApi;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs before every test, so the server and the base URL properties exist before any activity
     * is built.
     */
    @Before
    public void setUp() {
        TestServer.setUp();
    }

    /**
     * Sends only the ACTION_DOWN half of Enter, and the tests expect that alone to start a search.
     */
    private static void enter(SearchActivity activity) {
        activity.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Reads the label of the i-th chip in historyTags; index 0 is the first child, which holds the
     * oldest term (see the click on child 0 below).
     */
    private static String tag(SearchActivity activity, int i) {
        return ((TextView) activity.historyTags.getChildAt(i).findViewById(R.id.text_item_search_history_tag)).getText().toString();
    }

    @Test
    public void searchStoresHistoryAndOpensResults() throws Exception {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        // The button reads 取消 while the field is empty and switches to 搜索 once it has text.
        assertEquals("取消", activity.actionButton.getText().toString());
        activity.searchInput.setText("星之");
        assertEquals("搜索", activity.actionButton.getText().toString());
        // The Strict extra follows this checkbox, as the assertion on the intent shows.
        activity.strictCheckBox.setChecked(true);
        enter(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("星之", intent.getStringExtra("Key"));
        assertTrue(intent.getBooleanExtra("Strict", false));
        // The button is back to 取消, so the field was emptied after the search.
        assertEquals("取消", activity.actionButton.getText().toString());
        assertEquals(1, activity.historyTags.getChildCount());
        assertEquals("星之", tag(activity, 0));

        activity.searchInput.setText("猫");
        // With text in the field, the action button searches just as Enter does.
        activity.actionButton.performClick();
        assertEquals("猫", shadowOf(activity).getNextStartedActivity().getStringExtra("Key"));
        assertEquals(2, activity.historyTags.getChildCount());

        // Child 0 is still 星之 after 猫 was added, so new terms go after old ones. The count stays
        // 2, so searching a stored term again adds no duplicate chip.
        activity.historyTags.getChildAt(0).performClick();
        assertEquals("星之", shadowOf(activity).getNextStartedActivity().getStringExtra("Key"));
        assertEquals(2, activity.historyTags.getChildCount());

        // Clearing needs the dialog's positive button. Idling the main looper then runs whatever
        // the click posted before the count is checked.
        activity.clearHistoryButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.historyTags.getChildCount());

        // With the field empty, the action button acts as cancel and finishes the activity.
        activity.actionButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyTermIsRefusedAndNotStored() {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        enter(activity);
        assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.historyTags.getChildCount());
    }

    @Test
    public void headingIsHiddenWithoutAHomeList() {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        assertEquals(View.GONE, activity.emptyView.getVisibility());
    }

    @Test
    public void homeListOpensTheResource() {
        // The test later expects the started intent to carry a bean whose getId() is 1.
        ResourceBean bean = new ResourceBean("星之旅人", "Star", "青木", "http://127.0.0.1:1/x.png", "d", "冒险", 1, 2023, "日本", 1);
        bean.setStatus(1);
        // Set before setupActivity so the list is already there when the activity fills its
        // adapter.
        CainApplication.getInstance().resourceList = new ArrayList<>(Collections.singletonList(bean));
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        // Without a measure and layout pass the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 600, 1200);
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_image_title_click).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResourceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, (int) ((ResourceBean) intent.getSerializableExtra("Data")).getId());
    }

    /**
     * A null key puts no extras at all, which takes the activity's missing-key path. Only when a
     * key is given does it wait, for up to 20 seconds, until loadingLayout is GONE.
     */
    private static SearchResultActivity results(String key, boolean strict) throws Exception {
        Intent intent = new Intent(CainApplication.getInstance(), SearchResultActivity.class);
        if (key != null) intent.putExtra("Key", key).putExtra("Strict", strict);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        if (key != null) {
            TestServer.waitFor("search reply", () -> activity.loadingLayout.getVisibility() == View.GONE);
        }
        return activity;
    }

    @Test
    public void resultsMatchNameOrAliasAndOpenTheResource() throws Exception {
        // Matching is done by the stub server's data. Loose mode finds 猫咪咖啡馆 for the partial
        // "cat". Strict mode finds one result only for the full "Cat Cafe" and none for "cat".
        SearchResultActivity loose = results("cat", false);
        assertEquals(View.GONE, loose.errorLayout.getVisibility());
        ListView list = loose.listView;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("猫咪咖啡馆", loose.resources.get(0).getName());
        // A null view is enough here; only position 0 picks the resource that is opened.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(loose).getNextStartedActivity();
        assertEquals(ResourceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, (int) ((ResourceBean) intent.getSerializableExtra("Data")).getId());

        assertEquals(1, results("Cat Cafe", true).resources.size());
        SearchResultActivity strictMiss = results("cat", true);
        // A strict miss shows errorLayout, whose report button opens ReportActivity.
        assertEquals(View.VISIBLE, strictMiss.errorLayout.getVisibility());
        strictMiss.reportButton.performClick();
        assertEquals(ReportActivity.class.getName(), shadowOf(strictMiss).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedSearchLeavesTheLoadingView() throws Exception {
        StubServer server = TestServer.server();
        // A reply without a body: the stub server drops the connection without answering.
        server.on("/SelectResource", request -> new StubServer.Reply(200, "application/json", null));
        try {
            SearchResultActivity activity = results("cat", false);
            // results() returned, so the loading layout is gone even on failure. Only the toast is
            // shown, and no adapter is ever set.
            assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
            assertNull(activity.listView.getAdapter());
        } finally {
            // Puts the normal search handlers back on the shared server, even if an assertion
            // above failed.
            SearchApi.register(server);
        }
    }

    @Test
    public void missingKeyFinishesWithoutSearching() throws Exception {
        // Without a Key the activity toasts and finishes. It also hides the loading layout and
        // leaves listView inflated but without an adapter.
        SearchResultActivity activity = results(null, false);
        assertEquals("非法请求！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertNotNull(activity.listView);
        assertNull(activity.listView.getAdapter());
    }
}
