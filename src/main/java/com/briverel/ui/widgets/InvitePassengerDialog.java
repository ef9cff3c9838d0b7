/*
 * Builds a dialog listing the current user's active lines, fetched in the background, headed by a
 * fixed entry for publishing a matching line, and lets the user check exactly one row. Builder
 * collects the title, button texts and listeners, and create() inflates the layout, starts the
 * fetch task and wires the buttons. The list view, adapter, chosen line and theme id are static,
 * so every dialog and builder shares them, and each new builder or create() call overwrites them.
 * Callers read the pick through getSelectedLine() once a row has been tapped.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.InvitePassengerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitePassengerDialog extends Dialog {
	private static ListView listView;
	static InvitePassengerAdapter adapter;
	/**
	 * Holds lineId and isNew from the last tapped row; it is replaced on each tap and never
	 * cleared here, so a pick made in an earlier dialog stays readable until the next tap.
	 */
	static Map<String, Object> selectedLine;
	/**
	 * Written by the Builder constructor and reused as the id of the publish entry at the top of
	 * the list, not as the dialog theme, which create() fixes to MsgDialog.
	 */
	private static int themeResId;

	public InvitePassengerDialog(Context context, int theme) {
		super(context, theme);
	}

	public InvitePassengerDialog(Context context) {
		super(context);
	}

	public static void showDialog(Context context,String msg, String title,OnClickListener positiveListener, OnClickListener negativeListener) {

	};
	public static Map<String, Object> getSelectedLine() {
		// Null means no row has been tapped yet; each tap stores two keys, so a non-null result
		// always carries lineId and isNew.
		return selectedLine != null && selectedLine.size()>0? selectedLine : null;
	}
	public static class Builder {
		private Context context;
		private String positiveText, title;
		private String negativeText;
		private String message;
		private View contentView;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;

		public void setMessage(String message) {
			this.message = message;	
		}

		public Builder(Context context, int themeR) {
			this.context = context;
			// Writes the shared static field, so the most recent Builder decides the publish
			// entry's id.
			themeResId = themeR;
		}

		public Builder setTitleRes(int resId) {
			title = (String) context.getText(resId);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCustomView(View v) {
			contentView = v;
			return this;
		}

		public Builder setPositiveButtonRes(int resId, OnClickListener listener) {
			positiveText = (String) context.getText(resId);
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButtonRes(int resId, OnClickListener listener) {
			negativeText = (String) context.getText(resId);
			negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setOnDismissListener(
				DialogInterface.OnDismissListener listener) {
			this.dismissListener = listener;
			return this;
		}
		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener){
			this.keyListener = listener;
			return this;
		}
		public InvitePassengerDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final InvitePassengerDialog dialog = new InvitePassengerDialog(context,
					R.style.MsgDialog);

			View layout = inflater.inflate(R.layout.invite_passenger_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// Kept in a static field because populateList reads it later, when the fetch finishes.
			listView =((ListView) layout.findViewById(R.id.invite_passenger_listview));
			// The fetch starts before the dialog is shown; rows appear only when populateList
			// installs the adapter on the UI thread.
			new GetCarList().execute();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The row's holder supplies id and endEmpty, which are stored as lineId and
					// isNew.
					InvitePassengerAdapter.ViewHolder holder = (InvitePassengerAdapter.ViewHolder) view.getTag();
					List<HashMap<String, Object>>lines = adapter.getItems();
					// Clearing every row before checking the tapped one keeps a single row
					// checked: tapping row 2 of 4 leaves rows 0, 1 and 3 false and row 2 true.
					for(int i = 0;i <lines.size(); i++ ) {
						lines.get(i).put("isCheck", false);
					}
					lines.get(position).put("isCheck", true);
					adapter.notifyDataSetChanged();	
					selectedLine = new HashMap<String, Object>();
					selectedLine.put("lineId", holder.id);
					selectedLine.put("isNew", holder.endEmpty);
				}
			});
			
			
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				((Button) layout.findViewById(R.id.positiveButton))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With no listener the button just dismisses; a supplied listener
								// gets the dialog and BUTTON_POSITIVE and must dismiss it itself.
								if (positiveListener != null) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								} else {
									dialog.dismiss();
								}
							}
						});
			} else {
				// A button with no text set is hidden rather than left blank.
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				((Button) layout.findViewById(R.id.negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (negativeListener != null) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								} else {
									dialog.dismiss();
								}
							}
						});
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			dialog.setContentView(layout);
			if(keyListener != null){
				dialog.setOnKeyListener(keyListener);
			}
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			return dialog;
		}
		class GetCarList extends AsyncTask<String, Object, RequestResult> {
			ProgressDialogStyle progressDialog;
			public GetCarList() {
				// The progress dialog uses the builder's context and is dismissed only at the end
				// of populateList.
				progressDialog = ProgressDialogStyle.create(context);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.setMessage("正在获取...");
			}

			@Override
			protected RequestResult doInBackground(String... params) {
				return fetchCarLines(params);
			}

			protected RequestResult fetchCarLines(String... params) {
				UserLineApi api = new  UserLineApi();
				// Runs on the background thread and queries by the logged-in user's username.
				RequestResult passengerLines=  api.getCarActivatLine(App.getUser().getUsername());
				return passengerLines;
			}

			@Override
			protected void onPostExecute(RequestResult result) {
				populateList(result);
			}

			protected void populateList(RequestResult result) {
				// Runs on the UI thread through onPostExecute, so touching the list view and
				// adapter here is allowed.
				super.onPostExecute(result);
				List<HashMap<String, Object>>lines = new ArrayList();
				// First entry offers publishing a matching line automatically
				HashMap<String, Object>line = new HashMap<String, Object>();
				// The publish entry is always added first, even if the fetch fails: three returned
				// lines give four rows, with the publish entry at position 0.
				line.put("lineName", "发布该线路");
				line.put("startKey", "系统自动为您发布对应线路");
				line.put("endKey", "");
				line.put("id", themeResId);
				line.put("username", App.getUser().getUsername());
				lines.add(line);
				if(result.isCorrect()){
					@SuppressWarnings("unchecked")
					List<HashMap<String, Object>> results= (List<HashMap<String, Object>>)result.getObj("carActivatList");
					for(int i=0;i<results.size();i++){
						lines.add(results.get(i));
					}
				}else {
					// On failure only the server message is toasted, and the list shows just the
					// publish entry.
					Toast.makeText(context, result.getMsg(),Toast.LENGTH_SHORT).show();
				}
				adapter = new InvitePassengerAdapter(context, lines, listView);
				listView.setAdapter(adapter);
				progressDialog.dismiss();
			}
			
		}
	}
}
