/*
 * Shows one image full screen from the URL in the "ImageUrl" intent extra and lets the user save
 * it to external storage. loadImage binds the views and starts a Glide bitmap load that fills the
 * PhotoView and only then enables the save button; setListeners wires close-on-tap for the image
 * and the back button, plus the save flow. Saving checks the read and write storage permissions,
 * loads the bitmap again through Glide, writes it with saveBitmap, reports the path in a dialog
 * and registers the file with MediaStore and a media-scanner broadcast. Without the permissions, a
 * dialog offers to request them.
 */
package com.dortatro.cain.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.senab.photoview.PhotoView;
import com.dortatro.cain.R;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BigPictureActivity extends BaseActivity {

    public PhotoView photoView;
    public ImageView backButton;
    public TextView saveButton;
    /**
     * Set by loadImage from the intent extra and read again by the save flow to reload the same
     * image.
     */
    public String imageUrl = null;

    /**
     * Requested together, with request code 1, when the user confirms the permission dialog.
     */
    public final String[] permissions = {"android.permission.MOUNT_UNMOUNT_FILESYSTEMS","android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_picture);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // When the extra is missing, loadImage finishes without binding any views, so photoView
        // stays null and the guard skips wiring listeners to null views.
        loadImage();
        if (photoView != null) setListeners();
    }

    public final void setListeners(){
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permissions must be granted; if either is missing, the user gets the
                // permission dialog instead.
                if (checkPermission(BigPictureActivity.this,"android.permission.WRITE_EXTERNAL_STORAGE")
                    && checkPermission(BigPictureActivity.this,"android.permission.READ_EXTERNAL_STORAGE") )
                {
                    BitmapTypeRequest<String> requestBuilder = Glide.with(BigPictureActivity.this).load(imageUrl).asBitmap();
                    requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    requestBuilder.priority(Priority.HIGH);
                    requestBuilder.into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {

                            // Target folder under the root of external storage; saveBitmap creates
                            // it if absent.
                            File appDir = new File(Environment.getExternalStorageDirectory(), "/CainFun/下载图片");

                            String path = saveBitmap(appDir.toString(),resource);
                            // A null path means saveBitmap caught an exception while writing, so
                            // nothing is reported as saved.
                            if (path == null) {
                                Toast.makeText(BigPictureActivity.this,"图片保存失败",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            final AlertDialog.Builder builder = new AlertDialog.Builder(BigPictureActivity.this);
                            builder.setTitle("图片保存成功");
                            builder.setMessage("本地路径："+path);
                            builder.setNegativeButton("确定",null);
                            builder.create().show();

                            try {
                                // Any FileNotFoundException here is only logged; the success
                                // dialog has already been shown by then.
                                MediaStore.Images.Media.insertImage(getContentResolver(),path,System.currentTimeMillis()+".jpg",null);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse(path)));
                        }
                    });
                }else{
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BigPictureActivity.this);
                    builder.setTitle("需要外部储存权限");
                    builder.setMessage("点击确认开始授权");
                    builder.setNegativeButton("取消",null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(BigPictureActivity.this, permissions, 1);
                        }
                    });
                    builder.create().show();
                    }
            }
        });
    }

    public final void loadImage(){
        imageUrl = getIntent().getStringExtra("ImageUrl");

        if(imageUrl == null){
            Toast.makeText(this,"非法请求！",Toast.LENGTH_SHORT).show();
            finish();
        }else{
            photoView = findViewById(R.id.big_picture_photoview);
            backButton = findViewById(R.id.big_picture_back_button);
            saveButton = findViewById(R.id.big_picture_save_button);

            // Stays disabled until the first bitmap load succeeds, so saving cannot start before
            // the image has been shown.
            saveButton.setEnabled(false);
            BitmapTypeRequest<String> requestBuilder = Glide.with(this).load(imageUrl).asBitmap();
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestBuilder.priority(Priority.HIGH);
            requestBuilder.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                    photoView.setImageBitmap(resource);
                    saveButton.setEnabled(true);
                }
            });
        }
    }

    public final String saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        // If the folders cannot be created, the FileOutputStream below throws, and the method
        // returns null.
        if (!file.exists()) {
            file.mkdirs();
        }
        // The name is the current time in milliseconds, so each save gets a new file.
        String fileName = System.currentTimeMillis() + ".jpg";
        File f = new File(file, "/" + fileName);
        try {
            FileOutputStream out = new FileOutputStream(f);
            // Always written as JPEG at quality 100, whatever the format of the source image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Returns the saved file's path, which the caller shows to the user and passes on to
        // MediaStore and the scan broadcast.
        return f.toString();
    }

    /**
     * True only when the permission's state is PERMISSION_GRANTED.
     */
    public final boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED;
    }
}
