/*
 * Drives a vertical feed of videos that share one VideoView. Items arrive as JSON on the
 * "add_video" bus channel, are kept in videos and shown through VideoAdapter in the pager.
 * playPosition then moves the single player into the attached page whose holder level equals the
 * requested index. Other bus channels pause or resume the current page's controls, advance the
 * pager, or report playback progress as a fraction through MessageBus. The player's state listener
 * and the status channel share pageReady and pendingStatus, so a status that arrives before
 * playback is ready is held and applied later. The pager listener tells the preload proxy to pause
 * while the pager moves and to resume when it settles.
 */
package com.quavafen.link.video;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.quavafen.base.bus.LiveDataBus;
import com.quavafen.link.R;
import com.quavafen.web.WebMessages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.VideoCacheHelper;
import unnamed.MessageBus;
import unnamed.VideoProxy;

import xyz.doikki.videoplayer.player.VideoView;

public class VideoPageController {

    /**
     * Set when the first batch of videos starts playing, so later add_video batches never
     * auto-start again.
     */
    private boolean started = false;
    /**
     * True while the player is in a state above STATE_PREPARED; while false, status requests are
     * stored instead of applied.
     */
    private boolean pageReady = false;
    /**
     * Latest status string received while not ready; a newer one replaces an older one, so only
     * the last is applied.
     */
    private String pendingStatus = null;

    private VideoProxy proxy;

    private Activity activity;

    private ArrayList<VideoItem> videos;

    /**
     * One player instance is reused for every page and moved between page containers.
     */
    private VideoView player;

    private VerticalViewPager pager;

    private VideoAdapter adapter;

    /**
     * Index of the video last started by playPosition; it starts at 0, so selecting page 0 before
     * anything has played is ignored by onPageSelected.
     */
    private int currentIndex;

    private VideoplayController  controller;

    /**
     * The activity must be a LifecycleOwner, as observeBus casts it, and its layout must hold the
     * R.id.vvp pager that initPager looks up.
     */
    public VideoPageController(Activity activity){
        this.activity = activity;
        this.proxy = VideoProxy.getInstance(activity);
        this.videos  = new ArrayList<>();
        observeBus();
        initPlayer();
        initPager();
    }

    private void fillVideos(ArrayList videos) {
        for (int i = 1; i < 2; i++) {
            String videoUrl = "https://mp4.media.example/mp4/mp4_question_" + i + ".mp4";
            String coverUrl = videoUrl + "?vframe/jpg/offset/0/480/800";
            VideoItem video = new VideoItem();
            video.setPlayUrl(coverUrl);
            video.setUrl(videoUrl);
            videos.add(video);
        }
    }

    private void initPlayer(){
        player = new VideoView(activity);
        // Looping keeps the current video repeating until playPosition switches to another one.
        player.setLooping(true);
        player.setScreenScaleType(VideoView.SCREEN_SCALE_CENTER_CROP);
        controller = new VideoplayController(activity);
        player.setVideoController(controller);
        player.addOnStateChangeListener(new VideoView.OnStateChangeListener() {
            @Override
            public void onPlayerStateChanged(int playerState) {

            }

            @Override
            public void onPlayStateChanged(int playState) {

               // States above STATE_PREPARED mark the player ready. Any lower state clears
               // readiness, so later status messages are held in pendingStatus instead of being
               // applied.
               if(playState > VideoView.STATE_PREPARED) {
                   pageReady = true;
                   // apply a status that arrived before the player was ready
                   if(pendingStatus != null)
                   {
                       // pendingStatus is cleared before the status is applied, so a held status
                       // is applied at most once.
                       String data = pendingStatus;
                       pendingStatus = null;
                       applyPlayStatus(data);
                   }
               }else{
                   pageReady = false;
               }

            }
        });
    }

    private void initPager(){
        pager = activity.findViewById(R.id.vvp);
        pager.setIsCanScroll(false);
        // Keeps up to four pages on each side attached, so playPosition and applyPlayStatus, which
        // search only attached children, can find nearby pages.
        pager.setOffscreenPageLimit(4);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new VideoAdapter(videos);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Page that was current when the last drag started, set in onPageScrollStateChanged.
            private int lastPosition;

            // Direction of the latest scroll, passed to the preload proxy.
            private boolean backward;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (position == lastPosition) {
                    return;
                }

                // onPageScrolled reports the upper visible page, so a forward drag from page 2
                // keeps reporting 2 and returns early until page 3 fills the screen, while a
                // backward drag reports 1 at once and sets backward.
                backward = position < lastPosition;

            }

            @Override
            public void onPageSelected(final int position) {

                if (position == currentIndex) {
                    return;
                }
                // The 500 ms delay lets the page settle before the player is moved into it.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playPosition(position);

                    }
                }, 500);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The page current at the start of a drag is the reference for the direction check
                // in onPageScrolled.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    lastPosition = pager.getCurrentItem();
                }

                // Preloading runs only while the pager is idle; dragging and settling pause it
                // around currentIndex.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    proxy.resumePreload(currentIndex, backward);
                } else {
                    proxy.pausePreload(currentIndex, backward);
                }
            }
        });
    }

    private void observeBus() {

        // The payload is a JSON array string of objects with level and videoUrl; addVideo skips
        // any level already present.
        LiveDataBus.get().with("add_video").observe((LifecycleOwner) activity, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {

                int sourceSize = videos.size();

                // If parsing fails partway, items added before the failure stay in videos but
                // notifyDataSetChanged is skipped; the start check below still runs.
                try {
                    JSONArray array = new JSONArray((String) o);
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = (JSONObject) array.get(i);
                        int level = obj.optInt("level");
                        String videoUrl = obj.optString("videoUrl");
                        addVideo(level, videoUrl);
                    }
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    // malformed payload is ignored
                }

                // Starts playback only for the batch that turns an empty list non-empty.
                // playPosition(0) does nothing if no attached child has holder level 0 yet, though
                // started is still set.
                if(sourceSize == 0 && videos.size() > 0 && !started) {
                    playPosition(0);
                    started = true;
                }
            }
        });

        LiveDataBus.get().with("switch_video_status").observe((LifecycleOwner) activity, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {

                if(!pageReady)
                {
                    //record last setting
                    pendingStatus = o.toString();
                }else{
                    // A direct apply also discards any held status, so it cannot be replayed
                    // later.
                    pendingStatus = null;
                    applyPlayStatus(o.toString());
                }
            }
        });

        LiveDataBus.get().with("next_video").observe((LifecycleOwner) activity, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {
                pager.nextPage();

                // Moving on clears readiness, so status messages are held until the newly played
                // video reports a state above STATE_PREPARED.
                pageReady = false;
            }
        });


        // The payload is ignored; the message only triggers a progress report.
        LiveDataBus.get().with("current_video_percent").observe((LifecycleOwner) activity, new Observer<Object>() {
            @Override
            public void onChanged(@Nullable Object o) {

                if(player!=null){
                    long current = player.getCurrentPosition();
                    long total = player.getDuration();
                    // A zero duration is skipped, since dividing by it would give Infinity or NaN.
                    // For example, 15000 of 60000 posts 0.25.
                    if(total > 0){
                        postPercent(current*1.0f/total);
                    }
                }

            }
        });
    }

    private void applyPlayStatus(String status) {
        // Only the child of the playing page is updated, and its tag must be a VideoHolder. Its
        // controls are attached to the player, as playPosition added them.
        View child = null;
        // The loop has no break, so if several attached children match, the last one is used.
        for(int i = 0; i < pager.getChildCount(); i++){
            if(((VideoAdapter.VideoHolder)pager.getChildAt(i).getTag()).level == currentIndex){
                child = pager.getChildAt(i);
            }
        }
        if(child != null)
        {
            VideoAdapter.VideoHolder holder = (VideoAdapter.VideoHolder)child.getTag();
            // Boolean.parseBoolean gives true only for "true" in any case. Every other text pauses.
            boolean isPlaying = Boolean.parseBoolean(status);
            holder.controls.setPlayStatus(isPlaying);
        }
    }

    private void postPercent(float p) {

        // The float is boxed into obj, and the same id serves as both the message what and the bus
        // key.
        Message msg = new Message();
        msg.what = WebMessages.idOf("CurrentVideoPercent");
        msg.obj = p;
        MessageBus.getInstance().post(msg.what, msg);
    }

    public void scrollToFirst() {
        // playPosition is posted to the pager's message queue, so it runs after setCurrentItem has
        // returned rather than inside it.
        pager.setCurrentItem(0);
        pager.post(new Runnable() {
            @Override
            public void run() {
                playPosition(0);
            }
        });
    }

    /**
     * Only attached pages are searched, matching holder level against the index; if none matches,
     * the player stays where it is and currentIndex is unchanged.
     */
    public void playPosition(int position) {
        int count = pager.getChildCount();
        for(int i = 0; i < count; i++){
            View v = pager.getChildAt(i);
            VideoAdapter.VideoHolder holder = (VideoAdapter.VideoHolder)v.getTag();
            if(holder.level == position){

                // A view can have only one parent, so the player leaves the previous page's
                // container before addView, which would otherwise throw IllegalStateException.
                detachFromParent(player);

                // Release stops the previous video before the new URL is set.
                player.release();

                VideoItem video = videos.get(position);
                // The player gets the proxy's URL for the source, not the source URL itself.
                String url = proxy.getPlayUrl(video.getUrl());
                player.setUrl(url);
                controller.addControlComponent(holder.controls, true);

                // Index 0 places the player below the container's other children, so they draw
                // over it.
                holder.container.addView(player, 0);
                player.start();
                this.currentIndex = position;

                break;
            }
        }
    }


    /**
     * Duplicates are decided by level alone: a later item with an existing level is dropped even
     * if its URL differs, so the first one wins. playPosition plays getUrl, not the suffixed value
     * stored with setPlayUrl.
     */
    public void addVideo(int level, String url) {
        VideoItem video = new VideoItem();
        video.setLevel(level);
        video.setUrl(url);
        video.setPlayUrl(url + "?vframe/jpg/offset/0/480/800");
        boolean exist = false;
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getLevel() == level) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            videos.add(video);
        }
    }

    /**
     * Only FrameLayout parents are handled; a view in any other parent, or a null view, is left as
     * is.
     */
    public static void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout)parent).removeView(view);
        }
    }

    /**
     * Releases the shared player, then the preload proxy, then clears VideoCacheHelper's cache for
     * this context.
     */
    public void release() {
        player.release();
        proxy.release();
        VideoCacheHelper.clearCache(activity);
    }
}
