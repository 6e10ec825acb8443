/*
 * Robolectric tests for the comment tab of the resource info screen and for the replies screen it
 * opens, run against the stub server that TestServer prepares. Each test logs a seed user in
 * through ResourceInfoTest.login, opens a resource, then acts on real views. It waits on toasts,
 * tab labels or the server's own comment and report records, because every reply arrives
 * asynchronously. The three static helpers find the loaded comment fragment, get a bound row view,
 * and look up a comment as the server stores it.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.resource.SubCommentActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.fragment.ResourceCommentFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ResourceApi;

@RunWith(RobolectricTestRunner.class)
public class ResourceCommentTest {

    private CainApplication app;

    @Before
    public void setUp() {
        // Runs before the application instance is read, so every test sees the application after
        // the test server has been prepared.
        TestServer.setUp();
        app = CainApplication.getInstance();
    }

    /**
     * Assumes the comment fragment is the last entry in activity.fragments; any other fragment
     * there makes the cast throw. The wait ends when the input exists and no refresh is running,
     * which means the first load has finished.
     */
    static ResourceCommentFragment comments(ResourceInfoActivity activity) throws Exception {
        ResourceCommentFragment fragment = (ResourceCommentFragment) activity.fragments.get(activity.fragments.size() - 1);
        TestServer.waitFor("comments", () -> fragment.commentInput != null && !fragment.refreshLayout.isRefreshing());
        return fragment;
    }

    /**
     * Scrolls first because a RecyclerView only has a holder for a laid-out position, and
     * findViewHolderForAdapterPosition returns null for off-screen ones; waitFor polls until the
     * holder is bound.
     */
    static View row(RecyclerView list, int i) throws Exception {
        list.scrollToPosition(i);
        TestServer.waitFor("row " + i, () -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Linear scan of the server's comments array by "Id"; returns null when no comment has that
     * id.
     */
    static JSONObject comment(int id) throws Exception {
        for (int i = 0; i < ResourceApi.of(TestServer.server()).comments.length(); i++) {
            JSONObject c = ResourceApi.of(TestServer.server()).comments.getJSONObject(i);
            if (c.getInt("Id") == id) return c;
        }
        return null;
    }

    @Test
    public void commentsListByHeatAndAreLikedReportedAndOpened() throws Exception {
        ResourceInfoTest.login(1002);
        ResourceInfoActivity activity = ResourceInfoTest.open(3);
        ResourceCommentFragment fragment = comments(activity);
        // Tab 3 is the comment tab, and its padded label carries the count, here 3.
        assertEquals("  评论(3)  ", activity.tabLayout.getTabAt(3).getText());
        // most liked first, with an ad slot after the first comment for a non-VIP user
        assertEquals("打斗场面很精彩ReturnLine期待下一话", fragment.commentList.get(0).getContent());
        // The null entry is the ad slot, so list indexes 0 and 2 hold real comments and row
        // positions match list indexes.
        assertNull(fragment.commentList.get(1));
        assertEquals("配乐很好听", fragment.commentList.get(2).getContent());
        View first = row(fragment.recyclerView, 0);
        // The stored text uses the literal marker "ReturnLine" for a line break, and the row shows
        // it as "\n".
        assertEquals("打斗场面很精彩\n期待下一话", ((TextView) first.findViewById(R.id.contentText)).getText().toString());
        assertEquals("2024-05-02 20:15", ((TextView) first.findViewById(R.id.timeText)).getText().toString());
        assertEquals("广东", ((TextView) first.findViewById(R.id.ipText)).getText().toString());

        // List index 2 holds the comment with Id 3; after the like, the server's Heat is 8 and the
        // row shows "8". row() is called again because the holder may have been rebound.
        row(fragment.recyclerView, 2).findViewById(R.id.likeIcon).performClick();
        TestServer.waitFor("like", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(8, comment(3).getInt("Heat"));
        assertEquals("8", ((TextView) row(fragment.recyclerView, 2).findViewById(R.id.likeCountText)).getText().toString());

        // A long press opens a confirm dialog, and the report lands on the server with TargetId 1,
        // the first row's comment.
        first.findViewById(R.id.itemLayout).performLongClick();
        ResourceInfoTest.confirm();
        TestServer.waitFor("report", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("举报评论成功"));
        assertEquals(1, ResourceApi.of(TestServer.server()).reports.get(0).getInt("TargetId"));

        // a refresh in flight keeps the rows on show until its reply replaces them
        fragment.loadComments();
        // The click on the view taken before the refresh still opens the replies screen. The
        // default 0 in getIntExtra separates a missing extra from the comment id 1.
        first.findViewById(R.id.itemLayout).performClick();
        Intent replies = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubCommentActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals(1, replies.getIntExtra("BelongComment", 0));
    }

    @Test
    public void postingACommentNeedsLoginLevelNoBanAndText() throws Exception {
        ResourceInfoActivity activity = ResourceInfoTest.open(6);
        ResourceCommentFragment fragment = comments(activity);
        fragment.commentInput.setText("第一次评论\n好看");
        fragment.sendButton.performClick();
        // Logged out, sending starts the login screen and no toast is checked.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Seed users 1003 and 1002 each fail a different gate, and each gets its own toast; 1001
        // passes both.
        ResourceInfoTest.login(1003);
        fragment.sendButton.performClick();
        assertEquals("该账号已被禁止评论", ShadowToast.getTextOfLatestToast());
        ResourceInfoTest.login(1002);
        fragment.sendButton.performClick();
        assertEquals("Lv3开放评论功能", ShadowToast.getTextOfLatestToast());

        ResourceInfoTest.login(1001);
        // Whitespace-only input is refused, so the text is trimmed before the emptiness check.
        fragment.commentInput.setText("   ");
        fragment.sendButton.performClick();
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        fragment.commentInput.setText("第一次评论\n好看");
        fragment.sendButton.performClick();
        TestServer.waitFor("posted", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // The reload after posting is asynchronous, so the test waits on the tab count rather than
        // on the list.
        TestServer.waitFor("reloaded", () -> "  评论(1)  ".equals(String.valueOf(activity.tabLayout.getTabAt(3).getText())));
        assertEquals("第一次评论ReturnLine好看", fragment.commentList.get(0).getContent());
        // A successful post clears the input.
        assertEquals("", fragment.commentInput.getText().toString());
    }

    @Test
    public void repliesListReplyToAUserAndReport() throws Exception {
        ResourceInfoTest.login(1001);
        ResourceInfoActivity info = ResourceInfoTest.open(3);
        row(comments(info).recyclerView, 0).findViewById(R.id.itemLayout).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // Robolectric does not launch started activities, so the replies screen is built by hand
        // from the captured intent.
        SubCommentActivity activity = Robolectric.buildActivity(SubCommentActivity.class, intent).setup().get();
        TestServer.waitFor("replies", () -> activity.comments.size() == 2 && !activity.refreshLayout.isRefreshing());
        assertEquals("Lv6", activity.levelView.getText().toString());
        assertEquals("回复 @Bob：第三话更好看", ((TextView) row(activity.commentList, 1).findViewById(R.id.comment_content)).getText().toString());

        // a reply tapped while the list is refreshed, before the refreshed list arrives
        View shown = row(activity.commentList, 0);
        activity.bindMainComment(activity.mainComment); // what pulling the list down runs
        shown.performClick();
        assertEquals("回复 @Bob：", activity.inputEdit.getHint().toString());
        TestServer.waitFor("refreshed", () -> !activity.refreshLayout.isRefreshing());
        assertEquals(2, activity.comments.size());
        // The hint is cleared so the next assertion proves that tapping the row sets it again.
        activity.inputEdit.setHint("");

        row(activity.commentList, 0).performClick();
        assertEquals("回复 @Bob：", activity.inputEdit.getHint().toString());
        activity.inputEdit.setText("谢谢");
        activity.sendButton.performClick();
        TestServer.waitFor("reply", () -> activity.comments.size() == 3);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        // A reply sent while the hint names a user records that user's name as its addition.
        assertEquals("Bob", activity.comments.get(2).getAddition());
        activity.inputEdit.setText("好看");
        activity.sendButton.performClick();
        TestServer.waitFor("plain reply", () -> activity.comments.size() == 4);
        // The second send follows with no row tapped, and its reply has type 0.
        assertEquals(0, (int) activity.comments.get(3).getType());

        row(activity.commentList, 1).performLongClick();
        ResourceInfoTest.confirm();
        TestServer.waitFor("report", () -> "举报评论成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void repliesWithoutTheirExtrasCloseAtOnce() {
        // Built with no intent extras, the replies screen finishes at once and shows a toast.
        SubCommentActivity activity = Robolectric.buildActivity(SubCommentActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("非法请求！", ShadowToast.getTextOfLatestToast());
    }
}
