/*
 * Pages a list of VideoItems. instantiateItem inflates video_page and fills a VideoHolder with the
 * item's level and the page's player container and controls. It tags the view with that holder and
 * queues the item's URL at VideoProxy under the page position. The page view itself is the key
 * object, so isViewFromObject compares identity.
 */
package com.quavafen.link.video;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quavafen.link.R;

import java.util.List;

import unnamed.VideoProxy;

/**
 * One page per video. Each page view carries its VideoHolder as tag, and its URL is handed to the
 * proxy for preloading.
 */
public class VideoAdapter extends PagerAdapter {

    private final List<VideoItem> videos;

    public VideoAdapter(List<VideoItem> videos) {
        // The list is kept, not copied, so getCount follows later changes made to it.
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VideoItem video = videos.get(position);
        // Inflated without attaching, then added to the container below, as PagerAdapter expects.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.video_page, container, false);
        VideoHolder holder = new VideoHolder();
        holder.level = video.getLevel();
        holder.container = view.findViewById(R.id.video_container);
        holder.controls = view.findViewById(R.id.video_controls);
        view.setTag(holder);
        VideoProxy.getInstance(container.getContext()).addPreloadTask(position, video.getUrl());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public static class VideoHolder {
        public int level;
        /** The player goes in here. */
        public FrameLayout container;
        public VideoControlView controls;
    }
}
