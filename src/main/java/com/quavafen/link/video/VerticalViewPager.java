/*
 * Pages vertically on top of ViewPager. The transformer moves each page into one column, the touch
 * methods feed ViewPager swapped coordinates, and canScroll gates both touch paths.
 */
package com.quavafen.link.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages vertically: pages are laid out horizontally and shifted back into one
 * column, and touch events have their x and y swapped.
 */
public class VerticalViewPager extends ViewPager {

    private boolean canScroll = true;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // For position 1, the next page, this moves it one width left and one height down,
                // so it sits right below the current page.
                page.setTranslationX(-position * page.getWidth());
                page.setTranslationY(position * page.getHeight());
            }
        });
    }

    /** Turns user swipes on and off. */
    public void setIsCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void nextPage() {
        setCurrentItem(getCurrentItem() + 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapping twice restores the event, since (x, y) becomes (y/h·w, x/w·h) and back, so
        // children see the original coordinates.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(swapXY(ev));
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Example on 1080×1920: a touch at (540, 480) becomes (270, 960), so an upward swipe reads
        // as a leftward one and opens the next page.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }
}
