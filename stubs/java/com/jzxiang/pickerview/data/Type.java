// Stand-in for TimePickerDialog (com.jzxiang.pickerview), which no registry serves: only the members this app calls.
package com.jzxiang.pickerview.data;

/** 选择器显示的字段：只选时分，或选日期和时分。 */
public enum Type {
	MONTH_DAY_HOUR_MIN,
	HOURS_MINS
}
