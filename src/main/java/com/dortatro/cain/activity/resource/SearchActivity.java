/*
 * Search entry screen with a text box, a strict-match checkbox, tag buttons for past searches
 * stored in the SearchHistory table, and a grid of resources taken from the application's shared
 * resourceList. Submitting text with the Enter key or the action button stores the query in
 * SearchHistory when no identical row exists, reloads the tags and opens SearchResultActivity with
 * the key and the strict flag; tapping a tag searches again without storing it. A text watcher
 * switches the action button between cancel and search depending on whether the box is empty.
 * bindViews must run first because every later setup step uses the fields it fills.
 */
package com.dortatro.cain.activity.resource;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import app.adapter.ImageArticleAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ResourceBean;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    /**
     * Assigned straight from app.resourceList in bindViews; null means the grid gets no adapter.
     */
    public List<ResourceBean> results;

    public EditText searchInput;
    public CheckBox strictCheckBox;
    public RecyclerView recyclerView;
    public LinearLayout emptyView;
    public TextView actionButton;
    public TagFlowLayout historyTags;
    public LinearLayout clearHistoryButton;
    public RelativeLayout headerLayout;

    /**
     * Backs the tag adapter, so a tag's position indexes the query it shows.
     */
    public List<String> historyList = new ArrayList<>();

    public CainApplication app = CainApplication.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_search);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Dark mode uses a dark bar with the default light icons; otherwise a white bar with the
        // light-status-bar flag so its icons are drawn dark.
        if(app.isDarkMode()){
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }else{
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The order matters: views are bound before history loads into historyTags and before
        // listeners are attached to the other views.
        bindViews();
        loadHistory();
        bindListeners();
        bindTextWatcher();
        setupResults();
    }

    public final void bindListeners() {
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
                dialog.setTitle("清空搜索历史");
                dialog.setNegativeButton("取消",null);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
                        db.execSQL("delete from SearchHistory");
                        // The database is closed here and opened again inside loadHistory, which
                        // then redraws the now empty tag list.
                        db.close();
                        loadHistory();
                    }
                });
                dialog.create().show();
            }
        });

        historyTags.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Searching from a tag does not store the query again, since it already came from
                // SearchHistory.
                startSearch(historyList.get(position));
                return true;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A key press sends both a down and an up event; checking ACTION_DOWN runs the
                // search once, and returning false still lets the field handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismissKeyboard(searchInput,SearchActivity.this);
                    String search = searchInput.getText().toString();
                    SQLiteDatabase db = app.dbHelper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("select * from SearchHistory where Search = ?",new String[]{search});
                    // An empty query is not stored; startSearch then rejects it with a toast.
                    if(!cursor.moveToNext() && !search.isEmpty()){
                        db.execSQL("insert into SearchHistory(Search) values(?)",new String[]{search});
                    }
                    cursor.close();
                    db.close();
                    loadHistory();
                    startSearch(searchInput.getText().toString());
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionButton.getText().toString().equals("取消")) {
                    SearchActivity.this.finish();
                } else {
                    dismissKeyboard(searchInput,SearchActivity.this);
                    String search = searchInput.getText().toString();
                    SQLiteDatabase db = app.dbHelper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("select * from SearchHistory where Search = ?",new String[]{search});
                    // Stores the query only when no row with the same text exists, so repeated
                    // searches keep one entry.
                    if(!cursor.moveToNext()){
                        db.execSQL("insert into SearchHistory(Search) values(?)",new String[]{search});
                    }
                    cursor.close();
                    db.close();
                    loadHistory();
                    // startSearch clears the box, which fires the watcher and turns this button
                    // back into cancel.
                    startSearch(searchInput.getText().toString());
                }
            }
        });
    }

    public final void bindTextWatcher() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label depends on whether the whole field is empty, not on the changed range:
                // "取消" closes the screen, "搜索" searches.
                if (searchInput.getText().toString().isEmpty()) {
                    actionButton.setText("取消");
                } else {
                    actionButton.setText("搜索");
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
        searchInput.addTextChangedListener(watcher);
    }

    public final void loadHistory() {
        // Clearing first keeps a reload from appending duplicates; rows come back in whatever
        // order SQLite returns, as the query has no ORDER BY.
        historyList.clear();
        SQLiteDatabase db = app.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from SearchHistory",null);
        while(cursor.moveToNext()){
            String search = cursor.getString(cursor.getColumnIndex("Search"));
            historyList.add(search);
        }
        cursor.close();
        db.close();
        // A new adapter on each reload makes the tag layout redraw from the refreshed list.
        historyTags.setAdapter(new TagAdapter<String>(historyList) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                View view = LayoutInflater.from(SearchActivity.this).inflate(R.layout.layout_search_history_tag,null);
                ((TextView)view.findViewById(R.id.text_item_search_history_tag)).setText(s);
                return view;
            }
        });
    }

    public final void setupResults() {
        // With no shared list the empty view is hidden and the grid keeps no adapter.
        if(results == null){
            emptyView.setVisibility(View.GONE);
            return;
        }
        ImageArticleAdapter adapter = new ImageArticleAdapter(results,this);
        adapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openResult(results,position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public final void openResult(List<ResourceBean> resources, int position) {
        Intent intent = new Intent(SearchActivity.this, ResourceInfoActivity.class);
        // ResourceInfoActivity reads this Serializable bean back from the same "Data" key.
        intent.putExtra("Data",resources.get(position));
        startActivity(intent);
    }

    public final void startSearch(String search) {
        // Both checks test the same condition; an empty key only shows a toast and opens nothing.
        if (search.isEmpty() || search.equals("")) {
            Toast.makeText(this, "搜索内容不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // The box is cleared before the result screen opens, so coming back shows an empty
            // field.
            searchInput.setText("");
            Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
            intent.putExtra("Key", search);
            intent.putExtra("Strict",strictCheckBox.isChecked());
            startActivity(intent);
        }
    }

    public final void dismissKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public final void bindViews() {
        results = app.resourceList;
        searchInput = findViewById(R.id.text_search_input_search);
        headerLayout = findViewById(R.id.layout_header_search);
        strictCheckBox = findViewById(R.id.check_strict_search);
        clearHistoryButton = findViewById(R.id.button_delete_search_history);
        historyTags = findViewById(R.id.layout_history_tags_search);
        emptyView = findViewById(R.id.layout_empty_search_result);
        recyclerView = findViewById(R.id.view_grid_search_result);
        actionButton = findViewById(R.id.text_cancel_search);

        // Three columns laid out vertically, with item heights allowed to differ.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3,RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }
}
