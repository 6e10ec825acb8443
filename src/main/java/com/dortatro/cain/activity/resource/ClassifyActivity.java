/*
 * Shows a filterable, endlessly scrolling list of resources fetched from the server. On creation
 * it binds the views, asks the server for the category and year choices that fill the filter
 * panel, and loads page 0 with every filter at 全部. Picking a filter value in the panel stores it
 * and reloads from page 0, while scrolling near the end of the list raises page and appends the
 * next page. Network replies are read on a background thread and applied on the UI thread, where
 * requestCount drops replies to any request that a newer one has replaced.
 */
package com.dortatro.cain.activity.resource;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.weiget.ClassifyView;

import app.api.ApiUrls;
import app.adapter.ItemClickListener;
import app.adapter.ResourceListAdapter;
import app.comic.model.ResourceBean;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资源分类页面
 */
public class ClassifyActivity extends BaseActivity {

    public CainApplication app = CainApplication.getInstance();

    public StaggeredGridLayoutManager staggeredLayoutManager;
    public LinearLayoutManager linearLayoutManager;
    public ResourceListAdapter adapter;
    /**
     * Handed to the adapter in the constructor; fetchResources empties it for a fresh query and
     * adds each page's rows to it.
     */
    public List<ResourceBean> resourceList = new ArrayList<>();

    // 当前选中的过滤条件
    public String selectedCategory = "全部";
    public String selectedArea = "全部";
    public String selectedYear = "全部";

    // 当前页码
    public int page = 0;

    public LinearLayout headerLayout;
    public RecyclerView recyclerView;
    public TextView categoryText;
    public TextView areaText;
    public TextView yearText;
    public TextView styleText;
    public Toolbar toolbar;
    public ClassifyView classifyView;
    public RelativeLayout backToTopLayout;

    public Animation showAnimation;
    public Animation hideAnimation;

    /**
     * True from the start of a page request until the reply to the latest request arrives; the
     * scroll listener checks it so that only one page load runs at a time.
     */
    public boolean loading;
    // Numbers the page requests; only the reply to the latest one is applied.
    public int requestCount;

    /**
     * Filled by loadFilterOptions from space-separated server strings; onCategoryClick and
     * onYearClick use the panel position as an index into them.
     */
    public String[] categories;
    public String[] years;

    /**
     * Set in onCreate in dark mode and passed on to classifyView.init.
     */
    public boolean darkStatusBar = false;
    /**
     * Toggled by the toolbar filter item and cleared by any scroll of the list.
     */
    public boolean filterVisible = false;  // 选择框是否显示

    /**
     * The adapter is built here, before onCreate, over resourceList, so later changes to that list
     * are followed by adapter notifications in fetchResources.
     */
    public ClassifyActivity() {
        adapter = new ResourceListAdapter(resourceList, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 状态栏样式
        if (app.isDarkMode()) {
            // Dark mode uses a dark status bar with the default icons; otherwise a white bar with
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which draws dark icons.
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            darkStatusBar = true;
        }
        else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // initViews must come first, because the later steps use the views, adapter wiring and
        // layout managers it sets up, including classifyView, which the filter reply fills.
        initViews();
        loadFilterOptions();
        setupListeners();
        // First load: page 0 with all three filters at 全部.
        fetchResources(false);
        setupScrollListener();
    }

    /**
     * 菜单初始化
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true.
        switch (item.getItemId()) {
            // The home item is the back arrow enabled in initViews; it closes the page.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_item_filter:
                // The filter item toggles the panel and plays the matching show or hide animation
                // on it.
                if (filterVisible) {
                    filterVisible = false;
                    classifyView.setVisibility(View.GONE);
                    classifyView.startAnimation(hideAnimation);
                }
                else {
                    filterVisible = true;
                    classifyView.setVisibility(View.VISIBLE);
                    classifyView.startAnimation(showAnimation);
                }
                break;
        }
        return true;
    }

    /**
     * Requests the filter choices once; on a 200 reply the category and year strings become the
     * arrays and the panel is initialised with them. A reply with another code leaves the panel as
     * it is and shows no message; a failed request or an unparsable body shows a toast.
     */
    public final void loadFilterOptions() {
        HttpClient.get(ApiUrls.classifyInitUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ClassifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ClassifyActivity.this, "初始化页面失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp callback thread; only the parsing and view work
                // is posted to the UI thread.
                final String result = response.body().string();
                ClassifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            if(code == 200){
                                // split on a single space turns "a b c" into three entries; two
                                // spaces in a row would yield an empty entry between them.
                                categories = obj.getString("category").split(" ");
                                years = obj.getString("year").split(" ");
                                classifyView.init(categories, years, darkStatusBar);
                            }
                        } catch (Exception e){
                            Toast.makeText(ClassifyActivity.this, "初始化页面失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 资源查询处理方法
     * @param append 是否追加到集合中
     *               false时清除集合并重设page
     */
    public final void fetchResources(final boolean append) {
        // A fresh query (append false) empties the list, tells the adapter and restarts at page 0;
        // an appending call uses the page value the scroll listener already raised.
        if (!append) {
            resourceList.clear();
            adapter.notifyDataSetChanged();
            page = 0;
        }
        loading = true;
        // Each call takes a new number; the callbacks compare it with requestCount, so if a filter
        // change sends request 5, a late reply to request 4 is dropped and cannot add old rows to
        // the new list.
        final int request = ++requestCount;
        // The three filters and the page form the query, and UserParamsHelper then adds its
        // parameters to it.
        String query = ApiUrls.classifyUrl + "?category=" + selectedCategory +
                        "&area=" + selectedArea + "&year=" + selectedYear +
                        "&page=" + page;
        query = UserParamsHelper.appendUserParams(query);
        HttpClient.get(query, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ClassifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale failure is ignored and leaves loading to the newer request.
                        if (request != requestCount) return;
                        Toast.makeText(ClassifyActivity.this, "连接服务器失败！", Toast.LENGTH_SHORT).show();
                        loading = false;
                        // The failed page is asked again on the next scroll to the bottom.
                        if (append) page--;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                ClassifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request != requestCount) return;
                        // loading is cleared before parsing, so a reply that fails to parse still
                        // lets the next scroll try again.
                        loading = false;
                        try{
                            JSONObject obj = new JSONObject(result);
                            int code = obj.getInt("code");
                            // Only code 200 adds rows; each array element becomes one
                            // ResourceBean, and a missing key or wrong type throws into the catch
                            // below.
                            if(code == 200){
                                JSONArray array = obj.getJSONArray("data");
                                // For example, with 20 rows already shown and 10 returned, start
                                // is 20 and the insert covers 10 rows from position 20.
                                int start = resourceList.size();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject data = array.getJSONObject(i);
                                    ResourceBean resourceBean = new ResourceBean(
                                            data.getString("Name"),
                                            data.getString("Alias"),
                                            data.getString("Author"),
                                            data.getString("ImgUrl"),
                                            data.getString("Description"),
                                            data.getString("Category"),
                                            data.getInt("Popularity"),
                                            data.getInt("Year"),
                                            data.getString("Area"),
                                            data.getInt("Id"));
                                    resourceBean.setHasCom(data.getBoolean("hasCom"));
                                    resourceBean.setHasAni(data.getBoolean("hasAni"));
                                    resourceBean.setStatus(data.getInt("Status"));
                                    resourceBean.setNewestEpisode(data.getString("newestEpisode"));

                                    resourceList.add(resourceBean);
                                }
                                if (append) {
                                    // Appended rows are announced from the first one added, as
                                    // many as the page returned.
                                    adapter.notifyItemRangeInserted(start, resourceList.size() - start);
                                }
                                else {
                                    // A fresh query emptied the list before the request, so the
                                    // whole list is redrawn.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(ClassifyActivity.this, "获取资源分类信息失败", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(ClassifyActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 初始化UI
     */
    public final void initViews() {
        headerLayout = findViewById(R.id.header);
        recyclerView = findViewById(R.id.list_classify_recycler_view);
        categoryText = findViewById(R.id.header_category);
        areaText = findViewById(R.id.header_area);
        yearText = findViewById(R.id.header_year);
        styleText = findViewById(R.id.header_style);
        toolbar = findViewById(R.id.toolbar);
        classifyView = findViewById(R.id.filter_view);
        backToTopLayout = findViewById(R.id.backToTopLayout);

        toolbar.setTitle("分类");
        setSupportActionBar(toolbar);
        // 显示返回按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.filter_show);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.filter_hide);

        // Both managers are kept so that onStyleClick can switch between them; the list starts as
        // the staggered grid.
        linearLayoutManager = new LinearLayoutManager(ClassifyActivity.this, LinearLayoutManager.VERTICAL, false);
        // Three spans; the scroll listener reads the last visible position of each of them.
        staggeredLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    public final void setupListeners() {
        // Clicking a row opens ResourceInfoActivity with that row's ResourceBean under the extra
        // key "Data".
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(ClassifyActivity.this, ResourceInfoActivity.class);
                intent.putExtra("Data", (Serializable) resourceList.get(position));
                ClassifyActivity.this.startActivity(intent);
            }
        });

        backToTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        classifyView.setListener(new ClassifyView.onClick() {
            @Override
            public void onAreaClick(int position) {
                // Area positions 0 to 2 map to fixed values, and any other position changes
                // nothing; each valid choice updates the header text and reloads from page 0.
                switch (position) {
                    case 0:
                        areaText.setText("全部");
                        selectedArea = "全部";
                        fetchResources(false);
                        break;
                    case 1:
                        areaText.setText("中国");
                        selectedArea = "中国";
                        fetchResources(false);
                        break;
                    case 2:
                        areaText.setText("日本");
                        selectedArea = "日本";
                        fetchResources(false);
                        break;
                }
            }

            @Override
            public void onCategoryClick(int position) {
                // The chosen entry is both shown in the header and sent as the query value.
                categoryText.setText(categories[position]);
                selectedCategory = categories[position];
                fetchResources(false);
            }

            @Override
            public void onStyleClick(int position) {
                // Style changes the adapter's view type and layout manager together: position 0
                // gives type 1 on the grid, position 1 gives type 0 on the linear list. No request
                // is made, so the loaded rows stay.
                switch (position) {
                    case 0:
                        styleText.setText("简略");
                        adapter.setViewType(1);
                        recyclerView.setLayoutManager(staggeredLayoutManager);
                        break;
                    case 1:
                        styleText.setText("完整");
                        adapter.setViewType(0);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        break;
                }
            }

            @Override
            public void onYearClick(int position) {
                yearText.setText(years[position]);
                selectedYear = years[position];
                fetchResources(false);
            }
        });
    }

    public final void setupScrollListener () {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Type 1 is the one onStyleClick pairs with the staggered grid, so the
                    // matching manager is asked for positions.
                    if (adapter.getType() == 1) {
                        // The grid fills one entry per span, three here, in the given array; entry
                        // 2 is the last visible position in the third span. With 30 items, a value
                        // of 28 or more (itemCount - 2) starts the next page.
                        int[] lastVisiblePositions = staggeredLayoutManager.findLastVisibleItemPositions(new int[3 * 2]);
                        int itemCount = staggeredLayoutManager.getItemCount();
                        // The loading check keeps a second page from being requested while one is
                        // pending; page is raised before the call, and a failed append lowers it
                        // again.
                        if (!loading && lastVisiblePositions[2] >= itemCount - 2) {
                            page++;
                            fetchResources(true);
                        }
                    }
                    else {
                        // With 30 items, a last visible position of 28 or 29 loads the next page.
                        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                        int itemCount = linearLayoutManager.getItemCount();
                        // 滚动到底前两个item时加载新数据
                        if (!loading && lastVisiblePosition >= itemCount - 2) {
                            page++;
                            fetchResources(true);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 滚动时取消选择框显示
                if (filterVisible) {
                    filterVisible = false;
                    classifyView.setVisibility(View.GONE);
                    classifyView.startAnimation(hideAnimation);
                }
            }
        });
    }
}
