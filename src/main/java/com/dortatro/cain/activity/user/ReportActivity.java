/*
 * Lets a signed-in user send a report with a contact email, checked against an on-screen captcha,
 * and shows the server's reply. onCreate styles the status bar, then initViews binds views, loads
 * the captcha and starts a once-a-second loop that enables the submit button only while all three
 * inputs are filled, then setListeners wires submit and captcha refresh. Submitting validates
 * locally, signs the request with an MD5 key and sends it; the callbacks hop back to the UI thread
 * to hide the loading overlay and toast the result. The sending flag blocks double submits until a
 * reply or failure arrives.
 */
package com.dortatro.cain.activity.user;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.simple.spiderman.SpiderMan;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.api.ApiUrls;
import app.util.CaptchaHelper;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ReportActivity extends BaseActivity {

    public Toolbar toolbar;
    public EditText contentInput, emailInput, codeInput;
    public ImageView captchaImage, avatarImage;
    public Button submitButton;
    public LinearLayout loadingLayout;

    /**
     * Expected captcha answer; set in initViews and on each tap of the captcha image, then
     * compared ignoring case on submit.
     */
    public String captchaCode;
    /**
     * Set on the first tap of submit and cleared on every exit path (bad email, bad captcha,
     * network failure, response), so taps in between are ignored.
     */
    public boolean sending = false;
    public CainApplication app = CainApplication.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Dark mode gets a dark status bar with the light-icon flag cleared; light mode gets a
        // white bar with SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the icons stay visible.
        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // initViews must run first because the listeners set up next use the views it binds.
        initViews();
        setListeners();
    }

    public final void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sending) {
                    return;
                } else {
                    sending = true;
                }
                loadingLayout.setVisibility(View.VISIBLE);
                final String content = contentInput.getText().toString();
                final String captcha = codeInput.getText().toString();
                final String mail = emailInput.getText().toString();
                final Integer uid = app.userId;
                final String key = Md5Util.md5(app.userName + mail + content + uid + "api-host.example", false, 32);
                if (!isValidEmail(mail)) {
                    sending = false;
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(ReportActivity.this, "邮箱格式错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // equalsIgnoreCase on the typed text, so "ab3d" matches a stored "AB3D"; a null
                // captchaCode never matches.
                if (!captcha.equalsIgnoreCase(captchaCode)) {
                    sending = false;
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(ReportActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                // mail and content go through Uri.encode so characters such as '&' or '=' cannot
                // break the query; the result is passed through UserParamsHelper.appendUserParams.
                final String url = UserParamsHelper.appendUserParams(ApiUrls.insertReportUrl +
                        "?mail=" + Uri.encode(mail) + "&content=" + Uri.encode(content) + "&key=" + key);
                HttpClient.get(url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sending = false;
                                loadingLayout.setVisibility(View.GONE);
                                Toast.makeText(ReportActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before switching threads, and the flag is cleared here
                        // rather than on the UI thread.
                        final String json = response.body().string();
                        sending = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    loadingLayout.setVisibility(View.GONE);
                                    // A body that is not JSON or has no "msg" lands in the catch
                                    // and is handed to SpiderMan.show.
                                    JSONObject jsonObject = new JSONObject(json);
                                    Toast.makeText(ReportActivity.this, jsonObject.getString("msg"),
                                            Toast.LENGTH_SHORT).show();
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
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaImage.setImageBitmap(CaptchaHelper.getInstance().getBitmap());
                captchaCode = CaptchaHelper.getInstance().getCode();
            }
        });
    }

    /**
     * Null or empty input returns false before any matching; otherwise Pattern.matches requires
     * the whole string to match.
     */
    public static boolean isValidEmail(String email) {
        if (email == null || email.isEmpty()) {
            return false;
        }
        // The same addresses as ^(\w+([-.][A-Za-z0-9]+)*){3,18}@\w+([-.][A-Za-z0-9]+)*\.\w+([-.][A-Za-z0-9]+)*$,
        // checked without backtracking (possessive quantifiers and lookaheads). Before the @: word
        // characters, each '-' or '.' followed by a letter or digit; at least two places where two word
        // characters meet (so three pieces), and fewer than 18 parts after a '-' or '.' that hold a word
        // character other than a letter or digit, such as '_' (so at most 18 pieces). After the @: parts
        // joined by '-' or '.', at least one '.', and the parts after each '-' or '.' letters and digits
        // only, but for at most one after a '.'.
        String pattern = "^(?=\\w(?:[-.]\\w)*\\w(?:[-.]\\w)*\\w)(?!\\w*+(?:(?:[-.][A-Za-z0-9]*+(?!\\w))*+[-.][A-Za-z0-9]*+\\w\\w*+){18})\\w++(?:[-.][A-Za-z0-9]\\w*+)*+@\\w++(?:(?:-[A-Za-z0-9]++(?!\\w))*+\\.[A-Za-z0-9]++(?!\\w)(?:[-.][A-Za-z0-9]++(?!\\w))*+|(?:[-.][A-Za-z0-9]++(?!\\w))*+\\.[A-Za-z0-9]*+\\w\\w*+(?:[-.][A-Za-z0-9]++(?!\\w))*+)$";
        // Pattern.matches compiles the expression on every call.
        return Pattern.matches(pattern, email);
    }

    public final void initViews() {
        toolbar = findViewById(R.id.toolbar);
        contentInput = findViewById(R.id.reportContentInput);
        emailInput = findViewById(R.id.reportEmailInput);
        codeInput = findViewById(R.id.reportCodeInput);
        captchaImage = findViewById(R.id.reportCodeImage);
        submitButton = findViewById(R.id.reportButton);
        avatarImage = findViewById(R.id.reportUserAvatar);
        loadingLayout = findViewById(R.id.whiteLoading);
        toolbar.setTitle("返回");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Captcha image and code are read together here so a fresh screen already has an answer to
        // compare.
        captchaImage.setImageBitmap(CaptchaHelper.getInstance().getBitmap());
        captchaCode = CaptchaHelper.getInstance().getCode();
        // Starts the enable-check loop; it runs even when the early return below skips the avatar
        // load.
        handler.post(checkRunnable);
        // With no reportImageUrl the avatar keeps its layout default.
        if (app.reportImageUrl == null) {
            return;
        }
        DrawableTypeRequest<String> imageRequest = Glide.with(this).load(app.reportImageUrl);
        // No disk cache, so the image is fetched from the URL each time the screen opens.
        imageRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
        imageRequest.priority(Priority.HIGH);
        imageRequest.into(avatarImage);
    }

    // Re-checks every second whether all inputs are filled to enable the submit button
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Text of only spaces counts as filled; the button is disabled as soon as any field is
            // empty.
            if (contentInput.getText().toString().isEmpty() ||
                    codeInput.getText().toString().isEmpty() ||
                    emailInput.getText().toString().isEmpty()) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
            // Re-arms the loop: checkRunnable sends a message, this handler checks the fields and
            // schedules checkRunnable again 1000 ms later.
            handler.postDelayed(checkRunnable, 1000);
        }
    };

    public Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item falls through to the default handling.
        return true;
    }

    @Override
    public void onDestroy() {
        // A null token removes both the delayed checkRunnable posts and queued messages, ending
        // the loop before the views go away.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
