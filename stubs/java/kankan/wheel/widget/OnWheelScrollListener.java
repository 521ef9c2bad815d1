/*
 * Stand-in for the wheel widget library's OnWheelScrollListener: told when a WheelView starts and
 * stops scrolling.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
