/*
 * Vertical LinearLayout that wraps a scrollable view created by the subclass and turns a vertical
 * drag beyond the touch slop into a refresh in one direction. Touch handling records where the
 * finger started. checkDrag then decides whether the content is at an edge and the mode allows
 * that pull. If so, interception takes the gesture from the child, and the release calls
 * pullToRefresh. No new drag starts while a refresh runs; the owner ends the refresh with
 * onRefreshComplete, which hides the indicator that pullToRefresh showed.
 */
package com.zenraren.aperider.utils.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 下拉刷新 / 上拉加载更多的容器：包住一个可滚动的 View（T），
 * 在顶部下拉或在底部上拉超过一段距离后松手，回调 OnRefreshListener2。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * 允许的拉动方向
     */
    public static enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        /**
         * DISABLED and MANUAL_REFRESH_ONLY permit neither direction, so under them both gestures
         * and pullToRefresh do nothing.
         */
        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public static interface OnRefreshListener2<V extends View> {
        /**
         * 在顶部下拉后松手
         */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /**
         * 在底部上拉后松手
         */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    /**
     * Direction of the running refresh, kept so onRefreshComplete hides the same indicator; null
     * when idle.
     */
    private Mode mCurrentMode = null;
    private boolean mRefreshing = false;
    private boolean mIsBeingDragged = false;
    /**
     * Direction chosen when the current drag began; it is read on release.
     */
    private Mode mDragMode = null;
    /**
     * Y of the last ACTION_DOWN; drag distances are measured from it.
     */
    private float mInitialY;
    private final int mTouchSlop;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Called from this constructor, before the subclass's own field initialisers have run, so
        // implementations must not depend on those fields.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * @return 内容已滚到顶部，可以下拉
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * @return 内容已滚到底部，可以上拉
     */
    protected abstract boolean isReadyForPullEnd();

    /**
     * 显示 / 隐藏刷新中的头部（PULL_FROM_START）或尾部（PULL_FROM_END）
     */
    protected abstract void showLoading(Mode direction, boolean show);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    /**
     * 刷新结束，收起头部 / 尾部
     */
    public final void onRefreshComplete() {
        // Hides the indicator only while a refresh is running, so calling this when idle just
        // resets the state.
        if (mRefreshing) {
            showLoading(mCurrentMode, false);
        }
        mRefreshing = false;
        mCurrentMode = null;
    }

    /**
     * 按给定方向开始刷新（手势松手时调用）；方向须为当前 Mode 允许的，刷新中不重复开始
     */
    public final void pullToRefresh(Mode direction) {
        if (mRefreshing) {
            return;
        }
        // Example: with mode PULL_FROM_END, a PULL_FROM_START request sets neither flag and
        // returns without refreshing.
        boolean start = direction == Mode.PULL_FROM_START && mMode.permitsPullFromStart();
        boolean end = direction == Mode.PULL_FROM_END && mMode.permitsPullFromEnd();
        if (!start && !end) {
            return;
        }
        mRefreshing = true;
        mCurrentMode = direction;
        // The indicator shows even when no listener is set. State is set before the callback, so a
        // listener may call onRefreshComplete at once.
        showLoading(direction, true);
        if (mOnRefreshListener2 != null) {
            if (start) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the start point for every new gesture and clears any drag left over from
                // before.
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsBeingDragged = false;
                break;
        }
        // Returns true once checkDrag has started a drag; that takes later events from the child
        // and sends them to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                // Returning true on DOWN keeps this view receiving the rest of the gesture when no
                // child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDrag(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // The release is checked again against the slop in the drag's direction. With
                    // slop 8, a start-pull that went down at 100, began dragging at 110 and is
                    // released at 105 gives 5, so it does not refresh.
                    float diff = event.getY() - mInitialY;
                    if (mDragMode == Mode.PULL_FROM_START ? diff > mTouchSlop : diff < -mTouchSlop) {
                        pullToRefresh(mDragMode);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                return true;
        }
        return false;
    }

    private void checkDrag(float y) {
        // No new drag starts while one is active or while a refresh is running.
        if (mIsBeingDragged || mRefreshing) {
            return;
        }
        float diff = y - mInitialY;
        // A finger moving down past the slop with the content at its top starts a start-pull, and
        // moving up past it at the bottom starts an end-pull. For example, slop 8, diff 10, mode
        // BOTH and the top reached gives PULL_FROM_START.
        if (diff > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
            mIsBeingDragged = true;
            mDragMode = Mode.PULL_FROM_START;
        } else if (diff < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
            mIsBeingDragged = true;
            mDragMode = Mode.PULL_FROM_END;
        }
    }
}
