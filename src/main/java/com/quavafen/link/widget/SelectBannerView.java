/*
 * Shows a horizontally scrolling banner with a row of dot indicators overlaid at its bottom.
 * setData feeds items to a MultiTypeAsyncAdapter on a RecyclerView laid out by
 * BannerLayoutManager, and PagerSnapHelper settles each scroll on a single item. Auto play is a
 * self-repeating Handler message: each one advances currentIndex and smooth-scrolls. setPlaying
 * queues or removes that message depending on autoPlaying, dataReady, touches and scroll state.
 * The scroll listener copies the layout manager's current position into currentIndex and refreshes
 * the dots, which IndicatorAdapter draws from itemCount and a selected position.
 */
package com.quavafen.link.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavafen.base.base.adapter.MultiTypeAsyncAdapter;
import com.quavafen.link.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;

/**
 * 说明：横向滑动布局，选中条目居中放大，相邻条目缩小
 */
public class SelectBannerView extends FrameLayout {

    /**
     * Delay in milliseconds between auto steps, 2500 unless the attribute sets it.
     */
    private int autoPlayDuration;
    /**
     * Whether auto play is allowed at all; setPlaying refuses to start while it is false.
     */
    private boolean autoPlaying;

    /**
     * 是否正在播放
     */
    private boolean playing;

    /**
     * 自动滑动消息ID
     */
    private int autoPlayMessage = 1000;

    /**
     * 条目集合
     */
    private List<MultiTypeAsyncAdapter.IItem> items = new ArrayList<>();

    /**
     * 条目总数
     */
    protected int itemCount = 0;
    /**
     * 当前条目位置
     */
    protected int currentIndex;
    /**
     * 自动播放handler
     */
    protected Handler autoPlayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Acts only when the previous scroll has landed where expected; otherwise the message
            // is dropped and no next one is queued here. Example: at index 4 with position 4, the
            // index becomes 5, the banner scrolls to 5, and the next step is queued
            // autoPlayDuration later.
            if (msg.what == autoPlayMessage && currentIndex == layoutManager.getCurrentPosition()) {
                currentIndex++;
                bannerView.smoothScrollToPosition(currentIndex);
                autoPlayHandler.sendEmptyMessageDelayed(autoPlayMessage, autoPlayDuration);

                // 更新指示器
                updateIndicator();
            }

            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });
    /**
     * The handler and the scroll listener both read the current item from this manager's
     * getCurrentPosition.
     */
    public BannerLayoutManager layoutManager;
    /**
     * 滑动视图控件
     */
    protected RecyclerView bannerView;
    /**
     * 适配器
     */
    protected MultiTypeAsyncAdapter bannerAdapter;
    /**
     * 指示器控件
     */
    protected RecyclerView indicatorView;
    /**
     * 指示器适配器
     */
    protected IndicatorAdapter indicatorAdapter;
    /**
     * 指示器是否显示
     */
    private boolean showIndicator;
    /**
     * 未选中指示器图案
     */
    protected Drawable normalDrawable;
    /**
     * 选中指示器图案
     */
    protected Drawable selectedDrawable;
    /**
     * 居中条目缩放比例
     */
    private float centerScale;
    /**
     * 滑动速率
     */
    private float moveSpeed;
    /**
     * 指示器之间间隔
     */
    protected int indicatorMargin;
    /**
     * False while setData replaces items and before any data arrives, so setPlaying cannot start
     * auto play then.
     */
    private boolean dataReady;
    /**
     * Item spacing read as an int attribute and handed to the layout manager.
     */
    private int itemSpace;

    public SelectBannerView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * All child views and adapters are built during construction, so every setter below can use
     * bannerView, indicatorView and their adapters.
     */
    public SelectBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // 解析属性
        initFromAttributes(context, attrs);
    }

    protected void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.selectBannerView);
        // When an attribute is absent the defaults apply: auto play on, 2500 ms, scale 1.0, speed
        // 1.0, no item space, indicator shown.
        int selectedColor = ta.getColor(R.styleable.selectBannerView_selectedDotColor, Color.RED);
        int normalColor = ta.getColor(R.styleable.selectBannerView_normalDotColor, Color.WHITE);
        showIndicator = ta.getBoolean(R.styleable.selectBannerView_showIndicator, true);
        autoPlayDuration = ta.getInt(R.styleable.selectBannerView_interval, 2500);
        autoPlaying = ta.getBoolean(R.styleable.selectBannerView_autoPlaying, true);
        centerScale = ta.getFloat(R.styleable.selectBannerView_centerScale, 1.0f);
        moveSpeed = ta.getFloat(R.styleable.selectBannerView_moveSpeed, 1.0f);
        itemSpace = ta.getInt(R.styleable.selectBannerView_itemSpace, 0);

        // The TypedArray is recycled once all values are read and must not be used after this.
        ta.recycle();
        // A dot is built only when none is set yet. Each one is a 5 dp oval whose radius is half
        // the size in whole pixels: 15 px at density 3 gives 7.
        if (selectedDrawable == null) {
            GradientDrawable selectedShape = new GradientDrawable();
            selectedShape.setShape(GradientDrawable.OVAL);
            selectedShape.setColor(selectedColor);
            selectedShape.setSize(dpToPx(5), dpToPx(5));
            selectedShape.setCornerRadius(dpToPx(5) / 2);
            selectedDrawable = new LayerDrawable(new Drawable[]{selectedShape});
        }

        if (normalDrawable == null) {
            GradientDrawable normalShape = new GradientDrawable();
            normalShape.setShape(GradientDrawable.OVAL);
            normalShape.setColor(normalColor);
            normalShape.setSize(dpToPx(5), dpToPx(5));
            normalShape.setCornerRadius(dpToPx(5) / 2);
            normalDrawable = new LayerDrawable(new Drawable[]{normalShape});
        }

        // 指示器之间间隔
        indicatorMargin = dpToPx(3);
        // 指示器距底部距离
        final int indicatorBottomMargin = dpToPx(6);

        // 滑动视图控件
        bannerView = new RecyclerView(context);
        bannerView.setOverScrollMode(OVER_SCROLL_ALWAYS);
        // PagerSnapHelper makes drags and flings settle on a single item.
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(bannerView);
        layoutManager = new BannerLayoutManager(context, RecyclerView.HORIZONTAL, false);
        layoutManager.setCenterScale(centerScale);
        layoutManager.setMoveSpeed(moveSpeed);
        layoutManager.setItemSpace(itemSpace);

        bannerView.setLayoutManager(layoutManager);
        bannerView.setNestedScrollingEnabled(false);

        bannerView.setItemViewCacheSize(1);
        bannerView.setFocusableInTouchMode(true);
        // Without an item animator, item updates redraw without change animations.
        bannerView.setItemAnimator(null);
        bannerView.requestFocus();
        // Items are matched by equals, and their contents always count as changed, so every
        // matched item is rebound when data is set.
        bannerAdapter = new MultiTypeAsyncAdapter(new DiffUtil.ItemCallback<MultiTypeAsyncAdapter.IItem>() {
            @Override
            public boolean areItemsTheSame(
                @NonNull MultiTypeAsyncAdapter.IItem oldItem,
                @NonNull MultiTypeAsyncAdapter.IItem newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areContentsTheSame(
                @NonNull MultiTypeAsyncAdapter.IItem oldItem,
                @NonNull MultiTypeAsyncAdapter.IItem newItem) {
                return false;
            }
        });



        bannerView.setAdapter(bannerAdapter);
        bannerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Any horizontal movement with more than one item pauses auto play, including the
                // handler's own smooth scroll. That removes the message the handler just queued,
                // and the idle state below queues a fresh one, so each interval runs from the end
                // of a scroll.
                if (dx==0) return;
                if (itemCount <= 1) return;
                setPlaying(false);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Each state change, whether drag, settle or idle, resyncs currentIndex with the
                // layout manager, so the handler's position check holds after a manual swipe.
                if (itemCount <= 1) return;
                int curPosition = layoutManager.getCurrentPosition();
                Logger.log("banner", "onScrollStateChanged");
                if (currentIndex != curPosition) {
                    currentIndex = curPosition;
                }

                // Auto play resumes only when scrolling stops, and setPlaying still needs
                // autoPlaying and dataReady.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setPlaying(true);
                }

                // 更新指示器
                updateIndicator();
            }
        });


        // Full width, with the height taken from the items.
        FrameLayout.LayoutParams bannerViewLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(bannerView, bannerViewLayoutParams);

        // 指示器
        indicatorView = new RecyclerView(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);
        indicatorView.setLayoutManager(linearLayoutManager);
        indicatorAdapter = new IndicatorAdapter();
        indicatorView.setAdapter(indicatorAdapter);
        FrameLayout.LayoutParams indicatorLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Added after the banner, so the dots are drawn over it, centred at the bottom edge.
        indicatorLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorLayoutParams.setMargins(0, 0, 0, indicatorBottomMargin);
        addView(indicatorView, indicatorLayoutParams);
    }

    /**
     * Turning auto play off removes any pending step at once; turning it on starts only when data
     * is ready.
     */
    public void setAutoPlaying(boolean autoPlaying) {
        this.autoPlaying = autoPlaying;
        setPlaying(this.autoPlaying);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Shows the dots even with a single item; the next setData sets visibility again from the item
     * count.
     */
    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
        indicatorView.setVisibility(this.showIndicator ? VISIBLE : GONE);
    }

    /**
     * Passes the value on to the layout manager, which performs the scrolling.
     */
    public void setMoveSpeed(float moveSpeed) {
        this.moveSpeed = moveSpeed;
        layoutManager.setMoveSpeed(moveSpeed);
    }

    /**
     * Only messages queued afterwards use the new delay; a pending step keeps the old one.
     */
    public void setAutoPlayDuration(int autoPlayDuration) {
        this.autoPlayDuration = autoPlayDuration;
    }

    /**
     * Starting needs autoPlaying and dataReady. Messages are queued or removed only when playing
     * actually changes, so repeated calls never stack duplicate messages.
     */
    protected synchronized void setPlaying(boolean play) {
        if (play && (!autoPlaying || !dataReady)) {
            return;
        }

        if (!playing && play) {
            // 滚动
            autoPlayHandler.sendEmptyMessageDelayed(autoPlayMessage, autoPlayDuration);
            playing = true;
        }

        if (playing && !play) {
            // 暂停
            autoPlayHandler.removeMessages(autoPlayMessage);

            playing = false;
        }
    }

    /**
     * currentIndex is not reset, so the dots and auto play continue from the old index, taken
     * modulo the new count. Example: 3 items with autoPlaying on show the dots and queue the first
     * step after autoPlayDuration; 1 item hides them and stops auto play.
     */
    public void setData(@NonNull List<MultiTypeAsyncAdapter.IItem> bannerItemList) {
        dataReady = false;
        // Returns with dataReady still false, which blocks auto play until a later non-null list
        // arrives.
        if (bannerItemList == null) return;

        if (items.size() > 0) {
            items.clear();
        }

        if (bannerItemList.size() > 0) {
            items.addAll(bannerItemList);
        }
        // The same items list is refilled and passed to the adapter each time.
        bannerAdapter.setData(items);


        if (bannerItemList != null) {
            itemCount = bannerItemList.size();
        }
        indicatorAdapter.notifyDataSetChanged();


        // The indicator is shown only for more than one item, and only when showIndicator is set.
        if (showIndicator && bannerItemList != null && bannerItemList.size() > 1) {
            // 多于一条时显示指示器
            this.indicatorView.setVisibility(VISIBLE);
        }  else {
            this.indicatorView.setVisibility(GONE);
        }
        dataReady = true;
        // With zero or one item this calls setPlaying(false), which removes any pending step; if
        // auto play is already running, setPlaying(true) queues nothing new.
        setPlaying(itemCount > 1);
    }

    /**
     * dispatchTouchEvent sees events before the children do, so the pause works even when an item
     * handles the touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Moves are ignored, and a cancel is treated like an up, so an interrupted gesture still
        // resumes auto play.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 按下停止滑动
                if (itemCount > 1) {
                    setPlaying(false);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 抬起继续滑动
                if (itemCount > 1) {
                    setPlaying(true);
                }

                break;
        }
        
        // Events are always passed on, so children and scrolling still receive them.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 指示器适配器
     */
    protected class IndicatorAdapter extends RecyclerView.Adapter {
        /**
         * Index of the highlighted dot, already reduced to the range 0 to itemCount - 1 by
         * updateIndicator.
         */
        int currentPosition = 0;

        public void setPosition(int position) {
            currentPosition = position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each dot gets indicatorMargin on every side, so neighbouring dots sit twice that
            // apart, 6 dp by default.
            ImageView indicatorImg = new ImageView(getContext());
            RecyclerView.LayoutParams rvItemLayoutParams = new RecyclerView.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rvItemLayoutParams.setMargins(indicatorMargin, indicatorMargin, indicatorMargin,
                    indicatorMargin);
            indicatorImg.setLayoutParams(rvItemLayoutParams);

            return new RecyclerView.ViewHolder(indicatorImg) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView img = (ImageView) holder.itemView;
            img.setImageDrawable(currentPosition == position ? selectedDrawable : normalDrawable);
        }

        @Override
        public int getItemCount() {
            // Reads the outer itemCount, so the number of dots follows setData after
            // notifyDataSetChanged.
            return itemCount;
        }
    }

    protected int dpToPx(int dp) {
        // Uses the system display metrics, not the view's context, and truncates: 5 dp at density
        // 2.625 is 13.125, giving 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 更新指示器
     */
    protected synchronized void updateIndicator() {
        // Nothing is refreshed while the dots are hidden.
        if (!showIndicator) {
            return;
        }

        if (itemCount > 1) {
            // Modulo keeps the ever-growing currentIndex in range. Index 7 with 3 items selects
            // dot 1, index -1 (scrolled back from 0) dot 2.
            indicatorAdapter.setPosition(Math.floorMod(currentIndex, itemCount));
            indicatorAdapter.notifyDataSetChanged();
        }
    }


}
