/*
 * Shows a web page whose address arrives in the "Url" intent extra, with pull-to-refresh to reload
 * it. onCreate styles the status bar, then initViews reads the extra and finds the views, and
 * setupWebView loads the page. Both methods stop early when the extra is missing, so that case
 * shows only a toast over the bare layout.
 */
package com.dortatro.cain.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;

public class WebActivity extends BaseActivity {

    public Toolbar toolbar;
    public WebView webView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Null when the intent carries no "Url" extra; both setup methods check it before touching any
     * view.
     */
    public String url;
    public CainApplication app = CainApplication.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        initViews();
        setupWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void initViews() {
        url = getIntent().getStringExtra("Url");

        // Returning here leaves toolbar, refreshLayout and webView null, which is why setupWebView
        // repeats the check.
        if (url == null) {
            Toast.makeText(this, "非法请求", Toast.LENGTH_SHORT).show();
            return;
        }

        toolbar = findViewById(R.id.web_toolbar);
        refreshLayout = findViewById(R.id.web_swipe_refresh);
        webView = findViewById(R.id.web_view);

        refreshLayout.setColorSchemeColors(Color.parseColor("#419DF8"));
        // The spinner starts hidden until the user pulls to refresh.
        refreshLayout.setRefreshing(false);

        toolbar.setTitle("返回");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void setupWebView() {
        // 未传入地址时视图未初始化
        if (url == null) {
            return;
        }
        webView.loadUrl(url);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // WebView.reload only starts the reload, so the spinner is hidden again right away
                // rather than when the page finishes loading.
                refreshLayout.setRefreshing(true);
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });
    }
}
