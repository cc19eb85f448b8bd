/*
 * Supplies a ListView, with the id android.R.id.list, as the refreshable child, and reports the
 * list edges by inspecting its first and last visible rows.
 */
package com.komlin.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView l = new ListView(context);
		l.setId(android.R.id.list);
		return l;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected boolean isAtStart() {
		ListView l = getRefreshableView();
		View c = l.getChildAt(0);
		// An empty list counts as being at both edges; otherwise row 0 must be visible and its top
		// must not sit above the top padding.
		return l.getCount() == 0 || c != null && l.getFirstVisiblePosition() == 0
				&& c.getTop() >= l.getPaddingTop();
	}

	@Override
	protected boolean isAtEnd() {
		ListView l = getRefreshableView();
		View c = l.getChildAt(l.getChildCount() - 1);
		// Mirrors isAtStart: the last row must be visible and its bottom must end within the
		// bottom padding.
		return l.getCount() == 0 || c != null && l.getLastVisiblePosition() == l.getCount() - 1
				&& c.getBottom() <= l.getHeight() - l.getPaddingBottom();
	}
}
