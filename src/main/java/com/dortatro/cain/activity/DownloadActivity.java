/*
 * Lets the user pick an episode of the current title and download it to external storage.
 * initViews reads the content type from the intent and fills the list, and setItemClickListener
 * wires each row to a flow. That flow checks storage permission, confirms the download, then asks
 * the server for a resource link. The reply then goes either to a single-file video download or to
 * a multi-image comic save, both under one base folder. The downloading flag and the disabled list
 * are shared by the download callbacks and the back button. They stop a second download and warn
 * before leaving mid-download.
 */
package com.dortatro.cain.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.comic.model.ComicContent;
import app.comic.model.ResourceContent;
import app.util.FileUtil;
import app.util.ImageDownloader;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class DownloadActivity extends BaseActivity {

    /**
     * Requested together with request code 1 when either storage permission is missing at click
     * time.
     */
    public final String[] permissions = {
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public Toolbar toolbar;
    public ListView listView;

    /**
     * Both lists start empty and are replaced in initViews by the application's content list. Only
     * the one matching type is read afterwards, indexed by the clicked row position.
     */
    public List<ResourceContent> animeList = new ArrayList<>();
    public List<ComicContent> comicList = new ArrayList<>();
    /**
     * Row labels, filled in the same index order as the active list, so list position N always
     * refers to element N of animeList or comicList.
     */
    public List<String> titles = new ArrayList<>();

    /**
     * Application singleton that supplies the login credentials sent with each request and the
     * content list shown here.
     */
    public CainApplication app = CainApplication.getInstance();
    public LinearLayout progressLayout;
    public TextView progressText;

    /**
     * True from a download's onStart until its onFinish or onError. onOptionsItemSelected checks
     * it to decide whether leaving needs confirmation.
     */
    public boolean downloading = false;

    /*
    * 0 番剧
    * 1 漫画
    * */
    public int type = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // Locks the screen to portrait. The light-status-bar flag below gives dark icons so they
        // stay visible on the white status bar.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // The layout must be set before initViews calls findViewById, and initViews must run
        // before setItemClickListener, because the latter needs listView to be non-null.
        initViews();
        setItemClickListener();
    }

    /**
     * True only when the permission is currently PERMISSION_GRANTED. Denied or not-yet-asked both
     * give false.
     */
    public final boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The trailing separator stops a sibling such as "base2" from matching "base". Example: a
     * BelongName of "../x" makes dir canonicalise outside base, so the check fails.
     * getCanonicalPath may throw IOException, which the caller's catch-all handles.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(folderPath);
    }

    public final void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // If either storage permission is missing, the click only offers to request them
                // and returns. The download starts only on a later tap, once both are granted.
                if (!checkPermission(DownloadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || !checkPermission(DownloadActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                    builder.setTitle("需要外部储存权限");
                    builder.setMessage("点击确认开始授权");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DownloadActivity.this, permissions, 1);
                        }
                    });
                    builder.create().show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);

                // Position indexes titles directly; this holds because titles was built in list
                // order.
                builder.setTitle("下载 " + titles.get(position));
                builder.setMessage("本次下载将消耗 下载券 * 1\n所有下载内容均保存到本地");

                // A null listener makes Cancel just dismiss the dialog with no further action.
                builder.setNegativeButton("取消", null);

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String key;
                        String url = null;

                        // key: 32-char MD5 of account, password, episode, belongId and a fixed salt
                        switch (type) {
                            case 0:
                                key = Md5Util.md5(app.account + app.password + animeList.get(position).getEpisode() + animeList.get(position).getBelongId() + "media-site.example", false, 32);
                                // Account and password are URI-encoded; episode and belongId are
                                // appended as returned by the getters. Type is sent so the server
                                // knows which kind of resource to resolve.
                                url = ApiUrls.downloadUrl + "?account=" + Uri.encode(app.account) + "&password=" + Uri.encode(app.password) + "&episode=" + animeList.get(position).getEpisode() + "&belongId=" + animeList.get(position).getBelongId() + "&key=" + key + "&type=" + type;
                                break;
                            case 1:
                                key = Md5Util.md5(app.account + app.password + comicList.get(position).getEpisode() + comicList.get(position).getBelongId() + "media-site.example", false, 32);
                                url = ApiUrls.downloadUrl + "?account=" + Uri.encode(app.account) + "&password=" + Uri.encode(app.password) + "&episode=" + comicList.get(position).getEpisode() + "&belongId=" + comicList.get(position).getBelongId() + "&key=" + key + "&type=" + type;
                                break;
                        }

                        // The callbacks run on an OkHttp background thread, so every UI change
                        // below is posted with runOnUiThread.
                        HttpClient.get(url, new Callback() {
                            @Override
                            public void onFailure(Call call, final IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A network failure ends the flow here. The message tells
                                        // the user that no download coupon was deducted.
                                        Toast.makeText(DownloadActivity.this, "获取资源链接失败，本次操作不扣除下载券", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read on the background thread before switching
                                // threads, because reading it is blocking network I/O and the
                                // response can be consumed only once.
                                final String body = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Expected reply: an integer code. When it is 200, a
                                            // data object carries Url, BelongName and Name. Any
                                            // other code shows the server's msg. A missing key
                                            // throws and lands in the catch below.
                                            JSONObject jsonObject = new JSONObject(body);
                                            int code = jsonObject.getInt("code");
                                            if (code == 200) {
                                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                                String downloadUrl = dataJson.getString("Url");
                                                String belongName = dataJson.getString("BelongName");
                                                switch (type) {
                                                    case 0: {
                                                        // Videos are saved as base/BelongName/番剧/Name.mp4,
                                                        // with the extension added here, not taken from the
                                                        // server.
                                                        final String name = dataJson.getString("Name") + ".mp4";
                                                        File base = new File(Environment.getExternalStorageDirectory(), "CainFun");
                                                        File dir = new File(base, belongName + "/番剧");
                                                        File file = new File(dir, "/" + name);
                                                        // BelongName and Name come from the server, so the
                                                        // resolved folder must stay under base and the file
                                                        // under that folder. On failure, break leaves the
                                                        // type switch without downloading.
                                                        if (!isInsideFolder(base, dir) || !isInsideFolder(dir, file)) {
                                                            Toast.makeText(DownloadActivity.this, "非法请求", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        }
                                                        if (!dir.exists()) {
                                                            // mkdirs also creates base and BelongName if they do
                                                            // not exist yet.
                                                            dir.mkdirs();
                                                        }
                                                        if (file.exists()) {
                                                            // Any earlier copy with the same name is removed
                                                            // first, so the new download replaces it.
                                                            file.delete();
                                                        }

                                                        ImageDownloader.downloadFile(downloadUrl, file.toString(), new ImageDownloader.DownloadCallback() {
                                                            @Override
                                                            public void onStart() {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        downloading = true;
                                                                        progressText.setText("0%");
                                                                        progressLayout.setVisibility(View.VISIBLE);
                                                                        // Disabling the list while a download runs prevents
                                                                        // a second row tap from starting another download at
                                                                        // the same time.
                                                                        listView.setEnabled(false);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFinish(final String path) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        downloading = false;
                                                                        progressLayout.setVisibility(View.GONE);
                                                                        listView.setEnabled(true);
                                                                        // The finished file is handed to FileUtil.openFile
                                                                        // first, then the dialog showing the saved path is
                                                                        // displayed.
                                                                        FileUtil.openFile(path, DownloadActivity.this);

                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                                                                        builder.setTitle("下载完成");
                                                                        builder.setMessage("已保存至：" + path);
                                                                        builder.setPositiveButton("确定", null);
                                                                        builder.create().show();
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onProgress(final double i) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The cast truncates rather than rounds, e.g. 42.7
                                                                        // is shown as "42%".
                                                                        progressText.setText((int) i + "%");
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Resets the same state as onFinish, so the list
                                                                        // becomes usable again and back navigation no longer
                                                                        // asks for confirmation.
                                                                        downloading = false;
                                                                        progressLayout.setVisibility(View.GONE);
                                                                        listView.setEnabled(true);
                                                                        Toast.makeText(DownloadActivity.this, "发生未知错误", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        break;
                                                    }
                                                    case 1: {
                                                        // Unlike the video case, Name is used unchanged. The
                                                        // resulting path under base/BelongName/漫画 is passed
                                                        // to saveImages as its destination.
                                                        String name = dataJson.getString("Name");
                                                        File base = new File(Environment.getExternalStorageDirectory(), "CainFun");
                                                        File dir = new File(base, belongName + "/漫画");
                                                        File file = new File(dir, "/" + name);
                                                        if (!isInsideFolder(base, dir) || !isInsideFolder(dir, file)) {
                                                            Toast.makeText(DownloadActivity.this, "非法请求", Toast.LENGTH_SHORT).show();
                                                            break;
                                                        }
                                                        if (!dir.exists()) {
                                                            dir.mkdirs();
                                                        }
                                                        if (file.exists()) {
                                                            file.delete();
                                                        }
                                                        List<String> urls = new ArrayList<>();
                                                        // For comics, Url holds several image links joined
                                                        // by ";". For example, "a;b;c" gives three entries.
                                                        // String.split drops trailing empty entries, so a
                                                        // trailing ";" adds nothing.
                                                        String[] imageUrls = downloadUrl.split(";");
                                                        for (String s : imageUrls) {
                                                            urls.add(s);
                                                        }

                                                        ImageDownloader.saveImages(DownloadActivity.this, urls, file.toString(), new ImageDownloader.SaveCallback() {
                                                            @Override
                                                            public void onStart() {
                                                                // This assignment runs on the calling thread; only
                                                                // the view changes are posted to the UI thread.
                                                                downloading = true;
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The counter starts at "0 / 0" and is then replaced
                                                                        // by now / max as saveImages reports each image.
                                                                        progressText.setText("0 / 0");
                                                                        progressLayout.setVisibility(View.VISIBLE);
                                                                        listView.setEnabled(false);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onProgress(final int now, final int max) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        progressText.setText(now + " / " + max);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFinish(final String path) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        downloading = false;
                                                                        progressLayout.setVisibility(View.GONE);
                                                                        listView.setEnabled(true);

                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                                                                        builder.setTitle("下载完成");
                                                                        builder.setMessage("已保存至：" + path);
                                                                        builder.setPositiveButton("确定", null);
                                                                        builder.create().show();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        break;
                                                    }
                                                }
                                            } else {
                                                // A non-200 code shows the server's msg, and nothing
                                                // is created on disk.
                                                Toast.makeText(DownloadActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            // Catches JSON errors, missing keys and the
                                            // IOException from isInsideFolder alike. The stack
                                            // trace is printed and the exception is passed to
                                            // SpiderMan.show.
                                            e.printStackTrace();
                                            SpiderMan.show(e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including unknown item ids, returns true, so the menu event is treated as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // While a download is running, leaving requires confirmation, because the warning
                // says the download stops and cannot be resumed. When idle, the activity finishes
                // at once.
                if (downloading) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("当前正在下载中");
                    builder.setMessage("离开当前界面将无法继续下载且无法恢复");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
            case R.id.downloadCoupon: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("下载券");
                // Explains how coupons are earned by watching ads and where files are stored; it
                // changes no state.
                builder.setMessage("用于下载资源使用，每次下载将消耗一张下载券。\n\n不论以何种形式观看广告(催更、支持作者)，完整播放广告将会获得一张下载券(完成登录的情况下)。\n\n下载资源均保存在本地路径/storage/emulated/0/CainFun/下(即文件管理主目录的CainFun文件夹下)\n\n下载资源仅供学习交流使用，请在下载后24小时内删除。");
                builder.setPositiveButton("确定", null);
                builder.create().show();
                return true;
            }
        }
        return true;
    }

    public final void initViews() {
        Intent intent = getIntent();
        // "Type" selects 0 or 1 as documented on the type field; a missing extra defaults to 0.
        type = intent.getIntExtra("Type", 0);

        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.listView);
        progressLayout = findViewById(R.id.progressLayout);
        progressText = findViewById(R.id.progress);

        // The progress area stays hidden until a download's onStart makes it visible.
        progressLayout.setVisibility(View.GONE);

        toolbar.setTitle("下载");
        setSupportActionBar(toolbar);
        // Enables the toolbar's home arrow, which arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        switch (type) {
            case 0:
                // The list shown comes from the application's contentList. Titles are added in
                // index order to keep row positions aligned with list indexes.
                animeList = app.contentList;
                for (int i = 0; i < animeList.size(); i++) {
                    titles.add(animeList.get(i).getName());
                }
                break;
            case 1:
                comicList = app.contentList;
                for (int i = 0; i < comicList.size(); i++) {
                    titles.add(comicList.get(i).getName());
                }
                break;
            default:
                // Any other type finishes the activity and returns before the adapter is attached,
                // so no rows can be clicked.
                Toast.makeText(this, "非法请求", Toast.LENGTH_SHORT).show();
                finish();
                return;
        }

        // The adapter keeps a reference to titles, so every row label comes from getName on the
        // matching content item.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
        listView.setAdapter(adapter);
    }
}
