// Stand-in for TimePickerDialog (com.jzxiang.pickerview), which no registry serves: only the members this app calls.
package com.jzxiang.pickerview;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallazo.bbt.R;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * 日期时间选择对话框：按 Type 显示日期和/或时分，点确定把所选时刻（毫秒）交给回调。
 */
public class TimePickerDialog extends DialogFragment implements View.OnClickListener {
	private String mTitle;
	private Type mType;
	private OnDateSetListener mCallBack;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Platform DatePicker and TimePicker stand in for the library's wheel views; the date
		// picker also shows the year, which the library's MONTH_DAY_HOUR_MIN type leaves out.
		View v = inflater.inflate(R.layout.timepicker_layout, container, false);
		((TextView) v.findViewById(R.id.picker_title)).setText(mTitle);
		mDatePicker = (DatePicker) v.findViewById(R.id.picker_date);
		if (mType == Type.HOURS_MINS) {
			mDatePicker.setVisibility(View.GONE);
		}
		mTimePicker = (TimePicker) v.findViewById(R.id.picker_time);
		mTimePicker.setIs24HourView(true);
		v.findViewById(R.id.picker_cancel).setOnClickListener(this);
		v.findViewById(R.id.picker_sure).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.picker_sure) {
			// 只选时分时日期取今天
			Calendar c = Calendar.getInstance();
			c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
					mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
			c.set(Calendar.MILLISECOND, 0);
			mCallBack.onDateSet(this, c.getTimeInMillis());
		}
		dismiss();
	}

	public static class Builder {
		private TimePickerDialog mDialog = new TimePickerDialog();

		public Builder setTitleStringId(String title) {
			mDialog.mTitle = title;
			return this;
		}

		public Builder setType(Type type) {
			mDialog.mType = type;
			return this;
		}

		public Builder setCallBack(OnDateSetListener listener) {
			mDialog.mCallBack = listener;
			return this;
		}

		public TimePickerDialog build() {
			return mDialog;
		}
	}
}
