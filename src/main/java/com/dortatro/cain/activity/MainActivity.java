/*
 * Runs the four-tab main screen and keeps a splash overlay in front of it until startup work
 * finishes. onCreate binds the views and builds the pager, then loadConfig checks the app
 * signature and loads remote settings, while login either sets guest defaults or signs in and then
 * reports the IP location. The network paths set initDone and loginDone, and a one-second loop
 * formed by pollHandler and pollTask re-checks them. Once app.splashPending is set and both flags
 * are true, the overlay is removed, either directly or after a splash ad ends, and then the update
 * check runs and the announcement is shown. checkUpdate fills apkFile, and onActivityResult
 * installs it once install permission is granted.
 */
package com.dortatro.cain.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.user.LoadErrorActivity;
import com.dortatro.cain.fragment.AiFragment;
import com.dortatro.cain.fragment.MainFragment;
import com.dortatro.cain.fragment.SchedulingFragment;
import com.dortatro.cain.fragment.UserFragment;
import com.simple.spiderman.SpiderMan;
import com.sjm.sjmsdk.ad.SjmAdError;
import com.sjm.sjmsdk.ad.SjmSplashAd;
import com.sjm.sjmsdk.ad.SjmSplashAdListener;

import app.api.ApiUrls;
import app.adapter.TabPagerAdapter;
import app.util.ProvinceCodec;
import app.util.net.HttpClient;
import app.util.net.Md5Util;
import app.update.core.ApkInstaller;
import app.update.core.UpdateManager;
import app.update.core.UpdateOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity {
    /**
     * Holds four pages in the order home, scheduling, AI, user; navigation ids and menu indexes
     * depend on this order.
     */
    public ViewPager viewPager;
    public BottomNavigationView bottomNavigationView;
    public FrameLayout adContainer;
    public RelativeLayout rootLayout;
    public LinearLayout splashContainer;
    public TextView titleView;
    /**
     * Filled by loadConfig from the remote settings and read later by showAnnouncementDialog; the
     * title and content are only set when Announcement_Enable is true.
     */
    public boolean showAnnouncement;
    public String announcementTitle;
    public String announcementContent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful return for request code 0x01, and only on Android O and later;
        // on older versions this does nothing. apkFile is whatever checkUpdate last took from the
        // update builder.
        if (resultCode == RESULT_OK && requestCode == 0x01) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    ApkInstaller.install(this, apkFile);
                } else {
                    Toast.makeText(this, "需要应用安装权限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public TabPagerAdapter pagerAdapter;
    public List<Fragment> fragments = new ArrayList<>();

    public SjmSplashAd splashAd;
    public CainApplication app = CainApplication.getInstance();
    public View overlayView;
    /**
     * Set by the network callbacks and read by pollHandler; both are reset to false once the
     * splash has been handled, so that branch runs only once.
     */
    public boolean initDone = false;
    public boolean loginDone = false;
    /**
     * Stays null until checkUpdate runs, which happens only after the splash is dismissed.
     */
    public File apkFile = null; // 软件安装包

    // Activity流程
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_v);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must come before setupListeners, which attaches to overlayView, viewPager and
        // bottomNavigationView; it also posts the first pollTask that starts the one-second loop.
        initViews();
        loadConfig();
        setupListeners();
        login();
    }

    @Override
    public void onDestroy() {
        // Drops any queued pollTask and messages so the loop stops touching views after the
        // activity is gone.
        pollHandler.removeCallbacksAndMessages(null); // 停止轮询
        super.onDestroy();
    }

    public final void setupListeners() {
        // 拦截遮罩层的点击，避免点击穿透到下层界面
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // 设置ViewPager页面切换监听器，实现页面切换时的UI更新
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            //ViewPager页面滚动时回调。
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //设置底部导航栏选择项目为当前页面
                bottomNavigationView.getMenu().getItem(position).setChecked(true);

                // Called repeatedly during a drag, with position being the page on the left;
                // swiping from page 1 to page 2 keeps position at 1 until page 2 fully settles.
                // Page 0 always gets a plain visible status bar. Other pages get light status-bar
                // icons over full-screen layout, unless dark mode is on.
                if (position != 0) {
                    if (app.isDarkMode()) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            @Override
            //ViewPager选择了新的页面时回调。
            public void onPageSelected(int position) {
            }

            @Override
            //页面滚动状态发生变化时回调
            public void onPageScrollStateChanged(int state) {
            }
        });
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Maps each menu id to pages 0 to 3. Ids not listed leave the page unchanged but
                // still return true, which marks the item as selected.
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.navigation_db_search:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.navigation_ai:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.navigation_user:
                        viewPager.setCurrentItem(3);
                        break;
                }
                return true;
            }
        });
    }

    // 用户信息
    public final void login() {
        String userName = app.account;
        String password = app.password;

        // Account "User" or password "0" counts as a guest. The guest profile is filled locally
        // with userId 10 and the literal string "null" as avatar, and loginDone is set at once, so
        // no request is made.
        if (userName.equals("User") || password.equals("0")) {
            app.loggedIn = false;
            app.userId = 10;
            app.userName = "游客";
            app.avatarUrl = "null";
            app.isVip = false;
            app.canComment = false;
            app.canSendBarrage = false;
            app.experience = 0;
            app.vipExpire = 0;
            app.mail = "";
            loginDone = true;
            return;
        }

        // The request key is Md5Util.md5 of the account followed by the password, for example "ab"
        // + "cd" hashed as "abcd". It is sent with both values, which are URL-encoded.
        String key = Md5Util.md5(userName + password, false, 32);
        HttpClient.get(ApiUrls.loginUrl + "?account=" + Uri.encode(userName) + "&password=" + Uri.encode(password) + "&key=" + key, new Callback() { // 执行请求
            @Override
            public void onFailure(Call call, IOException e) { // 请求失败
                // The flag is set even on failure so the splash loop is not stuck waiting; app
                // fields keep whatever values they already had.
                loginDone = true; // 表示尝试自动登录完成
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException { // 返回信息
                // The flag is set on the callback thread before the body is parsed, so a non-200
                // code or a malformed body still counts as a finished attempt. Parsing and field
                // writes are posted to the UI thread.
                loginDone = true; // 表示尝试自动登录完成
                final String s = response.body().string(); // 接收返回的信息
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { // 登录
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            int code = jsonObject.getInt("code");
                            // Only code 200 fills the user fields and goes on to requestIpInfo;
                            // any other code leaves the app state as it was.
                            if (code == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                app.loggedIn = true;
                                app.userId = data.getInt("Id");
                                app.userName = data.getString("Name");
                                app.avatarUrl = data.getString("ImgUrl");
                                // Any non-zero isVip value means VIP; vipExpire receives the same
                                // raw number.
                                app.isVip = data.getInt("isVip") != 0;
                                app.vipExpire = data.getInt("isVip");
                                app.canComment = data.getInt("Comment") == 1;
                                app.canSendBarrage = data.getInt("Barrage") == 1;
                                app.experience = data.getInt("VTime");
                                app.mail = data.getString("Mail");
                                app.token = data.getString("Token");
                                requestIpInfo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });
    }

    // 初始化配置
    public final void loadConfig() {
        // This is the first of two signature checks and compares against a fixed local value. On a
        // mismatch it opens LoadErrorActivity with a Reason extra, finishes, and skips the
        // settings request, so initDone never becomes true.
        String sign = app.apkSign;
        // 签名验证
        if (!sign.equals("C5:56:5C:2F:9D:15:6F:47:D2:FB:49:07:6C:37:4F:1E:DC:72:51:62:")) {
            Intent intent = new Intent(MainActivity.this, LoadErrorActivity.class);
            intent.putExtra("Reason", "签名验证错误！请重新下载客户端");
            startActivity(intent);
            Toast.makeText(MainActivity.this, "签名验证错误！请重新下载客户端", Toast.LENGTH_SHORT).show();
            MainActivity.this.finish();
            return;
        }
        // Set only after the local comparison succeeds.
        app.signVerified = true;

        HttpClient.get(ApiUrls.initJsonUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Posted to the UI thread because starting an activity and showing a Toast here
                // happen from the network callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, LoadErrorActivity.class);
                        intent.putExtra("Reason", "初始化软件失败！请尝试重新启动");
                        startActivity(intent);
                        Toast.makeText(MainActivity.this, "初始化软件失败！请尝试重新启动", Toast.LENGTH_SHORT).show();
                        MainActivity.this.finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            // getBoolean and getString throw when a key is missing or has the
                            // wrong type, which sends control to the catch block below. That block
                            // shows the error screen and leaves initDone false.
                            app.adEnabled = jsonObject.getBoolean("Enable_Ad");
                            app.publishUrl = jsonObject.getString("Publish_Page_Url");
                            app.licenseUrl = jsonObject.getString("Protocol_Page_Url");
                            app.bigPictureUrl = jsonObject.getString("WeChat_Public_Number_Qr_Code_Url");
                            if (jsonObject.getBoolean("Announcement_Enable")) { // 公告
                                MainActivity.this.showAnnouncement = true;
                                MainActivity.this.announcementTitle = jsonObject.getString("Title");
                                MainActivity.this.announcementContent = jsonObject.getString("Content");
                            }


                            // This second check runs only when the server enables it and compares
                            // the server's Apk_Sign with app.apkSign. The return keeps initDone
                            // false while the activity finishes.
                            if (jsonObject.getBoolean("Apk_Verify_Enable")) { // 软件签名验证
                                String innerSign = jsonObject.getString("Apk_Sign");

                                if (!innerSign.equals(app.apkSign)) {
                                    Intent intent = new Intent(MainActivity.this, LoadErrorActivity.class);
                                    intent.putExtra("Reason", "签名验证错误！请重新下载客户端");
                                    startActivity(intent);
                                    Toast.makeText(MainActivity.this, "签名验证错误！请重新下载客户端", Toast.LENGTH_SHORT).show();
                                    MainActivity.this.finish();
                                    return;
                                }
                            }

                            // Reached only when every key parsed and every enabled check passed.
                            MainActivity.this.initDone = true; // 表示初始化完成
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(MainActivity.this, LoadErrorActivity.class);
                            intent.putExtra("Reason", "初始化软件失败！请尝试重新启动");
                            startActivity(intent);
                            Toast.makeText(MainActivity.this, "初始化软件失败！请尝试重新启动", Toast.LENGTH_SHORT).show();
                            MainActivity.this.finish();
                        }
                    }
                });
            }
        });
    }

    // 视图绑定
    public final void initViews() {
        getWindow().setStatusBarColor(Color.TRANSPARENT); // 状态栏背景透明
        viewPager = findViewById(R.id.view_pager); // 绑定ViewPager变量
        overlayView = findViewById(R.id.splashOverlay); // 绑定overlayView变量
        rootLayout = findViewById(R.id.rootCl); // 绑定rootLayout变量
        splashContainer = findViewById(R.id.containerLl); // 绑定splashContainer变量
        titleView = findViewById(R.id.tv_date); // 绑定titleView变量
        adContainer = findViewById(R.id.container); // 绑定adContainer变量
        bottomNavigationView = findViewById(R.id.nav_view); // 绑定bottomNavigationView变量
        // A limit of 4 is more than the three neighbours any page can have among four pages, so
        // all fragments stay alive once they are created.
        viewPager.setOffscreenPageLimit(4);

        // 添加碎片到列表，确保顺序与底部导航栏项一致
        fragments.add(new MainFragment());
        fragments.add(new SchedulingFragment());
        fragments.add(new AiFragment());
        fragments.add(new UserFragment());

        // 设置适配器，这里使用TabPagerAdapter来管理多个碎片
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments); // 创建TabPagerAdapter实例
        viewPager.setAdapter(pagerAdapter); // 将适配器设置到ViewPager

        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/zcool-gdh_Regular.ttf"); // 获取自定义字体
        titleView.setTypeface(titleFont); // 设置字体

        // Starts the loop: pollTask sends a message, and handleMessage re-posts pollTask one
        // second later.
        pollHandler.post(pollTask);
    }

    // 公告
    public final void showAnnouncementDialog() {
        // Runs before the early return, so the update check happens whether or not there is an
        // announcement.
        checkUpdate();
        if (!showAnnouncement) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialogue_announcement, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = dialogView.findViewById(R.id.title);
        TextView content = dialogView.findViewById(R.id.content);
        Button button = dialogView.findViewById(R.id.knowButton);
        title.setText(announcementTitle);
        // Turns a literal backslash followed by n in the server text into a real line break; the
        // JSON value "a\\nb" parses to four characters, which become a, newline, b.
        content.setText(announcementContent.replace("\\n", "\n"));
        builder.setView(dialogView);
        // The dialog is created before the listener is attached so the listener can refer to it
        // and dismiss it.
        final AlertDialog dialog = builder.create();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.my_style); // 设置弹出的窗体动画
        dialog.show();
    }

    // IP地址信息
    public final void requestIpInfo() {
        // 请求获取IP地址、省份、城市和地区信息
        HttpClient.get(ApiUrls.ipUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Unlike login, this handler is not posted to the UI thread, so app fields are
                // written from the callback thread.
                String responseData = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    int code = jsonObject.getInt("code");
                    // Any code other than 200 stops here, and nothing is reported or stored.
                    if (code != 200) { // 请求失败
                        return;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");
                    String ip = data.getString("ip");
                    String pro = data.getString("province");
                    String city = data.getString("city");
                    String addr = data.getString("area");
                    // Only a signed-in user's location is sent. The key is the MD5 of ip,
                    // province, city and area followed by the user id with a fixed suffix, and the
                    // server's reply to this report is ignored.
                    if (app.loggedIn) {
                        String saltedUserId = app.userId + "media-host.example";
                        String str = ip + pro + city + addr + saltedUserId;
                        String key = Md5Util.md5(str, false, 32);
                        HttpClient.get(ApiUrls.userIpAddressUrl + "?ip=" + ip + "&pro=" + pro + "&city=" + city + "&addr=" + addr + "&id=" + app.userId + "&key=" + key, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                            }
                        });
                    }
                    // Stores the encoded province whenever the lookup returns 200, after the
                    // report request has been started.
                    app.territoriality = ProvinceCodec.encode(pro);
                } catch (Exception e) {
                    e.printStackTrace();
                    SpiderMan.show(e);
                }
            }
        });
    }

    // 更新、开屏
    public Handler pollHandler = new Handler() { // Handler用于处理消息队列
        @Override
        public void handleMessage(Message message) { // 处理消息
            // Ends the loop for good: the activity finishes and the method returns before the tick
            // is re-posted.
            if (app.loadFailed) { // 如果加载失败
                Intent intent = new Intent(MainActivity.this, LoadErrorActivity.class);
                intent.putExtra("Reason", "软件主界面初始化失败");
                startActivity(intent); // 启动Activity
                Toast.makeText(MainActivity.this, "软件主界面初始化失败", Toast.LENGTH_SHORT).show(); // 显示Toast消息
                MainActivity.this.finish(); // 结束MainActivity
                return; // 结束方法
            }
            if (app.splashPending) { // 如果需要显示开屏
                // Until both the settings request and the login attempt report done, the tick only
                // re-posts itself.
                if (MainActivity.this.initDone && MainActivity.this.loginDone) {
                    // Removes any queued pollTask. The post at the end of this method still
                    // schedules another tick, so the loop keeps running once per second, but after
                    // the reset below it only checks loadFailed.
                    pollHandler.removeCallbacks(pollTask);
                    app.splashPending = false;
                    MainActivity.this.initDone = false;
                    MainActivity.this.loginDone = false;
                    // There are three routes. VIP users skip the ad. Non-VIP users see a splash ad
                    // when ads are enabled. Otherwise the overlay is removed directly. Every route
                    // ends by removing the overlay and container and calling
                    // showAnnouncementDialog.
                    if (app.isVip) { // 如果是VIP用户
                        rootLayout.removeView(overlayView); // 移除overlayView
                        rootLayout.removeView(splashContainer); // 移除splashContainer
                        showAnnouncementDialog(); // 进入主界面
                    } else if (app.adEnabled) {
                        splashAd = new SjmSplashAd(MainActivity.this, new SjmSplashAdListener() {
                            @Override
                            public void onSjmAdLoaded() {

                            }

                            @Override
                            public void onSjmAdClicked() {
                                // Clicking the ad only shows a notice; dismissal comes through the
                                // other callbacks.
                                Toast.makeText(MainActivity.this, "广告内容由第三方提供，请注意甄别以防诈骗", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSjmAdDismissed() {
                                // Dismissal, error, countdown end and load timeout all end the
                                // splash in the same way, so the main screen appears whatever
                                // happens to the ad.
                                rootLayout.removeView(overlayView); // 移除overlayView
                                rootLayout.removeView(splashContainer); // 移除splashContainer
                                showAnnouncementDialog(); // 进入主界面
                            }

                            @Override
                            public void onSjmAdError(SjmAdError sjmAdError) {
                                rootLayout.removeView(overlayView); // 移除overlayView
                                rootLayout.removeView(splashContainer); // 移除splashContainer
                                showAnnouncementDialog(); // 进入主界面
                            }

                            @Override
                            public void onSjmAdTickOver() {
                                rootLayout.removeView(overlayView); // 移除overlayView
                                rootLayout.removeView(splashContainer); // 移除splashContainer
                                showAnnouncementDialog(); // 进入主界面
                            }

                            @Override
                            public void onSjmAdShow() {
                            }

                            @Override
                            public void onSjmAdLoadTimeOut() {
                                rootLayout.removeView(overlayView); // 移除overlayView
                                rootLayout.removeView(splashContainer); // 移除splashContainer
                                showAnnouncementDialog(); // 进入主界面
                            }
                        }, "YOUR_SPLASH_AD_ID", 5);
                        // The ad is drawn into adContainer, which sits in the splash layout that
                        // the callbacks remove.
                        splashAd.fetchAndShowIn(adContainer);
                    } else {
                        rootLayout.removeView(overlayView); // 移除overlayView
                        rootLayout.removeView(splashContainer); // 移除splashContainer
                        showAnnouncementDialog(); // 进入主界面
                    }
                }
            }
            // Every tick not ended by loadFailed schedules the next one 1000 ms later.
            pollHandler.postDelayed(pollTask, 1000); // 延时发送消息
        }
    };

    // 消息队列和Runnable轮询app.splashPending，满足条件后移除消息队列
    public Runnable pollTask = new Runnable() { // Runnable用于发送消息
        @Override
        public void run() { // 运行
            // Sends an empty message so that all the work runs in pollHandler.handleMessage on the
            // handler's thread.
            pollHandler.sendMessage(pollHandler.obtainMessage()); // 发送空消息
        }
    };

    // 检查更新
    public final void checkUpdate() {
        // 获取更新配置构建器
        UpdateOptions.Builder builder = UpdateManager.newBuilder(this);
        // 配置版本信息获取地址
        builder.setUpdateUrl(ApiUrls.updateJsonUrl);
        // The update is not forced.
        builder.setForceUpdate(false);
        // Taken from the builder before update() runs so onActivityResult can install the file
        // later.
        apkFile = builder.getApkFile();
        builder.update();
    }
}
