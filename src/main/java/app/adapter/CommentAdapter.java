/*
 * Binds a list of SubComment rows into comment_layout views for a RecyclerView and forwards row
 * taps to an optional CommentClickListener. onCreateViewHolder inflates a row, and
 * CommentViewHolder looks up its child views once. onBindViewHolder then fills those views from
 * the SubComment at that position: a Glide-loaded avatar, the name, a level badge chosen from
 * vTime, the VIP mark, territory, time, UID and content. The list is held by reference, so a
 * caller that changes it must notify the adapter.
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
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.R;
import app.comic.model.SubComment;
import app.util.LevelHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder>
{
    public Context              context;

    /**
     * This is the caller's list itself, not a copy; getItemCount and onBindViewHolder read it
     * directly.
     */
    public List<SubComment>     items;

    /**
     * May stay null. Taps are then ignored and long presses report not handled.
     */
    public CommentClickListener listener;

    public CommentAdapter(Context context, List<SubComment> subComments)
    {
        this.context = context;
        items = subComments;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void setListener(CommentClickListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        View     view     = LayoutInflater.from(context).inflate(R.layout.comment_layout,null);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentViewHolder holder, final int i)
    {
        // Marks this holder as not recyclable, so RecyclerView will not reuse it for another
        // position.
        holder.setIsRecyclable(false);
        final SubComment subComment  = items.get(i);
        final String     imgUrl     = subComment.getImgUrl();
        // the server sends the text "null" when a user has no avatar
        if(!imgUrl.equals("null"))
        {
            // The default avatar shows until the Glide target below swaps in the loaded bitmap.
            // When the URL is the text "null", no request is made and the avatar keeps its layout
            // default.
            holder.avatarView.setImageResource(R.drawable.anonymous_user_avatar);
            BitmapTypeRequest<String> requestBuilder = Glide.with(context).load(imgUrl).asBitmap();
            // These calls change the builder in place, which is why their return values are
            // dropped: no disk cache, and high load priority.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
            requestBuilder.priority(Priority.HIGH);
            // A SimpleTarget receives the decoded bitmap, and the callback writes it into this
            // holder's avatar.
            requestBuilder.into(new SimpleTarget<Bitmap>()
            {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition)
                {
                    holder.avatarView.setImageBitmap(bitmap);
                }
            });
        }
        holder.nameView.setText(subComment.getUserName());
        // 0 hides the badge, and 1 to 6 show "LvN" on the matching levelN background; for example,
        // 3 shows "Lv3" on level3. Any other value matches no case and leaves the badge untouched.
        switch (LevelHelper.getLevel(subComment.getVTime()))
        {
            case 0:
                holder.levelView.setVisibility(View.GONE);
                break;
            case 1:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv1");
                holder.levelView.setBackgroundResource(R.drawable.level1);
                break;
            case 2:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv2");
                holder.levelView.setBackgroundResource(R.drawable.level2);
                break;
            case 3:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv3");
                holder.levelView.setBackgroundResource(R.drawable.level3);
                break;
            case 4:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv4");
                holder.levelView.setBackgroundResource(R.drawable.level4);
                break;
            case 5:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv5");
                holder.levelView.setBackgroundResource(R.drawable.level5);
                break;
            case 6:
                holder.levelView.setVisibility(View.VISIBLE);
                holder.levelView.setText("Lv6");
                holder.levelView.setBackgroundResource(R.drawable.level6);
                break;
        }
        holder.vipView.setVisibility(subComment.isVip()?View.VISIBLE:View.GONE);
        holder.territoryView.setText(subComment.getTerritoriality());
        holder.timeView.setText(subComment.getTime());
        holder.uidView.setText("UID "+subComment.getId());
        // type 0 is a plain comment, any other type is a reply to another user
        if(subComment.getType() == 0)
        {
            // Plain comments store line breaks as the literal word ReturnLine, so
            // "hiReturnLinethere" shows as two lines.
            holder.contentView.setText(subComment.getContent().replace("ReturnLine","\n"));
        }
        else
        {
            // Replies put the addressed name from getAddition first, as in 回复 @name：text. The
            // ReturnLine replacement is not applied on this branch.
            holder.contentView.setText("回复 @"+subComment.getAddition()+"："+subComment.getContent());
        }

        // Both handlers use the position i captured at bind time. They read listener when the tap
        // happens, not at bind time.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                {
                    listener.onClick(i);
                }
            }
        });
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listener!=null)
                {
                    // The returned value tells Android whether the long press was consumed. With
                    // no listener, false is returned and the press is not consumed.
                    return listener.onItemLongClick(i);
                }
                return false;
            }
        });
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder
    {
        public CircleImageView avatarView;
        public LinearLayout    container;
        public TextView        contentView,nameView,levelView,vipView,territoryView,timeView,uidView;

        public CommentViewHolder(@NonNull View itemView)
        {
            super(itemView);
            uidView = itemView.findViewById(R.id.comment_uid);
            avatarView = itemView.findViewById(R.id.comment_avatar);
            nameView = itemView.findViewById(R.id.comment_name);
            levelView = itemView.findViewById(R.id.user_level);
            vipView = itemView.findViewById(R.id.comment_vip);
            territoryView = itemView.findViewById(R.id.comment_territory);
            contentView = itemView.findViewById(R.id.comment_content);
            timeView = itemView.findViewById(R.id.comment_time);
            container = itemView.findViewById(R.id.comment_container);
        }
    }

    /**
     * Both methods receive the position the row was bound with. The result of onItemLongClick
     * decides whether the long press is consumed.
     */
    public interface CommentClickListener
    {
        void onClick(int p);
        boolean onItemLongClick(int p);
    }

}
