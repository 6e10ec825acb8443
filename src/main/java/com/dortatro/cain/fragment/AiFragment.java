/*
 * Lets the user pick an image, reads it fully into memory, and POSTs the raw bytes to the scene
 * search URL. On a response, the body text is passed unparsed to AiSearchResultActivity. The
 * picker result comes back through onActivityResult using PICK_IMAGE. The network callback returns
 * through show, which moves to the UI thread and drops the result if the fragment is no longer
 * attached.
 */
package com.dortatro.cain.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatro.cain.R;
import com.dortatro.cain.activity.AiSearchResultActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.api.ApiUrls;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 以图搜番：选择一张截图，交给服务器的场景搜索，结果在 AiSearchResultActivity 中显示
 */
public class AiFragment extends Fragment {

    private static final int PICK_IMAGE = 0x02;
    /**
     * A separate client is needed because the shared HttpClient only sends GET requests. It keeps
     * OkHttp's default timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ai, null);
        statusText = rootView.findViewById(R.id.ai_status);
        Button pickButton = rootView.findViewById(R.id.ai_pick);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker or a result without a URI are ignored.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        byte[] picture;
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
            picture = out.toByteArray();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "读取图片失败", Toast.LENGTH_SHORT).show();
            return;
        }
        statusText.setText("正在识别…");
        Request request = new Request.Builder().url(ApiUrls.sceneSearchUrl)
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), picture)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                show(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is passed on whatever the HTTP status, so an error page would reach the
                // result screen as if it were data.
                show(response.body().string());
            }
        });
    }

    private void show(final String result) {
        final Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and the result is then dropped.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("");
                if (result == null) {
                    Toast.makeText(activity, "识别失败，请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(activity, AiSearchResultActivity.class);
                // The raw response text travels in the "Data" extra, and the result screen must
                // parse it.
                intent.putExtra("Data", result);
                startActivity(intent);
            }
        });
    }
}
