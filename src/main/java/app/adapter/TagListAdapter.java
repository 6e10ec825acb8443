/*
 * Backs an AdapterView such as a ListView with ResourceBean rows built from item_list_with_image.
 * Each row shows a Glide-loaded cover, name, alias, an indented description, two badges, a status
 * line, a status overlay and a flow of tags. getView inflates a fresh view on every call without
 * using convertView, so no view state carries over from earlier rows. The tags field is shared
 * across calls: getView clears it, fills it with a year tag and the category words, then hands it
 * to a TagAdapter for that row's TagFlowLayout.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatro.cain.weiget.ProportionImage4_3;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import app.comic.model.ResourceBean;
import com.dortatro.cain.R;

public class TagListAdapter extends BaseAdapter {

    public List<ResourceBean> articles;
    public Context context;

    public TagListAdapter (Context context, List<ResourceBean> beans) {
        this.context = context;
        this.articles = beans;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reused by every getView call. Just after a call it holds the tags of the row that call
     * built.
     */
    public List<String> tags = new ArrayList<>();

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        tags.clear();

        // A new view is inflated each time and convertView is ignored, so every row pays for a
        // full inflate and for its view lookups.
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_with_image, null);
        final ProportionImage4_3 image = view.findViewById(2131231000);
        TextView title = view.findViewById(2131231005);
        TextView description = view.findViewById(2131231003);
        TextView subtitle = view.findViewById(2131231002);
        TextView badgeHot = view.findViewById(2131231006);
        TextView badgeNew = view.findViewById(2131231007);
        TagFlowLayout tagFlowLayout = view.findViewById(R.id.flow_layout);
        RelativeLayout statusLayer = view.findViewById(2131231001);
        TextView status = view.findViewById(2131231004);

        if (articles.get(position).isHasAni()) {
            badgeHot.setVisibility(View.VISIBLE);
        } else {
            badgeHot.setVisibility(View.GONE);
        }

        if (articles.get(position).isHasCom()) {
            badgeNew.setVisibility(View.VISIBLE);
        } else {
            badgeNew.setVisibility(View.GONE);
        }

        // The two checks are equivalent, and an empty alias hides the subtitle. Because the view
        // is new on every call, there is no earlier GONE to undo for the next row.
        if (articles.get(position).getAlias().isEmpty() || articles.get(position).getAlias().equals("")) {
            subtitle.setVisibility(View.GONE);
        }

        BitmapTypeRequest<String> thumbnailInfo = Glide
                .with(context)
                .load(articles.get(position).getImgUrl())
                .asBitmap();

        thumbnailInfo.priority(Priority.HIGH);
        thumbnailInfo.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        thumbnailInfo.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap arg, GlideAnimation<? super Bitmap> transition) {
                image.setImageBitmap(arg);
            }
        });

        title.setText(articles.get(position).getName());
        subtitle.setText(articles.get(position).getAlias());
        // The four leading tabs indent the first line of the description.
        description.setText("\t\t\t\t" + articles.get(position).getDescription());

        // Example: year 2019 and category "Action Comedy" give the tags 2019年, Action and Comedy.
        // Two spaces in a row in the category would yield an empty word, which is shown as an
        // empty tag.
        tags.add(articles.get(position).getYear() + "年");
        String[] cats = articles.get(position).getCategory().split(" ");
        for (int i = 0; i < cats.length; i++) {
            tags.add(cats[i]);
        }
        // Each tag view is inflated fresh with gray text, and trim() strips whitespace around the
        // word.
        tagFlowLayout.setAdapter(new TagAdapter<String>(tags) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_tag, null);
                TextView tag = view.findViewById(R.id.item_tag);
                tag.setTextColor(Color.GRAY);
                tag.setText(s.trim());
                return view;
            }
        });

        // Status 1 shows the completed label, with the author after a tab-pipe-tab separator
        // unless the author trims to empty. Other statuses show the ongoing label and the newest
        // episode. If building this text throws, for example on a null author, the author value is
        // shown instead.
        try {
            if (articles.get(position).getStatus() == 1) {
                if (articles.get(position).getAuthor().trim().isEmpty()) {
                    status.setText("已完结");
                } else {
                    status.setText("已完结" + "\t|\t" + articles.get(position).getAuthor());
                }
            } else {
                status.setText("连载中" + "\t|\t" + articles.get(position).getNewestEpisode());
            }
        } catch (Exception e) {
            status.setText(articles.get(position).getAuthor());
        }

        // The overlay is shown only for status 0. It is hidden for any other value and when
        // reading the status throws.
        try {
            if (articles.get(position).getStatus() == 0) {
                statusLayer.setVisibility(View.VISIBLE);
            } else {
                statusLayer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            statusLayer.setVisibility(View.GONE);
        }

        return view;
    }
}
