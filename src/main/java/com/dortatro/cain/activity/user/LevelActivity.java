/*
 * Shows the user's level, experience toward the next level, and a pager of Lv1–Lv6 privilege pages
 * opened at the current level. Level comes from LevelHelper based on CainApplication.experience,
 * and the thresholds come from CainApplication's levelExp fields.
 */
package com.dortatro.cain.activity.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel1Fragment;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel2Fragment;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel3Fragment;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel4Fragment;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel5Fragment;
import com.dortatro.cain.fragment.privilege.PrivilegeLevel6Fragment;

import java.util.ArrayList;
import java.util.List;

import app.adapter.PageFragmentAdapter;
import app.util.LevelHelper;

/**
 * 等级：当前等级与经验，以及 Lv1~Lv6 的特权页（左右滑动）
 */
public class LevelActivity extends BaseActivity {

    public CainApplication app = CainApplication.getInstance();
    public TextView levelText, expText;
    public ViewPager viewPager;
    public List<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("等级");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        levelText = findViewById(R.id.levelText);
        expText = findViewById(R.id.levelExpText);
        viewPager = findViewById(R.id.levelViewPager);

        int level = LevelHelper.getLevel(app.experience);
        // The array is indexed by level, so thresholds[level + 1] is the experience at which the
        // next level starts.
        int[] thresholds = {app.levelExp0, app.levelExp1, app.levelExp2, app.levelExp3, app.levelExp4, app.levelExp5, app.levelExp6};
        levelText.setText("Lv" + level);
        // Level 6 has no next threshold. For lower levels, level 2 with 500 experience shows "经验
        // 500 / 1200".
        expText.setText(level == 6 ? "经验 " + app.experience + "（已满级）"
                : "经验 " + app.experience + " / " + thresholds[level + 1]);

        fragments.add(new PrivilegeLevel1Fragment());
        fragments.add(new PrivilegeLevel2Fragment());
        fragments.add(new PrivilegeLevel3Fragment());
        fragments.add(new PrivilegeLevel4Fragment());
        fragments.add(new PrivilegeLevel5Fragment());
        fragments.add(new PrivilegeLevel6Fragment());
        viewPager.setAdapter(new PageFragmentAdapter(getSupportFragmentManager(), fragments));
        // Pages are Lv1 to Lv6 at indexes 0 to 5, so level 3 opens index 2. Level 0 is raised to 1
        // so it opens the Lv1 page.
        viewPager.setCurrentItem(Math.max(level, 1) - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every menu item is reported as handled, though only the Up button does anything.
        return true;
    }
}
