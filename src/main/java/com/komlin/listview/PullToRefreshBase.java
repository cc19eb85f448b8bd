/*
 * Turns vertical drags on a scrollable child view into pull-to-refresh gestures, stacking a hidden
 * header label, the child and a hidden footer label in a vertical LinearLayout. dispatchTouchEvent
 * sees each touch before passing it on. A drag away from the child's start edge uses the header
 * and a drag away from its end edge uses the footer, and the drag distance switches the label
 * between pull and release text. Lifting the finger past the threshold enters the refreshing state
 * and calls the listener. Tracking stays off until the host calls onRefreshComplete, which hides
 * the label again.
 */
package com.komlin.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 上下拉刷新容器: 顶部提示, 可刷新的控件, 底部提示
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Holds the four label texts; each setter redraws the active label at once through update.
	 */
	public class LoadingLayoutProxy {
		private CharSequence pull = "下拉刷新", release = "释放刷新",
				refreshing = "正在加载...", updated;

		public void setLastUpdatedLabel(CharSequence s) {
			updated = s;
			update();
		}

		public void setRefreshingLabel(CharSequence s) {
			refreshing = s;
			update();
		}

		public void setPullLabel(CharSequence s) {
			pull = s;
			update();
		}

		public void setReleaseLabel(CharSequence s) {
			release = s;
			update();
		}
	}

	/**
	 * State 0 (the default, and what onRefreshComplete sets) means no gesture is in progress.
	 */
	private static final int PULL = 1, RELEASE = 2, REFRESHING = 3;
	private final T view;
	private final TextView header, footer;
	private final LoadingLayoutProxy proxy = new LoadingLayoutProxy();
	private final float threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	/**
	 * The label being pulled, or null; it also decides which listener method fires on release.
	 */
	private TextView active;
	private int state;
	private float startY, lastY;

	/**
	 * createRefreshableView is called inside this constructor, before subclass field initialisers
	 * run, so an implementation must not depend on subclass fields.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The threshold is 60 dp in pixels, e.g. 120 px at density 2.0.
		threshold = 60 * getResources().getDisplayMetrics().density;
		header = label(context);
		view = createRefreshableView(context);
		// Insertion order fixes the children as header, view, footer; height 0 with weight 1 lets
		// the view fill whatever the visible labels leave.
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		footer = label(context);
	}

	private TextView label(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, 20, 0, 20);
		t.setTextColor(0xFF555555);
		t.setVisibility(GONE);
		addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return t;
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isAtStart();

	protected abstract boolean isAtEnd();

	public final T getRefreshableView() {
		return view;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return proxy;
	}

	/**
	 * Also called internally to abort a gesture, so it must leave the container ready for a new
	 * drag.
	 */
	public final void onRefreshComplete() {
		state = 0;
		if (active != null)
			active.setVisibility(GONE);
		active = null;
	}

	private boolean allows(Mode end) {
		return mode == Mode.BOTH || mode == end;
	}

	private void update() {
		if (active == null)
			return;
		CharSequence s = state == REFRESHING ? proxy.refreshing
				: state == RELEASE ? proxy.release : proxy.pull;
		// The last-updated text, when set, goes on a second line under the state text.
		active.setText(proxy.updated == null ? s : s + "\n" + proxy.updated);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// While refreshing no gesture is tracked, but events still reach the children below.
		if (state != REFRESHING) {
			float y = e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (active == null) {
					if (y > lastY && allows(Mode.PULL_FROM_START) && isAtStart())
						active = header;
					else if (y < lastY && allows(Mode.PULL_FROM_END) && isAtEnd())
						active = footer;
					// Runs on every move until a label is picked, so the distance counts from the
					// last position before the pull was recognised.
					startY = lastY;
				}
				lastY = y;
				if (active != null) {
					// The distance is positive in the pull direction, e.g. header with startY 100
					// and y 250 gives 150, which at density 2.0 exceeds the 120 px threshold and
					// selects RELEASE.
					float d = active == header ? y - startY : startY - y;
					// Dragging back past the start resets to idle, so a later move can pick a
					// direction again.
					if (d <= 0) {
						onRefreshComplete();
					} else {
						state = d > threshold ? RELEASE : PULL;
						active.setVisibility(VISIBLE);
						update();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only an ACTION_UP in the RELEASE state starts a refresh; a cancel, or lifting
				// while still in PULL, just resets.
				if (state != RELEASE || e.getActionMasked() != MotionEvent.ACTION_UP) {
					onRefreshComplete();
					break;
				}
				state = REFRESHING;
				update();
				if (listener != null) {
					if (active == header)
						listener.onPullDownToRefresh(this);
					else
						listener.onPullUpToRefresh(this);
				}
				break;
			}
		}
		// Every event is still dispatched normally so the child keeps scrolling during a pull.
		return super.dispatchTouchEvent(e);
	}
}
