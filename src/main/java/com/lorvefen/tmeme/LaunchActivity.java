/*
 * The launcher. It shows activity_launch with its loading image and text, runs the hot-update check
 * of VersionManager, shows each progress text on the UI thread and, once the check has finished,
 * opens MainActivity with its own extras (a notification's or the widget's payload) and finishes.
 * launchContext is the context VersionManager shows its force-update alert on.
 */
package com.lorvefen.tmeme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lorvefen.tmeme.databinding.ActivityLaunchBinding;
import com.lorvefen.tmeme.mycommon.MemeLog;
import com.lorvefen.tmeme.utils.VersionManager;

public class LaunchActivity extends AppCompatActivity {

    public static Context launchContext;

    private ActivityLaunchBinding binding;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchContext = this;
        binding = ActivityLaunchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 加载动画
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        binding.launchLoadingImageView.startAnimation(rotate);

        VersionManager.setVersionCheckFunc(new VersionManager.OnVersionControlCallbackListener() {
            @Override
            public void onVersionControlDownloading(final String desc) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.launchLoadingtextView.setText(desc);
                    }
                });
            }

            @Override
            public void onVersionControlFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MemeLog.d("version check finished: " + VersionManager.JSVersion);
                        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }
}
