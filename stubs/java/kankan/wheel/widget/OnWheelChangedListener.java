/*
 * Stand-in for the wheel widget library's OnWheelChangedListener: told each time the current item
 * of a WheelView changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
