/*
 * Saves images to local storage in two ways. saveImages asks Glide for one bitmap per URL and
 * writes each one through writeBitmap as "<index>.jpg" in a folder. It reports progress through
 * SaveCallback as each load succeeds or fails, and finishes once every index has a result.
 * downloadFile streams one URL into a file on its own thread and reports percentage progress,
 * completion or errors through DownloadCallback.
 */
package app.util;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * 图片下载
 */

public class ImageDownloader {

    /**
     * 保存位图
     */
    public static boolean saveBitmap(String filePath, Bitmap bitmap, int i) {
        // Thin wrapper around writeBitmap; i becomes the file name, so equal indexes overwrite
        // each other.
        return writeBitmap(filePath, bitmap, i);
    }

    /**
     * 写入位图
     */
    public static boolean writeBitmap(String filePath, Bitmap bitmap, int i) {
        File file = new File(filePath);

        // filePath is the folder. If it exists as a plain file it is deleted so mkdirs can make a
        // folder there. A folder that still has files is not removed by File.delete, so earlier
        // images stay.
        if (file.exists()) {
            file.delete();
        }
        file.mkdirs();

        String fileName = i + ".jpg";
        File saveFile = new File(file, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            // Full JPEG quality; any exception while opening or writing makes the method return
            // false instead of throwing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 保存图片
     */
    public static void saveImages(Context context, final List<String> urls, final String filePath, final SaveCallback callback) {
        // Called before any request starts. With an empty list it is the only callback, since no
        // load ever reaches onFinish.
        callback.onStart();

        // Keyed by index, so a repeated callback for the same url does not raise the count. Failed
        // loads and saves still count toward progress.
        final HashMap<Integer, Boolean> results = new HashMap<>();
        for (int i = 0; i < urls.size(); i++) {
            final int index = i;

            // Each URL gets its own asynchronous request; the loop only starts them, and results
            // arrive later in any order.
            BitmapTypeRequest<String> request = Glide.with(context).load(urls.get(i)).asBitmap();
            // SOURCE caches the original downloaded data on disk rather than a resized copy.
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.priority(Priority.HIGH);
            request.into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    boolean result = saveBitmap(filePath, resource, index);
                    results.put(index, result);

                    callback.onProgress(results.size(), urls.size());
                    // onFinish fires when the map holds one entry per index, e.g. the third result
                    // of three. It does not wait for results to arrive in index order.
                    if (results.size() == urls.size()) {
                        callback.onFinish(filePath);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    results.put(index, false);

                    callback.onProgress(results.size(), urls.size());
                    if (results.size() == urls.size()) {
                        callback.onFinish(filePath);
                    }
                }
            });
        }
    }

    /**
     * 保存图片回调接口
     */
    public interface SaveCallback {

        /**
         * 开始下载
         */
        void onStart();

        /**
         * 图片处理中
         */
        void onProgress(int done, int total);

        /**
         * 处理完成
         */
        void onFinish(String dir);
    }

    /**
     * 下载文件
     */
    public static void downloadFile(final String url, final String filePath, final DownloadCallback callback) {
        // Everything below, callbacks included, runs on this new background thread, not on the
        // caller's thread.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                InputStream is = null;
                RandomAccessFile raf = null;

                try {
                    //得到资源的URL地址
                    URL fileUrl = new URL(url);

                    //打开URL连接，下载到本地
                    con = (HttpURLConnection) fileUrl.openConnection();
                    // Asks for the whole resource from the first byte.
                    con.setRequestProperty("Range", "bytes=0-");
                    con.connect();

                    int resCode = con.getResponseCode() / 100;
                    //下载资源到输入流
                    is = con.getInputStream();

                    //下载文件的总长度
                    int totalLength = con.getContentLength();
                    // "rw" creates the file if needed, and setLength(0) drops old content before
                    // writing starts.
                    raf = new RandomAccessFile(filePath, "rw");
                    raf.setLength(0);

                    // Sent only after the connection is open and the file is ready, so a failure
                    // before this point produces onError without onStart.
                    callback.onStart();

                    int completed = 0;
                    // The loop is bounded by the reported content length. When the server sends no
                    // length, getContentLength gives -1, the loop is skipped and onFinish follows
                    // with an empty file.
                    while (completed < totalLength) {
                        // Chunks are at most 0x0800 * 200 = 409600 bytes. A 1000000-byte file is
                        // read as 409600, 409600 and then 180800.
                        int cellLength = totalLength - completed >= 0x0800 * 200 ? 0x0800 * 200 : totalLength - completed;
                        byte[] byt = new byte[cellLength];//声明一个缓冲字节
                        int offset = 0;
                        //将资源读到字节中
                        while (offset < byt.length) {
                            // Bytes are read one at a time until the chunk is full. A stream that
                            // ends early throws EOFException, which the IOException handler
                            // reports through onError.
                            int b = is.read();
                            if (b == -1) {
                                throw new EOFException();
                            }
                            byt[offset] = (byte) b;
                            offset++;
                        }

                        //向RandomAccessFile中写入数据
                        raf.write(byt);
                        //成功写入就累加
                        completed = completed + offset;

                        //将当前下载位置指向当前
                        raf.seek(completed);

                        // Percentage from 0 to 100: after the first chunk of a 1000000-byte file,
                        // 409600 / 1000000 * 10000 / 100 = 40.96.
                        double progress = (double) completed * 1 / totalLength * 10000 / 100;
                        callback.onProgress(progress);
                    }

                    callback.onFinish(filePath);
                } catch (MalformedURLException e) {
                    callback.onError(e);
                } catch (IOException e) {
                    callback.onError(e);
                } finally {
                    // Cleanup runs on success and on failure. A failed close also calls onError,
                    // which can then follow onFinish.
                    try {
                        if (con != null) {
                            con.disconnect();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (raf != null) {
                            raf.close();
                        }
                    } catch (IOException e) {
                        callback.onError(e);
                    }
                }
            }
        }.start();
    }

    /**
     * 下载回调接口
     */
    public interface DownloadCallback {

        /**
         * 开始下载
         */
        void onStart();

        /**
         * 下载中
         */
        void onProgress(double progress);

        /**
         * 下载完成
         */
        void onFinish(String filePath);

        /**
         * 运行异常
         */
        void onError(Exception e);
    }

}
