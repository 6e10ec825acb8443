/*
 * Builds a filter panel of four horizontal text lists: category, area, style and year. Each
 * constructor inflates the layout and gives each list a horizontal layout manager. init() must
 * then be called to attach adapters, using the caller's category and year arrays and the fixed
 * area and style arrays. A tap highlights the tapped item in its row, then reports the position to
 * the registered onClick only while the panel is VISIBLE. setVisibility mirrors the panel's
 * visibility onto all four lists.
 */
package com.dortatro.cain.weiget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dortatro.cain.R;

import app.adapter.ItemClickListener;
import app.adapter.TextListAdapter;

public class ClassifyView extends LinearLayout {
	
	
	public RecyclerView view_classify_layout_category;
	public RecyclerView view_classify_layout_area;
	public RecyclerView view_classify_layout_style;
	public RecyclerView view_classify_layout_year;
	/**
	 * Fixed labels for the style and area rows. The positions passed to onStyleClick and
	 * onAreaClick index into these arrays.
	 */
	public final String[] styleStr =  new String[]{"简略","完整"};
	public final String[] areaStr =  new String[]{"全部","中国","日本"};
	
	/**
	 * Saved by initView so that init() can build adapters later without being passed a context.
	 */
	public Context context;
	public ClassifyView(Context context) {
		super(context);
		initView(context);
	}

	public ClassifyView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ClassifyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ClassifyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

	/**
	 * Because attachToRoot is true, the layout's children become children of this LinearLayout, so
	 * findViewById can locate the four lists. Each list gets its own LinearLayoutManager, since
	 * one manager cannot be attached to two RecyclerViews.
	 */
	private void initView(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_classify_layout, this, true);
		view_classify_layout_category=findViewById(R.id.view_classify_layout_category);
		view_classify_layout_area=findViewById(R.id.view_classify_layout_area);
		view_classify_layout_style=findViewById(R.id.view_classify_layout_style);
		view_classify_layout_year=findViewById(R.id.view_classify_layout_year);
		LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
		LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
		LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
		LinearLayoutManager linearLayoutManager4 = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
		view_classify_layout_category.setLayoutManager(linearLayoutManager1);
		view_classify_layout_area.setLayoutManager(linearLayoutManager2);
		view_classify_layout_style.setLayoutManager(linearLayoutManager3);
		view_classify_layout_year.setLayoutManager(linearLayoutManager4);
	}

	/**
	 * This is null until setListener is called or the public field is assigned.
	 */
	public onClick getListener() {
		return listener;
	}

	/**
	 * Must run after construction, because it relies on the lists and context set by initView.
	 * Calling it again replaces all four adapters, and the earlier selection is lost. isWhiteText
	 * is applied the same way to every row.
	 */
	public void init(String[] category,String[] years ,boolean isWhiteText){
		TextListAdapter categoryListAdapter = new TextListAdapter(category,context);
		TextListAdapter yearListAdapter = new TextListAdapter(years,context);
		TextListAdapter areaListAdapter = new TextListAdapter(areaStr,context);
		TextListAdapter styleListAdapter = new TextListAdapter(styleStr,context);
		categoryListAdapter.setWhiteText(isWhiteText);
		areaListAdapter.setWhiteText(isWhiteText);
		styleListAdapter.setWhiteText(isWhiteText);
		yearListAdapter.setWhiteText(isWhiteText);
		view_classify_layout_category.setAdapter(categoryListAdapter);
		view_classify_layout_area.setAdapter(areaListAdapter);
		view_classify_layout_style.setAdapter(styleListAdapter);
		view_classify_layout_year.setAdapter(yearListAdapter);
		categoryListAdapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The highlight moves even when the callback below is suppressed. For example,
				// tapping year position 2 while the panel is GONE still selects item 2, but
				// onYearClick is not called.
				categoryListAdapter.setSelect(position);
				// The callback needs both a listener and a visibility of exactly VISIBLE.
				// INVISIBLE and GONE both suppress it.
				if(listener!=null &&ClassifyView.this.getVisibility() == VISIBLE){
					listener.onCategoryClick(position);
				}
			}

			public void onItemLongClick(int position) {}
		});
		areaListAdapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				areaListAdapter.setSelect(position);
				if(listener!=null &&ClassifyView.this.getVisibility() == VISIBLE){
					listener.onAreaClick(position);
				}
			}

			public void onItemLongClick(int position) {}
		});
		yearListAdapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				yearListAdapter.setSelect(position);
				if(listener!=null &&ClassifyView.this.getVisibility() == VISIBLE){
					listener.onYearClick(position);
				}
			}

			public void onItemLongClick(int position) {}
		});
		styleListAdapter.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				styleListAdapter.setSelect(position);
				if(listener!=null &&ClassifyView.this.getVisibility() == VISIBLE){
					listener.onStyleClick(position);
				}
			}

			public void onItemLongClick(int position) {}
		});
	}

	public void setListener(onClick listener) {
		this.listener = listener;
	}

	/**
	 * The field is public, so callers may set it directly instead of using setListener.
	 */
	public onClick listener;
	/**
	 * Each method receives the tapped position within that row's own array, not a combined index.
	 */
	public interface onClick{
		void onCategoryClick(int position);
		void onAreaClick(int position);
		void onYearClick(int position);
		void onStyleClick(int position);
	};

	@Override
	public void setVisibility(int visibility) {
		// The panel's own visibility is set first. The same value is then pushed to each list, so
		// the lists' visibility always follows the panel's latest value.
		super.setVisibility(visibility);
		view_classify_layout_category.setVisibility(visibility);
		view_classify_layout_area.setVisibility(visibility);
		view_classify_layout_year.setVisibility(visibility);
		view_classify_layout_style.setVisibility(visibility);
	}
}
