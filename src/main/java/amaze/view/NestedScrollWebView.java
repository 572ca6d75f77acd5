/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take part in vertical
 * page drags. onTouchEvent turns finger movement into pre-scroll and scroll dispatches through a
 * NestedScrollingChildHelper, and the other nested-scroll overrides forward to that helper. When
 * the parent shifts this view in the window, scrollOffset adds up that shift and is applied to
 * later events, so the WebView sees a steady touch position. dispatchNestedPreScroll also keeps a
 * running delta for the current direction and calls onScrollDeltaChanged after each update.
 */
package amaze.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	private static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Y of the previous touch, corrected whenever the view itself moves in the window.
	 */
	private int lastTouchY;
	/**
	 * Filled by the helper with how far this view moved in the window during the last dispatch;
	 * index 1 is vertical.
	 */
	private final int[] scrollOffsetInWindow = new int[2];
	/**
	 * Filled with the distance the parent consumed in the pre-scroll; index 1 is vertical.
	 */
	private final int[] scrollConsumed = new int[2];
	/**
	 * Sum of dy since the last change of direction, e.g. dy 5 then 3 gives 8, and a following dy
	 * of -2 resets it to -2.
	 */
	private int scrollDelta = 0;
	private int scrollDirection = 0;
	private NestedScrollingChildHelper scrollHelper;
	/**
	 * Total window shift during the current gesture; ACTION_DOWN resets it to zero.
	 */
	private int scrollOffset;
	private boolean flinging = false;

	public NestedScrollWebView(Context context) {
		// Passing webViewStyle as the default style attribute keeps the standard WebView styling
		// for this code-only constructor.
		super(context, null, android.R.attr.webViewStyle);
		this.scrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		// Restart the accumulated delta whenever the vertical direction changes
		if (dy > 0 && scrollDelta <= 0) {
			scrollDelta = 0;
			scrollDirection = 1;
		} else if (dy < 0 && scrollDelta >= 0) {
			scrollDelta = 0;
			scrollDirection = -1;
		}
		scrollDelta = scrollDelta + dy;
		onScrollDeltaChanged();
		return this.scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return this.scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	// Hook for subclasses, called after each pre-scroll update
	public void onScrollDeltaChanged() {
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return scrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Work on a copy so the offset does not alter the caller's event
		event = MotionEvent.obtain(event);
		int action = MotionEventCompat.getActionMasked(event);
		if (action == MotionEvent.ACTION_DOWN) {
			this.scrollOffset = 0;
		}
		// Y is read before the offset is applied, so lastTouchY is measured in the view's own,
		// moving coordinates.
		int eventY = (int) event.getY();
		event.offsetLocation(0, this.scrollOffset);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				result = super.onTouchEvent(event);
				this.lastTouchY = eventY;
				if (getScrollY() != 0) {
					// Nested scrolling starts only when the page is
					// already scrolled away from the top.
					startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up, e.g. a last Y of 300 and a current Y of 280
				// give 20.
				int deltaY = this.lastTouchY - eventY;
				if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffsetInWindow)) {
					// Only the part the parent did not consume is left for the WebView and later
					// dispatches.
					deltaY -= this.scrollConsumed[1];
					// Subtracting the window shift keeps the next delta relative to the finger's
					// place on the content, not the view's new position.
					this.lastTouchY = eventY - this.scrollOffsetInWindow[1];
					event.offsetLocation(0, -this.scrollOffsetInWindow[1]);
					this.scrollOffset = this.scrollOffset + this.scrollOffsetInWindow[1];
				}
				result = super.onTouchEvent(event);
				// Offers the leftover deltaY to the parent as unconsumed, then corrects the
				// coordinates again if that moved the view.
				if (dispatchNestedScroll(0, this.scrollOffsetInWindow[1], 0, deltaY, this.scrollOffsetInWindow)) {
					event.offsetLocation(0, this.scrollOffsetInWindow[1]);
					this.scrollOffset = this.scrollOffset + this.scrollOffsetInWindow[1];
					this.lastTouchY = this.lastTouchY - this.scrollOffsetInWindow[1];
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				result = super.onTouchEvent(event);
				// Ends nested scrolling on lift or cancel, so the parent stops tracking this
				// gesture.
				stopNestedScroll();
				break;
		}
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return scrollHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		scrollHelper.stopNestedScroll();
	}
}
