/*
 * Shows one top-level comment passed in through the Intent together with its replies, and lets the
 * user reply to it or to a reply, report a reply, and pull to refresh. onCreate calls initViews to
 * read the extras and wire the RecyclerView, stops if that finished the activity, then calls
 * bindMainComment to fill the header and fetch replies, and finally setListeners to attach
 * handlers. Network calls go through HttpClient with OkHttp callbacks, and every view update is
 * posted back with runOnUiThread. The comments list is shared with CommentAdapter, so it is
 * cleared and refilled in place, while replying and replyAddition carry a reply target from an
 * item tap to the next send.
 */
package com.dortatro.cain.activity.resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.CommentAdapter;
import app.comic.model.MainComment;
import app.comic.model.ResourceBean;
import app.comic.model.SubComment;
import app.util.UserParamsHelper;
import app.util.LevelHelper;
import app.util.DensityUtils;
import app.util.net.Md5Util;
import app.util.net.HttpClient;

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
 * 二级评论
 */
public class SubCommentActivity extends BaseActivity {

    public LinearLayout loadingLayout;
    public LinearLayout backButton;
    public RelativeLayout rootLayout;
    public TextView nameView;
    public TextView uidView;
    public TextView levelView;
    public TextView vipView;
    public TextView timeView;
    public TextView territoryView;
    public TextView contentView;
    public TextView likeCountView;
    public TextView emptyView;
    public SwipeRefreshLayout refreshLayout;
    public EditText inputEdit;
    public RecyclerView commentList;
    public CircleImageView avatarView;
    public ImageView likeIconView;
    public Button sendButton;

    /**
     * Guards sendComment against a second submit while one is in flight; set just before the
     * request and cleared in both the failure and the response callback.
     */
    public boolean sending = false;  //是否处于发送中
    public CainApplication app = CainApplication.getInstance();

    /**
     * Set by tapping a list item; sendComment turns it into request type 1 and clears it after
     * every send.
     */
    public boolean replying = false;  //是否需要回复他人
    public String replyAddition = "";  //回复他人的目标用户名

    public ResourceBean resourceBean;
    /**
     * Header data for the page; every refresh redraws the header from this same object, so only
     * the reply list is refetched from the server.
     */
    public MainComment mainComment;
    /**
     * Id of the parent comment, read from the "BelongComment" extra; 0 is the getIntExtra default
     * and is rejected by initViews, and the value is used both in the reply query and in the send
     * signature.
     */
    public int belongComment = 0;
    public CommentAdapter adapter;

    //评论集合，该实例作为成员的理由：适配器实例化需要传入它，动态更新时可去直接使用它而不需要传递参数
    public List<SubComment> comments = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_comment);

        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //实现沉浸式状态，并适配深色模式
        if (app.isDarkMode()) {
            // Dark mode gets a dark bar with the default light icons; light mode gets a white bar
            // with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the icons turn dark and stay visible.
            this.getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            this.getWindow().setStatusBarColor(Color.WHITE);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        //初始化视图组件
        initViews();
        // initViews calls finish() and returns before finding any view when extras are missing;
        // without this check bindMainComment would dereference null views and crash.
        if (isFinishing()) return;
        bindMainComment(mainComment);
        setListeners();
    }

    /**
     * 事件监听
     */
    public final void setListeners() {

        //适配器的单击与长按监听
        adapter.setListener(new CommentAdapter.CommentClickListener() {

            // position indexes the shared comments list, so the tapped item matches the entry as
            // of the last notifyDataSetChanged.
            @Override
            public void onClick(int position) {
                //弹出键盘
                showSoftKeyboard(inputEdit, SubCommentActivity.this);
                //开启回复标志位
                replying = true;
                //回复指定
                replyAddition = comments.get(position).getUserName();
                //设置回复提示
                inputEdit.setHint("回复 @" + comments.get(position).getUserName() + "：");
            }

            @Override
            public boolean onItemLongClick(int position) {
                // Reporting needs a logged-in user; otherwise the login screen opens, and
                // returning true still consumes the long press.
                if (!app.loggedIn) {
                    startActivity(new Intent(SubCommentActivity.this, LoginActivity.class));
                    Toast.makeText(SubCommentActivity.this, "请先完成登录", Toast.LENGTH_SHORT).show();
                    return true;
                }
                //查出对应实体
                SubComment subComment = comments.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(SubCommentActivity.this);
                // Stored content holds "ReturnLine" markers in place of line breaks; they are
                // stripped so the dialog title shows one line.
                builder.setTitle("举报评论：" + subComment.getContent().replace("ReturnLine", ""));
                builder.setMessage("是否确认举报当前评论？");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //生成数据包
                        Integer targetId = subComment.getId();
                        String content = subComment.getContent();
                        Integer reporterId = app.userId;
                        String mail = app.mail;
                        // Integer plus Integer is evaluated before any string joins, so targetId 5
                        // and reporterId 7 give 12, and the param becomes "12" followed by content
                        // and mail.
                        String param = String.valueOf(targetId + reporterId + content + mail);
                        // The digest of param travels as the key query value, so the server can
                        // recompute it from the same fields it receives.
                        String key = Md5Util.md5(param, false, 32);
                        //OkHttp请求并处理回调
                        HttpClient.get(ApiUrls.commentReportUrl + "?targetId=" + targetId + "&reporterId=" + reporterId + "&targetContent=" + Uri.encode(content) + "&mail=" + Uri.encode(mail) + "&key=" + key + "&type=SubComment", new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(SubCommentActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read on OkHttp's background thread because reading
                                // is blocking; only the resulting string is handed to the UI
                                // thread.
                                final String responseBody = response.body().string();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject root = new JSONObject(responseBody);
                                            // Code 200 means the report was accepted; any other
                                            // code shows the server's msg, and a malformed body
                                            // lands in the catch and is shown with SpiderMan.
                                            if (root.getInt("code") == 200) {
                                                Toast.makeText(SubCommentActivity.this, "举报评论成功！", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(SubCommentActivity.this, root.getString("msg"), Toast.LENGTH_SHORT).show();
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
                });
                builder.create().show();

                return true;
            }
        });

        //顶部后退按钮监听
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //下拉刷新监听
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //重新加载评论数据
                bindMainComment(mainComment);
            }
        });

        //发送评论监听
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuffer stringBuffer = new StringBuffer(inputEdit.getText().toString());
                // Line breaks become the "ReturnLine" marker before sending, the same marker
                // bindMainComment turns back into line breaks for display; the current reply state
                // is passed along with the text.
                sendComment(stringBuffer.toString().replace("\n", "ReturnLine"), replying, replyAddition);
            }
        });

        //当软键盘弹起时，推送评论框上移
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so it also reacts when the keyboard closes.
                Rect keypadRect = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(keypadRect);
                int screenHeight = rootLayout.getRootView().getHeight();
                // The visible frame ends where the keyboard begins; with a 2000 px root and a
                // visible bottom at 1200 px the keypad height is 800.
                int keypadHeight = screenHeight - keypadRect.bottom;
                // Gaps of 100 px or less are treated as no keyboard; in the 800 px example the
                // root scrolls by 800 plus 10 dp so the input box sits just above the keyboard,
                // otherwise only the 10 dp offset remains.
                if (keypadHeight > 100) {
                    rootLayout.scrollTo(0, keypadHeight + DensityUtils.dpToPx(SubCommentActivity.this, 10));
                } else {
                    rootLayout.scrollTo(0, DensityUtils.dpToPx(SubCommentActivity.this, 10));
                }
            }
        });
    }

    /**
     * 弹出键盘
     */
    public final void showSoftKeyboard(EditText input, Context context) {
        // Both a direct show request for the given field and a forced toggle are issued through
        // the input method service.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 初始化视图组件
     */
    public final void initViews() {
        //接收数据
        resourceBean = (ResourceBean) getIntent().getSerializableExtra("ResourceBean");
        mainComment = (MainComment) getIntent().getSerializableExtra("MainComment");
        belongComment = getIntent().getIntExtra("BelongComment", 0);
        // A missing BelongComment extra reads as 0, so it is rejected together with null objects
        // and the activity closes.
        if (resourceBean == null || belongComment == 0 || mainComment == null) {
            Toast.makeText(this, "非法请求！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loadingLayout = findViewById(R.id.loading_layout);
        uidView = findViewById(R.id.mainComment_uid);
        rootLayout = findViewById(R.id.base_layout);
        avatarView = findViewById(R.id.mainComment_userAvatar);
        inputEdit = findViewById(R.id.remark_input);
        sendButton = findViewById(R.id.send_button);
        emptyView = findViewById(R.id.history_empty_text);
        nameView = findViewById(R.id.mainComment_userName);
        levelView = findViewById(R.id.mainComment_userLevel);
        vipView = findViewById(R.id.mainComment_userVip);
        timeView = findViewById(R.id.mainComment_commentTime);
        territoryView = findViewById(R.id.mainComment_commentTerritory);
        contentView = findViewById(R.id.mainComment_commentContent);
        likeCountView = findViewById(R.id.mainComment_likeCount);
        backButton = findViewById(R.id.back_layout);
        refreshLayout = findViewById(R.id.sub_refresh_layout);
        commentList = findViewById(R.id.subComment_list);
        likeIconView = findViewById(R.id.mainComment_likeIcon);
        // Sets the colour of the refresh spinner.
        refreshLayout.setColorSchemeColors(Color.parseColor("#419DF8"));  //蓝色的刷新图标
        //实例化RecyclerView，列表纵向排列
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        commentList.setLayoutManager(linearLayoutManager);
        // The adapter is built on the shared comments list, which bindMainComment later refills.
        adapter = new CommentAdapter(SubCommentActivity.this, comments);
        commentList.setAdapter(adapter);
    }

    /**
     * 一级评论层初始化、更新视图数据
     */
    public final void bindMainComment(final MainComment comment) {

        //开始刷新
        refreshLayout.setRefreshing(true);

        //初始化一级评论布局
        if (!comment.getImgUrl().equals("null")) {
            avatarView.setImageResource(R.drawable.centre_back_color);
            Glide
                    .with(this)
                    .load(comment.getImgUrl())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.HIGH)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    });
        } else {
            avatarView.setImageResource(R.drawable.default_avatar1);
        }
        nameView.setText(comment.getUserName());
        uidView.setText("UID " + comment.getUserId());
        // LevelHelper maps VTime to a level; 0 hides the badge, 1 to 6 show "LvN" with a matching
        // background, and any other value leaves the view as it was.
        switch (LevelHelper.getLevel(comment.getVTime())) {
            case 0: {
                levelView.setVisibility(View.GONE);
                break;
            }
            case 1: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv1");
                levelView.setBackgroundResource(R.drawable.bg_level1);
                break;
            }
            case 2: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv2");
                levelView.setBackgroundResource(R.drawable.bg_level2);
                break;
            }
            case 3: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv3");
                levelView.setBackgroundResource(R.drawable.bg_level3);
                break;
            }
            case 4: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv4");
                levelView.setBackgroundResource(R.drawable.bg_level4);
                break;
            }
            case 5: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv5");
                levelView.setBackgroundResource(R.drawable.bg_level5);
                break;
            }
            case 6: {
                levelView.setVisibility(View.VISIBLE);
                levelView.setText("Lv6");
                levelView.setBackgroundResource(R.drawable.bg_level6);
                break;
            }
        }
        // The VIP tag is shown only for VIP users.
        vipView.setVisibility(comment.isVip() ? View.VISIBLE : View.GONE);
        timeView.setText(comment.getTime());
        territoryView.setText(comment.getTerritoriality());
        // Turns the "ReturnLine" markers back into real line breaks for display.
        contentView.setText(comment.getContent().replace("ReturnLine", "\n"));
        // A liked comment gets the filled icon and blue count; otherwise the plain icon with a
        // text colour matching the dark or light theme.
        if (comment.isHeated()) {
            likeIconView.setImageResource(R.drawable.icon_liked);
            likeCountView.setTextColor(Color.parseColor("#419DF8"));  //变为蓝色
            likeCountView.setText(comment.getHeat() + 1 + "");  //点赞数量+1
        } else {
            likeIconView.setImageResource(R.drawable.icon_like);
            likeCountView.setText(comment.getHeat() + "");
            if (app.isDarkMode()) {
                likeCountView.setTextColor(Color.parseColor("#ffffff"));  //取消变为蓝色
            } else {
                likeCountView.setTextColor(Color.parseColor("#000000"));  //取消变为蓝色
            }
        }
        likeCountView.setText(comment.getHeat() + "");  //更新界面点赞数字

        //加载二级评论列表
        HttpClient.get(ApiUrls.selectSubCommentUrl + "?belongComment=" + belongComment, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SubCommentActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
                        refreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //解析返回的回复列表
                            JSONObject root = new JSONObject(responseText);
                            // Cleared before the code is checked, so a non-200 response leaves the
                            // list empty and shows the empty text instead of stale replies.
                            comments.clear();
                            if (root.getInt("code") == 200) {
                                JSONArray replyArray = root.getJSONArray("data");
                                for (int i = 0; i < replyArray.length(); i++) {
                                    JSONObject subObject = replyArray.getJSONObject(i);
                                    String subCommentContent = subObject.getString("SubCommentContent");
                                    String territoriality = subObject.getString("Territoriality");
                                    String imgUrl = subObject.getString("ImgUrl");
                                    String subCommentTime = subObject.getString("SubCommentTime");
                                    String userName = subObject.getString("UserName");
                                    Integer type = subObject.getInt("Type");
                                    Integer vTime = subObject.getInt("VTime");
                                    Integer userId = subObject.getInt("UserId");
                                    String addition = subObject.getString("Addition");
                                    boolean vip = subObject.getBoolean("Vip");
                                    // Each array element becomes one SubComment; a missing key or
                                    // wrong type throws and jumps to the catch, which shows the
                                    // failure toast.
                                    SubComment subComment = new SubComment(userId, type, vTime, addition, subCommentContent, territoriality, imgUrl, subCommentTime, userName, vip);
                                    comments.add(subComment);  //添加元素
                                }
                            }
                            // Tells the adapter the shared list was replaced in place so the
                            // RecyclerView redraws.
                            adapter.notifyDataSetChanged();  //更新RecyclerView适配器
                            // The empty-state text is shown only when no replies came back.
                            if (comments.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                            refreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(SubCommentActivity.this, "获取回复评论失败", Toast.LENGTH_SHORT).show();
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * 点击发送评论
     */
    public final void sendComment(final String text, boolean reply, String replyAddition) {
        //检查登录状态
        if (!app.loggedIn) {
            Toast.makeText(this, "请先完成登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (sending) {
            return;
        }
        if (!app.canComment) {
            Toast.makeText(this, "该账号已被禁止评论", Toast.LENGTH_SHORT).show();
            return;
        }

        //检查评论内容
        if (inputEdit.getText().toString().trim().isEmpty() || inputEdit.getText().toString() == null) {
            Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The sending flag, loading overlay and spinner are all set before the request and undone
        // in the callbacks.
        sending = true;  //打开发送标志位
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);

        //点击发送评论，解析参数
        Integer mId = app.userId;
        String sessionToken = app.token;
        // Type 0 is a plain reply to the top-level comment; type 1 marks a reply to another user
        // and uses the stored replyAddition field rather than the method parameter.
        Integer type = 0;
        String addition = "";
        if (reply) {
            type = 1;  //二级评论，二级回复
            addition = this.replyAddition;  //指定回复他人
        }
        String territoriality = app.territoriality;
        // type, belongComment and mId are numbers and are summed before joining, so type 1,
        // belongComment 40 and mId 7 contribute "48", followed by territoriality, token, text,
        // addition and a fixed suffix.
        String key = Md5Util.md5(type + belongComment + mId + territoriality + sessionToken + text + addition + "sample-site.example", false, 32);

        //生成param参数数据包，并将url和param拼接
        String sendApiUrl = ApiUrls.insertSubCommentUrl + "?content=" + Uri.encode(text) + "&type=" + type + "&addition=" + Uri.encode(addition) + "&belongComment=" + belongComment + "&territoriality=" + Uri.encode(territoriality) + "&key=" + key;
        // The URL returned by appendUserParams replaces the one built here, so user parameters are
        // added after the key is computed.
        sendApiUrl = (UserParamsHelper.appendUserParams(sendApiUrl));

        //OkHttp提交评论
        HttpClient.get(sendApiUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SubCommentActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        refreshLayout.setRefreshing(false);
                        loadingLayout.setVisibility(View.GONE);
                        sending = false;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared on any response, before the body is parsed, so a server error still
                // allows another send.
                sending = false;  //清除发送标志位
                final String responseText = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadingLayout.setVisibility(View.GONE);
                            JSONObject root = new JSONObject(responseText);
                            // The server's msg is shown whatever the code; the list is then
                            // reloaded and the input cleared.
                            Toast.makeText(SubCommentActivity.this, root.getString("msg"), Toast.LENGTH_SHORT).show();
                            bindMainComment(mainComment);  //重新加载评论数据
                            inputEdit.setText("");
                            refreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(SubCommentActivity.this, "发送评论失败", Toast.LENGTH_SHORT).show();
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });

        //重置回复标志位和内容
        replying = false;
        this.replyAddition = "";
        // Restores the default hint that replaced the "回复 @" prompt.
        inputEdit.setHint("长按评论回复其他用户");
    }
}
