/*
 * Shows the detail page for one resource passed in the launching Intent under "Data". onCreate
 * reads that resource, moves it to the end of the ReadHistory table and binds the header views,
 * then links tabs and pager both ways and asks the server which optional sections exist. The reply
 * decides how pages and tabs are built: an introduction page always, anime and comic tabs when
 * flagged, and a comment tab last whose label follows the count its fragment reports. tabIndex is
 * shared between the tab-building step and that count listener. When the Intent has no resource,
 * onCreate stops before any listener or request is set up.
 */
package com.dortatro.cain.activity.resource;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.fragment.ResourceAnimeFragment;
import com.dortatro.cain.fragment.ResourceComicFragment;
import com.dortatro.cain.fragment.ResourceCommentFragment;
import com.dortatro.cain.fragment.ResourceIntroductionFragment;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.PageFragmentAdapter;
import app.comic.model.ResourceBean;
import app.util.BigPictureLauncher;
import app.util.net.HttpClient;
import app.util.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ResourceInfoActivity extends BaseActivity {

    /**
     * Stays null when the Intent lacks a "Data" extra; onCreate checks this right after
     * loadResource to stop early.
     */
    public ResourceBean resource = null;
    public CainApplication app = CainApplication.getInstance();

    public AppBarLayout appBarLayout;
    public CollapsingToolbarLayout collapsingToolbar;
    public TextView titleView;
    public Toolbar toolbar;
    public ImageView coverImage;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public LinearLayout progressLayout;

    /**
     * Page order in the ViewPager follows the order fragments are added here, which must match the
     * order tabs are added so a tab position maps to the same page.
     */
    public List<Fragment> fragments = new ArrayList<>();
    // Position of the comment tab; grows with each optional tab added
    public int tabIndex = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_resource_info);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        loadResource();
        // finish() does not end onCreate, and loadResource returns before finding any views, so
        // without this return the next calls would use null views.
        if (resource == null) {
            return;
        }
        bindPageListeners();
        loadDetails();
        bindCoverClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        // Returns true for every item, so items other than Up are reported as handled with no
        // action.
        return true;
    }

    public ResourceBean getResource() {
        return resource;
    }

    public final void loadResource() {
        fragments.clear();
        resource = (ResourceBean) getIntent().getSerializableExtra("Data");
        if(resource == null){
            Toast.makeText(this,"非法请求",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Re-insert the entry so it becomes the latest one in the reading history
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // The lookup matches on both name and id; the numeric id becomes a string by
        // concatenation, e.g. 42 becomes "42".
        Cursor cursor = db.rawQuery("select * from ReadHistory where Name = ? and Id = ?",new String[]{resource.getName(),resource.getId() + ""});
        if(cursor.moveToNext()){
            db.execSQL("delete from ReadHistory where Id = ? and Name = ?",new String[]{resource.getId() + "",resource.getName()});
        }
        cursor.close();
        // Nine columns match nine placeholders, and year and id are stored as text through the
        // same concatenation.
        db.execSQL("insert into ReadHistory(Name,Alias,Author,ImgUrl,Description,Category,Year,Area,Id) values(?,?,?,?,?,?,?,?,?)",new String[]{
                resource.getName(),
                resource.getAlias(),
                resource.getAuthor(),
                resource.getImgUrl(),
                resource.getDescription(),
                resource.getCategory(),
                resource.getYear() + "",
                resource.getArea(),
                resource.getId() + ""
        });
        appBarLayout = findViewById(R.id.appbar_info);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar_info);
        coverImage = findViewById(R.id.image_icon_card_info);
        toolbar = findViewById(R.id.toolbar_info);
        viewPager = findViewById(R.id.viewPager_card_info);
        tabLayout = findViewById(R.id.tabLayout_info);
        titleView = findViewById(R.id.text_title_card_info);
        progressLayout = findViewById(R.id.layout_progress_info);

        titleView.setText(resource.getName());
        ImageLoader.load(this,resource.getImgUrl(),coverImage);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A single space keeps the collapsing title blank, since the resource name is shown
        // through titleView instead.
        collapsingToolbar.setTitle(" ");
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);

        // At most four pages exist (introduction, anime, comic, comment), so a limit of 4 keeps
        // every page's fragment alive while swiping.
        viewPager.setOffscreenPageLimit(4);
    }

    public final void bindCoverClick() {
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigPictureLauncher.openBigPicture(ResourceInfoActivity.this,getResource().getImgUrl());
            }
        });
    }

    public final void bindPageListeners() {
        // Swiping selects the matching tab, and tapping a tab moves the pager; the loop ends
        // because selecting a tab that is already selected only reaches the empty onTabReselected.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public final void loadDetails() {
        // OkHttp runs these callbacks off the main thread, so each one posts its UI work through
        // runOnUiThread.
        HttpClient.get(ApiUrls.tabItemInitUrl + "?belongId=" + resource.getId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ResourceInfoActivity.this,"连接服务器失败",Toast.LENGTH_SHORT).show();
                        // Without the server reply no pages are built, so the page is closed
                        // instead of staying on the progress view.
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the network thread, because string() does blocking I/O
                // and the body can be read only once.
                String responseText = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fragments.clear();
                            fragments.add(new ResourceIntroductionFragment());
                            // getBoolean throws when "hasAnime" or "hasComic" is missing or not a
                            // boolean, which lands in the catch below and closes the page.
                            JSONObject object = new JSONObject(responseText);
                            if (object.getBoolean("hasAnime")) {
                                tabLayout.addTab(tabLayout.newTab().setText("  番剧  "));
                                fragments.add(new ResourceAnimeFragment());
                                // With both flags true, tabIndex ends at 3 and the fragments are
                                // intro, anime, comic, comment, so the comment tab sits at
                                // position 3; with neither it stays 1.
                                tabIndex++;
                            }
                            if (object.getBoolean("hasComic")) {
                                tabLayout.addTab(tabLayout.newTab().setText("  漫画  "));
                                fragments.add(new ResourceComicFragment());
                                tabIndex++;
                            }
                            ResourceCommentFragment commentFragment = new ResourceCommentFragment();
                            // The label starts at zero until the comment fragment reports a real
                            // count.
                            tabLayout.addTab(tabLayout.newTab().setText("  评论(" + 0 + ")  "));
                            fragments.add(commentFragment);
                            // The adapter is set only after every fragment is added, so its page
                            // count covers all tabs.
                            viewPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), fragments));
                            commentFragment.setCommentCountListener(new ResourceCommentFragment.CommentCountListener() {
                                @Override
                                public void onCountChanged(int count) {
                                    // tabIndex is read when the count arrives, by which time both
                                    // optional tabs have been counted.
                                    tabLayout.getTabAt(tabIndex).setText("  评论(" + count + ")  ");
                                }
                            });
                            progressLayout.setVisibility(View.GONE);
                        }catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ResourceInfoActivity.this, "解析返回数据失败", Toast.LENGTH_SHORT).show();
                            SpiderMan.show(e);
                            finish();
                        }
                    }
                });
            }
        });
    }
}
