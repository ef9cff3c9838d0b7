package com.briverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The pickers of the publish form.
 */
public class DialogUtils {

	private static final String[] QUANTITIES = { "1人", "2人", "3人", "4人", "5人", "6人" };

	/**
	 * Picks a number of people, 1 to 6; the button shows it as "N人".
	 */
	public static void showQuantityDialog(Activity activity, final Button button) {
		int checked = -1;
		for (int i = 0; i < QUANTITIES.length; i++) {
			if (QUANTITIES[i].equals(button.getText().toString())) {
				checked = i;
			}
		}
		new AlertDialog.Builder(activity).setTitle("选择人数")
				.setSingleChoiceItems(QUANTITIES, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.setText(QUANTITIES[which]);
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Picks the date of a one-off trip. It opens at the date the view shows ("y-M-d"), or today,
	 * and writes the choice back in that unpadded form, e.g. "2024-3-9".
	 */
	public static void showWeekNumPickDialog(Activity activity, View view) {
		final TextView dateView = (TextView) view;
		Calendar shown = Calendar.getInstance();
		String[] parts = dateView.getText().toString().split("-");
		if (parts.length == 3) {
			try {
				shown.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
						Integer.parseInt(parts[2]));
			} catch (NumberFormatException e) {
				shown = Calendar.getInstance();
			}
		}
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				dateView.setText(year + "-" + (month + 1) + "-" + day);
			}
		}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle("选择日期");
		dialog.show();
	}

	/**
	 * A 24-hour time picker opening at hour:minute (numbers as text); the listener takes the
	 * choice and writes it where it belongs, which is the given view.
	 */
	public static void showTimePickDialog(Activity activity, String title, String hour, String minute,
			View view, TimePickerDialog.OnTimeSetListener listener) {
		TimePickerDialog dialog = new TimePickerDialog(activity, listener, Integer.parseInt(hour.trim()),
				Integer.parseInt(minute.trim()), true);
		dialog.setTitle(title);
		dialog.show();
	}
}
