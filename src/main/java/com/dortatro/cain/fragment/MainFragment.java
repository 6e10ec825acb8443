/*
 * Builds the home screen: it inflates the layout, binds views, shows any cached home JSON at once
 * and then fetches fresh home data, which fills one horizontal list, one horizontal card list and
 * five three-column grids from seven sections. A featured recommendation in the collapsing header
 * is fetched again on every resume, and its card opens that resource. Entry buttons lead to
 * redeem, level, search and classify, and redeem sends a hashed activation request. OkHttp
 * callbacks arrive off the main thread, read the body there, then post UI work through
 * runOnUiThread and return early once the fragment has no activity. State shared with the rest of
 * the app lives in CainApplication fields such as homeData, loadedFlags, loggedIn and userId.
 */
package com.dortatro.cain.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.resource.ClassifyActivity;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.resource.SearchActivity;
import com.dortatro.cain.activity.user.LevelActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.dortatro.cain.weiget.SwipeRecyclerView;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.ArticleListAdapter;
import app.adapter.CardArticleAdapter;
import app.adapter.ImageArticleAdapter;
import app.adapter.ItemClickListener;
import app.comic.model.ResourceBean;
import app.util.DensityUtils;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every list field is filled in place by parseHomeData and handed to an adapter by reference, so
 * the adapters and openResource always index the same list objects.
 */
public class MainFragment extends Fragment {
    /**
     * 相应控件和数据
     */
    View rootView;

    private CoordinatorLayout coordinatorLayout;

    //AppBar
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView headerImage;
    private LinearLayout containerLayout;
    private TextView titleText;
    private TextView authorText;
    private TextView fromUserText;
    private CircleImageView avatarImage;
    private Toolbar toolbar;

    //列表及入口控件
    private RecyclerView recentList;
    /**
     * Card list for section 2 of the home data (itemsTwo); it gets a horizontal
     * LinearLayoutManager in bindViews.
     */
    private RecyclerView horizontalList;
    /**
     * The five grids take sections 1, 3, 4, 5 and 6 in order: gridOne shows itemsOne, gridTwo
     * itemsThree, gridThree itemsFour, gridFour itemsFive and gridFive itemsSix.
     */
    private SwipeRecyclerView gridOne;
    private SwipeRecyclerView gridTwo;
    private SwipeRecyclerView gridThree;
    private SwipeRecyclerView gridFour;
    private SwipeRecyclerView gridFive;
    private LinearLayout redeemLayout;
    private LinearLayout levelLayout;
    private LinearLayout classifyLayout;
    private LinearLayout searchLayout;
    private RelativeLayout cardLayout;

    //初始化数组
    private List<ResourceBean> recentItems = new ArrayList<>();
    /**
     * itemsOne through itemsSix hold home sections 1 to 6, while recentItems holds section 0; each
     * is cleared and refilled on every parse.
     */
    private List<ResourceBean> itemsOne = new ArrayList<>();
    private List<ResourceBean> itemsTwo = new ArrayList<>();
    private List<ResourceBean> itemsThree = new ArrayList<>();
    private List<ResourceBean> itemsFour = new ArrayList<>();
    private List<ResourceBean> itemsFive = new ArrayList<>();
    private List<ResourceBean> itemsSix = new ArrayList<>();

    //错误累计次数
    private int loadCount = 0;

    /**
     * Process-wide object whose fields (loggedIn, userId, homeData, homeLoaded, loadFailed,
     * isActivated, resourceList) are read and written here and carry state across fragments.
     */
    private CainApplication app = CainApplication.getInstance();//应用全局对象

    /**
     * 初始化界面，获取数据并显示
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载要用到的布局
        rootView = inflater.inflate(R.layout.fragment_main,null);

        //初始化布局，获取id
        bindViews();

        //获取首页数据
        requestHomeData();

        //绑定点击事件
        bindClickListeners();

        return rootView;
    }

    //更新推荐内容
    @Override
    public void onResume() {
        // Runs after onCreateView on first display and again each time the fragment returns to the
        // foreground, so the featured header is fetched at least once per resume.
        super.onResume();
        requestFeatured();
    }

    //绑定几个入口控件的点击事件
    private void bindClickListeners() {
        //点击兑换按钮
        redeemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users get a toast and the login screen instead of the dialog; the
                // check is repeated on every click, so logging in elsewhere takes effect at once.
                if (!app.loggedIn) {
                    Toast.makeText(getActivity(), "请先完成登录！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    // The dialog view holds two inputs, id_text for the code id and key_text for
                    // its secret; both are captured as finals for the button handler.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_activation_code, null);
                    final EditText idText = (EditText) view.findViewById(R.id.id_text);
                    final EditText keyText = (EditText) view.findViewById(R.id.key_text);
                    // Only a positive button is set, and the dialog closes when it is pressed
                    // whether or not the request is sent.
                    dialog.setPositiveButton("使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //获得输入的文字
                            String id = idText.getText().toString().trim();
                            String key = keyText.getText().toString().trim();
                            //激活码请求参数
                            int uid = app.userId;
                            // The same timestamp goes into both the hash input and the timeStamp
                            // query parameter, so one value must be used for both.
                            long ts = System.currentTimeMillis();
                            // The hash input is timestamp, id and key joined with no separator;
                            // for example ts 1000, id A1 and key K9 give 1000A1K9.
                            String toBecryted = ts+id+key;
                            // The hash is computed before the empty check below; when either field
                            // trims to empty, nothing is sent and only a toast appears.
                            String md5Key = Md5Util.md5(toBecryted, false, 32);

                            //如果有空
                            if (id.isEmpty() || key.isEmpty()) {
                                Toast.makeText(getActivity(), "兑换码或密钥不能为空", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            //请求写入
                            HttpClient.get(ApiUrls.activationCodeUrl + "?id=" + uid + "&accessKey=" + id + "&secretKey=" + key + "&timeStamp=" + ts + "&key=" + md5Key , new Callback() {
                                // Network failure only shows a toast; nothing is retried and
                                // isActivated stays as it was.
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Callbacks run on an OkHttp worker thread; once the fragment
                                    // is detached getActivity returns null, so the callback
                                    // returns before touching the UI.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // The body is read here on the worker thread because string()
                                    // does I/O and can be read only once; only the resulting text
                                    // is posted to the UI thread.
                                    final String responseData = response.body().string();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject object = new JSONObject(responseData);
                                                //首先显示后台返回的消息（成功/失败）
                                                Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                                                //激活成功后更新状态
                                                int code = object.getInt("code");
                                                // The server message is toasted for any code, but
                                                // only code 200 sets isActivated; any other code
                                                // leaves the flag unchanged.
                                                if (code == 200) {
                                                    app.isActivated = true;
                                                }
                                            } catch (Exception ex) {
                                                // A body that is not JSON or lacks msg or code lands
                                                // here: a generic toast is shown and the exception
                                                // goes to SpiderMan.show.
                                                ex.printStackTrace();
                                                Toast.makeText(getActivity(), "返回数据出现异常", Toast.LENGTH_SHORT).show();
                                                SpiderMan.show(ex);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // A new dialog and layout are built on every click, so the inputs start empty
                    // each time.
                    dialog.setView(view);
                    dialog.create().show();
                }
            }
        });


        //等级
        levelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login gate as redeem: logged-out users are sent to LoginActivity, others to
                // LevelActivity.
                if (!app.loggedIn) {
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LevelActivity.class));
                }
            }
        });

        //搜索按钮
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search and classify need no login and simply open their activities.
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        //分类选择按钮
        classifyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ClassifyActivity.class));

            }
        });

    }

    //请求首页的数据集
    private void requestHomeData() {
        // Cached JSON from an earlier successful load is drawn right away, so the screen is filled
        // before the network answers; the request below is still sent every time.
        String homeData = app.homeData;
        if (homeData != null) {
            parseHomeData(homeData);
        }
        //地址末尾带上身份验证参数
        String initUrl = UserParamsHelper.appendUserParams(ApiUrls.initUrl);
        // On success the fresh response is parsed again and replaces the cache; parseHomeData
        // clears every list first, so drawing twice does not duplicate items.
        HttpClient.get(initUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // loadCount counts scheduled retries: failures at counts 0, 1 and 2 each
                        // schedule one more attempt, and the failure seen at count 3 sets
                        // loadFailed instead, giving four attempts in all.
                        if (loadCount == 3) {
                            app.loadFailed = true;//达到重试上限
                        } else {
                            // Handler() is built inside the runOnUiThread block, so it uses the
                            // main looper and the retry starts on the main thread after one
                            // second.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestHomeData();
                                    // The count rises after the retry request is sent; since the
                                    // request is asynchronous, its failure callback still sees the
                                    // new value.
                                    loadCount++;
                                }
                            }, 1000);
                        }
                    }
                });
                // The stack trace is printed on the worker thread whether or not a retry was
                // scheduled.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //Fragment已脱离时直接返回
                if (getActivity() == null) {
                    return;
                }
                // Read off the main thread for the same single-read reason as in the redeem
                // callback.
                final String responseData = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing comes before caching, so the cache is written even if
                        // parseHomeData fails inside its own catch.
                        parseHomeData(responseData);
                        //存储数据为全局变量
                        app.homeData = responseData;
                    }
                });
            }
        });
    }

    //请求推荐
    private void requestFeatured() {
        // The recommendation URL gets the same user parameters as the home request.
        String recommendJson = UserParamsHelper.appendUserParams(ApiUrls.recommendJsonUrl);
        HttpClient.get(recommendJson, new Callback() {
            // Failures are dropped without a message; the header keeps whatever the last
            // successful response put there.
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (getActivity() == null) {
                    return;
                }
                final String responseText = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any missing key here throws before any view is changed, so a bad
                            // response leaves the header as it was.
                            JSONObject jsonObject = new JSONObject(responseText);
                            String title = jsonObject.getString("Title");
                            String author = jsonObject.getString("Author");
                            String bannerUrl = jsonObject.getString("ImgUrl");
                            String desc = jsonObject.getString("Description");
                            String category = jsonObject.getString("Category");
                            String area = jsonObject.getString("Area");
                            String alias = jsonObject.getString("Alias");
                            Integer popularity = jsonObject.getInt("Popularity");
                            Integer year = jsonObject.getInt("Year");
                            Integer id = jsonObject.getInt("Id");
                            // The bean is built first and captured as a final, so the card
                            // listener opens exactly the item shown in this response.
                            final ResourceBean resource = new ResourceBean(title, alias, author, bannerUrl, desc, category, popularity, year, area, id);
                            String fromUser = jsonObject.getString("FromUser");
                            String reason = jsonObject.getString("RecommendReason");
                            String avatarUrl = jsonObject.getString("UserImg");
                            //显示推荐内容
                            titleText.setText(title);
                            // A non-empty RecommendReason takes the author line's place; an empty
                            // reason falls back to the author name.
                            authorText.setText(reason.isEmpty() ? author:reason);
                            fromUserText.setText(fromUser);
                            // The banner skips Glide's disk cache, so the image is fetched from
                            // the network on every resume.
                            DrawableTypeRequest<String> glidePic = Glide.with(getActivity())
                                    .load(bannerUrl);
                            glidePic.diskCacheStrategy(DiskCacheStrategy.NONE);
                            glidePic.priority(Priority.NORMAL);
                            glidePic.into(headerImage);
                            // A JSON null read with getString comes back as the text null, which
                            // this compares against to choose the local default icon.
                            if (!avatarUrl.equals("null")) {
                                BitmapTypeRequest<String> builder = Glide.with(getActivity()).load(avatarUrl).asBitmap();
                                builder.placeholder(R.drawable.default_avatar_light);
                                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                                // The avatar is loaded as a Bitmap into a SimpleTarget and set by
                                // hand; until it arrives the light default avatar placeholder
                                // shows.
                                builder.into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                        avatarImage.setImageBitmap(resource);
                                    }
                                });
                            } else {
                                // Used when the recommender has no image URL.
                                avatarImage.setImageResource(R.drawable.ic_user);
                            }

                            /*点击推荐跳转至资源页部分*/
                            cardLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The card listener is replaced on each successful response;
                                    // before the first one no listener is set here, so tapping the
                                    // card does nothing.
                                    Intent intent = new Intent(getActivity(), ResourceInfoActivity.class);
                                    intent.putExtra("Data", resource);
                                    getActivity().startActivity(intent);
                                }
                            });

                        } catch (Exception e) {
                            // Any JSON or view error is printed and passed to SpiderMan.show;
                            // views already updated earlier in the block stay as they are.
                            e.printStackTrace();
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });
    }

    /*打开对应的资源*/
    private void openResource(final List<ResourceBean> items, int position) {
        // The position comes from the adapter of the same list, so it must be within items'
        // bounds; the bean is put under the key Data, the same key the featured card uses.
        Intent intent = new Intent(getActivity(), ResourceInfoActivity.class);
        intent.putExtra("Data", items.get(position));
        getActivity().startActivity(intent);
    }

    //解析首页数据
    private void parseHomeData(String data) {
        try {
            // The payload needs an integer code and, on 200, an array data whose indexes 0 to 6
            // are each arrays of item objects; a missing index throws and ends parsing there.
            JSONObject obj = new JSONObject(data);
            int statusCode = obj.getInt("code");

            // Any code other than 200 shows a toast and leaves every list and adapter untouched.
            if (statusCode == 200) {
                JSONArray array = obj.getJSONArray("data");

                //先清空数组再重新加入数据
                recentItems.clear();
                // All seven lists are cleared up front, so if a later section fails to parse, the
                // sections after it stay empty while earlier ones are already shown.
                itemsOne.clear();
                itemsTwo.clear();
                itemsThree.clear();
                itemsFour.clear();
                itemsFive.clear();
                itemsSix.clear();

                //解析中间滑动条
                JSONArray recentItemJson = array.getJSONArray(0);
                // Each item needs every key read below; a single missing key or wrong type throws
                // and stops the whole parse.
                for (int i = 0; i < recentItemJson.length(); i++) {
                    JSONObject itemObj = recentItemJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    // These four fields are set after construction because the constructor takes
                    // only the ten basic fields.
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    recentItems.add(item);
                }
                //展示中部项目
                app.resourceList = itemsOne;//存为全局变量
                // The app.resourceList assignment just before points at the itemsOne list itself,
                // so it sees the first-grid items added below once this call ends.
                final ArticleListAdapter recentItemAdapter = new ArticleListAdapter(recentItems, getActivity());
                recentItemAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(recentItems, position);
                    }
                });
                recentList.setAdapter(recentItemAdapter);

                //展示第一栏&加载数据
                JSONArray oneItemsJson = array.getJSONArray(1);
                // Only the first grid is capped: 10 incoming items give 6 shown, while 4 give 4.
                for (int i = 0; i < Math.min(6, oneItemsJson.length()); i++) {
                    JSONObject itemObj = oneItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsOne.add(item);
                }
                //展示第一栏
                final ImageArticleAdapter itemsOneAdapter = new ImageArticleAdapter(itemsOne, getActivity());
                itemsOneAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsOne, position);
                    }
                });
                // The grid shows the items list directly, and clicks map back through openResource
                // with that same list.
                gridOne.setAdapter(itemsOneAdapter);

                //展示第二栏&加载数据
                JSONArray twoItemsJson = array.getJSONArray(2);
                // Section 2 is read in full, with no cap, for the horizontal card list.
                for (int i = 0; i < twoItemsJson.length(); i++) {
                    JSONObject itemObj = twoItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsTwo.add(item);
                }
                //展示第二栏
                final CardArticleAdapter itemsTwoAdapter = new CardArticleAdapter(itemsTwo, getActivity());
                // The card adapter takes the same click listener type as the image adapters.
                itemsTwoAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsTwo, position);
                    }
                });
                // The horizontal card list gets section 2, not a grid.
                horizontalList.setAdapter(itemsTwoAdapter);

                //展示第三栏&加载数据
                JSONArray threeItemsJson = array.getJSONArray(3);
                // Section 3 goes to gridTwo, one index behind the section number because section 2
                // went to the card list.
                for (int i = 0; i < threeItemsJson.length(); i++) {
                    JSONObject itemObj = threeItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsThree.add(item);
                }


                //展示第三栏
                final ImageArticleAdapter itemsThreeAdapter = new ImageArticleAdapter(itemsThree, getActivity());
                itemsThreeAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsThree, position);
                    }
                });
                // gridTwo shows itemsThree, following the section mapping noted on the grid
                // fields.
                gridTwo.setAdapter(itemsThreeAdapter);

                //展示第四项&加载数据
                JSONArray fourItemsJson = array.getJSONArray(4);
                for (int i = 0; i < fourItemsJson.length(); i++) {
                    JSONObject itemObj = fourItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsFour.add(item);
                }

                //展示第四项
                final ImageArticleAdapter itemsFourAdapter = new ImageArticleAdapter(itemsFour, getActivity());
                itemsFourAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsFour, position);
                    }
                });
                // gridThree shows itemsFour.
                gridThree.setAdapter(itemsFourAdapter);

                //展示第五项&加载数据
                JSONArray fiveItemsJson = array.getJSONArray(5);
                for (int i = 0; i < fiveItemsJson.length(); i++) {
                    JSONObject itemObj = fiveItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsFive.add(item);
                }
                //展示第五项
                final ImageArticleAdapter itemsFiveAdapter = new ImageArticleAdapter(itemsFive, getActivity());
                itemsFiveAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsFive, position);
                    }
                });
                // gridFour shows itemsFive.
                gridFour.setAdapter(itemsFiveAdapter);

                //展示第六项&加载数据
                JSONArray sixItemsJson = array.getJSONArray(6);
                // The last section read is index 6, so the data array must hold at least seven
                // entries for this step to run.
                for (int i = 0; i < sixItemsJson.length(); i++) {
                    JSONObject itemObj = sixItemsJson.getJSONObject(i);
                    ResourceBean item = new ResourceBean(
                            itemObj.getString("Name"),
                            itemObj.getString("Alias"),
                            itemObj.getString("Author"),
                            itemObj.getString("ImgUrl"),
                            itemObj.getString("Desc"),
                            itemObj.getString("Category"),
                            itemObj.getInt("Popularity"),
                            itemObj.getInt("Year"),
                            itemObj.getString("Area"),
                            itemObj.getInt("Id"));
                    item.setHasAni(itemObj.getBoolean("hasAni"));
                    item.setHasCom(itemObj.getBoolean("hasCom"));
                    item.setStatus(itemObj.getInt("Status"));
                    item.setNewestEpisode(itemObj.getString("newestEpisode"));
                    itemsSix.add(item);
                }

                //展示第六项
                final ImageArticleAdapter itemsSixAdapter = new ImageArticleAdapter(itemsSix, getActivity());
                itemsSixAdapter.setListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        openResource(itemsSix, position);
                    }
                });
                // gridFive shows itemsSix, the last adapter set.
                gridFive.setAdapter(itemsSixAdapter);
                // Set only when all seven sections parsed; a failure anywhere earlier leaves the
                // flag unchanged.
                app.homeLoaded = true;
            } else {
                // The toast is the only sign of a non-200 code; lists keep their earlier contents.
                Toast.makeText(getActivity(), "初始化界面失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // The catch wraps the whole parse, so a JSON error keeps whatever sections were
            // already drawn.
            e.printStackTrace();
            SpiderMan.show(e);
        }
    }

    /**
     * Must run before requestHomeData, because a cached parse fills adapters synchronously in
     * onCreateView and needs these views bound.
     */
    private void bindViews() {
        //推荐卡片
        cardLayout = rootView.findViewById(R.id.card_layout);

        //加入不同版块的相关资源
        recentList = rootView.findViewById(R.id.recentList);
        // IDs are bound in no fixed order; the grid-to-section mapping is set later in
        // parseHomeData, not here.
        gridFive = rootView.findViewById(R.id.gridFive);
        gridTwo = rootView.findViewById(R.id.gridTwo);
        gridThree = rootView.findViewById(R.id.gridThree);
        gridFour = rootView.findViewById(R.id.gridFour);
        horizontalList = rootView.findViewById(R.id.horizontalList);
        gridOne = rootView.findViewById(R.id.gridOne);

        //AppBar相关框
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        appBarLayout = rootView.findViewById(R.id.appBarLayout);
        collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar);
        headerImage = rootView.findViewById(R.id.app_bar_image);
        containerLayout = rootView.findViewById(R.id.container);
        titleText = rootView.findViewById(R.id.week_title_text);
        authorText = rootView.findViewById(R.id.author_text);
        fromUserText = rootView.findViewById(R.id.recommend_from_text);
        avatarImage = rootView.findViewById(R.id.avatar_image);
        toolbar = rootView.findViewById(R.id.toolbar);

        //入口按钮
        searchLayout = rootView.findViewById(R.id.search);
        classifyLayout = rootView.findViewById(R.id.classify);
        levelLayout = rootView.findViewById(R.id.to_level);
        redeemLayout = rootView.findViewById(R.id.to_pay);

        //Recycle相关框
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Both the recent list and the card list scroll horizontally, each with its own manager,
        // since a LayoutManager can serve only one RecyclerView.
        recentList.setLayoutManager(layoutManager);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        horizontalList.setLayoutManager(layoutManager2);

        // Each grid gets its own three-column vertical staggered manager for the same reason.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridOne.setLayoutManager(staggeredGridLayoutManager);

        StaggeredGridLayoutManager staggeredGridLayoutManager2 = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridTwo.setLayoutManager(staggeredGridLayoutManager2);

        StaggeredGridLayoutManager staggeredGridLayoutManager3 = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridThree.setLayoutManager(staggeredGridLayoutManager3);

        StaggeredGridLayoutManager staggeredGridLayoutManager4 = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridFour.setLayoutManager(staggeredGridLayoutManager4);

        StaggeredGridLayoutManager staggeredGridLayoutManager5 = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        gridFive.setLayoutManager(staggeredGridLayoutManager5);

        //app中头部设置
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
        // The cast needs headerImage's parent to be a RelativeLayout; the height comes from
        // DensityUtils.getHeaderHeight and is set before the first layout pass.
        params.height = DensityUtils.getHeaderHeight(getActivity());
        headerImage.setLayoutParams(params);
    }
}
