/*
 * Binds one ResourceBean through ArticleListAdapter's own holder and checks that each field
 * reaches the item layout and that a click reports the item's position.
 */
package com.dortatro.cain;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.adapter.ArticleListAdapter;
import app.comic.model.ResourceBean;

@RunWith(RobolectricTestRunner.class)
public class ArticleAdapterTest {

    @Test
    public void bindsItemLayoutThroughNumericIds() {
        CainApplication app = CainApplication.getInstance();
        ResourceBean bean = new ResourceBean("星之旅人", "alias", "青木", "http://127.0.0.1:1/x.png", "d", "冒险", 1, 2023, "日本", 1);
        bean.setStatus(0);
        bean.setNewestEpisode("第3话");
        bean.setHasAni(true);
        bean.setHasCom(false);
        List<ResourceBean> list = new ArrayList<>();
        list.add(bean);
        ArticleListAdapter adapter = new ArticleListAdapter(list, app);
        // A one-element array lets the lambda store the position; -1 would show that no click
        // arrived.
        final int[] clicked = {-1};
        adapter.setListener(position -> clicked[0] = position);
        // A bare FrameLayout serves as parent and 0 as view type, enough for the adapter to
        // inflate its item.
        ArticleListAdapter.ArticleViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        View item = holder.itemView;
        // Views are looked up by literal integer ids, so these checks hold only while the
        // generated resource ids keep these exact values.
        assertEquals("星之旅人", ((TextView) item.findViewById(2131230982)).getText().toString());
        assertEquals("冒险", ((TextView) item.findViewById(2131230979)).getText().toString());
        // Status 0 with newest episode 第3话 must render as a tab-separated pair.
        assertEquals("连载中\t|\t第3话", ((TextView) item.findViewById(2131230978)).getText().toString());
        assertEquals(View.VISIBLE, item.findViewById(2131230980).getVisibility());
        assertEquals(View.GONE, item.findViewById(2131230981).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(2131230977).getVisibility());
        item.findViewById(2131230976).performClick();
        assertEquals(0, clicked[0]);
    }
}
