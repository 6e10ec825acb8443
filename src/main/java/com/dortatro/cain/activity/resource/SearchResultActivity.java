/*
 * Shows a portrait list of resources matching a search key passed in the launching Intent, fetched
 * from the server. onCreate themes the status bar and reads the "Key" and "Strict" extras in
 * initViews. loadResources then sends an asynchronous GET, and its callback parses the JSON on the
 * UI thread into the shared resources list and binds that list to the list view. setListeners
 * wires the report button and item taps, and a tap passes the matching ResourceBean to a detail
 * screen by its list position. initViews must run before loadResources and setListeners, since
 * both use the views it looks up.
 */
package com.dortatro.cain.activity.resource;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.activity.user.ReportActivity;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.TagListAdapter;
import app.comic.model.ResourceBean;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {
    /**
     * Application singleton, read here only to choose the status bar theme.
     */
    public CainApplication app = CainApplication.getInstance();

    public LinearLayout errorLayout;
    public Toolbar toolbar;
    public ListView listView;
    public RelativeLayout loadingLayout;
    public TextView reportButton;

    /**
     * Backing list shared by the adapter and the item-click handler, so row n always maps to
     * resources.get(n); it is only modified on the UI thread and the adapter is rebuilt after it
     * is refilled.
     */
    public List<ResourceBean> resources = new ArrayList<>();
    public String searchKey;
    /**
     * Taken from the "Strict" extra (false when absent) and sent to the server as strict=1 or
     * strict=0.
     */
    public boolean strict = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Dark mode pairs a dark bar with the default light icons; the white bar needs
        // LIGHT_STATUS_BAR so its icons draw dark and stay visible.
        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        initViews();
        // Without a "Key" the screen is already finishing; nothing is requested.
        if (isFinishing()) return;
        loadResources();
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so any selection is reported as handled, not only Home.
        return true;
    }

    public final void initViews() {
        searchKey = getIntent().getStringExtra("Key");
        strict = getIntent().getBooleanExtra("Strict", false);
        // finish() only schedules the close, so this method still goes on to look up the views;
        // onCreate checks isFinishing afterwards.
        if (searchKey == null) {
            Toast.makeText(SearchResultActivity.this, "非法请求！", Toast.LENGTH_SHORT).show();
            finish();
        }

        errorLayout = findViewById(R.id.resource_error);
        reportButton = findViewById(R.id.resource_report);
        toolbar = findViewById(R.id.resource_toolbar);
        listView = findViewById(R.id.resource_listView);
        loadingLayout = findViewById(R.id.resource_loading_layout);

        // For example, key "abc" gives the title "搜索 - abc".
        toolbar.setTitle("搜索 - " + searchKey);

        // Kept hidden until loadResources shows it for the request.
        loadingLayout.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        // Shows the Up arrow, whose tap arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setListeners() {
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SearchResultActivity.this, ReportActivity.class));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchResultActivity.this, ResourceInfoActivity.class);
                // Indexing resources by position holds because the adapter is built from this same
                // list; putExtra takes the bean only as a Parcelable or Serializable.
                intent.putExtra("Data", resources.get(position));
                startActivity(intent);
            }
        });
    }

    public final void loadResources() {
        // Clearing first keeps a repeated call from appending duplicates to entries from an
        // earlier load.
        resources.clear();
        loadingLayout.setVisibility(View.VISIBLE);
        // The search key goes into the query string, so it is URL-encoded
        String encodedKey = null;
        if (searchKey != null) {
            try {
                encodedKey = URLEncoder.encode(searchKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the raw key; UTF-8 is a charset every Java platform must support,
                // so this branch is not expected to run.
                encodedKey = searchKey;
            }
        }
        // For example, key "a b" with strict true gives selectResourceUrl + "?key=a+b&strict=1",
        // because URLEncoder encodes a space as "+".
        final String url = ApiUrls.selectResourceUrl + "?key=" + encodedKey + "&strict=" + (strict ? "1" : "0");
        // OkHttp runs these callbacks on a background thread, so every view change is posted
        // through runOnUiThread.
        HttpClient.get(UserParamsHelper.appendUserParams(url), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SearchResultActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        // Only the loading indicator is hidden here; the error layout and the list
                        // are left unchanged.
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the UI thread, because string() blocks on network
                // I/O; it can be consumed only once.
                final String responseBody = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final JSONObject object = new JSONObject(responseBody);
                            // Any code other than 200 shows the error layout and returns before
                            // the list is touched.
                            if (object.getInt("code") != 200) {
                                errorLayout.setVisibility(View.VISIBLE);
                                loadingLayout.setVisibility(View.GONE);
                                return;
                            } else {
                                errorLayout.setVisibility(View.GONE);
                            }

                            JSONArray resourceList = object.getJSONArray("data");
                            for (int m = 0; m < resourceList.length(); m++) {
                                JSONObject resource = resourceList.getJSONObject(m);
                                // getString, getInt and getBoolean throw JSONException on a
                                // missing or mistyped key, so one bad entry aborts the loop into
                                // the catch; entries already added stay in resources but no
                                // adapter is set.
                                ResourceBean resourceBean = new ResourceBean(
                                        resource.getString("Name"),
                                        resource.getString("Alias"),
                                        resource.getString("Author"),
                                        resource.getString("ImgUrl"),
                                        resource.getString("Description"),
                                        resource.getString("Category"),
                                        resource.getInt("Popularity"),
                                        resource.getInt("Year"),
                                        resource.getString("Area"),
                                        resource.getInt("Id")
                                );

                                resourceBean.setHasAni(resource.getBoolean("hasAni"));
                                resourceBean.setHasCom(resource.getBoolean("hasCom"));
                                resourceBean.setStatus(resource.getInt("Status"));
                                resourceBean.setNewestEpisode(resource.getString("newestEpisode"));
                                resources.add(resourceBean);
                            }

                            // A new adapter is created on each load, after the list is complete.
                            listView.setAdapter(new TagListAdapter(SearchResultActivity.this, resources));
                            loadingLayout.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SearchResultActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });
    }
}
