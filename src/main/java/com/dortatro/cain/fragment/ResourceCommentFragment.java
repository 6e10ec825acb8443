/*
 * Shows the comment tab for the resource held by the hosting ResourceInfoActivity. It fetches that
 * resource's comments from the server, ordered by heat, into a RecyclerView, and lets a logged-in
 * user post, like and report them. onAttach supplies the resource, and onCreateView builds views
 * before it loads or wires listeners, because both use views and the adapter made in initViews.
 * commentList is shared by the adapter and every callback, so adapter positions index it directly.
 * Network replies arrive on an OkHttp worker thread and are moved to the UI thread before touching
 * views, and each callback stops early once the fragment is detached.
 */
package com.dortatro.cain.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.resource.ResourceInfoActivity;
import com.dortatro.cain.activity.resource.SubCommentActivity;
import com.dortatro.cain.activity.user.LoginActivity;
import com.simple.spiderman.SpiderMan;

import app.api.ApiUrls;
import app.adapter.CommentListAdapter;
import app.comic.model.MainComment;
import app.comic.model.ResourceBean;
import app.comic.model.SubComment;
import app.util.DensityUtils;
import app.util.LevelHelper;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceCommentFragment extends Fragment {

    /**
     * Set in onAttach and read by every request, so it must be non-null before onCreateView
     * triggers the first load.
     */
    public ResourceBean resourceBean;
    public RecyclerView recyclerView;
    public RelativeLayout inputLayout;
    public EditText commentInput;
    public ImageView sendButton;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout loadingLayout;
    /**
     * Guards against overlapping submissions and is cleared in both the failure and the response
     * callback of the insert request.
     */
    public boolean isSubmitting = false;
    /**
     * Same list instance the adapter renders, so callbacks mutate it in place and then notify the
     * adapter rather than replacing it.
     */
    public List<MainComment> commentList = new ArrayList<>();
    public CainApplication application = CainApplication.getInstance();
    public CommentListAdapter commentAdapter;
    public TextView emptyTipView;
    public View rootView;

    /**
     * 评论数量改变回调接口
     */
    public CommentCountListener commentCountListener;

    /**
     * Lets the host learn how many top-level comments the last successful load returned;
     * placeholder entries added for non-VIP users are not counted.
     */
    public interface CommentCountListener {
        void onCountChanged(int count);
    }

    public void setCommentCountListener(CommentCountListener listener) {
        this.commentCountListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires this fragment to be hosted by ResourceInfoActivity; any other host
        // throws ClassCastException here.
        resourceBean = ((ResourceInfoActivity) activity).getResource();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_comment, null);
        // initViews must run first because loadComments touches refreshLayout and emptyTipView,
        // and setupListeners needs commentAdapter.
        initViews();
        loadComments();
        setupListeners();
        setupSendButton();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending check task and messages so the one-second input polling loop ends
        // with the view instead of touching released views.
        inputHandler.removeCallbacksAndMessages(null);
    }

    public final void initViews() {
        emptyTipView = rootView.findViewById(R.id.comment_empty);
        recyclerView = rootView.findViewById(R.id.comment_list);
        inputLayout = rootView.findViewById(R.id.comment_commentlayout);
        commentInput = rootView.findViewById(R.id.edittext_comment);
        sendButton = rootView.findViewById(R.id.comment_sendbutton);
        refreshLayout = rootView.findViewById(R.id.comment_refresh);
        loadingLayout = rootView.findViewById(R.id.comment_loadinglayout);
        // The loading overlay stays hidden until submitComment shows it for an in-flight post.
        loadingLayout.setVisibility(View.GONE);

        AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_500);
        AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_500);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives commentList itself, which is why later clear and add calls become
        // visible after notifyDataSetChanged.
        commentAdapter = new CommentListAdapter(getActivity(), commentList);
        commentAdapter.setActivity(getActivity());
        // Dark mode is read once when the view is built, so a later theme change does not reach
        // this adapter until the view is recreated.
        if (application.isDarkMode()) {
            commentAdapter.setDarkMode(true);
        }
        recyclerView.setAdapter(commentAdapter);
        refreshLayout.setColorSchemeColors(Color.parseColor("#419DF8"));

        // Starts the polling loop: the task sends a message, handleMessage updates the button and
        // re-posts the task.
        inputHandler.post(inputCheckTask);
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    public Handler inputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The send button is enabled exactly when the input has at least one character;
            // whitespace-only text still enables it and is rejected later in submitComment.
            if (commentInput.getText().toString().isEmpty()) {
                sendButton.setEnabled(false);
            } else {
                sendButton.setEnabled(true);
            }
            // Re-arms the check one second later, so the button state can lag the input by up to a
            // second.
            inputHandler.postDelayed(inputCheckTask, 1000);
        }
    };

    /**
     * Only forwards to the handler; the actual enable logic lives in handleMessage.
     */
    public Runnable inputCheckTask = new Runnable() {
        @Override
        public void run() {
            inputHandler.sendMessage(inputHandler.obtainMessage());
        }
    };

    public final void loadComments() {
        // The spinner is switched off on every path below, including failure, non-200 codes and
        // parse errors.
        refreshLayout.setRefreshing(true);
        // Ids are plain integers, so they are appended without URL encoding; order=heat asks the
        // server for the heat ordering.
        HttpClient.get(ApiUrls.selectCommentUrl + "?resourceId=" + resourceBean.getId() + "&order=heat&userId=" + application.userId, new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                // A null activity means the fragment was detached while the request ran, so no
                // toast or view update is attempted.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                        refreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                if (getActivity() == null) {
                    return;
                }
                // The body is read here on the worker thread, and only the resulting string is
                // passed to the UI thread.
                final String body = response.body().string();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject resultJson = new JSONObject(body);
                            if (resultJson.getInt("code") == 200) {
                                JSONArray dataJsonArray = resultJson.getJSONArray("data");

                                // The empty tip is only hidden here; when the array is empty its
                                // visibility is left as it was.
                                if (dataJsonArray.length() != 0) {
                                    emptyTipView.setVisibility(View.GONE);
                                }

                                // Clearing before refilling makes a reload replace the list rather
                                // than append to it.
                                commentList.clear();
                                for (int i = 0; i < dataJsonArray.length(); i++) {
                                    JSONObject dataJson = dataJsonArray.getJSONObject(i);
                                    String Territoriality = dataJson.getString("Territoriality");
                                    String userName = dataJson.getString("UserName");
                                    String content = dataJson.getString("Content");
                                    String time = dataJson.getString("Time");
                                    String imgurl = dataJson.getString("ImgUrl");
                                    // getInt and getString throw when a key is missing or
                                    // mistyped, which jumps to the catch below and aborts the
                                    // whole load.
                                    Integer vTime = dataJson.getInt("VTime");
                                    Integer heat = dataJson.getInt("Heat");
                                    Integer subCommentLength = dataJson.getInt("SubCommentLength");
                                    boolean isVip = dataJson.getBoolean("isVip");
                                    boolean isHeat = dataJson.getBoolean("isHeat");
                                    Integer commentId = dataJson.getInt("Id");
                                    Integer userId = dataJson.getInt("UserId");
                                    // Sub-comments are passed as null here and attached after the
                                    // nested array is parsed.
                                    MainComment comment = new MainComment(commentId, userName, imgurl, Territoriality, content, time, vTime, subCommentLength, heat, isVip, null);
                                    comment.setHeated(isHeat);
                                    comment.setUserId(userId);
                                    JSONArray subCommentArray = dataJson.getJSONArray("SubComment");
                                    List<SubComment> subCommentList = new ArrayList<>();
                                    for (int j = 0; j < subCommentArray.length(); j++) {
                                        JSONObject subCommentItem = subCommentArray.getJSONObject(j);
                                        String SubContent = subCommentItem.getString("SubContent");
                                        String SubTerritoriality = subCommentItem.getString("SubTerritoriality");
                                        String SubImgUrl = subCommentItem.getString("SubImgUrl");
                                        String SubTime = subCommentItem.getString("SubTime");
                                        String SubUserName = subCommentItem.getString("SubUserName");
                                        Integer SubType = subCommentItem.getInt("SubType");
                                        Integer SubVTime = subCommentItem.getInt("SubVTime");
                                        String SubAddition = subCommentItem.getString("SubAddition");
                                        boolean isSubVip = subCommentItem.getBoolean("isSubVip");

                                        // Sub-comments get id 0 because the nested JSON carries no
                                        // id for them.
                                        SubComment sc = new SubComment(0, SubType, SubVTime, SubAddition, SubContent, SubTerritoriality, SubImgUrl, SubTime, SubUserName, isSubVip);
                                        subCommentList.add(sc);
                                    }
                                    comment.setSubComments(subCommentList);

                                    commentList.add(comment);

                                    // For non-VIP users a null entry follows every comment whose
                                    // index is a multiple of five; seven comments become c0, null,
                                    // c1 to c5, null, c6, nine entries in total.
                                    if (!application.isVip) {
                                        if (i % 5 == 0) {
                                            commentList.add(null);
                                        }
                                    }
                                }

                                // 更新评论数量到上级
                                if (commentCountListener != null) {
                                    // Reports the raw server count, so the seven-comment example
                                    // above still reports 7 even though the list holds 9 entries.
                                    commentCountListener.onCountChanged(dataJsonArray.length());
                                }

                                commentAdapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                            } else {
                                Toast.makeText(getActivity(), "获取评论失败", Toast.LENGTH_SHORT).show();
                                refreshLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            // Any JSON failure lands here; the exception goes to SpiderMan.show
                            // and a toast, and the spinner is stopped.
                            e.printStackTrace();
                            SpiderMan.show(e);
                            Toast.makeText(getActivity(), "解析评论失败", Toast.LENGTH_SHORT).show();
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    public final void setupSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Newlines are sent as the literal marker ReturnLine, which the report dialog
                // title strips again when showing the content.
                String content = commentInput.getText().toString().replace("\n", "ReturnLine");
                submitComment(content);
            }
        });
    }

    public final void setupListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh simply reruns the full load, which replaces commentList.
                loadComments();
            }
        });

        inputLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                inputLayout.getWindowVisibleDisplayFrame(r);
                // A visible-frame bottom far above the root height means the soft keyboard is
                // open; a root of 1920 and a bottom of 1100 gives 820, over the 100 pixel
                // threshold.
                int heightDiff = inputLayout.getRootView().getHeight() - r.bottom;
                if (heightDiff > 100) {
                    // Scrolls the input bar content up by the keyboard height plus 10dp, so in the
                    // example it moves by 820 pixels plus 10dp converted to pixels.
                    inputLayout.scrollTo(0, heightDiff + DensityUtils.dp2px(getActivity(), 10.0F));
                } else {
                    // With no keyboard, only the 10dp offset remains, returning the bar to its
                    // resting position.
                    inputLayout.scrollTo(0, DensityUtils.dp2px(getActivity(), 10.0F));
                }
            }
        });

        commentAdapter.setActionListener(new CommentListAdapter.CommentActionListener() {
            @Override
            public boolean onLikeToggle(final int position, boolean isLike) {
                // Returns false without sending anything when the user is not logged in.
                if (!application.loggedIn) {
                    Toast.makeText(getActivity(), "请先完成登录！", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return false;
                }

                // The position indexes commentList directly, including any null placeholder
                // entries inserted for non-VIP users.
                final Integer commentId = commentList.get(position).getId();
                Integer userId = application.userId;
                // isLike chooses between adding and cancelling heat on the server.
                String action = isLike ? "add" : "cancel";
                HttpClient.get(ApiUrls.commentHeatUrl + "?commentId=" + commentId + "&userId=" + userId + "&type=" + action, new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                        final String ResponseString = response.body().string();
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(ResponseString);
                                    // Only the server's msg text is shown; the comment's heat
                                    // count in the list is not changed here.
                                    Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
                // True is returned as soon as the request is dispatched, before the server
                // answers.
                return true;
            }

            @Override
            public void onUserClick(int position) {
                if (!application.loggedIn) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
                    return;
                }

                final MainComment comment = commentList.get(position);
                AlertDialog.Builder reportDialog = new AlertDialog.Builder(getActivity());
                // The ReturnLine markers are removed for display only; the raw content is what
                // gets reported.
                reportDialog.setTitle("举报评论：" + comment.getContent().replace("ReturnLine", ""));
                reportDialog.setMessage("是否确认举报当前评论？");
                reportDialog.setNegativeButton("取消", null);
                reportDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Integer targetId = comment.getId();
                        final String targetContent = comment.getContent();
                        Integer reporterId = application.userId;
                        String mail = application.mail;
                        // targetId and reporterId are both Integer, so Java adds them numerically
                        // before string concatenation; ids 12 and 34 contribute "46" to the hashed
                        // text, not "1234".
                        String key = Md5Util.md5(targetId + reporterId + targetContent + mail, false, 32);
                        // Content and mail are URL-encoded because they can hold arbitrary
                        // characters, while the ids and hex key go in as they are.
                        HttpClient.get(ApiUrls.commentReportUrl + "?targetId=" + targetId + "&reporterId=" + reporterId + "&targetContent=" + encodeQueryValue(targetContent) + "&mail=" + encodeQueryValue(mail) + "&key=" + key + "&type=MainComment", new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                final String responseString = response.body().string();
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject object = new JSONObject(responseString);
                                            // Any non-200 code shows the server's msg; only a code
                                            // of 200 shows the fixed success text.
                                            if (object.getInt("code") != 200) {
                                                Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getActivity(), "举报评论成功！结果将在24小时内发送至您的安全邮箱", Toast.LENGTH_SHORT).show();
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

                reportDialog.create().show();
            }

            @Override
            public void onItemClick(int position) {
                Intent detail = new Intent(getActivity(), SubCommentActivity.class);
                // The target screen receives the comment id, the whole MainComment (cast to
                // Serializable) and the resource, so it can render without refetching the parent.
                detail.putExtra("BelongComment", commentList.get(position).getId());
                detail.putExtra("MainComment", (Serializable) commentList.get(position));
                detail.putExtra("ResourceBean", resourceBean);
                startActivity(detail);
            }
        });
    }

    /**
     * Checks run in order: login, a request already in flight, a comment ban, non-empty text, then
     * user level; only after all of them pass is isSubmitting set.
     */
    public final void submitComment(String content) {
        if (!application.loggedIn) {
            Toast.makeText(getActivity(), "请先完成登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }

        // A tap during an in-flight post is silently ignored.
        if (isSubmitting) {
            return;
        }

        if (!application.canComment) {
            Toast.makeText(getActivity(), "该账号已被禁止评论", Toast.LENGTH_SHORT).show();
            return;
        }

        // The text is trimmed for the emptiness check, so whitespace-only input falls through to
        // the empty-content toast.
        if (!(commentInput.getText().toString().trim().isEmpty() || commentInput.getText().toString() == null)) {
            // Users below level 3, as computed from experience by LevelHelper, are refused before
            // any request is built.
            if (LevelHelper.getLevel(application.experience) < 3) {
                Toast.makeText(getActivity(), "Lv3开放评论功能", Toast.LENGTH_SHORT).show();
                return;
            }

            // Set before the request is sent so a second tap is rejected by the guard above.
            isSubmitting = true;
            loadingLayout.setVisibility(View.VISIBLE);
            final Integer resourceId = resourceBean.getId();
            String territoriality = application.territoriality;
            Integer userId = application.userId;
            String token = application.token;
            // All operands are concatenated as strings in this exact order with a fixed suffix, so
            // changing the order or any value changes the key.
            String key = Md5Util.md5(territoriality + userId + token + resourceId + "app-host.example", false, 32);
            HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.insertCommentUrl + "?belongId=" + resourceId + "&content=" + encodeQueryValue(content) + "&territoriality=" + encodeQueryValue(territoriality) + "&key=" + key), new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Reset before the attached check, so the flag is cleared even when the
                    // fragment is gone.
                    isSubmitting = false;
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    isSubmitting = false;
                    if (getActivity() == null) {
                        return;
                    }
                    final String responseString = response.body().string();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadingLayout.setVisibility(View.GONE);
                                JSONObject object = new JSONObject(responseString);
                                Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                                // Only a successful post clears the input and reloads, so the new
                                // comment appears through a full refresh.
                                if (object.getInt("code") == 200) {
                                    commentInput.setText("");
                                    emptyTipView.setVisibility(View.GONE);
                                    loadComments();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SpiderMan.show(e);
                            }
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getActivity(), "评论内容不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding; UTF-8 is always supported
     * in Java, so the catch only rewraps the checked exception.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
