/*
 * Shows ResourceBean entries in one of two layouts chosen for the whole list by viewType. Mode 1
 * uses a compact card; any other value uses a card with alias, description and a flow of tags.
 * Both layouts load the cover through Glide and derive the status line from status, author and
 * newestEpisode. Both also show the new and hot badges from the hasAni and hasCom flags, and show
 * the action area only for status 0. Taps are sent to the ItemClickListener with the bind-time
 * position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.comic.model.ResourceBean;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.R;
import com.dortatro.cain.weiget.ProportionImage4_3;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<ResourceBean> items;
    public ItemClickListener itemClickListener;//点击执行事件
    /**
     * Applies to every row, not per item. 1 selects item_resource, any other value selects
     * item_tag_resource; change it through setViewType so the list rebinds.
     */
    public int viewType = 1;
    /**
     * A single list reused by every tag-row bind. It is cleared at the start of the bind and
     * refilled with that row's year and categories before being handed to the row's TagAdapter.
     */
    public List<String> tags = new ArrayList<>();

    public ResourceListAdapter(List<ResourceBean> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getType() {
        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Rows are kept out of the recycled pool, so each holder shows only the item it was bound
        // to.
        holder.setIsRecyclable(false);
        if (holder instanceof ResourceViewHolder) {//由于回收器View复用机制,需要判断一下类型
            ((ResourceViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // position is the value captured when this row was bound.
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            ((ResourceViewHolder) holder).titleText.setText(items.get(position).getName());
            ((ResourceViewHolder) holder).subtitleText.setText(items.get(position).getCategory());
            // Status 1 reads as finished, with "\t|\t" and the author appended when the author is
            // not blank. Any other status reads as ongoing, followed by the newest episode. Author
            // "A" gives "已完结\t|\tA"; a blank author gives just "已完结".
            if (items.get(position).getStatus() == 1) {
                if (items.get(position).getAuthor().trim().isEmpty())
                    ((ResourceViewHolder) holder).statusText.setText("已完结");
                else
                    ((ResourceViewHolder) holder).statusText.setText("已完结" + "\t" + "|" + "\t" + items.get(position).getAuthor());
            } else {
                ((ResourceViewHolder) holder).statusText.setText("连载中" + "\t" + "|" + "\t" + items.get(position).getNewestEpisode());
            }

            String url = items.get(position).getImgUrl();
            BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(url).asBitmap();
            requestBuilder.priority(Priority.HIGH);
            // SOURCE keeps the downloaded original data in the disk cache, so covers can be
            // decoded again without a new download.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {//拿到图片
                    ((ResourceViewHolder) holder).coverImage.setImageBitmap(resource);
                }
            });
            if (items.get(position).isHasAni()) {
                ((ResourceViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((ResourceViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            if (items.get(position).isHasCom()) {
                ((ResourceViewHolder) holder).hotBadge.setVisibility(View.VISIBLE);
            } else {
                ((ResourceViewHolder) holder).hotBadge.setVisibility(View.GONE);
            }
            // Status 0 shows the action area and any other status hides it. Status 1 is finished
            // with no action area, status 0 is ongoing with it, and any other value reads ongoing
            // but has no action area.
            if (items.get(position).getStatus() == 0) {
                ((ResourceViewHolder) holder).actionLayout.setVisibility(View.VISIBLE);
            } else {
                ((ResourceViewHolder) holder).actionLayout.setVisibility(View.GONE);
            }
        } else if (holder instanceof TagResourceViewHolder) {
            // Clearing first keeps the previous row's tags out of this row.
            tags.clear();
            BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(items.get(position).getImgUrl()).asBitmap();
            requestBuilder.priority(Priority.HIGH);
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {//拿到图片
                    ((TagResourceViewHolder) holder).coverImage.setImageBitmap(resource);
                }
            });
            ((TagResourceViewHolder) holder).titleText.setText(items.get(position).getName());
            ((TagResourceViewHolder) holder).subtitleText.setText(items.get(position).getAlias());
            ((TagResourceViewHolder) holder).descText.setText("\t\t\t\t" + items.get(position).getDescription());
            // Hides the alias line when it is blank after trimming, so no empty line sits under
            // the title.
            if (((TagResourceViewHolder) holder).subtitleText.getText().toString().trim().isEmpty()) {
                ((TagResourceViewHolder) holder).subtitleText.setVisibility(View.GONE);
            }
            ((TagResourceViewHolder) holder).tagContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });

            // The year comes first with 年 appended, then the category split on single spaces. Year
            // 2020 with category "热血 冒险" gives "2020年", "热血", "冒险". Two adjacent spaces would add
            // an empty tag between the words.
            tags.add(items.get(position).getYear() + "年");
            String[] categories = items.get(position).getCategory().split(" ");
            for (int i = 0; i < categories.length; i++) {
                tags.add(categories[i]);
            }
            ((TagResourceViewHolder) holder).tagLayout.setAdapter(new TagAdapter<String>(tags) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    View view = LayoutInflater.from(context).inflate(R.layout.item_tag, null);
                    TextView label = view.findViewById(R.id.item_tag);
                    label.setTextColor(Color.GRAY);
                    label.setText(s.trim());
                    return view;
                }
            });
            if (items.get(position).isHasAni()) {
                ((TagResourceViewHolder) holder).newBadge.setVisibility(View.VISIBLE);
            } else {
                ((TagResourceViewHolder) holder).newBadge.setVisibility(View.GONE);
            }
            if (items.get(position).isHasCom()) {
                ((TagResourceViewHolder) holder).hotBadge.setVisibility(View.VISIBLE);
            } else {
                ((TagResourceViewHolder) holder).hotBadge.setVisibility(View.GONE);
            }
            if (items.get(position).getStatus() == 1) {
                if (items.get(position).getAuthor().trim().isEmpty())
                    ((TagResourceViewHolder) holder).statusText.setText("已完结");
                else
                    ((TagResourceViewHolder) holder).statusText.setText("已完结" + "\t" + "|" + "\t" + items.get(position).getAuthor());
            } else {
                ((TagResourceViewHolder) holder).statusText.setText("连载中" + "\t" + "|" + "\t" + items.get(position).getNewestEpisode());
            }
            if (items.get(position).getStatus() == 0) {
                ((TagResourceViewHolder) holder).actionLayout.setVisibility(View.VISIBLE);
            } else {
                ((TagResourceViewHolder) holder).actionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reads the adapter-wide field, not the viewType parameter RecyclerView passes, so every
        // holder created while a mode is set uses that mode's layout.
        if (this.viewType == 1) {
            View item = LayoutInflater.from(context).inflate(R.layout.item_resource, null);
            return new ResourceViewHolder(item);
        } else {
            View item = LayoutInflater.from(context).inflate(R.layout.item_tag_resource, null);
            return new TagResourceViewHolder(item);
        }
    }

    /**
     * 监听
     *
     * @param itemClickListener
     */
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 资源布局的holder
     */
    public class ResourceViewHolder extends RecyclerView.ViewHolder {
        public ProportionImage4_3 coverImage;
        public TextView titleText, subtitleText;
        public LinearLayout container;
        public TextView newBadge, hotBadge, statusText;
        public RelativeLayout actionLayout;

        public ResourceViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.cover);
            titleText = itemView.findViewById(R.id.title);
            subtitleText = itemView.findViewById(R.id.subtitle);
            container = itemView.findViewById(R.id.container);
            newBadge = itemView.findViewById(R.id.newBadge);
            hotBadge = itemView.findViewById(R.id.hotBadge);
            statusText = itemView.findViewById(R.id.status);
            actionLayout = itemView.findViewById(R.id.action);
        }
    }

    /**
     * 带标签资源布局的holder
     */
    public class TagResourceViewHolder extends RecyclerView.ViewHolder {
        public ProportionImage4_3 coverImage;
        public TextView titleText, subtitleText;
        public LinearLayout tagContainer;
        public TagFlowLayout tagLayout;
        public TextView newBadge, hotBadge, statusText;
        public TextView descText;
        public RelativeLayout actionLayout;

        public TagResourceViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.tagCover);
            tagContainer = itemView.findViewById(R.id.tagContainer);
            titleText = itemView.findViewById(R.id.tagTitle);
            subtitleText = itemView.findViewById(R.id.tagSubtitle);
            descText = itemView.findViewById(R.id.desc);
            tagLayout = itemView.findViewById(R.id.tagLayout);
            newBadge = itemView.findViewById(R.id.tagNewBadge);
            hotBadge = itemView.findViewById(R.id.tagHotBadge);
            actionLayout = itemView.findViewById(R.id.tagAction);
            statusText = itemView.findViewById(R.id.tagStatus);
        }
    }

    /**
     * 设置界面模式
     *
     * @param viewType
     */
    public void setViewType(int viewType) {
        // notifyDataSetChanged makes the list rebind. Holders created afterwards use the new
        // layout, and onBindViewHolder's instanceof check fills whichever holder class it is
        // given.
        this.viewType = viewType;
        notifyDataSetChanged();
    }
}
