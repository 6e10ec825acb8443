/*
 * Shows a seven-day release schedule as a ViewPager under a row of day tabs. initViews binds the
 * views, marks today's tab and sends one request for the whole schedule. Its ScheduleCallback
 * later fills scheduleByDay, attaches the adapter and selects today. Tab clicks, pager swipes and
 * that final refresh all go through showDay, which keeps the highlighted icon and the pager page
 * in step: day d, from 1 for Monday to 7 for Sunday, is page d-1. Tapping a resource opens
 * ResourceInfoActivity with the bean as the "Data" extra.
 */
package com.dortatro.cain.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatro.cain.R;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;

import app.api.ApiUrls;
import app.adapter.ImageArticleAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ResourceBean;
import app.callback.ResultListener;
import app.util.net.HttpClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SchedulingFragment extends Fragment{

    public View rootView;
    public ViewPager pager;
    public LinearLayout dayOneTab, dayTwoTab, dayThreeTab, dayFourTab, dayFiveTab, daySixTab, daySevenTab;
    public TextView dayOneLabel, dayTwoLabel, dayThreeLabel, dayFourLabel, dayFiveLabel, daySixLabel, daySevenLabel;
    public CircleImageView dayOneIcon, dayTwoIcon, dayThreeIcon, dayFourIcon, dayFiveIcon, daySixIcon, daySevenIcon;

    /**
     * Keyed by zero-based day index and filled by ParseScheduleRunnable on the UI thread. The
     * adapter holds this same map and reads its page count and per-page lists from it.
     */
    public final HashMap<Integer, List<ResourceBean>> scheduleByDay = new HashMap<>();

    /**
     * This field initializer runs during construction, before the fragment is attached, so
     * getActivity() passes null here. The adapter never uses that Context and calls getActivity()
     * itself when inflating pages.
     */
    public final ScheduleAdapter adapter = new ScheduleAdapter(getActivity(), scheduleByDay);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scheduling_fragment, null);
        // initViews must run before setListeners, which attaches listeners to the views it looks
        // up.
        initViews();
        setListeners();
        return rootView;
    }

    public final void setListeners() {
        // Stored on the adapter, which calls it from every page's item clicks.
        adapter.setItemClickListener(new ResultListener() {
            @Override
            public void onResult(ResourceBean e) {
                Intent intent = new Intent(getActivity(), ResourceInfoActivity.class);
                // putExtra only accepts this if ResourceBean is Serializable or Parcelable.
                intent.putExtra("Data", e);
                getActivity().startActivity(intent);
            }
        });

        // Each tab passes its 1-based day number, and showDay turns it into page day-1.
        dayOneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(1);
            }
        });
        dayTwoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(2);
            }
        });
        dayThreeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(3);
            }
        });
        dayFourTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(4);
            }
        });
        dayFiveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(5);
            }
        });
        daySixTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(6);
            }
        });
        daySevenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDay(7);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based, so position 0 is day 1.
                showDay(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public final void initViews() {
        dayOneTab = rootView.findViewById(R.id.dayOneTab);
        dayTwoTab = rootView.findViewById(R.id.dayTwoTab);
        dayThreeTab = rootView.findViewById(R.id.dayThreeTab);
        dayFourTab = rootView.findViewById(R.id.dayFourTab);
        dayFiveTab = rootView.findViewById(R.id.dayFiveTab);
        daySixTab = rootView.findViewById(R.id.daySixTab);
        daySevenTab = rootView.findViewById(R.id.daySevenTab);

        dayOneLabel = rootView.findViewById(R.id.dayOneLabel);
        dayTwoLabel = rootView.findViewById(R.id.dayTwoLabel);
        dayThreeLabel = rootView.findViewById(R.id.dayThreeLabel);
        dayFourLabel = rootView.findViewById(R.id.dayFourLabel);
        dayFiveLabel = rootView.findViewById(R.id.dayFiveLabel);
        daySixLabel = rootView.findViewById(R.id.daySixLabel);
        daySevenLabel = rootView.findViewById(R.id.daySevenLabel);

        dayOneIcon = rootView.findViewById(R.id.dayOneIcon);
        dayTwoIcon = rootView.findViewById(R.id.dayTwoIcon);
        dayThreeIcon = rootView.findViewById(R.id.dayThreeIcon);
        dayFourIcon = rootView.findViewById(R.id.dayFourIcon);
        dayFiveIcon = rootView.findViewById(R.id.dayFiveIcon);
        daySixIcon = rootView.findViewById(R.id.daySixIcon);
        daySevenIcon = rootView.findViewById(R.id.daySevenIcon);

        pager = rootView.findViewById(R.id.viewPager);

        // DAY_OF_WEEK starts at 1 for Sunday; tabs run from 1 (Monday) to 7 (Sunday)
        final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Here only the tab highlight takes effect, because the pager has no adapter yet and
        // ViewPager ignores setCurrentItem without one. For that reason today is also handed to
        // ScheduleCallback, which runs showDay again after parsing. Example: on a Sunday
        // DAY_OF_WEEK is 1, giving (1+5)%7+1 = 7; on a Monday it is 2, giving 7%7+1 = 1.
        showDay(today);
        // today runs from 1 (Monday) to 7 (Sunday), the same numbering as the tabs.
        switch (today) {
            // Only today's tab label is replaced with "今" ("today"); the other labels keep their
            // layout text.
            case 1:
                dayOneLabel.setText("今");
                break;
            case 2:
                dayTwoLabel.setText("今");
                break;
            case 3:
                dayThreeLabel.setText("今");
                break;
            case 4:
                dayFourLabel.setText("今");
                break;
            case 5:
                dayFiveLabel.setText("今");
                break;
            case 6:
                daySixLabel.setText("今");
                break;
            case 7:
                daySevenLabel.setText("今");
                break;
        }

        final List<String> urls = new ArrayList<>();
        urls.add(ApiUrls.scheduling1Url);
        urls.add(ApiUrls.scheduling2Url);
        urls.add(ApiUrls.scheduling3Url);
        urls.add(ApiUrls.scheduling4Url);
        urls.add(ApiUrls.scheduling5Url);
        urls.add(ApiUrls.scheduling6Url);
        urls.add(ApiUrls.scheduling7Url);



        // One request fetches all seven days. The callback carries today so that page can be
        // selected once parsed data exists.
        HttpClient.get(ApiUrls.schedulingListUrl, new ScheduleCallback(this, today));

        // With a limit of seven pages on each side, every day page stays alive after it is first
        // created instead of being rebuilt on each swipe.
        pager.setOffscreenPageLimit(7);
    }

    /**
     * Expects 1 to 7. Any other value leaves all icons cleared, and ViewPager clamps the
     * out-of-range page index passed below.
     */
    public final void showDay(int day) {
        // Clear every day marker, then highlight the selected one
        dayOneIcon.setImageResource(R.color.translate);
        dayTwoIcon.setImageResource(R.color.translate);
        dayThreeIcon.setImageResource(R.color.translate);
        dayFourIcon.setImageResource(R.color.translate);
        dayFiveIcon.setImageResource(R.color.translate);
        daySixIcon.setImageResource(R.color.translate);
        daySevenIcon.setImageResource(R.color.translate);

        switch (day) {
            case 1:
                dayOneIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 2:
                dayTwoIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 3:
                dayThreeIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 4:
                dayFourIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 5:
                dayFiveIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 6:
                daySixIcon.setImageResource(R.color.home_DarkerGrey);
                break;
            case 7:
                daySevenIcon.setImageResource(R.color.home_DarkerGrey);
                break;
        }

        // Page day-1 is also the scheduleByDay key of that day's list.
        pager.setCurrentItem(day - 1);
    }

    /**
     * An inner, non-static class, so that pages can use the enclosing fragment's getActivity().
     */
    public class ScheduleAdapter extends PagerAdapter{

        public HashMap<Integer, List<ResourceBean>> dayItems;

        public ScheduleAdapter(Context c, HashMap<Integer, List<ResourceBean>> items) {
            this.dayItems = items;
        }

        @Override
        public int getCount() {
            // Zero until parsing fills the map, then one page per rootData entry.
            return dayItems.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is identified by its root view, because instantiateItem returns that view
            // as the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Builds each page from scratch: a three-column staggered grid of that day's beans,
            // with the error and progress views hidden because the data is already loaded.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_view, null);
            RecyclerView list = view.findViewById(R.id.homeList);
            LinearLayout errorLayout = view.findViewById(R.id.errorLayout);
            TextView progressText = view.findViewById(R.id.progressName);
            list.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            // Positions run from 0 to size-1, and the map keys are those same indexes, so the list
            // exists for every page.
            ImageArticleAdapter adapter = new ImageArticleAdapter(dayItems.get(position), getActivity());
            adapter.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(int idx) {
                    // Clicks are ignored until setItemClickListener has been called. idx indexes
                    // the same list this page displays.
                    if (itemClickListener != null)
                        itemClickListener.onResult(dayItems.get(position).get(idx));
                }
            });
            list.setAdapter(adapter);
            errorLayout.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            container.addView(view);
            return view;
        }

        /**
         * Set by SchedulingFragment.setListeners, which opens the resource detail screen.
         */
        public ResultListener itemClickListener;

        public void setItemClickListener(ResultListener l) {
            this.itemClickListener = l;
        }
    }
}
