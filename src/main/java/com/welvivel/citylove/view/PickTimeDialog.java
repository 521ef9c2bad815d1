/*
 * Dialog that shows a date picker and a 24-hour time picker and turns their current values into
 * one formatted string on request. The constructor finds both pickers, so getTime works only on a
 * constructed dialog. Titles and buttons go through BaseDialog.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *    活动时间选择对话框：日期 + 时分，打开时为当前时间
 *
 */
public class PickTimeDialog extends BaseDialog {

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public PickTimeDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_picktime);
		mDatePicker = (DatePicker) findViewById(R.id.dialog_picktime_date);
		mTimePicker = (TimePicker) findViewById(R.id.dialog_picktime_time);
		// 24-hour mode matches the HH pattern that getTime formats with.
		mTimePicker.setIs24HourView(true);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener1) {
		super.setButton1(text1, listener1);
	}

	public void setButton(CharSequence text1, DialogInterface.OnClickListener listener1,
			CharSequence text2, DialogInterface.OnClickListener listener2) {
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}

	/**
	 * @return 选中的时间，格式 yyyy-MM-dd HH:mm，例如 2015-06-01 19:30
	 */
	public String getTime() {
		// Clearing focus commits any value still being typed into a picker field, so getTime reads
		// the edited value and not the last committed one.
		mDatePicker.clearFocus();
		mTimePicker.clearFocus();
		Calendar calendar = Calendar.getInstance();
		// DatePicker months are 0-based like Calendar's, so getMonth goes in unchanged; seconds
		// are set to 0, which the minute format hides anyway.
		calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
		// Calendar and SimpleDateFormat both use the default time zone, so the picked wall-clock
		// time comes back unchanged; e.g. DatePicker month 5 prints as 06.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime());
	}
}
