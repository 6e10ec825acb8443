/*
 * Shows the locally stored reading history as a list, newest first, and opens a resource's detail
 * screen when a row is tapped. onCreate styles the status bar, wires the views, then loads.
 * onResume loads again, so the list is rebuilt from the ReadHistory table each time the screen
 * comes back to the foreground. loadHistory owns resourceList, and the click listener reads that
 * same list by position, so the list and the adapter are always replaced together.
 */
package com.dortatro.cain.activity.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;

import app.adapter.TagListAdapter;
import app.comic.model.ResourceBean;

import java.util.ArrayList;
import java.util.List;

public class UserHistoryActivity extends BaseActivity {

    public Toolbar toolbar;
    public ListView listView;

    /**
     * Shared application instance; supplies the dark-mode flag and the database helper that
     * loadHistory opens.
     */
    public CainApplication app = CainApplication.getInstance();

    /**
     * Backing list for the adapter; row positions in the ListView index directly into it.
     */
    public List<ResourceBean> resourceList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_history);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Dark mode pairs its status-bar colour with the default light icons; otherwise
        // LIGHT_STATUS_BAR is set so the icons are drawn dark and stay readable on the light
        // colour.
        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.parseColor("#FAFAFA"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        initViews();
        loadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the toolbar's up arrow closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHistory();
    }

    public final void initViews() {
        toolbar = findViewById(R.id.user_history_toolbar);
        listView = findViewById(R.id.user_history_list_view);

        toolbar.setTitle("历史记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(UserHistoryActivity.this, ResourceInfoActivity.class);
                // The selected bean goes out as the "Data" extra; the position matches
                // resourceList because the adapter was built from that list.
                intent.putExtra("Data", resourceList.get(position));
                startActivity(intent);
            }
        });
    }

    public final void loadHistory() {
        // Emptying the list first makes repeated calls rebuild it rather than append to it.
        resourceList.clear();

        //读取历史记录至list
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();

        //查询所有历史记录
        Cursor cursor = db.rawQuery("select * from ReadHistory", null);

        // 移到最后一条之后，再倒序读取，使最新记录排在前面。
        while (cursor.moveToNext()) {
        }
        // After the forward loop the cursor sits one past the last row, at position equal to the
        // row count. Each pass steps back and reads one row, so 3 rows are read at positions 2, 1
        // and 0, and the loop stops once row 0 is read. An empty table leaves the position at 0,
        // so nothing is read.
        while (cursor.getPosition() != 0) {
            cursor.moveToPrevious();

            //根据字段索引，提取数据。
            String Name = cursor.getString(cursor.getColumnIndex("Name"));
            String Alias = cursor.getString(cursor.getColumnIndex("Alias"));
            String Author = cursor.getString(cursor.getColumnIndex("Author"));
            String ImgUrl = cursor.getString(cursor.getColumnIndex("ImgUrl"));
            String Description = cursor.getString(cursor.getColumnIndex("Description"));
            String Category = cursor.getString(cursor.getColumnIndex("Category"));
            String Area = cursor.getString(cursor.getColumnIndex("Area"));
            // Year and Id are read as text and parsed, so a stored value that is not a decimal
            // integer throws NumberFormatException here.
            Integer Year = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Year")));
            Integer Id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Id")));

            // The history row has no popularity, so 0 is passed in its place.
            ResourceBean bean = new ResourceBean(Name, Alias, Author, ImgUrl, Description, Category, 0, Year, Area, Id);
            resourceList.add(bean);
        }

        cursor.close();
        db.close();

        // A new adapter is set on every load rather than notifying the old one.
        listView.setAdapter(new TagListAdapter(this, resourceList));
    }
}
