/*
 * Shows why loading failed, taken from the "Reason" extra. Both the exit button and Back call
 * ActivityStack.finishAll.
 */
package com.dortatro.cain.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortatro.cain.R;
import com.dortatro.cain.activity.BaseActivity;

import app.util.ActivityStack;

/**
 * 加载失败界面：显示原因，离开即退出应用
 */
public class LoadErrorActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_error);
        TextView reasonText = findViewById(R.id.reasonText);
        reasonText.setText(getIntent().getStringExtra("Reason"));
        Button exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityStack.finishAll();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back does not just close this screen.
        ActivityStack.finishAll();
    }
}
