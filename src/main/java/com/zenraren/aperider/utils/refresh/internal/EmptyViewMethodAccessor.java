package com.zenraren.aperider.utils.refresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

	/**
	 * Calls PullToRefreshBase's internal 'setEmptyViewInternal' method which
	 * allows you to change what the AdapterView's EmptyView is, without it
	 * being wrapped.
	 *
	 * @param emptyView - View to be set as the empty View
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Calls PullToRefreshBase's internal 'setEmptyView' method which will allow
	 * you to change what the RefreshView's (AdapterView or subclass) EmptyView
	 * is. This version will cause the View to be wrapped.
	 *
	 * @param newEmptyView - Empty View to be used
	 */
	public void setEmptyView(View newEmptyView);

}
