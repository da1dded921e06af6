/*
 * Shows activity_main and builds a VideoPageController for this activity, releasing it in
 * onDestroy before the activity's own teardown.
 */
package com.quavafen.link;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.quavafen.link.video.VideoPageController;

/**
 * The app's start: the vertical video pager.
 */
public class MainActivity extends FragmentActivity {

    VideoPageController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Built after setContentView, so the layout's views already exist when the controller is
        // constructed.
        controller = new VideoPageController(this);
    }

    @Override
    protected void onDestroy() {
        controller.release();
        super.onDestroy();
    }
}
