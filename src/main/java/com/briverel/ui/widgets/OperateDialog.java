/*
 * Shows a dialog that keeps one Calendar as the chosen departure moment and shows it as text on a
 * date button and a time button. Each button opens a platform picker whose result updates the
 * Calendar and both labels. showDialog is the only way to build the dialog: it inflates the
 * layout, wires the picker buttons and the confirm and cancel buttons, fills the labels, then
 * shows. A confirm listener can read the choice through getValues() on the dialog it receives.
 */
package com.briverel.ui.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briverel.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Asks for a new departure date and time (used when a one-off line is activated again). Its two
 * buttons open a date picker and a time picker; getValues() gives the choice.
 */
public class OperateDialog extends Dialog {

	/** The choice starts at now plus one hour, on the hour. */
	private final Calendar chosen = Calendar.getInstance();
	/**
	 * Set in showDialog before showChoice runs, which reads both.
	 */
	private Button dateButton, timeButton;

	private OperateDialog(Context context, int theme) {
		super(context, theme);
		// At 14:37 this gives 15:00, and at 23:37 it gives 00:00 of the next day; seconds and
		// milliseconds are left as they were.
		chosen.add(Calendar.HOUR_OF_DAY, 1);
		chosen.set(Calendar.MINUTE, 0);
	}

	/**
	 * l1 is the "确定" button, l2 "取消"; each gets this dialog and must dismiss it itself (a null
	 * listener just dismisses).
	 */
	public static void showDialog(Context context, String title, String message,
			OnClickListener l1, OnClickListener l2) {
		final OperateDialog dialog = new OperateDialog(context, R.style.MsgDialog);
		View layout = LayoutInflater.from(context).inflate(R.layout.operat_dialog, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((TextView) layout.findViewById(R.id.title)).setText(title);
		TextView messageView = (TextView) layout.findViewById(R.id.message);
		messageView.setText(message);
		// An empty or null message hides its view, unlike the title, which is always set.
		messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
		dialog.dateButton = (Button) layout.findViewById(R.id.operat_dialog_date_button);
		dialog.timeButton = (Button) layout.findViewById(R.id.operat_dialog_time_button);
		dialog.dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.pickDate();
			}
		});
		dialog.timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.pickTime();
			}
		});
		bindButton(dialog, layout.findViewById(R.id.positiveButton), l1, DialogInterface.BUTTON_POSITIVE);
		bindButton(dialog, layout.findViewById(R.id.negativeButton), l2, DialogInterface.BUTTON_NEGATIVE);
		dialog.showChoice();
		dialog.show();
	}

	private static void bindButton(final OperateDialog dialog, View button,
			final OnClickListener listener, final int which) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(dialog, which);
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * The chosen moment as the line update expects it: "startDate" ("yyyy-MM-dd") and "startTime"
	 * ("HH:mm").
	 */
	public Map<String, Object> getValues() {
		// A new map per call, holding strings formatted from the choice at that moment.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("startDate", formatDate());
		values.put("startTime", formatTime());
		return values;
	}

	private String formatDate() {
		// Locale.US keeps the digits ASCII; month and day are zero-padded, e.g. 2024-03-09.
		return String.format(Locale.US, "%1$tY-%1$tm-%1$td", chosen);
	}

	private String formatTime() {
		return String.format(Locale.US, "%1$tH:%1$tM", chosen);
	}

	private void showChoice() {
		dateButton.setText(formatDate());
		timeButton.setText(formatTime());
	}

	private void pickDate() {
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months start at 0, as Calendar's do, so they pass straight through;
				// the hour and minute are kept.
				chosen.set(year, month, day);
				showChoice();
			}
		}, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH),
				chosen.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void pickTime() {
		new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				chosen.set(Calendar.HOUR_OF_DAY, hour);
				chosen.set(Calendar.MINUTE, minute);
				showChoice();
			}
		}, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), true).show();
	}
}
