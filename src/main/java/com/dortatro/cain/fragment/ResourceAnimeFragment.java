/*
 * Shows the episode list of one anime resource inside the resource-info screen, with actions to
 * favorite, recommend, download and urge updates, plus an optional native ad banner. The resource
 * comes from the host activity in onAttach. onCreateView then binds views, starts the banner,
 * wires the click handlers and fires the network loads, in that order, because each later step
 * reads fields the earlier ones set. Every network reply arrives on an OkHttp worker thread, is
 * read there, and is handed to the UI thread with runOnUiThread once the fragment is confirmed to
 * still have an activity. The favorited flag is shared by the favorite click, the initial status
 * query and a one-second ticker that repaints the favorite icon from it, while the episode list
 * lives in contentList and is also published on the application object for other screens.
 */
package com.dortatro.cain.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.DownloadActivity;
import com.dortatro.cain.activity.resource.ResourceAnimeActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.weiget.SwipeRecyclerView;
import com.simple.spiderman.SpiderMan;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmNativeExpressAd;
import com.sjm.sjmsdk.ad.SjmNativeExpressAdListener;
import com.sjm.sjmsdk.ad.SjmRewardVideoAd;
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener;
import com.sjm.sjmsdk.ad.SjmSize;

import app.api.ApiUrls;
import app.adapter.SelectableTabAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ResourceBean;
import app.comic.model.ResourceContent;
import app.util.LevelHelper;
import app.util.UserParamsHelper;
import app.util.net.Md5Util;
import app.util.net.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the native express ad listener itself, so the banner created in initAdBanner reports its
 * events back to this fragment; only the click event does anything.
 */
public class ResourceAnimeFragment extends Fragment implements SjmNativeExpressAdListener {

    /**
     * Inflated in onCreateView; bindViews finds every other view through it, so it must be set
     * before bindViews runs.
     */
    private View rootView;
    private LinearLayout adBannerLayout, favoriteLayout, downloadLayout, recommendLayout, urgeLayout;
    private ImageView favoriteIcon;
    private FrameLayout adContainer;
    private TextView titleView, summaryView;
    private RelativeLayout loadingLayout;
    private SwipeRecyclerView recyclerView;
    /**
     * Stays null until the episode list request succeeds, which is why onResume checks it before
     * restoring the read position.
     */
    private SelectableTabAdapter adapter;

    /**
     * Set in onAttach from the host activity and read by almost every URL, key and label here;
     * every path assumes it is non-null by the time the view exists.
     */
    private ResourceBean resourceBean = null;
    /**
     * One list instance for the fragment's whole life: cleared before each load, filled from the
     * response, given to the adapter and assigned to app.contentList, so all of them see the same
     * entries.
     */
    private List<ResourceContent> contentList = new ArrayList<>();
    /**
     * Application-wide state used here: login status, user id, token, experience, the two ad
     * switches, the database helper and the shared contentList slot.
     */
    private CainApplication app = CainApplication.getInstance();

    /**
     * Kept in a field because the loaded callback needs the instance to call showAD; each
     * confirmed urge dialog replaces it with a new ad.
     */
    private SjmRewardVideoAd rewardVideoAd;

    /**
     * Local view of whether the resource is in the user's favorites. The status query in
     * loadResourceList sets it, the favorite click flips it before sending its request, and the
     * ticker in refreshHandler redraws the icon from it every second.
     */
    private boolean favorited = false;

    /**
     * Takes the resource from the host, so this fragment can only be attached to a
     * ResourceInfoActivity; any other host fails the cast with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        resourceBean = ((ResourceInfoActivity) activity).getResource();
    }

    /**
     * Inflates without a parent root. bindViews must come first because initAdBanner,
     * initClickListeners and loadResourceList all use the view fields it fills, and bindViews
     * itself needs the resourceBean set in onAttach.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_resource_anime, null);
        bindViews();
        initAdBanner();
        initClickListeners();
        loadResourceList();
        return rootView;
    }

    /**
     * Coming back from the player, the read history may have moved on, so the highlighted episode
     * is reloaded from the database; until the list load has built an adapter there is nothing to
     * restore.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) return;
        restoreReadProgress();
    }

    /**
     * Removes the pending ticker runnable and messages. bindViews starts the ticker again whenever
     * the view is recreated, so without this each recreation would add another one-second loop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refreshHandler.removeCallbacksAndMessages(null);
    }

    //广告加载
    private void initAdBanner() {
        // Two switches hide the banner: adFree is checked first, then adEnabled; an ad is
        // requested into adContainer only when adFree is false and adEnabled is true.
        if (app.adFree) {
            adBannerLayout.setVisibility(View.GONE);
            return;
        }
        if (!app.adEnabled) {
            adBannerLayout.setVisibility(View.GONE);
            return;
        }
        //添加广告
        SjmNativeExpressAd ad = new SjmNativeExpressAd(getActivity(), "YOUR_NATIVE_EXPRESS_AD_ID", this, adContainer);
        ad.setSize(new SjmSize(340, 0));
        ad.loadAd();
    }

    @Override
    public void onSjmAdLoaded() {

    }

    @Override
    public void onSjmAdShow() {

    }

    /**
     * The only banner event that acts: a click shows a short notice that the ad content comes from
     * a third party. The loaded, shown, closed and error events do nothing.
     */
    @Override
    public void onSjmAdClicked() {
        Toast.makeText(getActivity(), "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSjmAdClosed() {

    }

    @Override
    public void onSjmAdError(SjmAdError sjmAdError) {

    }

    /**
     * Wires the four action rows. Recommend, download and favorite need a logged-in user and
     * otherwise show a toast and open LoginActivity. Urge is open to everyone, but its reward
     * toast tells a logged-out user that no coupon was earned.
     */
    private void initClickListeners() {
        //推荐资源
        recommendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.loggedIn) {
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    // Optional reason field for the recommendation, built anew on each click so
                    // every dialog starts empty.
                    final EditText reasonInput = new EditText(getActivity());
                    reasonInput.setHint("推荐理由(选填)");
                    reasonInput.setMaxLines(1);
                    reasonInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Enter on key-down only closes the soft keyboard; returning false
                            // lets the EditText still handle the key itself.
                            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                                hideSoftKeyboard(reasonInput, getActivity());
                            }
                            return false;
                        }
                    });
                    AlertDialog.Builder recommendDialog = new AlertDialog.Builder(getActivity());
                    recommendDialog.setTitle("推荐资源");
                    recommendDialog.setMessage("本次操作将消耗 推荐券 * 1");
                    recommendDialog.setView(reasonInput);
                    recommendDialog.setNegativeButton("取消", null);
                    recommendDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // May be empty because the reason is optional; an empty string still
                            // goes into both the key and the query.
                            final String reason = reasonInput.getText().toString();
                            final Integer resourceId = resourceBean.getId();
                            // MD5 over token, user id, resource id, raw reason and a fixed suffix,
                            // joined as strings in that order. The reason is hashed unencoded but
                            // goes into the URL through Uri.encode, so the query carries the
                            // encoded form of the exact text that was hashed.
                            final String key = Md5Util.md5(app.token + app.userId + resourceId + reason + "media-host.example", false, 32);
                            HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.userRecommendResourceUrl + "?resourceId=" + resourceId +
                                    "&key=" + key + "&reason=" + Uri.encode(reason)), new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Callbacks can arrive after the fragment has left its
                                    // activity; a null activity means the result is simply
                                    // dropped.
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, final Response response) throws IOException {
                                    if (getActivity() == null) return;
                                    // Read here on the network thread because string() does I/O
                                    // and can be called only once; only the resulting text crosses
                                    // to the UI thread.
                                    final String body = response.body().string();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonObject = new JSONObject(body);
                                                // The server's msg is shown as it is for success and
                                                // refusal alike, since code is not checked here; a
                                                // body that is not JSON or has no msg goes to the
                                                // catch.
                                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                // Parse errors are passed to SpiderMan.show and
                                                // logged, and the user gets no toast for them.
                                                SpiderMan.show(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    recommendDialog.create().show();
                }
            }
        });
        //下载
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download needs login and a level of at least 3, as LevelHelper computes it from
                // experience; below that the click ends with a toast.
                if (app.loggedIn) {
                    if (LevelHelper.getLevel(app.experience) < 3) {
                        Toast.makeText(getActivity(), "Lv3开放下载功能", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // DownloadActivity receives the episodes through the application object, not
                    // the intent. If the list has not loaded yet, it gets the still-empty list.
                    app.contentList = contentList;
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    intent.putExtra("Type", 0);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        //用户收藏
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.loggedIn) {
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    // Stays disabled until the request's callback re-enables it, so a second tap
                    // cannot start an overlapping add or remove.
                    favoriteLayout.setEnabled(false);
                    // Both URLs are built up front and differ only in the type parameter; the
                    // current value of favorited picks which one is sent.
                    final String addUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=add&resourceId=" + resourceBean.getId());
                    final String removeUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=remove&resourceId=" + resourceBean.getId());
                    // The flag is flipped before the request goes out; the server reply then
                    // chooses the message and the icon.
                    if (favorited) {
                        favorited = false;
                        HttpClient.get(removeUrl, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Also re-enabled on network failure, otherwise the row
                                        // would stay unclickable after a timeout.
                                        favoriteLayout.setEnabled(true);
                                        Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                if (getActivity() == null) return;
                                final String body = response.body().string();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoriteLayout.setEnabled(true);
                                        try {
                                            JSONObject jsonObject = new JSONObject(body);
                                            // Code 200 means the removal took effect and shows the
                                            // empty icon; any other code shows a failure message
                                            // and the filled icon.
                                            if (jsonObject.getInt("code") == 200) {
                                                Snackbar.make(favoriteLayout, "取消收藏成功", Snackbar.LENGTH_SHORT).show();
                                                favoriteIcon.setImageResource(R.drawable.icon_favorite);
                                            } else {
                                                Snackbar.make(favoriteLayout, "取消收藏失败", Snackbar.LENGTH_SHORT).show();
                                                favoriteIcon.setImageResource(R.drawable.icon_favorited);
                                            }
                                        } catch (Exception e) {
                                            // A body that is not JSON or has no integer code ends
                                            // up here and is reported to the user as a connection
                                            // failure.
                                            e.printStackTrace();
                                            SpiderMan.show(e);
                                            Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        favorited = true;
                        HttpClient.get(addUrl, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoriteLayout.setEnabled(true);
                                        Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                if (getActivity() == null) return;
                                final String body = response.body().string();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoriteLayout.setEnabled(true);
                                        try {
                                            JSONObject jsonObject = new JSONObject(body);
                                            // Mirrors the removal branch: 200 shows success with
                                            // the filled icon, and any other code shows failure
                                            // with the empty icon.
                                            if (jsonObject.getInt("code") == 200) {
                                                Snackbar.make(favoriteLayout, "收藏成功", Snackbar.LENGTH_SHORT).show();
                                                favoriteIcon.setImageResource(R.drawable.icon_favorited);
                                            } else {
                                                Snackbar.make(favoriteLayout, "收藏失败", Snackbar.LENGTH_SHORT).show();
                                                favoriteIcon.setImageResource(R.drawable.icon_favorite);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            SpiderMan.show(e);
                                            Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
        // Urging is gated on a rewarded video rather than on login. Confirming the dialog creates
        // and loads the ad, and the urge itself is sent only from the reward callback.
        urgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("您需要观看一条广告才可以催更");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A new ad object per confirmation. It is stored in the field before
                        // loadAd runs, so the loaded callback can reach it through rewardVideoAd.
                        rewardVideoAd = new SjmRewardVideoAd(getActivity(), "YOUR_REWARD_VIDEO_AD_ID", new SjmRewardVideoAdListener() {

                            @Override
                            public void onSjmAdLoaded(String s) {
                                // Shows the ad as soon as it loads, so the user sees it right
                                // after confirming, with no further tap.
                                rewardVideoAd.showAD(getActivity());
                            }

                            @Override
                            public void onSjmAdVideoCached() {

                            }

                            @Override
                            public void onSjmAdShow() {

                            }

                            @Override
                            public void onSjmAdExpose() {

                            }

                            @Override
                            public void onSjmAdClick() {
                                // Same third-party notice as the banner, here for a click inside
                                // the rewarded video.
                                Toast.makeText(getActivity(), "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSjmAdVideoComplete() {

                            }

                            @Override
                            public void onSjmAdError(SjmAdError sjmAdError) {

                            }

                            @Override
                            public void onSjmAdClose() {

                            }

                            @Override
                            public void onSjmAdTradeId(String s, String s1, boolean b) {

                            }

                            // Runs only when the ad grants the reward. It sends two independent
                            // requests, one registering the watched ad for a download coupon and
                            // one sending the urge for this resource; neither waits for the other.
                            @Override
                            public void onSjmAdReward(String s, String s1) {
                                //奖励下载券登记
                                final Integer id = app.userId;
                                // A millisecond timestamp sent as stamp. Because it changes on
                                // every call, the key, MD5 of id plus stamp plus a fixed suffix,
                                // differs each time.
                                final String stamp = String.valueOf(System.currentTimeMillis());
                                final String key = Md5Util.md5(id + stamp + "media-host.example", false, 32);
                                HttpClient.get(ApiUrls.watchAdUrl + "?id=" + id + "&stamp=" + stamp + "&key=" + key, new Callback() {
                                    // Failures of the coupon request are ignored without any
                                    // message.
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        if (getActivity() == null) return;
                                        final String body = response.body().string();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(body);
                                                    // Only a 200 reply produces toasts: the urge message
                                                    // first, then either the no-coupon note for a
                                                    // logged-out user or the one-coupon note. Other
                                                    // codes show nothing, and parse errors are only
                                                    // reported.
                                                    if (jsonObject.getInt("code") == 200) {
                                                        Toast.makeText(getActivity(), "催更成功~", Toast.LENGTH_SHORT).show();
                                                        if (!app.loggedIn) {
                                                            Toast.makeText(getActivity(), "未登录无法获得下载券", Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(getActivity(), "获得 下载券 * 1", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    SpiderMan.show(e);
                                                }
                                            }
                                        });
                                    }
                                });
                                //资源催更
                                final String name = resourceBean.getName();
                                final Integer resourceId = resourceBean.getId();
                                final String urgeKey = Md5Util.md5(id + name + resourceId + "Anime", false, 32);
                                HttpClient.get(ApiUrls.urgeUrl + "?id=" + id + "&resourceId=" + resourceId + "&type=Anime" +
                                        "&resourceName=" + Uri.encode(name) + "&key=" + urgeKey, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "催更成功~感谢对软件的支持", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onSjmAdShowError(SjmAdError sjmAdError) {

                            }
                        });
                        // User id, reward name and amount are set after the listener is passed in
                        // the constructor and before loadAd starts the request.
                        rewardVideoAd.setUserId("YOUR_REWARD_USER_ID");
                        rewardVideoAd.setRewardName("下载券");
                        rewardVideoAd.setRewardAmount(1);
                        rewardVideoAd.loadAd();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Highlights the last-watched episode from the local LastReadHistory table, looked up by
     * resource id. If there is no row, the adapter's selection is left as it was.
     */
    private void restoreReadProgress() {
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // The id is bound as a string argument, and only the first matching row is read.
        Cursor cursor = db.rawQuery("select * from LastReadHistory where Id = ?", new String[]{String.valueOf(resourceBean.getId())});
        if (cursor.moveToNext()) {
            String currentEpisode = cursor.getString(cursor.getColumnIndex("Episode"));
            // Episode is stored as one-based text, while adapter positions start at zero, so a
            // stored "3" selects position 2.
            adapter.setSelect(Integer.parseInt(currentEpisode) - 1);
        }
        // Closed on the path with a row and the path without one, so nothing stays open between
        // resumes.
        cursor.close();
        db.close();
    }

    /**
     * Starts two independent requests: a favorite-status query, sent only for a logged-in user,
     * and the episode list, sent for everyone. They may finish in either order, and each changes
     * its own state.
     */
    private void loadResourceList() {
        if (app.loggedIn) {
            //资源收藏状态查询
            String url = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=query-single&resourceId=" + resourceBean.getId());
            HttpClient.get(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "获取资源收藏状态失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (getActivity() == null) return;
                    final String body = response.body().string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject data = new JSONObject(body);
                                // Code 200 with msg equal to the string "true" marks the resource
                                // as favorited, and any other msg clears the flag. A non-200 reply
                                // leaves the flag and the icon unchanged.
                                if (data.getInt("code") == 200) {
                                    if (data.getString("msg").equals("true")) {
                                        favorited = true;
                                        favoriteIcon.setImageResource(R.drawable.icon_favorited);
                                    } else {
                                        favorited = false;
                                        favoriteIcon.setImageResource(R.drawable.icon_favorite);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SpiderMan.show(e);
                            }
                        }
                    });
                }
            });
        }
        // Hidden again only when the list is shown successfully; a network failure, a non-200 code
        // or a parse error leaves the overlay visible behind the toast.
        loadingLayout.setVisibility(View.VISIBLE);
        // Cleared first because the same list object survives view recreation and this method runs
        // on every onCreateView; without it the episodes would be appended a second time.
        contentList.clear();
        HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.animeInitUrl + "?belongId=" + resourceBean.getId()), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "获取番剧资源失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike the other callbacks, the body is read before the activity check, so it is
                // consumed even when the result is then dropped.
                final String body = response.body().string();
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject data = new JSONObject(body);
                            Integer code = data.getInt("code");
                            // A non-200 code shows the server's msg and builds no adapter, so
                            // onResume goes on skipping the history restore.
                            if (code != 200) {
                                //显示获取资源列表失败
                                Toast.makeText(getActivity(), data.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                // Each element supplies only Name and Episode. The remaining
                                // constructor arguments are taken from resourceBean or fixed as
                                // null and 1, so every entry carries its parent's id and name.
                                JSONArray result = data.getJSONArray("data");
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject o = result.getJSONObject(i);
                                    contentList.add(new ResourceContent(
                                            o.getString("Name"),
                                            o.getInt("Episode"),
                                            null,
                                            resourceBean.getId(),
                                            resourceBean.getName(),
                                            1
                                    ));
                                }
                                // A fresh adapter per load over the shared list, with -1 as its
                                // third argument. restoreReadProgress runs before setAdapter, so
                                // any stored episode is already selected when the grid first
                                // draws.
                                adapter = new SelectableTabAdapter(getActivity(), contentList, -1);
                                adapter.setListener(new ItemClickListener() {
                                    @Override
                                    public void onItemClick(int position) {
                                        // The player receives the parent resource and the clicked
                                        // episode as extras; the position indexes the same list
                                        // the adapter shows.
                                        Intent intent = new Intent(getActivity(), ResourceAnimeActivity.class);
                                        intent.putExtra("ResourceBean", resourceBean);
                                        intent.putExtra("ResourceContentBean", contentList.get(position));
                                        //刷新下载列表。
                                        app.contentList = contentList;
                                        startActivity(intent);
                                    }
                                });
                                restoreReadProgress();
                                recyclerView.setAdapter(adapter);
                                loadingLayout.setVisibility(View.GONE);
                                StaggeredGridLayoutManager gridLayoutManager;
                                // The column count follows the item count: one episode gets one
                                // column, two get two, and three or more, or an empty list, get
                                // three.
                                if (contentList.size() == 1) {
                                    gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                                } else if (contentList.size() == 2) {
                                    gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                                } else {
                                    gridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                }
                                recyclerView.setLayoutManager(gridLayoutManager);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(getActivity(), "解析番剧资源失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given field; it is called when Enter
     * is pressed in the recommendation reason box.
     */
    private void hideSoftKeyboard(EditText editText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    //每秒按收藏状态刷新收藏图标
    private Handler refreshHandler = new Handler() {
        // Each message repaints the favorite icon from favorited and then schedules refreshTask
        // one second later, which sends the next message. Together they form a loop that runs
        // until onDestroyView removes them, so the icon returns to the flag's value within about a
        // second whatever a callback has set.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (favorited) {
                favoriteIcon.setImageResource(R.drawable.icon_favorited);
            } else {
                favoriteIcon.setImageResource(R.drawable.icon_favorite);
            }
            refreshHandler.postDelayed(refreshTask, 1000);
        }
    };

    /**
     * Only sends an empty message; the work is done in handleMessage, and posting this runnable is
     * how the loop starts and continues.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshHandler.sendMessage(refreshHandler.obtainMessage());
        }
    };

    /**
     * Finds all views, fills the title from the resource name and the summary from its alias, and
     * starts the icon ticker.
     */
    private void bindViews() {
        adBannerLayout = rootView.findViewById(R.id.resource_anime_adbanner);
        recommendLayout = rootView.findViewById(R.id.resource_anime_recommend);
        titleView = rootView.findViewById(R.id.resource_anime_title);
        downloadLayout = rootView.findViewById(R.id.resource_anime_download);
        summaryView = rootView.findViewById(R.id.resource_anime_summary);
        recyclerView = rootView.findViewById(R.id.resource_anime_recyclerview);
        adContainer = rootView.findViewById(R.id.resource_anime_adcontainer);
        urgeLayout = rootView.findViewById(R.id.resource_anime_urge);
        loadingLayout = rootView.findViewById(R.id.resource_anime_loading);
        favoriteIcon = rootView.findViewById(R.id.resource_anime_favorite_icon);
        favoriteLayout = rootView.findViewById(R.id.resource_anime_favorite);

        titleView.setText(resourceBean.getName());
        summaryView.setText(resourceBean.getAlias());
        // Checks the TextView's text rather than the alias itself, so a null alias, which setText
        // shows as empty text, hides the summary just as a blank or whitespace-only alias does.
        if (summaryView.getText().toString().trim().isEmpty()) {
            summaryView.setVisibility(View.GONE);
        }
        // Started only after favoriteIcon has been found above. Until the status query answers,
        // the ticker paints from the default false.
        refreshHandler.post(refreshTask);
    }
}
