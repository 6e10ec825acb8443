/*
 * Binds a list of ResourceBean items to rows of the item_image_list layout in a RecyclerView. Each
 * row shows the name, the category, a status line, a cover bitmap loaded through Glide, two badges
 * and a status overlay. Row taps go to an optional ItemClickListener set through setListener,
 * which receives the position bound to that row. The articles list is held by reference and read
 * live by getItemCount and every bind, so a caller that changes it must notify the adapter itself.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import app.comic.model.ResourceBean;
import com.dortatro.cain.R;

public class ArticleListAdapter extends RecyclerView.Adapter<ArticleListAdapter.ArticleViewHolder> {

    public List<ResourceBean> articles;
    public Context context;
    public ItemClickListener listener;

    public ArticleListAdapter(List<ResourceBean> beans, Context context) {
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
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_list, null);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder viewHolder, final int position) {
        // Marks the holder non-recyclable so RecyclerView keeps it out of the pool for other
        // positions. The Glide target and the click listener below capture this holder and this
        // position directly.
        viewHolder.setIsRecyclable(false);
        // The listener field is read when the click happens, not at bind time, so calling
        // setListener after binding still takes effect. The index passed is the position captured
        // at this bind.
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

        // Status 1 gives the completed label, joined to the author by a tab-pipe-tab separator
        // unless the trimmed author is empty. Any other status gives the ongoing label with the
        // newest episode. If building the text throws, for example on a null author reaching
        // trim(), the catch shows the author value alone.
        try {
            if (articles.get(position).getStatus() == 1) {
                if (articles.get(position).getAuthor().trim().isEmpty()) {
                    viewHolder.status.setText("已完结");
                } else {
                    viewHolder.status.setText("已完结" + "\t|\t" + articles.get(position).getAuthor());
                }
            } else {
                viewHolder.status.setText("连载中" + "\t|\t" + articles.get(position).getNewestEpisode());
            }
        } catch (Exception e) {
            viewHolder.status.setText(articles.get(position).getAuthor());
        }

        String url = articles.get(position).getImgUrl();

        // Requests the cover URL as a Bitmap at high priority and caches the fetched source data
        // on disk. The decoded result arrives later on a SimpleTarget, which sets it straight onto
        // this holder's ImageView.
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

        // Both branches set visibility explicitly, so each badge depends only on this item's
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

        // The overlay shows only for status 0; status 1 or 2 hides it, and so does an exception
        // while reading the status. Status 2 would still get the ongoing label above, since that
        // branch covers every value except 1.
        try {
            if (articles.get(position).getStatus() == 0) {
                viewHolder.statusLayer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.statusLayer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            viewHolder.statusLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's child views, looked up once by numeric resource id when the holder is
     * created, so binding only sets their content.
     */
    public static class ArticleViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public TextView subtitle;
        public TextView status;
        public LinearLayout clickArea;
        public TextView badgeHot;
        public TextView badgeNew;
        public RelativeLayout statusLayer;

        public ArticleViewHolder(View view) {
            super(view);
            image = view.findViewById(2131230975);
            title = view.findViewById(2131230982);
            subtitle = view.findViewById(2131230979);
            status = view.findViewById(2131230978);
            clickArea = view.findViewById(2131230976);
            badgeHot = view.findViewById(2131230980);
            badgeNew = view.findViewById(2131230981);
            statusLayer = view.findViewById(2131230977);
        }
    }
}
