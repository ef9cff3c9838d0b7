/*
 * Keeps a user's profile (username, nickname, sex, signature, mark, last-update time) and fills
 * text and image views from it, reading the local database or head-image file first and refreshing
 * from the server on a background thread when the copy is missing or older than a cutoff. Server
 * maps become a UserInfo through fromMap, are saved through DBAdapter, and then reach the views
 * through post() or a listener. Head images share the static noHeadUser list, so a failed download
 * stops later downloads for that username. Ratings are fetched fresh on each call and pushed into
 * the two bar widgets.
 */
package com.briverel.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.HessianUtils;
import com.briverel.hessian.MessageApi;
import com.briverel.hessian.UserApi;
import com.briverel.ui.UserInfoActivity;
import com.briverel.ui.widgets.CreditBar;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.LocalPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfo {
	public static final String F_ID = "_id";
	public static final String F_USERNAME = "username";
	public static final String F_NICKNAME = "nickname";
	public static final String F_SEX = "sex";
	public static final String F_SIGN = "sign";
	public static final String F_MARK = "mark";
	public static final String F_UPDATE_DATE = "update_date";
	public static final int SEX_FEMALE = 0;
	public static final int SEX_MALE = 1;
	String username;
	String nickname;
	private int sex;
	private String sign;
	/**
	 * Epoch milliseconds, compared against new Date().getTime() to judge staleness; fromMap never
	 * sets it.
	 */
	private long updateDate;
	private String mark;

	/**
	 * Signature goes in through getSign(), so an empty or null sign is stored as the default text
	 * rather than as empty. The _id column is left out.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(F_USERNAME, username);
		values.put(F_NICKNAME, nickname);
		values.put(F_SEX, getSex());
		values.put(F_SIGN, getSign());
		values.put(F_UPDATE_DATE, updateDate);
		values.put(F_MARK, mark);
		return values;
	}

	/**
	 * Only keys present in the map overwrite fields, so missing keys keep earlier values. The
	 * "sex" value must be an Integer, and "sign" and "mark" must be Strings.
	 */
	@SuppressWarnings("unchecked")
	public void fromMap(HashMap<String, Object> userMap) {
		if (userMap.containsKey("username"))
			this.username = userMap.get("username").toString();
		if (userMap.containsKey("nickname"))
			this.nickname = userMap.get("nickname").toString();
		if (userMap.containsKey("sex"))
			this.sex = (Integer) userMap.get("sex");
		if (userMap.containsKey("sign"))
			this.sign = (String) userMap.get("sign");
		if (userMap.containsKey("mark"))
			this.mark = (String) userMap.get("mark");
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * A null or zero-length signature reads back as a fixed default slogan, never as empty.
	 */
	public String getSign() {
		if(this.sign==null||this.sign.length()==0)
			return "互联互助，低碳出行！";
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Returns the cached row at once, which may be null or stale. When a refresh is needed it
	 * starts a thread that fetches, saves and then calls the listener on that worker thread, not
	 * the UI thread. The listener is never called if the cache is fresh or the request fails.
	 */
	public static UserInfo getInfoFromDBorServer(final String username,
			boolean targetNotMe, final OnGetInfoListener listener) {
		DBAdapter dbAdapter = new DBAdapter(App.getInstance());
		dbAdapter.open();
		final UserInfo user = dbAdapter.getUserInfo(username);
		dbAdapter.close();
		// The 48-hour cutoff is 172,800,000 ms. A row saved 50 hours ago refetches; one saved 10
		// hours ago refetches only when targetNotMe is true and the mark equals the literal
		// compared here.
		if (user == null
				|| ((new Date().getTime() - user.getUpdateDate()) > 1000 * 3600 * 48)
				|| (targetNotMe && user.getMark() != null && user.getMark()
						.equals("sc666666"))) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 如果没有，或过期，重新载入
					RequestResult result = new MessageApi()
							.getUerinfo(username);
					if (result.isCorrect()) {
						UserInfo user = new UserInfo();
						user.fromMap((HashMap<String, Object>) result
								.getObj("user"));
						DBAdapter dbAdapter = new DBAdapter(App.getInstance());
						dbAdapter.open();
						dbAdapter.saveUserInfo(user);
						dbAdapter.close();
						if (listener != null)
							listener.onResult(user);
					}
				}
			}).start();
		}
		return user;
	}

	/**
	 * Sets the text right away from the cache or a placeholder, then, if there is no row or it is
	 * older than 120 hours, fetches, saves and posts the server nickname onto the same TextView.
	 */
	public static void setUserNickname(final String username,
			final TextView text, final String format) {
		DBAdapter dbAdapter = new DBAdapter(App.getInstance());
		dbAdapter.open();
		final UserInfo user = dbAdapter.getUserInfo(username);
		dbAdapter.close();
		String _name = username;
		if (user == null) {
			// An 11-character username with no cached row shows a fixed prefix plus its last four
			// characters, e.g. "13812345678" gives the prefix followed by "5678".
			if (username.length() == 11)
				_name = "拼客" + username.substring(7);
		} else
			_name = user.getNickname();
		// format must contain one %s-style slot for the name; without a format the bare name is
		// shown.
		if (format != null)
			text.setText(String.format(format, _name));
		else
			text.setText(_name);
		if (user == null || ((new Date().getTime() - user.getUpdateDate()) > 1000 * 3600 * 120)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 如果没有，或过期，重新载入
					RequestResult result = new MessageApi()
							.getUerinfo(username);
					if (result.isCorrect()) {
						final UserInfo user = new UserInfo();
						user.fromMap((HashMap<String, Object>) result
								.getObj("user"));
						DBAdapter dbAdapter = new DBAdapter(App.getInstance());
						dbAdapter.open();
						dbAdapter.saveUserInfo(user);
						dbAdapter.close();
						// Posting moves the text update onto the view's UI thread, since this code
						// runs on the worker.
						text.post(new Runnable() {
							public void run() {
								if (format != null)
									text.setText(String.format(format,
											user.getNickname()));
								else
									text.setText(user.getNickname());
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * With canClick, tapping the image opens UserInfoActivity with the username as the "username"
	 * extra. sex picks the fallback drawable: SEX_FEMALE, SEX_MALE, or the neutral image for any
	 * other value.
	 */
	public static void setUserHead(final String username,
			final ImageView imageView, int sex, boolean canClick) {
		if (canClick)
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("username", username);
					i.setClass(imageView.getContext(), UserInfoActivity.class);
					imageView.getContext().startActivity(i);
				}
			});
		// Stays null when the file is absent or fails to decode, which forces a download below.
		Bitmap mark = null;
		File file = new File(getHeadFileName(username));
		if (file.exists()) {
			mark = BitmapFactory.decodeFile(file.getAbsolutePath());
			imageView.setImageBitmap(mark);
		} else {
			if (sex == SEX_FEMALE)
				imageView.setImageResource(R.drawable.user_img_female);
			else if (sex == SEX_MALE)
				imageView.setImageResource(R.drawable.user_img_male);
			else
				imageView.setImageResource(R.drawable.user_img);
		}
		// Downloads when the user isn't listed as headless and either there is no bitmap or the
		// file is over 48 hours old.
		if (!noHeadUser.contains(username)
				&& (mark == null || new Date().getTime() - file.lastModified() > 1000 * 3600 * 48)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap httpBitmap = HessianUtils
							.getHttpBitmap(getHeadUrl(username));
					// A null download marks the username headless; nothing here removes entries,
					// so later calls skip the network for it.
					if (httpBitmap != null) {
						// The save and timestamp reset run inside the posted Runnable, so disk
						// writes happen on the UI thread after display. Resetting the modified
						// time restarts the 48-hour window.
						imageView.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(httpBitmap);
								saveHeadToLocal(httpBitmap, username, App.getInstance());
								new File(getHeadFileName(username))
										.setLastModified(new Date().getTime());
							}
						});
					} else
						noHeadUser.add(username);
				}
			}).start();
		}
	}

	/**
	 * Synchronized because the download threads add to it while UI code reads it.
	 */
	public static List<String> noHeadUser = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * External storage is preferred; if getting it throws, the app cache directory is used with
	 * the same subpath.
	 */
	public static String getHeadDir() {
		String dir;
		try {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/BriveRel/head/";
		} catch (Exception e) {
			dir = App.getInstance().getCacheDir().getAbsolutePath() + "/BriveRel/head/";
		}
		return dir;
	}
	
	/**
	 * Same directory as getHeadDir plus "tmp_" and the username, the path both setUserHead and
	 * saveHeadToLocal use.
	 */
	public static String getHeadFileName(String username) {
		return getHeadDir() + "tmp_" + username;
	}

	public static String getHeadUrl(String username) {
		return LocalPrefs.picUrl + "head/" + username + ".png";
	}

	/**
	 * Creates the head directory if needed and writes the bitmap as PNG, where the quality
	 * argument has no effect. Failures are printed and swallowed, so callers get no signal.
	 */
	public static void saveHeadToLocal(Bitmap head, String username,
			Context contxt) {
		try {
			File dir = new File(getHeadDir());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(getHeadFileName(username));
			FileOutputStream out = null;
			try {
				file.createNewFile();
				out = new FileOutputStream(file);
				head.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface OnGetInfoListener {
		void onResult(UserInfo userInfo);
	}

	public long getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
	}

	/**
	 * One background request, then each non-null bar receives its update through its own post().
	 * role 2 reads the car* counts. For the evaluate bar any other role than 1 or 2 leaves it
	 * unchanged.
	 */
	public static void setRating(final EvaluateBar evaluateBar,
			final CreditBar creditBar, final int role, final String username) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RequestResult result = new UserApi()
						.getUserStatistic(username);
				if (result.isCorrect()) {
					@SuppressWarnings("unchecked")
					final Map<String, Integer> goodmap = (Map<String, Integer>) result
							.getObj("userStatistic");
					if (evaluateBar != null) {
						evaluateBar.post(new Runnable() {
							@Override
							public void run() {
								try{
									if (goodmap != null) {
										// 2: driver, 1: passenger
										if (role == 2) {
											evaluateBar.setGoodCount(goodmap
													.get("carGood"));
											evaluateBar.setBadCount(goodmap
													.get("carPoor"));
											evaluateBar.setNormalCount(goodmap
													.get("carNormal"));
										} else if (role == 1) {
											evaluateBar.setGoodCount(goodmap
													.get("psgGood"));
											evaluateBar.setBadCount(goodmap
													.get("psgPoor"));
											evaluateBar.setNormalCount(goodmap
													.get("psgNormal"));
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
					if (creditBar != null) {
						creditBar.post(new Runnable() {
							@Override
							public void run() {
								try{
									if (goodmap != null) {
										int credit;
										// Credit is good minus poor, e.g. carGood 10 and carPoor 3
										// gives 7. Any role other than 2 uses the passenger
										// counts. A missing key unboxes null and throws, which the
										// catch prints.
										if (role == 2)
											credit = goodmap.get("carGood")
													- goodmap.get("carPoor");
										else
											credit = goodmap.get("psgGood")
													- goodmap.get("psgPoor");
										creditBar.setCredit(credit);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}
}
