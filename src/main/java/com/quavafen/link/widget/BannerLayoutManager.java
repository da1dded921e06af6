/*
 * Lays out an endless row or column. offset is the only scroll state: scrollBy moves it, and fill
 * rebuilds every child around getCurrentPosition, mapping unbounded positions to adapter indexes
 * with floorMod. layoutPosition places and scales one child and resets interval from that child's
 * size, so all items are taken to be one size.
 */
package com.quavafen.link.widget;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 说明：无尽布局，位置 p 显示第 p % count 个条目，居中条目按 centerScale 缩放，相邻条目随距离递减。
 * Items are taken to be of one size, itemSpace px apart.
 */
public class BannerLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    private final boolean horizontal;
    /**
     * 1, or -1 when reversed
     */
    private final int direction;
    private float centerScale = 1.0f;
    private float moveSpeed = 1.0f;
    private int itemSpace;
    /**
     * Scroll offset in px: position p is centred at p * interval
     */
    private int offset;
    /**
     * Item size plus itemSpace, from the last layout
     */
    private int interval;

    public BannerLayoutManager(Context context, int orientation, boolean reverse) {
        horizontal = orientation == RecyclerView.HORIZONTAL;
        direction = reverse ? -1 : 1;
    }

    public void setCenterScale(float centerScale) {
        this.centerScale = centerScale;
    }

    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
    }

    /**
     * The unbounded position of the centred item (not modulo the count).
     */
    public int getCurrentPosition() {
        // Example: with interval 320, offset 420 gives 1.31, rounded to 1, and offset 480 gives
        // 1.5, rounded to 2. Before the first layout interval is 0, and the answer is 0.
        return interval == 0 ? 0 : Math.round((float) offset / interval);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontal;
    }

    @Override
    public boolean canScrollVertically() {
        return !horizontal;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler) {
        if (getChildCount() == 0) {
            return 0;
        }
        offset += direction * delta;
        fill(recycler);
        // Always takes the full delta, since there are no ends to stop at. With no children yet it
        // takes none.
        return delta;
    }

    /**
     * Lays out the centred position, then neighbours on each side up to the first outside.
     */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int current = getCurrentPosition();
        if (getItemCount() > 0) {
            // The loop bodies are empty because layoutPosition does the work and ends the walk at
            // the first position wholly outside; that position is still laid out. If interval is
            // 0, each walk stops after one position.
            for (int p = current; layoutPosition(p, recycler); p--) {
            }
            for (int p = current + 1; layoutPosition(p, recycler); p++) {
            }
        }
        // Views not reused in this pass are recycled. The loop runs over a copy because recycling
        // a scrapped view removes it from the scrap list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    /**
     * Lays out item position % count at position; answers whether any of it is in view.
     */
    private boolean layoutPosition(int position, RecyclerView.Recycler recycler) {
        // floorMod keeps negative positions in range: with 5 items, position -1 shows item 4 and
        // position 7 shows item 2.
        View child = recycler.getViewForPosition(Math.floorMod(position, getItemCount()));
        addView(child);
        measureChildWithMargins(child, 0, 0);
        int width = getDecoratedMeasuredWidth(child);
        int height = getDecoratedMeasuredHeight(child);
        int size = horizontal ? width : height;
        interval = size + itemSpace;
        int distance = distanceToCentre(position);
        // Example: space 1000, size 300 and itemSpace 20 give interval 320. At offset 0, position
        // 1 has distance 320 and starts at 350 + 320 = 670.
        int start = (getSpace() - size) / 2 + distance;
        if (horizontal) {
            start += getPaddingLeft();
            layoutDecoratedWithMargins(child, start, getPaddingTop(), start + width, getPaddingTop() + height);
        } else {
            start += getPaddingTop();
            layoutDecoratedWithMargins(child, getPaddingLeft(), start, getPaddingLeft() + width, start + height);
        }
        // Scale falls linearly from centerScale at the centre to 1 one interval away. With
        // centerScale 1.2 and interval 320, distance 160 gives 1.1, and 320 or more gives 1.
        float scale = 1 + (centerScale - 1) * Math.max(0, 1 - Math.abs(distance) / (float) interval);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // With the numbers above, the limit is (1000 + 300) / 2 = 650. Positions -2 to 2, at up to
        // 640 px, are in view, and -3 and 3 are laid out as the first ones outside.
        return interval > 0 && Math.abs(distance) < (getSpace() + size) / 2;
    }

    private int getSpace() {
        return horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * px from the view's centre to the position's centre
     */
    private int distanceToCentre(int position) {
        return direction * (position * interval - offset);
    }

    /**
     * At 25 ms per inch (as LinearSmoothScroller) divided by moveSpeed.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // position is unbounded, like getCurrentPosition's. Scrolling by distance moves offset by
        // direction × distance, which lands it exactly on position × interval because direction²
        // is 1.
        int distance = distanceToCentre(position);
        // Example: 640 px at densityDpi 320 and moveSpeed 1 takes 640 × 25 / 320 = 50 ms;
        // moveSpeed 2 halves that.
        int duration = (int) (Math.abs(distance) * 25f / moveSpeed
                / recyclerView.getResources().getDisplayMetrics().densityDpi);
        recyclerView.smoothScrollBy(horizontal ? distance : 0, horizontal ? 0 : distance, null, duration);
    }

    /**
     * PagerSnapHelper asks with adapter positions: the way from the centred item's to it.
     */
    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Compares against the centred item's adapter index, not its unbounded position. With 5
        // items and current position 7 (index 2), target 4 gives +1 and target 0 gives -1, each
        // times direction.
        int sign = direction * Integer.signum(
                targetPosition - Math.floorMod(getCurrentPosition(), getItemCount()));
        return horizontal ? new PointF(sign, 0) : new PointF(0, sign);
    }

    /**
     * With few items an item shows twice: answers the copy nearest the centre.
     */
    @Override
    public View findViewByPosition(int position) {
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        int centre = (horizontal ? getPaddingLeft() : getPaddingTop()) + getSpace() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((horizontal ? child.getLeft() + child.getRight()
                    : child.getTop() + child.getBottom()) / 2 - centre);
            // getPosition gives the adapter index, so every copy of an item matches here. The
            // method returns null when no attached child has that index.
            if (getPosition(child) == position && distance < nearestDistance) {
                nearest = child;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}
