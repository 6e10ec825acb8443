/*
 * Fetches the signed-in user's favourites from the server, lists them, and opens a resource's
 * detail screen when a row is tapped. onCreate styles the status bar and runs initViews, which
 * sends a logged-out user to the login screen and finishes. Otherwise onResume requests the list
 * every time the screen is shown. The request completes on an OkHttp background thread, where the
 * body is read; parsing and every view change then happen inside runOnUiThread. The favorites list
 * is shared between that parsing step and the item click listener.
 */
package com.dortatro.cain.activity.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.TagListAdapter;
import app.comic.model.ResourceBean;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLoveActivity extends BaseActivity {

    public Toolbar toolbar;
    public RelativeLayout progressLayout;
    public ListView listView;

    public CainApplication app = CainApplication.getInstance();

    /**
     * Filled only on the UI thread by loadFavorites; the click listener indexes into it by row
     * position.
     */
    public List<ResourceBean> favorites = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_love);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Same status-bar pairing as the other screens: a dark colour with light icons in dark
        // mode, a light colour with dark icons otherwise.
        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.parseColor("#FAFAFA"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFavorites();
    }

    public final void initViews() {
        // Without a login the screen hands off to LoginActivity and finishes before any view is
        // looked up. Finishing inside onCreate skips onResume, so no request is sent.
        if (!app.loggedIn) {
            Toast.makeText(this, "请先完成登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(UserLoveActivity.this, LoginActivity.class));
            finish();
            return;
        }

        toolbar = findViewById(R.id.user_love_toolbar);
        progressLayout = findViewById(R.id.user_love_progress_layout);
        listView = findViewById(R.id.user_love_list_view);

        toolbar.setTitle("收藏");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UserLoveActivity.this, ResourceInfoActivity.class);
                intent.putExtra("Data", favorites.get(position));
                startActivity(intent);
            }
        });
    }

    public final void loadFavorites() {
        // A query-type request with resourceId 0, run through UserParamsHelper.appendUserParams.
        // Its "data" array is taken below as the full list.
        HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.userLoveUrl + "?type=query&resourceId=" + "0"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure a toast is shown and the screen closes. Both are posted to
                // the main thread because this callback runs on a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserLoveActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a String here, off the main thread, so the runnable below
                // only parses a string already in memory.
                String body = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(body);
                            // Any code other than 200 is treated as no results: a toast, then the
                            // screen closes.
                            if (object.getInt("code") != 200) {
                                Toast.makeText(UserLoveActivity.this, "未找到相关资源", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                JSONArray array = object.getJSONArray("data");
                                // Cleared only after a successful response, so earlier entries
                                // stay until new data has arrived.
                                favorites.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    // Every key must be present with the right type. A missing
                                    // key, or a non-numeric Popularity, Year, Id or Status, throws
                                    // JSONException and drops to the catch below, so no entry from
                                    // this response is shown.
                                    ResourceBean bean = new ResourceBean(item.getString("Name"), item.getString("Alias"), item.getString("Author"), item.getString("ImgUrl"), item.getString("Description"), item.getString("Category"), item.getInt("Popularity"), item.getInt("Year"), item.getString("Area"), item.getInt("Id"));
                                    bean.setStatus(item.getInt("Status"));
                                    bean.setNewestEpisode(item.getString("newestEpisode"));
                                    favorites.add(bean);
                                }
                                // Only this success path hides the progress layout.
                                listView.setAdapter(new TagListAdapter(UserLoveActivity.this, favorites));
                                progressLayout.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(UserLoveActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
