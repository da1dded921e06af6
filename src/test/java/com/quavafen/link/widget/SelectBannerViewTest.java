/*
 * Robolectric tests of SelectBannerView. The banner is built from an attribute set (1000 ms
 * interval, centre scale 1.5, 7 px item space, move speed 0.25, blue selected and green normal
 * dots), put in an activity and given text items. shown() sums up the state as one string: the
 * text under x=160, the layout manager's position, and a * or . per dot by colour, with ? for any
 * other colour. Tests move the main looper clock and feed MotionEvents to check autoplay, snapping
 * and pausing on touch.
 */
package com.quavafen.link.widget;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavafen.base.base.adapter.MultiTypeAsyncAdapter;
import com.quavafen.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectBannerViewTest {

    private SelectBannerView banner;
    private List<MultiTypeAsyncAdapter.IItem> items;

    /** A banner from XML attributes, 320 px wide, laid out, then given items. */
    private void show(int count, String autoPlaying) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        banner = new SelectBannerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoPlaying, autoPlaying).addAttribute(R.attr.interval, "1000")
                .addAttribute(R.attr.centerScale, "1.5").addAttribute(R.attr.itemSpace, "7")
                .addAttribute(R.attr.moveSpeed, "0.25").addAttribute(R.attr.selectedDotColor, "#ff0000ff")
                .addAttribute(R.attr.normalDotColor, "#ff00ff00").build());
        activity.setContentView(banner);
        idle(0);
        items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String text = "item " + i;
            items.add(new MultiTypeAsyncAdapter.IItem() {
                public int getLayoutId() {
                    return android.R.layout.simple_list_item_1;
                }

                public void bind(View view) {
                    ((TextView) view).setText(text);
                }
            });
        }
        banner.setData(items);
        idle(0);
    }

    /** Runs what is due within ms; a started scroll runs to its end. */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The centred item, its position, the dots shown: * selected colour, . other colour. */
    private String shown() {
        // 160 is half the 320 px width, so this finds the centred item; with no dots shown, the
        // string ends in a space.
        String shown = ((TextView) banner.bannerView.findChildViewUnder(160, 10)).getText() + " @"
                + banner.layoutManager.getCurrentPosition() + " ";
        for (int i = 0; banner.indicatorView.isShown() && i < banner.indicatorView.getChildCount(); i++) {
            LayerDrawable dot = (LayerDrawable) ((ImageView) banner.indicatorView.getChildAt(i)).getDrawable();
            int color = ((GradientDrawable) dot.getDrawable(0)).getColor().getDefaultColor();
            shown += color == 0xff0000ff ? "*" : color == 0xff00ff00 ? "." : "?";
        }
        return shown;
    }

    private void touch(View view, int action, int x, long time) {
        // Down time 0, the given event time, y fixed at 10, so only horizontal motion counts.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 10, 0));
    }

    @Test
    public void setDataShowsItemsAsTheXmlAttributesSayWithOneDotPerItem() {
        show(3, "false");
        idle(3000);
        // Without autoplay, 3000 ms leaves the first item centred.
        assertEquals("item 0 @0 *..", shown());
        View next = banner.bannerView.findChildViewUnder(330, 10);
        assertEquals(1.5f, banner.bannerView.findChildViewUnder(160, 10).getScaleX(), 0);
        // 327 is the 320 px item width plus itemSpace 7; only the centred item is scaled.
        assertEquals("item 1 @327 x1.0", ((TextView) next).getText() + " @" + next.getLeft() + " x" + next.getScaleX());
        show(1, "true");
        idle(3000);
        // With one item no dots are shown and autoplay does not move it.
        assertEquals("item 0 @0 ", shown());
    }

    @Test
    public void autoPlayAdvancesEachIntervalAtMoveSpeedAndLoopsOn() {
        show(3, "true");
        idle(999);
        // At 999 ms the 1000 ms interval has not yet passed.
        assertEquals("item 0 @0 *..", shown());
        long start = SystemClock.uptimeMillis();
        idle(1);
        // 327 px at 25 ms per inch (160 dpi) / moveSpeed 0.25: 200 ms, not 50
        assertTrue(SystemClock.uptimeMillis() - start > 150);
        assertEquals("item 1 @1 .*.", shown());
        idle(2500);
        // Two more intervals pass; position 3 shows item 0 again, as the position keeps counting
        // up and 3 mod 3 is 0.
        assertEquals("item 0 @3 *..", shown());
    }

    @Test
    public void touchAndUserScrollPauseUntilLiftedOrSnappedIdle() {
        show(2, "true");
        touch(banner, ACTION_DOWN, 100, 0);
        idle(3000);
        // While the banner is held, nothing advances; lifting it resumes play.
        touch(banner, ACTION_UP, 100, 0);
        assertTrue(banner.isPlaying());
        // the list dragged back past half an item, let go still
        touch(banner.bannerView, ACTION_DOWN, 100, 0);
        touch(banner.bannerView, ACTION_MOVE, 300, 100);
        idle(3000);
        touch(banner.bannerView, ACTION_UP, 300, 1000);
        idle(0);
        // Dragged 200 px right and held, past half of 327, it snaps back one place to -1, which
        // shows item 1 (-1 mod 2).
        assertEquals("item 1 @-1 .*", shown());
        // flung forward: one item on, not to the copy of item 0 behind
        touch(banner.bannerView, ACTION_DOWN, 200, 2000);
        touch(banner.bannerView, ACTION_MOVE, 100, 2010);
        touch(banner.bannerView, ACTION_UP, 100, 2020);
        idle(0);
        // 100 px left in 10 ms is a fling that moves one place, from -1 to 0.
        assertEquals("item 0 @0 *.", shown());
        idle(1000);
        // Once snapped and idle, play resumes: one interval later it is at position 1.
        assertEquals("item 1 @1 .*", shown());
    }

    @Test
    public void settersStopAndRestartPlayAndHideDots() throws InterruptedException {
        show(3, "true");
        banner.setAutoPlaying(false);
        idle(3000);
        assertEquals("item 0 @0 *..", shown());
        banner.setAutoPlayDuration(300);
        banner.setAutoPlaying(true);
        banner.setShowIndicator(false);
        idle(300);
        // The 300 ms interval now applies, and the hidden indicator leaves the dot part empty.
        assertEquals("item 1 @1 ", shown());
        banner.setData(items);
        // Giving the same list again keeps the position.
        assertEquals("item 1 @1 ", shown());
        banner.setData(new ArrayList<>());
        // the adapter diffs off the main thread
        for (int i = 0; i < 100 && banner.bannerView.getAdapter().getItemCount() > 0; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(0, banner.bannerView.getAdapter().getItemCount());
        // With no items, autoplay stops.
        assertFalse(banner.isPlaying());
    }
}
