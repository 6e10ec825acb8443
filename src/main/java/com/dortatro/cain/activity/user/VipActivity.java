/*
 * Shows the user's timed VIP status and lets them watch reward videos to extend it. Once VIP
 * already runs more than 7 days ahead, a video earns a download voucher instead. initViews renders
 * the expiry from app.vipExpire and counts today's rows in the local VipTimeLogs table into
 * adWatchCount. The button checks the daily cap and the 7-day limit, and loadRewardAd then shows a
 * video. When the video completes, recordAdWatch logs the view locally and, on every second
 * counted view, asks the server for a new expiry. app.vipExpire holds seconds, 1 is treated as
 * permanent, and updateExpireDisplay turns it into days, hours and an end time.
 */
package com.dortatro.cain.activity.user;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.simple.spiderman.SpiderMan;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmRewardVideoAd;
import com.sjm.sjmsdk.ad.SjmRewardVideoAdListener;

import app.api.ApiUrls;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class VipActivity extends BaseActivity {

    public Toolbar toolbar;
    public TextView dayCount;
    public TextView hourCount;
    public TextView expireText;
    public TextView adCountText;
    public Button watchAdButton;

    /**
     * The fields are joined by '-', so split("-") always yields six parts in this order: year,
     * month, day, hour, minute, second, at indices 0 to 5.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public SjmRewardVideoAd rewardVideoAd;
    public CainApplication app = CainApplication.getInstance();
    /**
     * Remaining whole days last computed by updateExpireDisplay.
     */
    public Integer days;
    /**
     * Hours left over after the whole days, also set by updateExpireDisplay.
     */
    public Integer hours;
    /**
     * Reward videos counted for today. initViews seeds it from VipTimeLogs, so the count survives
     * leaving and reopening the screen on the same day.
     */
    public Integer adWatchCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        initViews();
        bindWatchButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void bindWatchButton() {
        watchAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Daily cap: once 8 views are counted for today, no further ad is loaded. The
                // count only ever rises by one per completed video, so the equality check is
                // reached exactly.
                if (adWatchCount == 8) {
                    Toast.makeText(VipActivity.this, "适度观看广告，感谢您的支持", Toast.LENGTH_SHORT).show();
                    return;
                }

                //如果vip时长超过7天
                if (app.vipExpire > System.currentTimeMillis() / 1000 + 24 * 60 * 60 * 7) {
                    //改用下载券
                    AlertDialog.Builder builder = new AlertDialog.Builder(VipActivity.this);
                    // Reached when vipExpire, in seconds, is more than 604800 s (24*60*60*7) past
                    // the current time. Confirming loads the ad with add=false, so the view is
                    // logged and counted but no VIP request is sent.
                    builder.setTitle("已达到VIP时长上限");
                    builder.setMessage("时长VIP最长为7天，继续观看广告只会获得下载券");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadRewardAd(false);
                        }
                    });
                    builder.create().show();
                } else {
                    // Within the 7-day window a completed view may count toward more VIP time.
                    loadRewardAd(true);
                }
            }
        });
    }

    /**
     * Called from the ad's video-complete callback; add says whether this view may lead to a VIP
     * request.
     */
    public final void recordAdWatch(boolean add) {
        Toast.makeText(this, "感谢观看！奖励已发放", Toast.LENGTH_SHORT).show();

        //将记录写入本地数据库
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();
        // Today's year, month and day are stored beside the millisecond timestamp, so initViews
        // can count today's rows with plain equality.
        String[] date = dateFormat.format(Calendar.getInstance().getTime()).split("-");
        db.execSQL("insert into VipTimeLogs(TimeStamp,Year,Month,Day) values(?,?,?,?)", new String[]{String.valueOf(System.currentTimeMillis()), date[0], date[1], date[2]});
        db.close();

        // The count rises even when add is false, so voucher views also use up the daily cap of 8.
        this.adWatchCount++;
        adCountText.setText(adWatchCount + "");

        //发送通知服务器
        Integer id = app.userId;
        String stamp = String.valueOf(System.currentTimeMillis());
        // The request carries a key: the MD5 of user id, millisecond timestamp and a fixed suffix,
        // at the helper's 32-length setting. The same id and stamp are sent alongside it in the
        // query.
        String key = Md5Util.md5(id + stamp + "SIGN_SALT_PLACEHOLDER", false, 32);
        if (add) {
            // Only every second counted view contacts the server. Counts 2, 4, 6 and 8 send a
            // request, and 1, 3, 5 and 7 do not. Because the count includes earlier views from
            // today, the pairing carries over across visits.
            if (adWatchCount % 2 == 0) {
                HttpClient.get(ApiUrls.watchAdVipUrl + "?id=" + id + "&stamp=" + stamp + "&key=" + key, new Callback() {
                    // A network failure is dropped silently; the view has already been logged
                    // locally.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());

                                    if (jsonObject.getInt("code") == 200) {
                                        // On code 200 the msg field holds the new expiry in
                                        // seconds as text. It replaces app.vipExpire and marks the
                                        // user as VIP.
                                        app.vipExpire = Integer.parseInt(jsonObject.getString("msg"));
                                        app.isVip = true;
                                        // A value of 1 means permanent VIP, and the display is
                                        // left unchanged in that case.
                                        if (app.vipExpire == 1) return;
                                        updateExpireDisplay(app.vipExpire);
                                    }
                                } catch (Exception e) {
                                    SpiderMan.show(e);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    public final void loadRewardAd(boolean add) {
        // Each click creates a new ad object, and the field lets the loaded callback call showAD
        // on that same instance. Loading is asynchronous: loadAd at the end starts it, and
        // onSjmAdLoaded shows the video once it is ready.
        rewardVideoAd = new SjmRewardVideoAd(this, "YOUR_AD_POS_ID", new SjmRewardVideoAdListener() {
            @Override
            public void onSjmAdLoaded(String posId) {
                //广告加载成功
                rewardVideoAd.showAD(VipActivity.this);
            }

            @Override
            public void onSjmAdShowError(SjmAdError sjmAdError) {
                //广告展示失败
            }

            @Override
            public void onSjmAdExpose() {
            }

            @Override
            public void onSjmAdError(SjmAdError sjmAdError) {
            }

            @Override
            public void onSjmAdClose() {
            }

            @Override
            public void onSjmAdVideoCached() {
            }

            @Override
            public void onSjmAdShow() {
            }

            // Only a fully watched video records a view. A show error or closing early records
            // nothing.
            @Override
            public void onSjmAdVideoComplete() {
                recordAdWatch(add);
            }

            @Override
            public void onSjmAdReward(String s, String s1) {
            }

            @Override
            public void onSjmAdClick() {
                Toast.makeText(VipActivity.this, "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSjmAdTradeId(String s, String s1, boolean b) {
            }
        });
        rewardVideoAd.setUserId("YOUR_AD_USER_ID");
        rewardVideoAd.setRewardName("下载券");
        rewardVideoAd.setRewardAmount(1);
        rewardVideoAd.loadAd();
    }

    /**
     * expire arrives in seconds. It is formatted as milliseconds, then compared with the current
     * time to pick one of three displays.
     */
    public final void updateExpireDisplay(long expire) {
        // Users who are not VIP see "暂无" and zero counts, whatever expire holds.
        if (!app.isVip) {
            expireText.setText("暂无");
            dayCount.setText("0");
            hourCount.setText("0");
            return;
        }

        String[] Date = dateFormat.format(expire * 1000).split("-");
        String year = Date[0];
        String month = Date[1];
        String day = Date[2];
        String hour = Date[3];
        String minute = Date[4];
        String second = Date[5];

        // 转换为毫秒
        expire *= 1000;

        // 若已过期
        if (expire < System.currentTimeMillis()) {
            // The end time has passed: both counts show 0, and the formatted end time is marked as
            // expired.
            dayCount.setText("0");
            hourCount.setText("0");
            expireText.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute + "(已过期)");
        }
        // 若为永久
        else if (app.vipExpire == 1) {
            dayCount.setText("∞");
            hourCount.setText("∞");
            expireText.setText("永久");
        }
        // 其他时长
        else {
            // The end time is rebuilt from the formatted parts without seconds. The formatter and
            // LocalDateTime.now() both use the device's default time zone, so the two values
            // compare directly.
            LocalDateTime endDate = LocalDateTime.of(
                    Integer.parseInt(year),
                    Integer.parseInt(month),
                    Integer.parseInt(day),
                    Integer.parseInt(hour),
                    Integer.parseInt(minute));
            LocalDateTime nowDate = LocalDateTime.now();
            // toHours truncates, so 53 h 40 min left gives 53, shown as 2 days and 5 hours.
            long hours = Duration.between(nowDate, endDate).toHours();

            this.days = (int) (hours / 24);
            this.hours = (int) (hours % 24);
            dayCount.setText(this.days + "");
            hourCount.setText(this.hours + "");
            expireText.setText(year + "-" + month + "-" + day + " " + hour + ":" + minute);
        }
    }

    public final void initViews() {
        toolbar = findViewById(R.id.vip_toolbar);
        dayCount = findViewById(R.id.vip_days_count_text);
        hourCount = findViewById(R.id.vip_hours_count_text);
        expireText = findViewById(R.id.vip_expire_text);
        adCountText = findViewById(R.id.vip_ad_count_text);
        watchAdButton = findViewById(R.id.vip_watch_ad_button);

        toolbar.setTitle("时长VIP");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 1 means permanent, so it gets the infinity display directly instead of going through
        // updateExpireDisplay.
        if (app.vipExpire == 1) {
            dayCount.setText("∞");
            hourCount.setText("∞");
            expireText.setText("永久");
        } else {
            updateExpireDisplay(app.vipExpire);
        }

        String[] date = dateFormat.format(Calendar.getInstance().getTime()).split("-");
        SQLiteDatabase db = app.dbHelper.getWritableDatabase();

        // Month is bound twice, so the condition reduces to today's year, month and day. Each
        // matching row is one view already watched today.
        Cursor cursor = db.rawQuery("select * from VipTimeLogs where (Year = ? and Month = ?) and (Month = ? and Day = ?)", new String[]{date[0], date[1], date[1], date[2]});

        while (cursor.moveToNext()) {
            adWatchCount++;
        }

        cursor.close();
        db.close();
        adCountText.setText(adWatchCount + "");
    }
}
