/*
 * Edits the signed-in user's name, password and avatar. The avatar tap opens the picker (request
 * 2), then a 512×512 crop (request 3) written into cropFile; a successful crop sets avatarCropped.
 * On save, users below level 2 are stopped; otherwise, with a new crop, temporary storage
 * credentials are fetched, cropFile is uploaded to cosPath and sendProfileUpdate runs after the
 * upload succeeds or fails, and without one it runs at once. sendProfileUpdate signs and sends the
 * change, and on a success message updates the shared app state, stores the password and closes.
 */
package com.dortatro.cain.activity.user;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.CainApplication;
import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;
import com.simple.spiderman.SpiderMan;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import app.api.ApiUrls;
import app.util.LevelHelper;
import app.util.SessionCredentialProvider;
import app.util.UserParamsHelper;
import app.util.net.HttpClient;
import app.util.net.Md5Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class UserEditActivity extends BaseActivity {

    public CircleImageView avatarImage;
    public TextView uploadStatus;
    public LinearLayout loadingLayout;
    public EditText nameInput, passwordInput;
    public TextView infoText;
    public Button saveButton;
    public Toolbar toolbar;

    public CainApplication app = CainApplication.getInstance();
    /**
     * Requested together, with request code 1, from the permission dialog.
     */
    public final String[] permissions = new String[]{
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set only after a crop returns RESULT_OK; decides whether saving uploads cropFile first.
     */
    public boolean avatarCropped = false;
    /**
     * Set only when the upload succeeds; decides whether sendProfileUpdate sends an avatar URL or
     * an empty one.
     */
    public boolean avatarUploaded = false;
    public Uri pickedUri = null;
    /**
     * File URI of cropFile, handed to the crop screen as its output and read back once the crop
     * returns.
     */
    public Uri cropUri;
    public File cropFile;

    public String cosRegion = "ap-hongkong";
    public String cosBucket = "YOUR_BUCKET_NAME-YOUR_APPID";
    /**
     * Starts as the folder; the avatar tap replaces it with a per-user key, e.g. userId 42 gives
     * "Cain/UserImg/42.jpg".
     */
    public String cosPath = "Cain/UserImg/";
    /**
     * Prefix plus userId plus ".jpg" gives the URL of the object written at cosPath, e.g.
     * ".../Cain/UserImg/42.jpg" for user 42.
     */
    public String avatarUrlPrefix = "http://img-cdn.example/Cain/UserImg/";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_edit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (app.isDarkMode()) {
            getWindow().setStatusBarColor(Color.parseColor("#1E1E1E"));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        initViews();
        setListeners();
    }

    public final void setListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Level is derived from app.experience by LevelHelper; below 2 nothing is sent and
                // the overlay is never shown.
                if (LevelHelper.getLevel(app.experience) < 2) {
                    Toast.makeText(UserEditActivity.this, "Lv2解锁修改个人资料", Toast.LENGTH_SHORT).show();
                    return;
                }
                loadingLayout.setVisibility(View.VISIBLE);
                if (avatarCropped) { //有新的图片
                    // A new image first needs temporary credentials for the upload.
                    HttpClient.get(UserParamsHelper.appendUserParams(ApiUrls.cosTemporaryKeyUrl),
                            new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(UserEditActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    final String json = response.body().string();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The status text changes before parsing, so it also
                                            // reads this way when the reply turns out to be an
                                            // error.
                                            uploadStatus.setText("上传图片中...");
                                            try {
                                                JSONObject jsonObject = new JSONObject(json);
                                                // Only code 200 counts; the "data" object must
                                                // supply Token, Id, Key, startTime and endTime, and
                                                // a missing one throws into the catch below.
                                                if (jsonObject.getInt("code") == 200) {
                                                    jsonObject = jsonObject.getJSONObject("data");
                                                    String token = jsonObject.getString("Token");
                                                    String tmpSecretId = jsonObject.getString("Id");
                                                    String tmpSecretKey = jsonObject.getString("Key");
                                                    long startTime = jsonObject.getLong("startTime");
                                                    long expiredTime = jsonObject.getLong("endTime");
                                                    // These credentials feed a service for the region in
                                                    // cosRegion over HTTPS, and its TransferManager
                                                    // uploads cropFile under cosBucket at cosPath.
                                                    SessionCredentialProvider
                                                            qCloudCredentialProvider = new SessionCredentialProvider
                                                            (tmpSecretId, tmpSecretKey, token, startTime, expiredTime);
                                                    CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                                                            .setRegion(cosRegion).isHttps(true).builder();
                                                    CosXmlService cosXmlService =
                                                            new CosXmlService(UserEditActivity.this, serviceConfig, qCloudCredentialProvider);
                                                    TransferConfig transferConfig = new TransferConfig.Builder().build();
                                                    TransferManager transferManager = new TransferManager
                                                            (cosXmlService, transferConfig);
                                                    COSXMLUploadTask cosxmlUploadTask = transferManager
                                                            .upload(cosBucket, cosPath, cropFile.toString(), null);
                                                    cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                                                        @Override
                                                        public void onSuccess(CosXmlRequest cosXmlRequest, CosXmlResult cosXmlResult) {
                                                            // Set before sendProfileUpdate so the update carries
                                                            // the new avatar URL.
                                                            avatarUploaded = true;
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(UserEditActivity.this, "上传图片成功", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                            // The profile update waits for the upload to finish
                                                            // so the URL it sends points to an uploaded object.
                                                            sendProfileUpdate();
                                                        }

                                                        @Override
                                                        public void onFail(CosXmlRequest cosXmlRequest, @Nullable CosXmlClientException clientException, @Nullable CosXmlServiceException serviceException) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(UserEditActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                            // On failure the name and password are still saved;
                                                            // avatarUploaded stays false, so imgUrl is sent
                                                            // empty and the old avatar is kept.
                                                            sendProfileUpdate();
                                                        }
                                                    });
                                                } else {
                                                    // A non-200 code ends the save here: the overlay is
                                                    // hidden and no profile update is sent.
                                                    Toast.makeText(UserEditActivity.this, "获取图片上传接口失败", Toast.LENGTH_SHORT).show();
                                                    loadingLayout.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(UserEditActivity.this, "获取图片上传接口失败", Toast.LENGTH_SHORT).show();
                                                loadingLayout.setVisibility(View.GONE);
                                                SpiderMan.show(e);
                                            }
                                        }
                                    });
                                }
                            });
                } else {
                    // Without a new crop, only name and password changes are sent.
                    sendProfileUpdate();
                }
            }
        });
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage permissions must be granted; if either is missing a dialog offers
                // to request all three, and the tap ends without opening the picker.
                if (!checkPermission(UserEditActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        !checkPermission(UserEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserEditActivity.this);
                    builder.setTitle("需要相册权限");
                    builder.setMessage("点击确认开始授权");
                    builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(UserEditActivity.this, permissions, 1);
                        }
                    });
                    builder.create().show();
                    return;
                }
                // Crop output lives in a "CainFun" folder on external storage, created on first
                // use.
                File sdcardDir = new File(Environment.getExternalStorageDirectory(), "CainFun");
                if (!sdcardDir.exists()) {
                    sdcardDir.mkdirs();
                }
                cropFile = new File(sdcardDir, "/cropImage.jpg");
                // Any earlier crop file is deleted and recreated empty so the crop writes into a
                // fresh file; a failure to create it is only reported, and the picker still opens.
                if (cropFile.exists()) {
                    cropFile.delete();
                }
                try {
                    cropFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    SpiderMan.show(e);
                }

                // Set here so the upload key always matches the user whose avatar is being picked.
                cosPath = "Cain/UserImg/" + app.userId + ".jpg";
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 2 leads to the crop step in onActivityResult.
                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Reads the current inputs and sends them with the avatar URL when avatarUploaded is set, else
     * an empty one.
     */
    public final void sendProfileUpdate() {
        final String name = nameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        final Integer uid = app.userId;
        final String avatarUrl = avatarUploaded ? (avatarUrlPrefix + uid + ".jpg") : "";
        // MD5 over uid + name + password + avatarUrl + a fixed suffix; e.g. uid 42, "amy", "pw1",
        // no upload hashes "42amypw1" followed by the suffix, and with an upload the full
        // ".../42.jpg" URL sits before the suffix.
        final String key = Md5Util.md5(uid + name + password + avatarUrl + "api-host.example", false, 32);
        // Name and password are Uri-encoded; the key is the same hash computed above.
        final String url = ApiUrls.userChangeUrl + "?id=" + uid +
                "&name=" + Uri.encode(name) + "&password=" + Uri.encode(password) + "&imgUrl=" + avatarUrl + "&key=" + key;
        HttpClient.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UserEditActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String json = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            Toast.makeText(UserEditActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            // Both toasts show on every parsed reply, success or not.
                            Toast.makeText(UserEditActivity.this, "上传头像将在1小时内生效", Toast.LENGTH_SHORT).show();
                            loadingLayout.setVisibility(View.GONE);
                            // Success is detected only by the exact message text; any other
                            // message leaves the screen open with nothing changed locally.
                            if (jsonObject.getString("msg").equals("修改成功")) {
                                app.userName = name;
                                app.password = password;
                                // An empty avatarUrl leaves the stored avatar as it was.
                                if (!avatarUrl.equals("")) app.avatarUrl = avatarUrl;
                                // Only the password is written through the editor; name and avatar
                                // change in memory only.
                                app.editor.putString("Password", password);
                                app.editor.apply();
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(UserEditActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                            loadingLayout.setVisibility(View.GONE);
                            SpiderMan.show(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only for PERMISSION_GRANTED.
     */
    public final boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final void initViews() {
        avatarImage = findViewById(R.id.editUserAvatar);
        uploadStatus = findViewById(R.id.editUserStatus);
        loadingLayout = findViewById(R.id.whiteLoading);
        nameInput = findViewById(R.id.editUserNameInput);
        passwordInput = findViewById(R.id.editUserPasswordInput);
        infoText = findViewById(R.id.editUserInfoText);
        saveButton = findViewById(R.id.editUserSaveButton);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("返回");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The load is skipped when avatarUrl is the text "null"; the image is loaded as a Bitmap
        // and set by hand on the circular view.
        if (!app.avatarUrl.equals("null")) {
            BitmapTypeRequest<String> imageRequest = Glide.with(this).load(app.avatarUrl).asBitmap();
            imageRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            imageRequest.priority(Priority.HIGH);
            imageRequest.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                    avatarImage.setImageBitmap(resource);
                }
            });
        }
        nameInput.setText(app.userName);
        // The field is filled with the current password, so saving without edits resends it
        // unchanged.
        passwordInput.setText(app.password);
        infoText.setText(app.userInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 2 && resultCode == RESULT_OK) {
                // requireNonNull throws when no Intent came back; the catch below reports it.
                pickedUri = Objects.requireNonNull(data).getData();
                // The crop asks for a 1:1 square scaled to 512×512, written as JPEG to cropUri,
                // i.e. cropFile, and returns as request 3.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(pickedUri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 512);
                intent.putExtra("outputY", 512);
                cropUri = Uri.fromFile(cropFile);
                intent.putExtra("output", cropUri);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                startActivityForResult(intent, 3);
            } else if (requestCode == 2 && resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "获取图片失败", Toast.LENGTH_SHORT).show();
                // Returns so a cancelled pick does not also show the crop-failed toast below.
                return;
            }
            // After launching the crop, request 2 falls through here but matches neither branch,
            // since its result was RESULT_OK.
            if (requestCode == 3 && resultCode == RESULT_OK) {
                // Reads the cropped file back through the content resolver; only after this is the
                // crop treated as usable.
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(cropUri));
                avatarCropped = true;
                avatarImage.setImageBitmap(bitmap);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "裁剪图片失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SpiderMan.show(e);
        }
    }
}
