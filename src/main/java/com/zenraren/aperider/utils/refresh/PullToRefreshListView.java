/*
 * Wraps a ListView in the pull-to-refresh base and adds one header row and one footer row, each a
 * FrameLayout holding a loading label that starts hidden. showLoading shows or hides the footer
 * label for PULL_FROM_END and the header label for any other mode. isReadyForPullStart and
 * isReadyForPullEnd tell the base whether the list sits at its top or bottom edge, and a missing
 * or empty adapter counts as ready both ways. Empty-view calls on the inner list are routed back
 * through this class's setEmptyView and reach ListView only through setEmptyViewInternal.
 */
package com.zenraren.aperider.utils.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenraren.aperider.R;
import com.zenraren.aperider.utils.refresh.internal.EmptyViewMethodAccessor;

/**
 * 可下拉刷新、上拉加载的 ListView。内部 ListView 有且只有一个头部行（下拉时的加载提示），
 * 所以点击回调里的 position 比数据下标大 1；尾部行是上拉时的加载提示。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView mHeaderLoading;
    private TextView mFooterLoading;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);

        FrameLayout headerFrame = new FrameLayout(context);
        mHeaderLoading = createLoadingView(context);
        headerFrame.addView(mHeaderLoading);
        // The header and footer are added before any adapter is set, and false makes them
        // unselectable; the list then wraps the adapter, so position 0 is this frame and the data
        // starts at 1.
        lv.addHeaderView(headerFrame, null, false);

        FrameLayout footerFrame = new FrameLayout(context);
        mFooterLoading = createLoadingView(context);
        footerFrame.addView(mFooterLoading);
        lv.addFooterView(footerFrame, null, false);
        return lv;
    }

    private TextView createLoadingView(Context context) {
        TextView tv = new TextView(context);
        tv.setText(R.string.pull_to_refresh_refreshing_label);
        tv.setGravity(Gravity.CENTER);
        // 12 dp turned into pixels: at density 2.0 this gives 24 px above and 24 px below the
        // text.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(0, padding, 0, padding);
        tv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // GONE rather than INVISIBLE, so the row takes no height until showLoading turns it on.
        tv.setVisibility(View.GONE);
        return tv;
    }

    @Override
    protected void showLoading(Mode direction, boolean show) {
        TextView loading = direction == Mode.PULL_FROM_END ? mFooterLoading : mHeaderLoading;
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * The cast holds because the refreshable view is the InternalListView built in
     * createRefreshableView.
     */
    public final void setEmptyView(View newEmptyView) {
        ((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(newEmptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Position 0 is the header, so the list counts as at its top when the header or the first
        // data row is first; a first child with top -5 is partly scrolled off and gives false.
        if (lv.getFirstVisiblePosition() <= 1) {
            View first = lv.getChildAt(0);
            return first == null || first.getTop() >= 0;
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // getCount includes the header and the footer, so this is the footer's position: with 10
        // data rows, count is 12, lastItemPosition is 11, and the edge check starts once position
        // 10 is visible.
        int lastItemPosition = lv.getCount() - 1;
        int lastVisiblePosition = lv.getLastVisiblePosition();
        if (lastVisiblePosition >= lastItemPosition - 1) {
            // getChildAt indexes only the attached children, so the position is made relative to
            // the first visible one.
            View last = lv.getChildAt(lastVisiblePosition - lv.getFirstVisiblePosition());
            return last == null || last.getBottom() <= lv.getHeight();
        }
        return false;
    }

    private class InternalListView extends ListView implements EmptyViewMethodAccessor {

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
