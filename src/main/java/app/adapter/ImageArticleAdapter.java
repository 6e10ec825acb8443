/*
 * Binds ResourceBean items to rows of the item_image_title layout in a RecyclerView. Each row
 * shows the name, category, a status line, a Glide-loaded cover, two badges and a status overlay.
 * The bind steps match ArticleListAdapter, but neither status read is wrapped in a try/catch. Taps
 * on the click area report the bound position to an optional ItemClickListener, and the articles
 * list is read live, so the caller must notify after changing it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatro.cain.weiget.ProportionImage4_3;

import java.util.List;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import app.comic.model.ResourceBean;
import com.dortatro.cain.R;

public class ImageArticleAdapter extends RecyclerView.Adapter<ImageArticleAdapter.ImageArticleViewHolder> {

    public List<ResourceBean> articles;
    public Context context;
    public ItemClickListener listener;

    public ImageArticleAdapter(List<ResourceBean> beans, Context context) {
        this.articles = beans;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ImageArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_title, null);
        return new ImageArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageArticleViewHolder viewHolder, final int position) {
        // Turns off recycling for this holder, so the views it owns stay with this position and a
        // later bitmap delivery is not applied to a reused row.
        viewHolder.setIsRecyclable(false);

        // The listener is checked on each click, so it can be set or replaced after binding. The
        // reported index is the position at bind time.
        viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        viewHolder.title.setText(articles.get(position).getName());
        viewHolder.subtitle.setText(articles.get(position).getCategory());

        // Example: status 1 with an author of only spaces trims to empty and shows just the
        // completed label. Status 1 with author "X" shows the completed label, a tab-pipe-tab
        // separator and X. Any other status shows the ongoing label followed by the newest
        // episode.
        if (articles.get(position).getStatus() == 1) {
            if (articles.get(position).getAuthor().trim().isEmpty()) {
                viewHolder.status.setText("已完结");
            } else {
                viewHolder.status.setText("已完结" + "\t|\t" + articles.get(position).getAuthor());
            }
        } else {
            viewHolder.status.setText("连载中" + "\t|\t" + articles.get(position).getNewestEpisode());
        }

        String url = articles.get(position).getImgUrl();

        // Builds a bitmap request for the cover URL, raises its priority and caches source data on
        // disk. The decoded Bitmap is then delivered to a SimpleTarget that writes it into this
        // holder's image.
        BitmapTypeRequest<String> thumbnailInfo = Glide
                .with(context)
                .load(url)
                .asBitmap();

        thumbnailInfo.priority(Priority.HIGH);
        thumbnailInfo.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        thumbnailInfo.into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap arg, GlideAnimation<? super Bitmap> transition) {
                viewHolder.image.setImageBitmap(arg);
            }
        });

        // Each badge gets an explicit VISIBLE or GONE, so its state comes only from this item's
        // flags.
        if (articles.get(position).isHasAni()) {
            viewHolder.badgeHot.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeHot.setVisibility(View.GONE);
        }

        if (articles.get(position).isHasCom()) {
            viewHolder.badgeNew.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeNew.setVisibility(View.GONE);
        }

        // The overlay is visible only when the status is 0, which is also one of the cases that
        // get the ongoing label above.
        if (articles.get(position).getStatus() == 0) {
            viewHolder.statusLayer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.statusLayer.setVisibility(View.GONE);
        }
    }

    public static class ImageArticleViewHolder extends RecyclerView.ViewHolder {
        public ProportionImage4_3 image;
        public TextView title;
        public TextView subtitle;
        public TextView status;
        public LinearLayout clickArea;
        public TextView badgeHot;
        public TextView badgeNew;
        public RelativeLayout statusLayer;

        /**
         * Resolves every child view once, by numeric resource id, when the holder is built.
         */
        public ImageArticleViewHolder(View view) {
            super(view);
            image = view.findViewById(2131230983);
            title = view.findViewById(2131230990);
            subtitle = view.findViewById(2131230987);
            status = view.findViewById(2131230986);
            clickArea = view.findViewById(2131230984);
            badgeNew = view.findViewById(2131230989);
            badgeHot = view.findViewById(2131230988);
            statusLayer = view.findViewById(2131230985);
        }
    }
}
