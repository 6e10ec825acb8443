/*
 * Renders a comment list in which each non-null MainComment fills the comment part of
 * item_comment. Each null entry is instead a slot for a native express ad, loaded into adContainer
 * unless the application reports adFree. Binding fills text, VIP badge, heat count, like state, a
 * level label from LevelHelper and a Glide-loaded avatar. Clicks, long presses, likeButton and the
 * like icon are all forwarded to a CommentActionListener by the row's current layout position. The
 * like icon redraws only when the listener accepts the toggle.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmNativeExpressAd;
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener;
import com.sjm.sjmsdk.ad.SjmSize;

import app.comic.model.MainComment;
import app.util.LevelHelper;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.CommentViewHolder> {
    public Context context;
    /**
     * Must be set through setActivity before an ad row binds, because the ad constructor and the
     * click toast both receive this activity.
     */
    public Activity activity;
    public List<MainComment> items;
    public CommentActionListener actionListener;
    /**
     * Read on every ad-row bind, so a change to adFree takes effect for rows bound afterwards.
     */
    public CainApplication application = CainApplication.getInstance();
    /**
     * Only affects the colour of an un-liked heat count: white when true, black when false.
     */
    public boolean darkMode = false;

    public CommentListAdapter(Context context, List<MainComment> items) {
        this.context = context;
        this.items = items;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Does not notify the adapter, so rows already on screen keep their colours until they are
     * bound again.
     */
    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
        return new CommentViewHolder(item);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setActionListener(CommentActionListener actionListener) {
        this.actionListener = actionListener;
    }
    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        // Rows are kept out of the recycled pool, so each holder shows only the item it was bound
        // to.
        holder.setIsRecyclable(false);
        if (items.get(position) == null) {
            // With ads switched off the method returns before touching visibility, so the row
            // keeps whatever item_comment shows by default.
            if (application.adFree) return;
            //如果项为空,说明是广告
            holder.itemLayout.setVisibility(View.GONE);
            holder.adContainer.setVisibility(View.VISIBLE);
            // The ad renders itself into holder.adContainer, which is why that container is made
            // visible first and the comment layout hidden.
            SjmNativeExpressAd nativeExpressAd = new SjmNativeExpressAd(activity, "YOUR_AD_PLACEMENT_ID", new SjmNativeExpressAdListener() {
                @Override
                public void onSjmAdError(SjmAdError error) {
                }

                @Override
                public void onSjmAdLoaded() {
                }

                @Override
                public void onSjmAdShow() {
                }

                @Override
                public void onSjmAdClosed() {
                }

                @Override
                public void onSjmAdClicked() {
                    // The only ad callback with behaviour: a short toast warning that the ad
                    // content comes from a third party.
                    Toast.makeText(getActivity(), "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
                }
            }, holder.adContainer);
            nativeExpressAd.setSize(new SjmSize(350, 0));
            nativeExpressAd.loadAd();
        } else {
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.adContainer.setVisibility(View.GONE);
            final MainComment comment = items.get(position);
            holder.nameText.setText(comment.getUserName());
            holder.vipBadge.setVisibility(comment.isVip() ? View.VISIBLE : View.GONE);
            // Stored text marks line breaks with the token ReturnLine; for example "aReturnLineb"
            // is shown as "a" and "b" on two lines.
            holder.contentText.setText(comment.getContent().replace("ReturnLine", "\n"));
            holder.replyCountText.setText("查看" + comment.getSubCommentLength() + "条回复");
            holder.timeText.setText(comment.getTime());
            holder.uidText.setText("UID " + comment.getUserId());
            // The reply panel appears only when the comment has at least one sub-comment; with 0
            // it is hidden entirely.
            if (comment.getSubCommentLength() == 0) {
                holder.replyPanel.setVisibility(View.GONE);
            } else {
                holder.replyPanel.setVisibility(View.VISIBLE);
            }
            holder.ipText.setText(comment.getTerritoriality());
            holder.likeCountText.setText(comment.getHeat() + "");
            // A liked comment gets the filled icon and the blue count; an un-liked one gets the
            // outline icon and a colour chosen by darkMode.
            if (comment.isHeated()) {
                holder.likeIcon.setImageResource(R.drawable.ic_like);
                holder.likeCountText.setTextColor(Color.parseColor("#419DF8"));
            } else {
                holder.likeIcon.setImageResource(R.drawable.ic_unlike);
                if (darkMode)
                    holder.likeCountText.setTextColor(Color.parseColor("#ffffff"));
                else
                    holder.likeCountText.setTextColor(Color.parseColor("#000000"));
            }
            // LevelHelper maps the user's vTime to a level. Level 0 hides the label, levels 1 to 6
            // show "LvN" on their own background, and any other value leaves the label as
            // inflated.
            switch (LevelHelper.getLevel(comment.getVTime())) {
                case 0:
                    holder.levelText.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv1");
                    holder.levelText.setBackgroundResource(R.drawable.level1);
                    break;
                case 2:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv2");
                    holder.levelText.setBackgroundResource(R.drawable.level2_shape);
                    break;
                case 3:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv3");
                    holder.levelText.setBackgroundResource(R.drawable.level3_shape);
                    break;
                case 4:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv4");
                    holder.levelText.setBackgroundResource(R.drawable.level4_shape);
                    break;
                case 5:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv5");
                    holder.levelText.setBackgroundResource(R.drawable.level5_shape);
                    break;
                case 6:
                    holder.levelText.setVisibility(View.VISIBLE);
                    holder.levelText.setText("Lv6");
                    holder.levelText.setBackgroundResource(R.drawable.level6_shape);
                    break;
                default:
                    break;
            }
            //判断用户头像状态
            if (!comment.getImgUrl().equals("null")) {//加载完成前显示默认头像
                // Shown until Glide delivers the bitmap, so the row never displays a blank avatar
                // while loading.
                holder.avatarImage.setImageResource(R.drawable.default_avatar);
                String url = comment.getImgUrl();
                BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(url).asBitmap();
                // Avatars are not written to the disk cache and are requested at high priority.
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                requestBuilder.priority(Priority.HIGH);
                requestBuilder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {//拿到图片
                        holder.avatarImage.setImageBitmap(resource);
                    }
                });
            } else {//如果url是null
                holder.avatarImage.setImageResource(R.drawable.founder);
            }
            // getLayoutPosition is read at click time, so the listener receives the row's current
            // position rather than the one captured at bind.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null)
                        actionListener.onItemClick(holder.getLayoutPosition());
                }
            });
            // The comment's heated flag is flipped before the listener is asked; the icon, colour
            // and count change only when onLikeToggle returns true.
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        if (comment.isHeated()) {
                            comment.setHeated(false);
                            if (actionListener.onLikeToggle(holder.getLayoutPosition(), comment.isHeated())) {
                                holder.likeIcon.setImageResource(R.drawable.ic_unlike);
                                if (darkMode)
                                    holder.likeCountText.setTextColor(Color.parseColor("#ffffff"));
                                else
                                    holder.likeCountText.setTextColor(Color.parseColor("#000000"));
                                holder.likeCountText.setText(comment.getHeat() + "");
                            }
                        } else {
                            comment.setHeated(true);
                            if (actionListener.onLikeToggle(holder.getLayoutPosition(), comment.isHeated())) {
                                holder.likeIcon.setImageResource(R.drawable.ic_like);
                                holder.likeCountText.setTextColor(Color.parseColor("#419DF8"));
                                // The count is not changed in the model, so it is drawn with one
                                // added. With heat 5, liking shows 6 here, while the unlike branch
                                // shows the stored 5.
                                holder.likeCountText.setText((comment.getHeat() + 1) + "");
                            }
                        }
                    }
                }
            });
            // Despite its name, likeButton reports onUserClick, the same callback as a long press
            // on the row.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onUserClick(holder.getLayoutPosition());
                    }
                }
            });
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (actionListener != null) {
                        actionListener.onUserClick(holder.getLayoutPosition());
                    }
                    // Returning true consumes the long press, so the row's ordinary click listener
                    // is not also fired.
                    return true;
                }
            });
        }
    }

    /**
     * Implemented by the screen that owns the list. onLikeToggle receives the new liked state and
     * returns whether the adapter should redraw the like icon and count.
     */
    public interface CommentActionListener {
        void onUserClick(int position);

        boolean onLikeToggle(int position, boolean heated);

        void onItemClick(int position);
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        /**
         * Visible only for null (ad) entries; itemLayout is visible only for real comments.
         */
        public FrameLayout adContainer;
        public CircleImageView avatarImage;
        public TextView nameText;
        public TextView vipBadge;
        public TextView levelText;
        public TextView timeText;
        public TextView contentText;
        public TextView replyCountText;
        public TextView uidText;
        public ImageView likeButton;
        public TextView ipText;
        public TextView likeCountText;
        public ImageView likeIcon;
        public LinearLayout replyPanel;//回复布局
        public LinearLayout itemLayout;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.adContainer);
            avatarImage = itemView.findViewById(R.id.avatarImage);
            nameText = itemView.findViewById(R.id.nameText);
            levelText = itemView.findViewById(R.id.levelText);
            vipBadge = itemView.findViewById(R.id.vipBadge);
            timeText = itemView.findViewById(R.id.timeText);
            contentText = itemView.findViewById(R.id.contentText);
            replyCountText = itemView.findViewById(R.id.replyCountText);
            ipText = itemView.findViewById(R.id.ipText);
            likeCountText = itemView.findViewById(R.id.likeCountText);
            likeIcon = itemView.findViewById(R.id.likeIcon);
            replyPanel = itemView.findViewById(R.id.replyPanel);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            likeButton = itemView.findViewById(R.id.likeButton);
            uidText = itemView.findViewById(R.id.uidText);
        }
    }
}
