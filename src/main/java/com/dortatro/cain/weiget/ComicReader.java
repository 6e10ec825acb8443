/*
 * Shows one list of comic pages, each a String loaded through Glide or a Bitmap, in either a
 * horizontal pager or a vertical list, and setReaderType makes one visible and hides the other.
 * setDataList builds an adapter for each reader on the same list, and setPosition moves both
 * readers. Touch callbacks from the two reader views and their scroll and page listeners write a
 * shared position and a set of armed flags. A swipe at the first or last page arms a flag, and a
 * second swipe the same way calls onScrollLast or onScrollNext; page changes and taps go through
 * the same listener.
 */
package com.dortatro.cain.weiget;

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

public class ComicReader extends RelativeLayout {
    public static final int READER_TYPE_HORIZONTAL = 0;
    public static final int READER_TYPE_VERTICAL = 1;
    public Context context;
    public HorizontalReader view_comic_reader_horizontal_reader;//横向滚动阅读器
    public VerticalReader view_comic_reader_vertical_reader;//纵向滚动阅读器
    /**
     * Raw list read by both adapters, where each item should be a String, which Glide loads as a
     * URL or path, or a Bitmap. An item of any other type leaves its page showing only the loading
     * view.
     */
    public List dataList;//数据源列表
    public int readerType = 0;//阅读器类型，0水平，1垂直
    /**
     * Current page index, written by setDataList, setPosition, the pager's onPageSelected and the
     * vertical list's scroll listener, which stores the last visible item. The swipe handlers
     * compare it with 0 and dataList.size() - 1 to decide whether to arm a chapter change.
     */
    public int position = 0;//页面索引，默认0
    /**
     * Armed flags for the two-swipe chapter change: left and up arm the next chapter, right and
     * down the previous one. The first swipe at a boundary sets one, a swipe the other way on the
     * same axis clears it, and the second swipe in the same direction consumes it.
     */
    public boolean isLeftScroll = false;
    public boolean isRightScroll = false;
    public boolean isUpScroll = false;
    public boolean isDownScroll = false;
    /**
     * True while item 0 is the first visible row of the vertical list; only the scroll listener
     * sets it, and a chapter change through the listener clears it.
     */
    public boolean isVerticalTop = false;
    /**
     * Read each time a page is built, so a change reaches only pages created afterwards: true
     * keeps the downloaded source on disk with DiskCacheStrategy.SOURCE, false uses NONE.
     */
    public boolean cacheImage = true;//是否缓存图片
    public onComicReaderListener onComicReaderListener;//监听器

    public ComicReader(Context context) {
        super(context);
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
     * 初始化界面
     */
    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.view_comic_reader, this, true);
        view_comic_reader_horizontal_reader = findViewById(R.id.view_comic_reader_horizontal_reader);
        view_comic_reader_vertical_reader = findViewById(R.id.view_comic_reader_vertical_reader);
        // The pager keeps five pages on each side of the current one instantiated, so their Glide
        // loads start before the reader swipes to them.
        view_comic_reader_horizontal_reader.setOffscreenPageLimit(5);
        // The scroll listener below reads visible positions only when the layout manager is a
        // LinearLayoutManager, which this top-to-bottom one is.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        view_comic_reader_vertical_reader.setLayoutManager(linearLayoutManager);
        onListener();
    }

    private void onListener() {
        view_comic_reader_vertical_reader.setOnVerticalReaderListener(new VerticalReader.OnVerticalReaderListener() {
            // Upward swipe in the vertical reader moves forward: it first clears any armed
            // previous-chapter flag, then fires onScrollNext if isUpScroll was already armed, or
            // arms it when the last page is in view.
            @Override
            public void onUpScroll() {
                isDownScroll = false;
                if (isUpScroll) {
                    isUpScroll = false;
                    // With no listener the armed flag is still consumed, but the other flags are
                    // reset only after onScrollNext has been called.
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onScrollNext();
                        isLeftScroll = false;
                        isRightScroll = false;
                        isUpScroll = false;
                        isDownScroll = false;
                        isVerticalTop = false;
                    }
                } else {
                    // Nothing arms before setDataList has been called. For 10 pages, only
                    // position 9 arms the next chapter.
                    if (dataList != null && position == dataList.size() - 1) {
                        isUpScroll = true;
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Mirror of onUpScroll for the previous chapter. It arms on isVerticalTop rather than
            // position == 0, since in the vertical reader position holds the last visible item,
            // not the first.
            @Override
            public void onDownScroll() {
                isUpScroll = false;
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
                } else {
                    if (isVerticalTop) {
                        isDownScroll = true;
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        view_comic_reader_horizontal_reader.setOnHorizontalReaderListener(new HorizontalReader.OnHorizontalReaderListener() {
            // Left swipe in the pager moves forward; it calls dataList.size() directly, so
            // setDataList must have run before any swipe reaches it.
            @Override
            public void onLeftScroll() {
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
                } else {
                    // The callback runs before ViewPager handles the release, so position is still
                    // the page the swipe started on. For 10 pages, a left swipe from page 8 to 9
                    // does not arm; the next left swipe on page 9 arms, and the one after calls
                    // onScrollNext.
                    if (position == dataList.size() - 1) {
                        isLeftScroll = true;
                        Toast.makeText(context, "再次滑动切换下一章", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            // Right swipe in the pager moves back; on page 0 it arms isRightScroll with a toast,
            // and the following right swipe calls onScrollLast and resets every flag.
            @Override
            public void onRightScroll() {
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
                } else {
                    if (position == 0) {
                        isRightScroll = true;
                        Toast.makeText(context, "再次滑动切换上一章", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        // On each scroll, position becomes the last visible item and is reported whatever
        // readerType is; with pages 3 to 5 on screen, position is 5.
        view_comic_reader_vertical_reader.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = view_comic_reader_vertical_reader.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    position = lastVisibleItemPosition;
                    if (onComicReaderListener != null)
                        onComicReaderListener.onPageChange(position);
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        isVerticalTop = true;
                    } else {
                        isVerticalTop = false;
                    }
                }
            }
        });
        // A pager selection always updates position, but the listener hears it only in horizontal
        // mode, so setPosition or setDataList moving the hidden pager report no page change from
        // it.
        view_comic_reader_horizontal_reader.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                position = i;
                if (readerType == READER_TYPE_HORIZONTAL && onComicReaderListener != null)
                    onComicReaderListener.onPageChange(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 获取数据源列表
     *
     * @return dataList
     */
    public List getDataList() {
        return dataList;
    }

    /**
     * 获取监听器
     *
     * @return this.onComicReaderListener
     */
    public onComicReaderListener getOnComicReaderListener() {
        return this.onComicReaderListener;
    }

    /**
     * 获取页面索引值
     *
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * 获取阅读器类型
     *
     * @return readerType
     */
    public int getReaderType() {
        return this.readerType;
    }

    /**
     * 获取是否缓存图片
     *
     * @return this.cacheImage
     */
    public boolean isCacheImage() {
        return this.cacheImage;
    }

    /**
     * 设置是否缓存图片
     *
     * @param cacheImage
     */
    public void setCacheImage(boolean cacheImage) {
        this.cacheImage = cacheImage;
    }

    /**
     * 设置数据源列表
     *
     * @param dataList
     */
    public void setDataList(List dataList) {
        // Both readers are rebuilt on the same list and both return to the first page, and so
        // does position.
        this.dataList = dataList;
        this.position = 0;
        // New adapters replace the old ones instead of being notified, and they are set before
        // setCurrentItem and scrollToPosition so those calls have items to move to. Armed flags
        // are left as they are; a chapter change through the listener has already cleared them.
        HorizontalAdapter horizontalAdapter = new HorizontalAdapter(context, dataList);
        view_comic_reader_horizontal_reader.setAdapter(horizontalAdapter);
        VerticalAdapter verticalAdapter = new VerticalAdapter(context, dataList);
        view_comic_reader_vertical_reader.setAdapter(verticalAdapter);
        view_comic_reader_horizontal_reader.setCurrentItem(0);
        view_comic_reader_vertical_reader.scrollToPosition(0);
    }

    /**
     * 设置监听器
     *
     * @param onComicReaderListener
     */
    public void setOnComicReaderListener(onComicReaderListener onComicReaderListener) {
        this.onComicReaderListener = onComicReaderListener;
    }

    /**
     * 设置页面索引值
     *
     * @param position
     */
    public void setPosition(int position) {
        // The index is stored as given and passed to both readers; if it changes the pager's page,
        // onPageSelected writes position again and, in horizontal mode, reports it.
        this.position = position;
        view_comic_reader_horizontal_reader.setCurrentItem(position);
        view_comic_reader_vertical_reader.scrollToPosition(position);
    }

    /**
     * 设置阅读器类型
     *
     * @param readerType
     */
    public void setReaderType(int readerType) {
        // Only visibility changes: both readers keep their adapters and scroll offsets, and
        // position keeps whatever the reader moved last wrote. Any value other than the two
        // constants is stored but changes neither reader's visibility.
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
     * Every call site checks for null first, so a reader with no listener still pages and scrolls
     * but never changes chapter or reports pages and taps.
     */
    public interface onComicReaderListener {
        /**
         * 章节滑动到底部
         */
        void onScrollNext();

        /**
         * 章节滑动到头部
         */
        void onScrollLast();

        /**
         * 页面切换监听器
         *
         * @param position
         */
        void onPageChange(int position);

        /**
         * 页面点击事件监听器
         *
         * @param position
         */
        void onPageClick(int position);
    }

    /**
     * Builds each pager page on demand from ComicReader.dataList; the inflated view itself is the
     * key object, which is why isViewFromObject compares by identity and destroyItem simply
     * removes that view.
     */
    public class HorizontalAdapter extends PagerAdapter {
        public Context context = null;
        public List list;

        public HorizontalAdapter(Context context, List list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_comic_horizontal_reader, null);
            PhotoView adapter_comic_horizontal_reader_photo_view = view.findViewById(R.id.adapter_comic_horizontal_reader_photo_view);
            LinearLayout adapter_comic_horizontal_reader_loading = view.findViewById(R.id.adapter_comic_horizontal_reader_loading);
            // A String goes to Glide as a high-priority bitmap request and the loading view stays
            // until the bitmap arrives; a Bitmap item is shown at once.
            if (dataList.get(position) instanceof String) {
                BitmapTypeRequest builder = Glide
                        .with(context)
                        .load(dataList.get(position))
                        .asBitmap();
                builder.diskCacheStrategy(cacheImage ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
                builder.priority(Priority.HIGH);
                // The target writes straight into this page's views; if the load fails,
                // onResourceReady never runs and the loading view stays visible.
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        adapter_comic_horizontal_reader_photo_view.setImageBitmap(resource);
                        adapter_comic_horizontal_reader_loading.setVisibility(GONE);
                    }
                });
            } else if (dataList.get(position) instanceof Bitmap) {
                adapter_comic_horizontal_reader_photo_view.setImageBitmap((Bitmap) dataList.get(position));
                adapter_comic_horizontal_reader_loading.setVisibility(GONE);
            }
            // The position is captured per page, so a tap reports the page it was built for.
            // PhotoView's attacher takes every touch and reports a single tap only through this listener.
            adapter_comic_horizontal_reader_photo_view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageClick(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * One row per list item, each an ImageView over a loading view; it reads the list passed in,
     * which setDataList sets to the same list as ComicReader.dataList.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.ViewHolder> {
        public Context context;
        public List dataList;

        public VerticalAdapter(Context context, List dataList) {
            this.context = context;
            this.dataList = dataList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout adapter_comic_vertical_reader_loading;
            public ImageView adapter_comic_vertical_reader_photo_view;

            public ViewHolder(View view) {
                super(view);
                adapter_comic_vertical_reader_loading = view.findViewById(R.id.adapter_comic_vertical_reader_loading);
                adapter_comic_vertical_reader_photo_view = view.findViewById(R.id.adapter_comic_vertical_reader_photo_view);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_comic_vertical_reader, null);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
            // Holders are never reused for another position, so a row can't show an earlier page's
            // bitmap or a hidden loading view, and a late Glide result lands only in the row it
            // was started for.
            viewHolder.setIsRecyclable(false);
            Object object = dataList.get(position);
            if (object instanceof String) {
                BitmapTypeRequest<String> builder = Glide
                        .with(context)
                        .load((String) object)
                        .asBitmap();
                builder.diskCacheStrategy(cacheImage ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
                builder.priority(Priority.HIGH);
                builder.into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        viewHolder.adapter_comic_vertical_reader_photo_view.setImageBitmap(resource);
                        viewHolder.adapter_comic_vertical_reader_loading.setVisibility(GONE);
                    }
                });
            } else if (object instanceof Bitmap) {
                viewHolder.adapter_comic_vertical_reader_photo_view.setImageBitmap((Bitmap) object);
                viewHolder.adapter_comic_vertical_reader_loading.setVisibility(GONE);
            }
            // Every item, String or Bitmap, reports its clicks.
            viewHolder.adapter_comic_vertical_reader_photo_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onComicReaderListener != null) {
                        onComicReaderListener.onPageClick(position);
                    }
                }
            });
        }
    }
}
