/*
 * Builds the chapter directory panel for the comic reader: a cover image loaded with Glide, the
 * comic's name and author from a ResourceBean, and a ListView of chapter names from a list of
 * ComicContent. setComicContentBeanList turns each entry into a ChapterBean whose highlight flag
 * is true only at CurrentPosition, so setCurrentPosition has to be called before it for the right
 * chapter to be marked and scrolled to. DirectoryAdapter draws each row and passes a tap on its
 * text to OnDirectoryListener with that row's index.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.R;
import com.dortatro.cain.weiget.ProportionImage4_3;

import app.comic.model.ComicContent;
import app.comic.model.ResourceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 漫画阅读器-章节目录视图
 * 包含：漫画：封面，名称，作者，章节列表
 */

public class ComicControllerDirectory extends LinearLayout {
    /**
     * Last resource given to setResourceBean; the getter returns it as given.
     */
    public ResourceBean resourceBean;
    /**
     * Source chapter list as last given; chapterBeans is the display list derived from it.
     */
    public List<ComicContent> comicContentBeanList;
    public Context mContext;

    /**
     * Index of the chapter to highlight and scroll to; it is read only inside
     * setComicContentBeanList, so changing it alone does not redraw the list.
     */
    public int CurrentPosition = 0;

    public ProportionImage4_3 view_comic_controller_directory_image;
    public TextView view_comic_controller_directory_text_view_comic_name;
    public TextView view_comic_controller_directory_text_view_comic_author;
    public ListView view_comic_controller_directory_list_view;

    /**
     * Receives row taps; null until set and checked before every call.
     */
    public OnDirectoryListener onDirectoryListener;

    /**
     * Each constructor stores the context before initView, which needs it to inflate the layout.
     */
    public ComicControllerDirectory(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public ComicControllerDirectory(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public ComicControllerDirectory(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    public ComicControllerDirectory(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflates and attaches the layout so the lookups below find its children.
        LayoutInflater.from(mContext).inflate(R.layout.layout_comic_controller_directory, this, true);
        view_comic_controller_directory_image = findViewById(R.id.view_comic_controller_directory_image);
        view_comic_controller_directory_text_view_comic_name = findViewById(R.id.view_comic_controller_directory_text_view_comic_name);
        view_comic_controller_directory_text_view_comic_author = findViewById(R.id.view_comic_controller_directory_text_view_comic_author);
        view_comic_controller_directory_list_view = findViewById(R.id.view_comic_controller_directory_list_view);
    }

    public ResourceBean getResourceBean() {
        return resourceBean;
    }

    /**
     * 设置资源信息
     */
    public void setResourceBean(ResourceBean resourceBean) {
        // resourceBean is dereferenced straight away, so passing null throws a
        // NullPointerException here.
        this.resourceBean = resourceBean;
        view_comic_controller_directory_text_view_comic_name.setText(resourceBean.getName());
        view_comic_controller_directory_text_view_comic_author.setText(resourceBean.getAuthor());

        // asBitmap makes Glide decode the image to a Bitmap, which is the type the SimpleTarget
        // below expects.
        BitmapTypeRequest<String> rb = Glide.with(mContext)
                .load(resourceBean.getImgUrl())
                .asBitmap();
        // SOURCE keeps the downloaded original in the disk cache; the bitmap arrives later and is
        // set straight onto the image view, and since only onResourceReady is overridden a failed
        // load leaves the image unchanged.
        rb.diskCacheStrategy(DiskCacheStrategy.SOURCE).priority(Priority.HIGH).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                view_comic_controller_directory_image.setImageBitmap(resource);
            }
        });
    }

    public List<ComicContent> getComicContentBeanList() {
        return comicContentBeanList;
    }

    /**
     * One list reused across calls: it is cleared and refilled each time, and the adapter holds
     * this same instance.
     */
    public List<ChapterBean> chapterBeans = new ArrayList<>();

    /**
     * 设置章节目录列表
     */
    public void setComicContentBeanList(List<ComicContent> comicContentBeanList) {
        this.comicContentBeanList = comicContentBeanList;
        // Clearing first stops rows from an earlier call piling up: setting a 5-chapter list twice
        // still leaves 5 rows.
        chapterBeans.clear();
        for (int i = 0; i < comicContentBeanList.size(); i++) {
            // Exactly one row is marked when CurrentPosition is within 0..size-1, none otherwise;
            // with CurrentPosition 2 and 4 chapters the flags are false, false, true, false.
            if (CurrentPosition == i) {
                chapterBeans.add(new ChapterBean(comicContentBeanList.get(i).getName(), true));
            } else {
                chapterBeans.add(new ChapterBean(comicContentBeanList.get(i).getName(), false));
            }
        }
        // A fresh adapter makes the ListView rebuild all rows from the refilled list.
        view_comic_controller_directory_list_view.setAdapter(new DirectoryAdapter(mContext, chapterBeans));
        // Scrolls the list so the current chapter's row is brought into view.
        view_comic_controller_directory_list_view.setSelection(CurrentPosition);
    }

    public int getCurrentPosition() {
        return CurrentPosition;
    }

    /**
     * 设置当前章节位置
     */
    public void setCurrentPosition(int currentPosition) {
        // Only stores the index; setComicContentBeanList has to be called afterwards to apply the
        // highlight.
        this.CurrentPosition = currentPosition;
    }

    public OnDirectoryListener getOnDirectoryListener() {
        return onDirectoryListener;
    }

    /**
     * 设置章节目录项目点击监听
     */
    public void setOnDirectoryListener(OnDirectoryListener onDirectoryListener) {
        this.onDirectoryListener = onDirectoryListener;
    }

    /**
     * Inner class so each row's click handler can reach the enclosing view's onDirectoryListener.
     */
    public class DirectoryAdapter extends BaseAdapter {
        public Context mContext;
        public List<ChapterBean> chapterBeans;

        public DirectoryAdapter(Context context, List<ChapterBean> chapterBeans) {
            mContext = context;
            this.chapterBeans = chapterBeans;
        }

        @Override
        public int getCount() {
            return chapterBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return chapterBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are told apart by position, which the click handler
            // captures.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a missing one is inflated, and with no parent
            // the root's layout attributes in the XML are not applied.
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_btn_blue, null);
            TextView textView_item_btn_blue = convertView.findViewById(R.id.textView_item_btn_blue);
            textView_item_btn_blue.setText(chapterBeans.get(position).getName());
            // Both branches set a colour, which matters because a recycled row may still carry the
            // colour of the row it showed before.
            if (chapterBeans.get(position).isNow()) {
                textView_item_btn_blue.setTextColor(Color.parseColor("#2196F3"));
            } else {
                textView_item_btn_blue.setTextColor(Color.parseColor("#AFAFAF"));
            }
            // A new listener replaces the one left from the row's previous position, and the final
            // position makes the tap report this row's index.
            textView_item_btn_blue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //回调章节目录点击
                    if (onDirectoryListener != null) {
                        onDirectoryListener.onItemClick(position);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Display model for one row: the chapter name and whether it is the current chapter.
     */
    public class ChapterBean {
        public String Name;
        public boolean isNow;

        public ChapterBean(String name, boolean isNow) {
            Name = name;
            this.isNow = isNow;
        }

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public boolean isNow() {
            return isNow;
        }

        public void setNow(boolean now) {
            isNow = now;
        }
    }

    /**
     * 章节目录项目点击接口
     */
    public interface OnDirectoryListener {
        //点击编号
        void onItemClick(int position);
    }
}
