/*
 * Each of the four lookups runs its server call on a new worker thread while a progress dialog is
 * shown, and each success passes its result to UserListActivity through the shared global map.
 * Failures are shown as toasts carrying the server message. The progressDialog field is replaced
 * by each lookup and read by that lookup's worker to dismiss it, so creation and show happen on
 * the UI thread around the thread start. The nearby search first reads a saved location from
 * preferences and turns it into a bounding box in degrees.
 */
package com.briverel.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.MessageApi;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.MyLog;
import com.briverel.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers four ways to find users: nickname search, nearby users, past ride partners and phone
 * contacts. Every successful lookup stores its list under "friend_search_users" via App.getGlobalMap() before
 * UserListActivity starts.
 */
public class FriendDiscoverFragMent extends Fragment {

	EditText searchEdit;
	ImageButton searchButton;
	
	UserPoi userPoi;
	/**
	 * Set by searchNearUser on the UI thread before its worker starts, and read by that worker to
	 * build the search box.
	 */
	GeoPoint geoPoint;
	
	/**
	 * Recreated by each lookup and dismissed by the same lookup's worker once the request ends.
	 */
	ProgressDialogStyle progressDialog;
	private LinearLayout nearFriendLayout;
	private LinearLayout newFriendLayout;
	private LinearLayout onceFriendLayout;
	/**
	 * Scales the half-size of the nearby search box: 1 * 100 * 250 = 25000 E6 units on each side.
	 */
	private static final int DEFAULT_VALUE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View friendView = inflater.inflate(
				R.layout.friend_discover_activity, container, false);

		// Must run before setListeners, which attaches listeners to the views that initViews
		// stores in fields.
		initViews(friendView);
		setListeners();
		
		return friendView;
	}

	private void initViews(View friendView) {
		searchButton = (ImageButton) friendView.findViewById(R.id.imgBtn_search);
		searchEdit = (EditText) friendView.findViewById(R.id.et_search);
		nearFriendLayout = (LinearLayout) friendView.findViewById(R.id.near_friend_layout);
		newFriendLayout = (LinearLayout) friendView.findViewById(R.id.new_friend_layout);
		onceFriendLayout = (LinearLayout) friendView.findViewById(R.id.once_friend_layout);
	}

	private void setListeners() {
		
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchUser(searchEdit.getText().toString().trim());
			}
		});
		
		this.nearFriendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchNearUser();
			}
		});
		
		this.onceFriendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOnceFriends(App.getUser().getUsername());
			}
		});
		
		this.newFriendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchNewFriends();
			}
		});
	}

	private void searchUser(final String keyword) {
		// The listener trims the text first, so input of only spaces arrives here as "" and gets a
		// toast with no request sent.
		if (keyword == null || keyword.length() == 0) {
			Toast.makeText(getActivity(), "请输入查找用户", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = ProgressDialogStyle.create(getActivity());
		progressDialog.setMessage("正在查找...");
		// The network call cannot run on the UI thread, so the lookup runs on this worker and
		// posts toasts back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {

					UserApi userApi = new UserApi();
					Map<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("nickname", keyword);
					RequestResult apiResponse = userApi.searchUser(paramsMap);

					if (apiResponse.isCorrect()) {
						// The list under "user" is stored with no size check, so an empty result
						// still opens UserListActivity.
						List friendUsers = (List) apiResponse.getObj("user");
						App.getGlobalMap().put("friend_search_users",
								friendUsers);
						Intent intent = new Intent(getActivity(),
								UserListActivity.class);
						startActivity(intent);
					} else {
						final String message = apiResponse.getMsg();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					MyLog.logException(this, e);
				}
				// Reached after success, server error or exception alike, so the dialog is closed
				// in every case as long as the fragment still has an activity.
				final android.app.Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}).start();

		// The dismissal is posted to the UI thread, and this call already runs there, so the
		// dismissal cannot run before show returns.
		progressDialog.show();
	}
	
	final void loadOnceFriends(final String username) {
		progressDialog = ProgressDialogStyle.create(getActivity());
		progressDialog.setMessage("正在查找...");
		new Thread(new Runnable() {
			public void run() {
				try {
					UserApi userApi = new UserApi();
					RequestResult apiResponse = userApi.getOnceFriend(App.getUser().getUsername());
					if (apiResponse.isCorrect()) {
						List mOnceUsers = (List) apiResponse
								.getObj("onceFriend");
						// An empty "onceFriend" list shows a toast instead of opening an empty
						// user list.
						if (mOnceUsers.size() > 0) {
							App.getGlobalMap().put("friend_search_users",
									mOnceUsers);
							Intent intent = new Intent(getActivity(),
									UserListActivity.class);
							startActivity(intent);
						} else {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), "您还没有拼过车",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						final String message = apiResponse.getMsg();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				} catch (Exception e) {
					MyLog.logException(this, e);
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}).start();
		progressDialog.show();
	}
	
	final void searchNewFriends() {
		progressDialog = ProgressDialogStyle.create(getActivity());
		progressDialog.setMessage("正在查找...");
		new Thread(new Runnable() {
			public void run() {
				RequestResult apiResponse = null;
				try {
					MessageApi messageApi = new MessageApi();
					// Contacts are read on the worker thread because the query can be slow with
					// many entries.
					List<String> phones = readContactPhones();
					// With no phone numbers, no request is sent and apiResponse stays null, which
					// leads to the null branch below.
					if (phones.size() > 0)
						apiResponse = messageApi.findContactByPhone(App.getUser()
								.getUsername(), phones);
					if (apiResponse != null && apiResponse.isCorrect()) {
						List mFriendUsers = (List) apiResponse
								.getObj("newFriend");
						if (mFriendUsers.size() > 0) {
							App.getGlobalMap().put("friend_search_users",
									mFriendUsers);
							Intent intent = new Intent(getActivity(),
									UserListActivity.class);
							startActivity(intent);
						}
						else {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											getActivity(),
											"没有发现新的拼友，您可以邀请朋友使用多多拼车哦",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						// apiResponse is null only when the device had no usable contact numbers.
						if (null == apiResponse) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), "没有发现新朋友",
											Toast.LENGTH_LONG).show();
								}
							});
						} else {
							final String message = apiResponse.getMsg();
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), message,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} catch (Exception e) {
					MyLog.logException(this, e);
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		}).start();

		progressDialog.show();
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	final List<String> readContactPhones() {

        List<String> contactPhones = new ArrayList<String>();
		// Only the number column is requested, so column 0 of each row is the phone number.
		String[] PHONES_PROJECTION = new String[] { Phone.NUMBER };
		Cursor phoneCursor = getActivity().getContentResolver().query(
				Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		if (phoneCursor != null) {
			try {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(0);
					// Empty numbers are skipped so they are not sent to findContactByPhone.
					if (phoneNumber.length() > 0)
						contactPhones.add(phoneNumber);
				}
			} finally {
				// Runs in finally so the cursor is closed even if reading a row throws.
				phoneCursor.close();
			}
		}
		return contactPhones;
	}
	
	final void searchNearUser() {
		// Slot 0 of the saved locations is used; when it is missing, no request is sent and a
		// toast is shown.
		geoPoint = loadSavedPoi(0);
		if (geoPoint != null) {
			progressDialog = ProgressDialogStyle.create(getActivity());
			progressDialog.setMessage("正在查找...");
			new Thread(new Runnable() {
				public void run() {
					// search box of 25000 E6 units around the saved location
					double left = geoPoint.getLongitudeE6() - DEFAULT_VALUE * 100 * 250;
					double right = geoPoint.getLongitudeE6() + DEFAULT_VALUE * 100 * 250; 
					double top = geoPoint.getLatitudeE6() + DEFAULT_VALUE * 100 * 250;
					double bottom = geoPoint.getLatitudeE6() - DEFAULT_VALUE * 100 * 250;
					
					// Turns E6 integers into degrees. For example, longitudeE6 116400000 gives
					// left 116375000 and right 116425000, which become 116.375 and 116.425.
					left /= 1e6;
					right /= 1e6;
					top /= 1e6;
					bottom /= 1e6;
					Map<String, Object> paramsMap = new HashMap<String, Object>();
				
					paramsMap.put("left", left);
					paramsMap.put("right", right); 
					paramsMap.put("top", top);
					paramsMap.put("bottom", bottom);
					paramsMap.put("username", App.getUser().getUsername());
					
					try {
						UserApi userApi = new UserApi();
						RequestResult apiResponse = userApi.getNearUser(App.getUser().getUsername(), paramsMap);
					
						// This empty list is replaced by the server list on success; when the
						// response is not correct, nothing opens and only the dialog is dismissed.
						List mFriendUsers = new ArrayList();
					
						if(apiResponse.isCorrect()) {
							mFriendUsers = (List) apiResponse.getObj("user");
							App.getGlobalMap().put("friend_search_users",
									mFriendUsers);
							Intent intent = new Intent();
							intent.setClass(getActivity(), UserListActivity.class);
							getActivity().startActivity(intent);
						}
					} catch (Exception e) {
						MyLog.logException(this, e);
					}
					
					progressDialog.dismiss();
				}
			}).start();
			progressDialog.show();
		} else {
			Toast.makeText(getActivity(), "定位失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads the JSON stored under "poi_" plus the index, so index 0 reads "poi_0", and parses it
	 * into a UserPoi. A null or empty value returns null, which callers treat as no location.
	 */
	private GeoPoint loadSavedPoi(int poiIndex) {
		GeoPoint geoPoint = null;
		PrefsWrapper prefs = new PrefsWrapper(getActivity());
		String savedPoi = prefs.getString("poi_" + poiIndex, false);
		prefs.close();
		if (savedPoi != null && savedPoi.length() > 0) {
			UserPoi poi = new UserPoi();
			poi.fromJson(savedPoi);
			geoPoint = poi.getGeoPoint();
		}
		return geoPoint;
	}
	
}
