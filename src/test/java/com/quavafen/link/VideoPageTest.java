/*
 * Robolectric tests of MainActivity's video pager, driven by posting to LiveDataBus keys as the
 * web side would: add_video, next_video, switch_video_status and current_video_percent.
 * ShadowMediaPlayer's info provider records the last DataSource opened and gives every video 10 s.
 * assertPlaying can then check both the VideoView state and which URL was played. Time moves with
 * the main looper's idleFor. A page's player is found through the holder tag on each pager child.
 * A local HttpServer serves bytes for the preload test, which also reads VideoProxy's cache.
 */
package com.quavafen.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.viewpager.widget.ViewPager;

import com.quavafen.base.bus.LiveDataBus;
import com.quavafen.link.video.VideoAdapter;
import com.quavafen.web.WebMessages;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.MessageBus;
import unnamed.VideoProxy;
import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {

    /**
     * Pages get URL plus their index, such as ".../v0"; only the shadow player receives these.
     */
    private static final String URL = "http://127.0.0.1:9/v";

    private DataSource playing;
    private ActivityController<MainActivity> start;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            playing = ds;
            // 10000 ms duration and no preparation delay, so a prepared video can play at once.
            return new ShadowMediaPlayer.MediaInfo(10_000, 0);
        });
        // the bus outlives a test: drop the last test's sticky messages
        Field bus = LiveDataBus.class.getDeclaredField("bus");
        bus.setAccessible(true);
        ((Map<?, ?>) bus.get(LiveDataBus.get())).clear();
        start = Robolectric.buildActivity(MainActivity.class).setup();
        pager = start.get().findViewById(R.id.vvp);
    }

    @After
    public void tearDown() {
        // Skips the tests that already destroyed the activity themselves.
        if (!start.get().isDestroyed()) {
            start.pause().stop().destroy();
        }
    }

    @Test
    public void start() {
        assertEquals(0, pager.getAdapter().getCount());
    }

    @Test
    public void addVideoPlaysTheFirst() {
        addVideos(URL, 2);
        // An item with an existing level and a truncated JSON array add no page; the count stays
        // 2.
        post("add_video", "[{\"level\":1,\"videoUrl\":\"" + URL + "9\"}]");
        post("add_video", "[{\"level\":2,");
        assertEquals(2, pager.getAdapter().getCount());
        assertPlaying(0, URL + 0);
    }

    @Test
    public void switchStatusWaitsForTheReadyPlayer() {
        addVideos(URL, 2);
        post("switch_video_status", "false");
        // Lets the player get ready; the pause posted before that takes effect then.
        idle(0);
        assertEquals(VideoView.STATE_PAUSED, playerOn(0).getCurrentPlayState());
        post("switch_video_status", "true");
        assertEquals(VideoView.STATE_PLAYING, playerOn(0).getCurrentPlayState());
    }

    @Test
    public void nextVideo() {
        addVideos(URL, 2);
        post("next_video", "");
        assertEquals(1, pager.getCurrentItem());
        // Gives the page scroll time to finish and the next player time to start.
        idle(600);
        assertPlaying(1, URL + 1);
    }

    @Test
    public void percentGoesToMessageBus() {
        List<Object> got = new ArrayList<>();
        MessageBus.getInstance().register(WebMessages.idOf("CurrentVideoPercent"), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.obj);
            }
        });
        post("current_video_percent", "");
        addVideos(URL, 2);
        // 2500 ms into a 10000 ms video gives 0.25; the post made before any video existed sent
        // nothing, hence one message.
        idle(2500);
        post("current_video_percent", "");
        idle(0);
        assertEquals(1, got.size());
        assertEquals(0.25f, (Float) got.get(0), 0.01f);
    }

    @Test
    public void preloadsWhileIdleUntilDestroyed() throws Exception {
        byte[] bytes = "video bytes".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v";
            String url = base + 2;
            addVideos(base, 3);
            VideoProxy proxy = VideoProxy.getInstance(start.get());
            post("next_video", "");
            // Robolectric draws no frames: run the pager's scroll to its end so that it goes idle
            idle(300);
            // After idle(300) the scroller's time has run out; computeScroll ends the scroll, and
            // the idle pager starts the preload from page 1, which covers page 2.
            pager.computeScroll();
            pager.computeScroll();
            idle(0);
            // The download runs on its own thread, so this polls up to 100 × 50 ms for getPlayUrl
            // to switch from the URL to a file URI.
            for (int i = 0; i < 100 && proxy.getPlayUrl(url).equals(url); i++) {
                Thread.sleep(50);
            }
            assertArrayEquals(bytes, Files.readAllBytes(Paths.get(URI.create(proxy.getPlayUrl(url)))));
            idle(600);
            post("next_video", "");
            idle(600);
            // Page 2 is played from the cached file, not from the server.
            assertPlaying(2, proxy.getPlayUrl(url));
            start.pause().stop().destroy();
            // After destroy the cache is gone, so the plain URL comes back.
            assertEquals(url, VideoProxy.getInstance(start.get()).getPlayUrl(url));
            assertEquals(VideoView.STATE_IDLE, playerOn(2).getCurrentPlayState());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void scrollToFirst() {
        addVideos(URL, 10);
        for (int i = 0; i < 9; i++) {
            post("next_video", "");
            idle(600);
        }
        // From page 9 straight back to page 0.
        start.get().controller.scrollToFirst();
        // page 0 is new and not yet played: the status goes to the page that plays
        post("switch_video_status", "false");
        idle(0);
        assertEquals(0, pager.getCurrentItem());
        assertPlaying(0, URL + 0);
    }

    private static void addVideos(String base, int count) {
        String json = "";
        for (int i = 0; i < count; i++) {
            // For count 2 this builds
            // [{"level":0,"videoUrl":"base0"},{"level":1,"videoUrl":"base1"}]; substring(1) drops
            // the leading comma, so count 0 would throw.
            json += ",{\"level\":" + i + ",\"videoUrl\":\"" + base + i + "\"}";
        }
        post("add_video", "[" + json.substring(1) + "]");
    }

    private void assertPlaying(int page, String url) {
        idle(0);
        assertEquals(VideoView.STATE_PLAYING, playerOn(page).getCurrentPlayState());
        // The last source the shadow player opened.
        assertEquals(DataSource.toDataSource(url), playing);
    }

    private VideoView playerOn(int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            VideoAdapter.VideoHolder holder = (VideoAdapter.VideoHolder) pager.getChildAt(i).getTag();
            // A page whose container is empty has no player, so the result is null when no page
            // qualifies.
            if (holder.level == page && holder.container.getChildCount() > 0) {
                return (VideoView) holder.container.getChildAt(0);
            }
        }
        return null;
    }

    private static void post(String key, Object value) {
        LiveDataBus.get().with(key).setValue(value);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
