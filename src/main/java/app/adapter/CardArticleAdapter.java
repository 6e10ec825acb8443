/*
 * Binds ResourceBean items to cards of the item_image_card layout in a RecyclerView. Each card
 * shows the name, category, year, author, a Glide-loaded cover, two badges and a status overlay. A
 * tap on the card view reports the bound position to an optional ItemClickListener. The articles
 * list is read live on each count and bind, so the caller must notify the adapter after changing
 * it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CardArticleAdapter extends RecyclerView.Adapter<CardArticleAdapter.CardArticleViewHolder> {

    public List<ResourceBean> articles;
    public Context context;
    public ItemClickListener listener;

    public CardArticleAdapter(List<ResourceBean> beans, Context context) {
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
    public CardArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_card, null);
        return new CardArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CardArticleViewHolder viewHolder, final int position) {
        // A non-recyclable holder is not rebound to another position, which keeps the
        // asynchronously delivered bitmap and the captured position tied to this item.
        viewHolder.setIsRecyclable(false);

        // The whole card is the tap target. While no listener is set, taps do nothing.
        viewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        viewHolder.title.setText(articles.get(position).getName());
        viewHolder.subtitle.setText(articles.get(position).getCategory());
        // Concatenating with an empty string turns the year into text. Passing an int directly to
        // setText would be taken as a string resource id.
        viewHolder.count.setText("" + articles.get(position).getYear());
        // Here the author goes into its own note view, with no completed or ongoing label built
        // around it.
        viewHolder.note.setText(articles.get(position).getAuthor());

        String url = articles.get(position).getImgUrl();

        // Fetches the cover as a Bitmap at high priority, with the source data cached on disk, and
        // writes it into the holder's ProportionImage4_3 once it is ready.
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

        // Each badge is set to VISIBLE or GONE on every bind, using only the item's own flags.
        if (articles.get(position).isHasAni()) {
            viewHolder.badgeNew.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeNew.setVisibility(View.GONE);
        }

        if (articles.get(position).isHasCom()) {
            viewHolder.badgeHot.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeHot.setVisibility(View.GONE);
        }

        // The overlay appears only for status 0; status 1, for example, hides it. Unlike
        // ArticleListAdapter, this read is not wrapped in a try/catch.
        if (articles.get(position).getStatus() == 0) {
            viewHolder.statusLayer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.statusLayer.setVisibility(View.GONE);
        }
    }

    /**
     * Child views are found once when the holder is built, some by numeric id and some through
     * R.id constants.
     */
    public static class CardArticleViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ProportionImage4_3 image;
        public TextView title;
        public TextView subtitle;
        public TextView count;
        public TextView note;
        public TextView badgeHot;
        public TextView badgeNew;
        public RelativeLayout statusLayer;

        public CardArticleViewHolder(View view) {
            super(view);
            image = view.findViewById(2131230991);
            title = view.findViewById(2131230998);
            subtitle = view.findViewById(2131230995);
            count = view.findViewById(R.id.item_count);
            note = view.findViewById(R.id.item_note);
            card = view.findViewById(R.id.card);
            badgeHot = view.findViewById(2131230997);
            badgeNew = view.findViewById(2131230996);
            statusLayer = view.findViewById(2131230993);
        }
    }
}
