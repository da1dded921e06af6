/*
 * A BaseVideoController built from the activity that overrides only getLayoutId.
 */
package com.quavafen.link.video;

import android.app.Activity;

import xyz.doikki.videoplayer.controller.BaseVideoController;

/**
 * The player's controller. The controls live in the pages (see VideoControlView).
 */
public class VideoplayController extends BaseVideoController {

    public VideoplayController(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        // 0 names no layout resource, so this controller adds no views of its own.
        return 0;
    }
}
