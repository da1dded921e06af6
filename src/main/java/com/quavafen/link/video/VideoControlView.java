/*
 * Joins one page to the player. The controller calls attach with its ControlWrapper, after which
 * setPlayStatus starts or pauses the shared player.
 */
package com.quavafen.link.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;

/**
 * A page's controls. Once added to the controller it acts on the shared player.
 */
public class VideoControlView extends View implements IControlComponent {

    private ControlWrapper wrapper;

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plays or pauses the player. */
    public void setPlayStatus(boolean play) {
        if (play) {
            // wrapper is set only by attach, so this must not be called before the view has been
            // added to the controller.
            wrapper.start();
        } else {
            wrapper.pause();
        }
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
        wrapper = controlWrapper;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * These player callbacks are left empty, so this view only sends commands and never reflects
     * the player's state.
     */
    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }
}
