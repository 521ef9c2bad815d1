/*
 * Stand-in for the wheel widget library's OnWheelClickedListener: told which item of a WheelView
 * was tapped.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
