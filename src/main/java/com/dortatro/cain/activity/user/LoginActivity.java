/*
 * Handles login, registration and password recovery. Each button reads trimmed inputs and builds a
 * GET query with URL-encoded values. Register and recover also attach a lowercase 32-character MD5
 * of the two secret fields as key. login parses the reply on the UI thread, fills
 * CainApplication's user fields and saves the credentials. send just shows the server's msg. All
 * network callbacks run off the main thread, so every toast goes through runOnUiThread.
 */
package com.dortatro.cain.activity.user;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;

import app.api.ApiUrls;
import app.util.net.HttpClient;
import app.util.net.Md5Util;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 登录、注册（邮箱验证码）与找回密码（邮箱验证码）
 */
public class LoginActivity extends BaseActivity {

    public CainApplication app = CainApplication.getInstance();
    public EditText accountInput, passwordInput, mailInput, codeInput;
    public Button loginButton, registerButton, registerCodeButton, recoverButton, recoverCodeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("登录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        accountInput = findViewById(R.id.loginAccountInput);
        passwordInput = findViewById(R.id.loginPasswordInput);
        mailInput = findViewById(R.id.loginMailInput);
        codeInput = findViewById(R.id.loginCodeInput);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        registerCodeButton = findViewById(R.id.registerCodeButton);
        recoverButton = findViewById(R.id.recoverButton);
        recoverCodeButton = findViewById(R.id.recoverCodeButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(text(accountInput), text(passwordInput));
            }
        });
        registerCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the mail field is sent to request a registration code.
                send(ApiUrls.emailVerifyUrl + "?mail=" + Uri.encode(text(mailInput)));
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = text(accountInput);
                String password = text(passwordInput);
                // The key is the MD5 of account followed by password, computed from the unencoded
                // trimmed values.
                send(ApiUrls.registerUrl + "?account=" + Uri.encode(account) + "&password=" + Uri.encode(password) + "&mail=" + Uri.encode(text(mailInput))
                        + "&code=" + Uri.encode(text(codeInput)) + "&key=" + Md5Util.md5(account + password, false, 32));
            }
        });
        recoverCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(ApiUrls.recoverEmailVerifyUrl + "?mail=" + Uri.encode(text(mailInput)));
            }
        });
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = text(mailInput);
                String password = text(passwordInput);
                // Recovery keys the request on mail plus the new password instead of the account.
                send(ApiUrls.recoverUrl + "?mail=" + Uri.encode(mail) + "&password=" + Uri.encode(password) + "&code=" + Uri.encode(text(codeInput))
                        + "&key=" + Md5Util.md5(mail + password, false, 32));
            }
        });
    }

    public static String text(EditText input) {
        // Inputs are trimmed, so spaces around what the user typed are never sent.
        return input.getText().toString().trim();
    }

    /** 与 MainActivity.login 相同的请求；成功后写入登录状态并保存账号密码，下次启动自动登录 */
    public final void login(final String account, final String password) {
        // Empty fields stop the login here without a request; registration and recovery have no
        // such check.
        if (account.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        String key = Md5Util.md5(account + password, false, 32);
        // The key is built the same way as for registration: lowercase MD5 of account followed by
        // password.
        HttpClient.get(ApiUrls.loginUrl + "?account=" + Uri.encode(account) + "&password=" + Uri.encode(password) + "&key=" + key, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("连接服务器失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread, and only the parsing and the UI updates
                // move to the main thread.
                final String s = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Any code other than 200 shows the server's msg, and app state is
                            // left untouched.
                            if (jsonObject.getInt("code") != 200) {
                                Toast.makeText(LoginActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONObject data = jsonObject.getJSONObject("data");
                            app.loggedIn = true;
                            app.userId = data.getInt("Id");
                            app.userName = data.getString("Name");
                            app.avatarUrl = data.getString("ImgUrl");
                            app.isVip = data.getInt("isVip") != 0;
                            // Both fields come from "isVip". Any non-zero value means VIP, and the
                            // raw number is kept as the expiry, where 1 means permanent.
                            app.vipExpire = data.getInt("isVip");
                            app.canComment = data.getInt("Comment") == 1;
                            app.canSendBarrage = data.getInt("Barrage") == 1;
                            app.experience = data.getInt("VTime");
                            app.mail = data.getString("Mail");
                            app.token = data.getString("Token");
                            // The user's typed values are stored, not anything the server
                            // returned, so the next start reloads these same credentials.
                            app.account = account;
                            app.password = password;
                            app.editor.putString("Account", account);
                            app.editor.putString("Password", password);
                            app.editor.apply();
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            // Closes the login screen only after the state and saved credentials
                            // have been written.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, "解析数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /** 注册、发送验证码与重置密码：显示服务器的 msg */
    public final void send(String url) {
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                toast("连接服务器失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The msg is shown whatever the response code, so success and error replies
                    // look the same here.
                    toast(new JSONObject(response.body().string()).getString("msg"));
                } catch (Exception e) {
                    toast("解析数据失败");
                }
            }
        });
    }

    /**
     * Posts to the UI thread so OkHttp callbacks can call it directly.
     */
    public final void toast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
