/*
 * Shows the detail panel for one comic resource: title, author, a grid of chapters, and buttons to
 * recommend, download, favorite and urge updates, with an optional native ad. The host activity
 * supplies the ResourceBean in onAttach. onCreateView then binds the views, sets up the ad and the
 * listeners, and calls loadChapters, which fetches the favorite state and the chapter list through
 * HttpClient and returns to the UI thread to update views. The favorited flag is shared by the
 * favorite button, the favorite-state query and a one-second repaint loop on refreshHandler that
 * keeps the icon in step with it. The last read chapter is taken from the local database and
 * selected once the adapter exists, and again on every resume.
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
import com.dortatro.cain.activity.resource.ResourceComicActivity;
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
import app.adapter.ChipListAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ComicContent;
import app.comic.model.ResourceBean;
import app.util.LevelHelper;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceComicFragment extends Fragment implements SjmNativeExpressAdListener {
    public View rootView;
    public TextView titleView;
    public TextView authorView;
    public LinearLayout downloadLayout;
    public LinearLayout adLayout;
    public LinearLayout favoriteLayout;
    public SwipeRecyclerView chapterList;
    public FrameLayout adContainer;
    /**
     * Set in onAttach and read by initViews, loadChapters and every click handler, so it must be
     * non-null before onCreateView runs.
     */
    public ResourceBean resourceBean = null;
    /**
     * One list instance that is cleared and refilled by loadChapters, then shared by reference
     * with the adapter, with app.contentList for downloads and with the reader intent.
     */
    public List<ComicContent> chapters = new ArrayList<>();
    /**
     * Stays null until the first chapter response is parsed; onResume checks this to tell whether
     * chapters have loaded yet.
     */
    public ChipListAdapter chapterAdapter;
    public CainApplication app = CainApplication.getInstance();
    public LinearLayout urgeLayout;
    public RelativeLayout loadingLayout;
    public ImageView favoriteIcon;
    /**
     * Holds the client-side favorite state; the favorite button flips it before its request is
     * sent, and the repaint loop redraws favoriteIcon from it every second.
     */
    public boolean favorited = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires the fragment to be hosted by ResourceInfoActivity; any other host
        // throws ClassCastException here.
        resourceBean = ((ResourceInfoActivity) activity).getResource();
    }

    /**
     * Kept in a field so the load callback created with it can call showAD on the same instance.
     */
    public SjmRewardVideoAd rewardVideoAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_resource_comic, null);
        // The order matters: initViews binds the fields that setupNativeAd, setupClickListeners
        // and loadChapters all use, and it also starts the repaint loop.
        initViews();
        setupNativeAd();
        setupClickListeners();
        loadChapters();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the chapter list arrives there is no adapter to select in, so the progress
        // restore is skipped; loadChapters restores it itself once the adapter is built.
        if(chapterAdapter == null) return;
        restoreReadProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending refreshTask and any queued messages; without this the loop would
        // keep repainting favoriteIcon after its view is gone.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSjmAdLoaded() {

    }

    @Override
    public void onSjmAdError(SjmAdError sjmAdError) {

    }

    @Override
    public void onSjmAdShow() {

    }

    @Override
    public void onSjmAdClicked() {
        // Shown on every click of the native ad to warn that the ad content comes from a third
        // party.
        Toast.makeText(getActivity(), "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSjmAdClosed() {

    }

    public final void setupNativeAd() {
        // Either ad-free status or disabled ads hides the whole ad area, and no request is made in
        // either case.
        if (app.adFree) {
            adLayout.setVisibility(View.GONE);
            return;
        }
        if (!app.adEnabled) {
            adLayout.setVisibility(View.GONE);
            return;
        }
        // The ad is loaded straight into adContainer, and this fragment is the listener, so the
        // onSjmAd* callbacks above receive its events.
        SjmNativeExpressAd sjmNativeExpressAd = new SjmNativeExpressAd(getActivity(), "YOUR_NATIVE_AD_SLOT_ID", this, adContainer);
        sjmNativeExpressAd.setSize(new SjmSize(340, 0));
        sjmNativeExpressAd.loadAd();
    }

    public final void setupClickListeners() {
        // 推荐链接
        recommendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recommending needs a logged-in user because app.token and app.userId go into the
                // request key; guests are sent to LoginActivity instead.
                if (!app.loggedIn){
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }

                final EditText editText = new EditText(getActivity());
                editText.setHint("推荐理由(选填)");
                editText.setMaxLines(1);
                // Pressing Enter on key-down hides the soft keyboard. Returning false lets the
                // EditText still handle the key itself.
                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                            hideKeyboard(editText, getActivity());
                        }
                        return false;
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("推荐资源");
                builder.setMessage("本次操作将消耗 推荐券 * 1");
                builder.setView(editText);
                builder.setNegativeButton("取消",null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reason is optional, so an empty string is a valid value and still
                        // goes into both the key and the URL.
                        String reason = editText.getText().toString();

                        Integer id = resourceBean.getId();

                        // The key is an Md5Util digest of token, user id, resource id, the raw
                        // reason text and a fixed suffix, all joined as strings; the server can
                        // rebuild it only from the same values.
                        final String key = Md5Util.md5(app.token + app.userId + id + reason + "media-host.example", false, 32);

                        // Only the URL copy of the reason is encoded with Uri.encode; the key is
                        // built from the unencoded text.
                        HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.userRecommendResourceUrl + "?resourceId=" + id + "&key=" + key + "&reason=" + Uri.encode(reason)), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // OkHttp calls back on a background thread, so the UI work goes
                                // through runOnUiThread, and it is skipped when the fragment is no
                                // longer attached.
                                if(getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, final Response response) throws IOException {
                                if(getActivity() == null) return;
                                // The body is read here on the network thread, because string()
                                // does network I/O that Android does not allow on the main thread.
                                final String body = response.body().string();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject(body);
                                            // The server's msg is shown whatever the code is, so
                                            // success and refusal, such as having no
                                            // recommendation vouchers left, both appear as its
                                            // text.
                                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            SpiderMan.show(e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                builder.create().show();
            }
        });

        // 下载
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.loggedIn){
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                else{
                    // Downloading needs a LevelHelper level of at least 3, worked out from
                    // app.experience; lower levels only see a toast.
                    if(LevelHelper.getLevel(app.experience) < 3){
                        Toast.makeText(getActivity(), "Lv3开放下载功能", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The list is handed over through the application object, not the intent, so
                    // DownloadActivity reads this same chapter list.
                    app.contentList = chapters;
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    // Type 1 is the value this screen sends to DownloadActivity for comic content.
                    intent.putExtra("Type", 1);
                    startActivity(intent);
                }
            }
        });

        // 收藏
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.loggedIn){
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }

                // The button stays disabled until one of the callbacks enables it again, so a
                // second tap cannot start an overlapping add or remove request.
                favoriteLayout.setEnabled(false);

                // Both URLs are built up front; the favorited flag decides which one is sent.
                String addUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=add&resourceId=" + resourceBean.getId());
                String removeUrl = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=remove&resourceId=" + resourceBean.getId());

                // The flag is flipped before the request. The icon is set again from the server's
                // answer, and the repaint loop then follows the flag.
                if (favorited) {
                    favorited = false;
                    HttpClient.get(removeUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if(getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    favoriteLayout.setEnabled(true);
                                    Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if(getActivity() == null) return;
                            final String body = response.body().string();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    favoriteLayout.setEnabled(true);
                                    try {
                                        JSONObject responseObject = new JSONObject(body);

                                        // Only code 200 counts as success; any other code shows a
                                        // failure snackbar and puts back the still-favorited icon.
                                        if (responseObject.getInt("code") == 200) {
                                            Snackbar.make(favoriteLayout, "取消收藏成功", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite_no);
                                        } else {
                                            Snackbar.make(favoriteLayout, "取消收藏失败", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite);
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
                } else {
                    favorited = true;
                    HttpClient.get(addUrl, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if(getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    favoriteLayout.setEnabled(true);
                                    Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if(getActivity() == null) return;
                            final String body = response.body().string();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    favoriteLayout.setEnabled(true);
                                    try {
                                        JSONObject responseObject = new JSONObject(body);

                                        // On success the filled icon is shown; any non-200 code
                                        // puts back the empty icon.
                                        if (responseObject.getInt("code") == 200) {
                                            Snackbar.make(favoriteLayout, "收藏成功", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite);
                                        } else {
                                            Snackbar.make(favoriteLayout, "收藏失败", Snackbar.LENGTH_SHORT).show();
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite_no);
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
        });

        // 催更按钮
        urgeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Urging needs the user to watch a rewarded video first, so this dialog only asks
                // for consent, and the actual requests run in the reward callback.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("您需要观看一条广告才可以催更");
                builder.setNegativeButton("取消",null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new rewarded ad is created each time the dialog is confirmed, which
                        // replaces any earlier instance in the field.
                        rewardVideoAd = new SjmRewardVideoAd(getActivity(), "YOUR_REWARD_AD_SLOT_ID", new SjmRewardVideoAdListener() {
                            @Override
                            public void onSjmAdLoaded(String s) {
                                // The ad is shown as soon as it finishes loading, with no separate
                                // user step.
                                rewardVideoAd.showAD(getActivity());
                            }

                            @Override
                            public void onSjmAdError(SjmAdError sjmAdError) {

                            }

                            @Override
                            public void onSjmAdExpose() {

                            }

                            @Override
                            public void onSjmAdClick() {
                                Toast.makeText(getActivity(), "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSjmAdClose() {

                            }

                            @Override
                            public void onSjmAdShow() {

                            }

                            @Override
                            public void onSjmAdVideoComplete() {

                            }

                            @Override
                            public void onSjmAdShowError(SjmAdError sjmAdError) {

                            }

                            @Override
                            public void onSjmAdReward(String s, String s1) {
                                // Everything below runs only after the SDK reports a reward, and
                                // it sends two independent requests, a reward claim and an urge,
                                // that complete in any order.
                                final Integer id = app.userId;
                                String stamp = String.valueOf(System.currentTimeMillis());

                                // The reward key is a digest of user id, millisecond timestamp and
                                // a fixed suffix; the same stamp string goes into the URL so the
                                // server can check it.
                                String key = Md5Util.md5(id + stamp + "media-host.example", false, 32);

                                // 广告奖励
                                HttpClient.get(ApiUrls.watchAdUrl + "?id=" + id + "&stamp=" + stamp + "&key=" + key, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, final Response response) throws IOException {
                                        if(getActivity() == null) return;
                                        final String body = response.body().string();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject responseObject = new JSONObject(body);
                                                    // The urge toast and the voucher message appear only
                                                    // for code 200. Login state only changes which
                                                    // voucher message is shown, not the request.
                                                    if (responseObject.getInt("code") == 200) {
                                                        Toast.makeText(getActivity(), "催更成功~", Toast.LENGTH_SHORT).show();
                                                        if (!app.loggedIn){
                                                            Toast.makeText(getActivity(), "未登录无法获得下载券", Toast.LENGTH_SHORT).show();
                                                        }
                                                        else{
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

                                // 催更
                                final Integer resourceId = resourceBean.getId();
                                // resourceId and name come from the current ResourceBean, and type
                                // is the fixed string Comic for this fragment.
                                final String name = resourceBean.getName();
                                String type = "Comic";
                                // The urge key is a digest of user id, resource name, resource id
                                // and type joined in that order; the name is used raw here but
                                // encoded in the URL.
                                final String urgeKey = Md5Util.md5(id + name + resourceId + type, false, 32);

                                HttpClient.get(ApiUrls.urgeUrl + "?id=" + id + "&resourceId=" + resourceId + "&type=" + type + "&resourceName=" + Uri.encode(name) + "&key=" + urgeKey, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        if(getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This thanks toast appears for any HTTP response,
                                                // whatever the status or body.
                                                Toast.makeText(getActivity(), "催更成功~感谢对软件的支持", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onSjmAdVideoCached() {

                            }

                            @Override
                            public void onSjmAdTradeId(String s, String s1, boolean b) {

                            }
                        });
                        // The user id, reward name and amount are set before loadAd so that they
                        // go with the reward request.
                        rewardVideoAd.setUserId("YOUR_AD_USER_ID"); //用户id
                        rewardVideoAd.setRewardName("下载券"); //奖励的名字
                        rewardVideoAd.setRewardAmount(1); //奖励的数量
                        rewardVideoAd.loadAd();
                    }
                });
                builder.create().show();
            }
        });
    }

    public final void restoreReadProgress() {
        // A new database handle is opened and closed on every call; this runs on the main thread
        // during onResume and after the chapters load.
        SQLiteDatabase sqLiteDatabase = app.dbHelper.getWritableDatabase();
        // LastComicReadHistory holds at most the row read here per resource Id; when there is no
        // row, nothing is selected.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from LastComicReadHistory where Id = ?", new String[]{String.valueOf(resourceBean.getId())});
        if (cursor.moveToNext()) {
            // Episode is stored 1-based and the adapter's position is 0-based, so Episode "5"
            // selects position 4; a non-numeric value would throw NumberFormatException.
            chapterAdapter.setSelect(Integer.parseInt(cursor.getString(cursor.getColumnIndex("Episode"))) - 1);
        }
        cursor.close();
        sqLiteDatabase.close();
    }

    public final void loadChapters() {
        // 获取收藏状态
        if (app.loggedIn){
            // The favorite state is fetched only for logged-in users; guests keep favorited false
            // and the empty icon.
            String url = UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=query-single&resourceId=" + resourceBean.getId());
            HttpClient.get(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "获取资源收藏状态失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if(getActivity() == null) return;
                    final String body = response.body().string();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);

                                if (jsonObject.getInt("code") == 200) {
                                    // The server returns the state as the msg text, so only the
                                    // exact string "true" marks the resource as favorited.
                                    if (jsonObject.getString("msg").equals("true")) {
                                        favorited = true;

                                        favoriteIcon.setImageResource(R.drawable.ic_favorite);
                                    } else {
                                        favorited = false;

                                        favoriteIcon.setImageResource(R.drawable.ic_favorite_no);
                                    }
                                }
                            } catch (Exception e) {
                                SpiderMan.show(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        try {
            // The loading overlay is shown and the shared chapter list is emptied before the
            // request, so a reload cannot leave old chapters in the list.
            loadingLayout.setVisibility(View.VISIBLE);
            chapters.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Chapters are asked for by belongId, the resource's id, with the usual user parameters
        // added.
        String url = UserParamsHelper.appendUserParams(ApiUrls.comicInitUrl + "?belongId=" + resourceBean.getId());
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "获取漫画资源失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                // Unlike the other callbacks, the body is read before the attachment check, so it
                // is used up even when the result is thrown away.
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(body);

                            // A non-200 code shows the server message and returns before any
                            // adapter is created.
                            if (jsonObject.getInt("code") != 200) {
                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject responseObject = jsonArray.getJSONObject(i);

                                // Each entry gives a chapter name and episode number. The third
                                // argument is null here, and the resource id and name are copied
                                // into every chapter.
                                chapters.add(new ComicContent(
                                        responseObject.getString("Name"),
                                        responseObject.getInt("Episode"),
                                        null,
                                        resourceBean.getId(),
                                        resourceBean.getName()
                                ));
                            }

                            // 加载UI
                            chapterAdapter = new ChipListAdapter(getActivity(), chapters, -1);
                            // The adapter is built with -1, meaning no selection, and
                            // restoreReadProgress then selects the last read chapter.
                            chapterAdapter.setOnItemClickListener(new ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    Intent intent = new Intent(getActivity(), ResourceComicActivity.class);
                                    // The whole list and the tapped position are passed so the
                                    // reader can move between chapters; ArrayList is Serializable,
                                    // so the cast holds for this list.
                                    intent.putExtra("ChapterList", (Serializable) chapters);
                                    intent.putExtra("Position", position);
                                    intent.putExtra("ResourceBean", resourceBean);
                                    startActivity(intent);
                                }
                            });

                            // 恢复上次阅读进度
                            restoreReadProgress();
                            // Progress is restored before the adapter is set on the RecyclerView,
                            // so the first draw already shows the selected chapter.
                            chapterList.setAdapter(chapterAdapter);

                            // The overlay is hidden only on full success; a parse failure lands in
                            // the catch below.
                            loadingLayout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(getActivity(), "解析漫画资源失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 隐藏键盘
     */
    public final void hideKeyboard(EditText et, Context context) {
        // The window token ties the hide request to the window that holds the EditText.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public LinearLayout recommendLayout;
    /**
     * Binds every view and fills title and author from resourceBean; it must run before the other
     * setup methods, which use these fields.
     */
    public final void initViews() {
        adLayout = rootView.findViewById(R.id.广告布局);
        recommendLayout = rootView.findViewById(R.id.推荐链接);
        titleView = rootView.findViewById(R.id.漫画标题);
        downloadLayout = rootView.findViewById(R.id.下载布局);
        authorView = rootView.findViewById(R.id.漫画作者);
        chapterList = rootView.findViewById(R.id.章节列表);
        adContainer = rootView.findViewById(R.id.广告容器);
        urgeLayout = rootView.findViewById(R.id.催更按钮);
        loadingLayout = rootView.findViewById(R.id.资源加载布局);
        favoriteIcon = rootView.findViewById(R.id.收藏图标);
        favoriteLayout = rootView.findViewById(R.id.收藏按钮);

        titleView.setText(resourceBean.getName());
        authorView.setText(resourceBean.getAlias());

        // An empty or blank alias hides the author line instead of leaving an empty row.
        if (authorView.getText().toString().trim().isEmpty()){
            authorView.setVisibility(View.GONE);
        }

        // Chapters are shown as four vertical staggered columns.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        chapterList.setLayoutManager(staggeredGridLayoutManager);

        // Starts the repaint loop; refreshTask and refreshHandler keep calling each other until
        // onDestroyView removes them.
        refreshHandler.post(refreshTask);
    }

    /**
     * Created on the thread that builds the fragment and tied to its Looper, so handleMessage runs
     * there and may touch views.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // Redraws the icon from the favorited flag, so after any change to the flag the icon
            // matches within about a second.
            if(favorited){
                favoriteIcon.setImageResource(R.drawable.ic_favorite);
            }
            else{
                favoriteIcon.setImageResource(R.drawable.ic_favorite_no);
            }

            // Schedules the next run one second later, which keeps the loop going until its
            // callbacks are removed.
            refreshHandler.postDelayed(refreshTask, 1000);
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Each run sends one empty message, and handleMessage does the actual repaint.
            refreshHandler.sendMessage(refreshHandler.obtainMessage());
        }
    };
}
