/*
 * Shows a list of comic pages in either a horizontal pager or a vertical list, and only the reader
 * chosen by setReaderType is visible. Each page is a String that Glide loads, or a ready Bitmap.
 * Both readers come from one inflated layout, get adapters over the same list in setDataList, and
 * share the position field and the listener. Edge swipes work in two steps: the first swipe past
 * the last or first page shows a toast and arms a flag, and a second swipe the same way asks the
 * listener for the next or previous chapter.
 */
package com.dortatro.cain.weiget.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.dortatro.cain.R;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

/**
 * 阅读器
 */
public class ComicReader extends RelativeLayout {

    /**
     * Values for setReaderType. Any other value is stored in readerType but leaves the visibility
     * of both readers unchanged.
     */
    public final static int READER_TYPE_HORIZONTAL = 0;
    public final static int READER_TYPE_VERTICAL = 1;

    /**
     * Found by id in initView. The hidden reader still receives every setDataList and setPosition
     * call.
     */
    public HorizontalReader view_comic_reader_horizontal_reader;

    public VerticalReader view_comic_reader_vertical_reader;

    public Context context;
    /**
     * Null until setDataList runs. Items are expected to be String or Bitmap; for any other item,
     * the adapters leave only the loading view showing.
     */
    public List dataList;

    /**
     * May be null; every callback site checks it before calling.
     */
    public onComicReaderListener onComicReaderListener;

    /**
     * Assigning this field directly does not switch which reader is shown; setReaderType does
     * both. onPageSelected reads it to decide whether pager changes are reported.
     */
    public int readerType = READER_TYPE_HORIZONTAL;
    /**
     * Index of the current page, shared by both readers. Vertical scrolling sets it to the last
     * visible item and horizontal paging sets it to the selected page; setDataList puts it back to
     * 0. The edge checks compare it with 0 and dataList.size() - 1.
     */
    public int position = 0;

    /**
     * Arming flags for the two-step chapter switch. The first edge swipe in a direction sets its
     * flag and the next swipe that way consumes it. A swipe the opposite way clears the other flag
     * of its pair.
     */
    public boolean isLeftScroll = false;
    public boolean isRightScroll = false;
    public boolean isUpScroll = false;
    public boolean isDownScroll = false;
    /**
     * True while item 0 is the first visible row of the vertical list; the scroll listener sets
     * it. The top-edge check uses it because position tracks the last visible item.
     */
    public boolean isVerticalTop = false;

    /**
     * Picks Glide's disk cache strategy each time a page is bound: SOURCE when true, NONE when
     * false. A change only affects pages bound afterwards.
     */
    public boolean cacheImage = true;

    // 翻转阅读方向（交换上一章/下一章提示）
    public boolean isReadTurn = false;

    /**
     * 构造函数
     */
    public ComicReader(Context context) {
        super(context);
        // Must be stored before initView, which inflates the layout with it.
        this.context = context;
        initView();
    }

    public ComicReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ComicReader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public ComicReader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Inflated with this view as root and attached, so both readers can be found by id right
        // after.
        LayoutInflater.from(context).inflate(R.layout.widget_comic_reader, this, true);
        view_comic_reader_horizontal_reader = findViewById(R.id.view_comic_reader_horizontal_reader);
        view_comic_reader_vertical_reader = findViewById(R.id.view_comic_reader_vertical_reader);
        // Keeps up to five pages built on each side of the current one. Because instantiateItem
        // starts the Glide load, neighbouring pages are preloaded.
        view_comic_reader_horizontal_reader.setOffscreenPageLimit(5);
        // Top to bottom and not reversed, so item 0 is the first page at the top. The scroll
        // listener reads visible positions from this manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        view_comic_reader_vertical_reader.setLayoutManager(layoutManager);
        onListener();
    }

    /**
     * Attaches the two gesture listeners, which run the edge checks, and the two trackers that
     * keep position up to date for those checks.
     */
    private void onListener() {
        view_comic_reader_vertical_reader.setOnVerticalReaderListener(new VerticalReader.OnVerticalReaderListener() {
            @Override
            public void onUpScroll() {
                // An up swipe cancels a pending down-swipe arm, so both steps must be swipes in
                // the same direction with no opposite swipe between them.
                isDownScroll = false;
                // Second up swipe after arming: the listener gets onScrollNext, and every flag is
                // reset so the next chapter starts disarmed. With no listener, only isUpScroll is
                // cleared.
                if (isUpScroll) {
                    isUpScroll = false;
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onScrollNext();
                        isLeftScroll = false;
                        isRightScroll = false;
                        isUpScroll = false;
                        isDownScroll = false;
                        isVerticalTop = false;
                    }
                } else if (dataList != null && position == (dataList.size() - 1)) {
                    // First up swipe while the last page is the last visible item, for example
                    // position 9 with 10 pages: arm and ask for another swipe. Before setDataList,
                    // dataList is null and the swipe does nothing.
                    isUpScroll = true;
                    // isReadTurn only swaps which chapter the toast names; the second swipe still
                    // calls onScrollNext.
                    if (isReadTurn) {
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onDownScroll() {
                isUpScroll = false;
                // Down swipe mirrors the up swipe and leads to onScrollLast.
                if (isDownScroll) {
                    isDownScroll = false;
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onScrollLast();
                        isLeftScroll = false;
                        isRightScroll = false;
                        isUpScroll = false;
                        isDownScroll = false;
                        isVerticalTop = false;
                    }
                } else if (isVerticalTop) {
                    // The top edge is judged by isVerticalTop and not by position == 0. Position
                    // holds the last visible item, which is above 0 whenever more than one page
                    // shows at the top.
                    isDownScroll = true;
                    if (isReadTurn) {
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        view_comic_reader_horizontal_reader.setOnHorizontalReaderListener(new HorizontalReader.OnHorizontalReaderListener() {
            @Override
            public void onLeftScroll() {
                // Finger moved left, toward the next page. The scheme is the same as onUpScroll,
                // but position here comes from onPageSelected.
                isRightScroll = false;
                if (isLeftScroll) {
                    isLeftScroll = false;
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onScrollNext();
                        isLeftScroll = false;
                        isRightScroll = false;
                        isUpScroll = false;
                        isDownScroll = false;
                        isVerticalTop = false;
                    }
                } else if (position == (dataList.size() - 1)) {
                    // First left swipe on the last page arms the switch. This check reads
                    // dataList.size() directly, so it assumes setDataList has already run.
                    isLeftScroll = true;
                    if (isReadTurn) {
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onRightScroll() {
                // Finger moved right, toward the previous page, which leads to onScrollLast.
                isLeftScroll = false;
                if (isRightScroll) {
                    isRightScroll = false;
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onScrollLast();
                        isLeftScroll = false;
                        isRightScroll = false;
                        isUpScroll = false;
                        isDownScroll = false;
                        isVerticalTop = false;
                    }
                } else if (position == 0) {
                    // First right swipe on page 0 arms the switch. On any other page the swipe
                    // just pages back and the flag stays clear.
                    isRightScroll = true;
                    if (isReadTurn) {
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Keeps position in step with the vertical reader after each scroll callback, including
        // the zero-distance ones RecyclerView sends after a layout.
        view_comic_reader_vertical_reader.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = view_comic_reader_vertical_reader.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                    // The last visible item becomes position, so a short final page counts as
                    // reached once it appears. For example, with items 7 to 9 of 10 on screen,
                    // position is 9 and the next up swipe arms.
                    position = manager.findLastVisibleItemPosition();
                    // Reported on every callback whatever readerType is, so the listener can
                    // receive the same index several times in a row.
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageChange(position);
                    }
                    // Sets isVerticalTop for the down-swipe check.
                    if (manager.findFirstVisibleItemPosition() == 0) {
                        isVerticalTop = true;
                    } else {
                        isVerticalTop = false;
                    }
                }
            }
        });
        view_comic_reader_horizontal_reader.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int p) {
                // Stored even in vertical mode, where setPosition and setDataList still move the
                // hidden pager. The listener is told only in horizontal mode.
                position = p;
                if (readerType == READER_TYPE_HORIZONTAL) {
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageChange(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public List getDataList() {
        return dataList;
    }

    public ComicReader.onComicReaderListener getOnComicReaderListener() {
        return onComicReaderListener;
    }

    public int getPosition() {
        return position;
    }

    public int getReaderType() {
        return readerType;
    }

    public boolean isCacheImage() {
        return cacheImage;
    }

    public boolean isReadTurn() {
        return isReadTurn;
    }

    public void setCacheImage(boolean cacheImage) {
        this.cacheImage = cacheImage;
    }

    /**
     * Both readers get new adapters over the same list and return to the first page, and so does
     * position. The list must not be null.
     */
    public void setDataList(List dataList) {
        // Assigned before the adapters are built, because HorizontalAdapter reads this field and
        // not its own copy.
        this.dataList = dataList;
        this.position = 0;
        view_comic_reader_horizontal_reader.setAdapter(new ComicReader.HorizontalAdapter(context, dataList));
        view_comic_reader_vertical_reader.setAdapter(new ComicReader.VerticalAdapter(context, dataList));
        view_comic_reader_horizontal_reader.setCurrentItem(0);
        view_comic_reader_vertical_reader.scrollToPosition(0);
    }

    public void setOnComicReaderListener(ComicReader.onComicReaderListener onComicReaderListener) {
        this.onComicReaderListener = onComicReaderListener;
    }

    public void setPosition(int position) {
        // Moves both readers, visible or not, so switching readerType afterwards shows the same
        // page. The index is not range-checked here. In vertical mode the scroll listener can then
        // replace position with the last visible item.
        this.position = position;
        view_comic_reader_horizontal_reader.setCurrentItem(position);
        view_comic_reader_vertical_reader.scrollToPosition(position);
    }

    public void setReadTurn(boolean readTurn) {
        isReadTurn = readTurn;
    }

    public void setReaderType(int readerType) {
        // Only switches visibility. Scrolling one reader never moves the other, so after a switch
        // the reader shown is at whatever page it last had.
        this.readerType = readerType;
        switch (readerType) {
            case READER_TYPE_HORIZONTAL:
                view_comic_reader_horizontal_reader.setVisibility(VISIBLE);
                view_comic_reader_vertical_reader.setVisibility(GONE);
                break;
            case READER_TYPE_VERTICAL:
                view_comic_reader_horizontal_reader.setVisibility(GONE);
                view_comic_reader_vertical_reader.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * 监听接口
     */
    public interface onComicReaderListener {

        // 页面切换
        void onPageChange(int position);

        // 页面点击
        void onPageClick(int position);

        // 滚动下一章
        void onScrollNext();

        // 滚动上一章
        void onScrollLast();

    }

    /**
     * Builds one page view on each instantiateItem and removes it on destroyItem. Count and items
     * are read from the enclosing reader's dataList; the list passed to the constructor is stored
     * but not read by these methods.
     */
    public class HorizontalAdapter extends PagerAdapter {

        public Context context;
        public List list;

        public HorizontalAdapter(Context context, List list) {
            super();
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Inflated without a parent and added to the container further down.
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_comic_horizontal_reader, null);
            PhotoView adapter_comic_horizontal_reader_photo_view = view.findViewById(R.id.adapter_comic_horizontal_reader_photo_view);
            final LinearLayout adapter_comic_horizontal_reader_loading = view.findViewById(R.id.adapter_comic_horizontal_reader_loading);
            // A String item is loaded by Glide as a bitmap at high priority, and the loading view
            // stays until the bitmap arrives. A Bitmap item is shown at once, and any other item
            // keeps the loading view.
            if (dataList.get(position) instanceof String) {
                BitmapTypeRequest builder = Glide
                        .with(context)
                        .load(dataList.get(position))
                        .asBitmap();
                builder.diskCacheStrategy(cacheImage ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
                builder.priority(Priority.HIGH);
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideTransition) {
                        adapter_comic_horizontal_reader_photo_view.setImageBitmap(resource);
                        adapter_comic_horizontal_reader_loading.setVisibility(GONE);
                    }
                });
            } else if (dataList.get(position) instanceof Bitmap) {
                adapter_comic_horizontal_reader_photo_view.setImageBitmap((Bitmap) dataList.get(position));
                adapter_comic_horizontal_reader_loading.setVisibility(GONE);
            }
            // position is final here, so the tap reports the page this view was built for.
            // PhotoView's attacher takes every touch and reports a single tap only through this listener.
            adapter_comic_horizontal_reader_photo_view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageClick(position);
                    }
                }
            });
            // The returned view is the key object: isViewFromObject compares against it and
            // destroyItem removes it.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

    }

    /**
     * RecyclerView adapter over its own reference to the list that setDataList also hands to the
     * pager. Each bind sets the image for its position and a click listener that reports that
     * position.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.ViewHolder> {

        public Context context;
        public List dataList;

        public VerticalAdapter(Context context, List dataList) {
            super();
            this.context = context;
            this.dataList = dataList;
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout manager supplies default layout params for
            // the item root.
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_comic_vertical_reader, null);
            return new VerticalAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final VerticalAdapter.ViewHolder viewHolder, final int position) {
            // Holders are never recycled, so a Glide bitmap that arrives late lands in the holder
            // bound to this position and not in one rebound to another page.
            viewHolder.setIsRecyclable(false);
            Object o = dataList.get(position);
            if (o instanceof String) {
                String s = (String) o;
                BitmapTypeRequest<String> builder = Glide
                        .with(context)
                        .load(s)
                        .asBitmap();
                builder.diskCacheStrategy(cacheImage ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
                builder.priority(Priority.HIGH);
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideTransition) {
                        // Runs when Glide delivers; the loading view is hidden only then.
                        viewHolder.adapter_comic_vertical_reader_photo_view.setImageBitmap(resource);
                        viewHolder.adapter_comic_vertical_reader_loading.setVisibility(GONE);
                    }
                });
            } else if (o instanceof Bitmap) {
                viewHolder.adapter_comic_vertical_reader_photo_view.setImageBitmap((Bitmap) o);
                viewHolder.adapter_comic_vertical_reader_loading.setVisibility(GONE);
            }
            // Click reports are attached for every item, String or Bitmap.
            viewHolder.adapter_comic_vertical_reader_photo_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageClick(position);
                    }
                }
            });
        }

        /**
         * Holds the loading view and image view, looked up once per inflated item.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout adapter_comic_vertical_reader_loading;
            public ImageView adapter_comic_vertical_reader_photo_view;

            public ViewHolder(View v) {
                super(v);
                adapter_comic_vertical_reader_loading = v.findViewById(R.id.adapter_comic_vertical_reader_loading);
                adapter_comic_vertical_reader_photo_view = v.findViewById(R.id.adapter_comic_vertical_reader_photo_view);
            }

        }

    }

}
