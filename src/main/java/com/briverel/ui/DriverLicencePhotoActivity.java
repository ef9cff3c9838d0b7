/*
 * Collects two licence photos, one per image slot, and uploads them to the server. Tapping a slot
 * records which slot is active and opens a menu to choose the gallery or the camera. Both sources
 * are sent to the system crop activity, whose output file is decoded, scaled and stored in
 * photoEntries with the slot's type. The verify button starts one UploadPhoto task per stored
 * entry once both slots are filled. The request codes PHOTOHRAPH, PHOTOZOOM and PHOTORESOULT route
 * each step through onActivityResult.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserAuthData;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.PopupMenu;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverLicencePhotoActivity extends BaseActivity {
	public final static String IMAGE_UNSPECIFIED = "image/*";
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;
	public static final int PHOTOZOOM = 2;
	public static final int PHOTORESOULT = 3;
	
	/**
	 * Every crop writes its output to this fixed file and onActivityResult reads it back from
	 * there, so each new crop overwrites the previous one.
	 */
	private static final String TEMP_PHOTO_URI_STRING = "file:///sdcard/car.temp";
	Uri tempPhotoUri = Uri.parse(TEMP_PHOTO_URI_STRING);

	private Button verifyButton;
	private ImageButton backButton;

	private ImageView photoViewOne;
	private ImageView photoViewTwo;

	private List<ImageView> photoViews;

	/**
	 * Holds 1 or 2 for the slot last tapped, and onActivityResult uses it to pick the view and
	 * type that receive the cropped photo. It stays 0 until a slot is tapped, and a crop result
	 * that arrives while it is 0 matches neither branch and is dropped.
	 */
	int selectedSlot = 0;
	
	int selectedType = 0;

	/**
	 * Each entry holds "photo" (Bitmap) and "type" (Integer); an accepted crop result replaces
	 * any entry of the same type.
	 */
	List<Map<String, Object>> photoEntries = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivers_licence_verify_activity);
		initViews();
		bindListeners();
	}
	
	private void initViews() {
		verifyButton = (Button) findViewById(R.id.verify_button);
		
		photoViews = new ArrayList<ImageView>();
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		photoViewOne = (ImageView) findViewById(R.id.car_photo_one);
		photoViews.add(photoViewOne);
		photoViewTwo = (ImageView) findViewById(R.id.car_photo_two);
		photoViews.add(photoViewTwo);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void bindListeners() {
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Exactly two entries are required. Because of the replace-by-type rule above, two
				// entries means both slots have been filled.
				if(photoEntries.size() > 0 && photoEntries.size() == 2) {
					for (int index = 0; index < photoEntries.size(); index++) {
						// Each entry gets its own task, so two progress dialogs and two result
						// toasts appear, one for each photo.
						new UploadPhoto().execute(photoEntries.get(index));
					}
				} else {
					Toast.makeText(DriverLicencePhotoActivity.this, "请选择上传的照片", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		photoViewOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedSlot = 1;
				selectedType = UserAuthData.DRIVING_PICA;
				DriverLicencePhotoActivity.this.showPhotoSourceMenu(v);
			}
		});

		photoViewTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedSlot = 2;
				selectedType = UserAuthData.DRIVING_PICB;
				DriverLicencePhotoActivity.this.showPhotoSourceMenu(v);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled activity returns result code 0, which equals NONE. Cancellations are
		// therefore ignored entirely, and the super call is skipped as well.
		if (resultCode != NONE) {
			// The camera branch runs before the null check because the capture writes to the
			// EXTRA_OUTPUT file and the returned intent may be null. This path must match the one
			// built from getPhotoDir plus "tmp" in the menu listener.
			if (requestCode == PHOTOHRAPH) {
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/BriveRel/photo/tmp");
				System.out.println("------------------------" + file.getPath());
				startCrop(Uri.fromFile(file));
			}
			// After the camera branch starts a crop, execution either returns here on null data or
			// falls through with a request code that matches neither branch below.
			if (data == null)
				return;
			if (requestCode == PHOTOZOOM) {
				startCrop(data.getData());
			}
			if (requestCode == PHOTORESOULT) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = null;
					// startCrop sets return-data to false, so the bitmap is read from tempPhotoUri
					// and not from the extras. A decode failure leaves photo null, and the result
					// is then dropped.
					if (tempPhotoUri != null) {
						try {
							photo = ImageUtils.decodeUri(getContentResolver(), tempPhotoUri);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					if (photo == null) {
						return;
					}
					// Passed through zoomBitmap with 800 and 800 before it is shown in the slot
					// and stored for upload.
					photo = ImageUtils.zoomBitmap(photo, 800, 800);
					if (selectedSlot == 1) {
						photoViewOne.setImageBitmap(photo);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("photo", photo);
						item.put("type", UserAuthData.DRIVING_PICA);
						ImageUtils.removeQueuedPhoto(photoEntries, UserAuthData.DRIVING_PICA);
						photoEntries.add(item);
					} else if (selectedSlot == 2) {
						photoViewTwo.setImageBitmap(photo);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("photo", photo);
						item.put("type", UserAuthData.DRIVING_PICB);
						ImageUtils.removeQueuedPhoto(photoEntries, UserAuthData.DRIVING_PICB);
						photoEntries.add(item);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Both gallery and camera images pass through here. The result comes back as PHOTORESOULT,
	 * with the cropped image written to tempPhotoUri.
	 */
	public void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", tempPhotoUri);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * The trailing slash lets callers append a file name directly, as getPhotoDir() + "tmp" does.
	 * If reading the external storage path throws, the app cache directory is used instead.
	 */
	public String getPhotoDir() {
		String sdPath;
		try {
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriveRel/photo/";
		} catch (Exception e) {
			sdPath = App.getInstance().getCacheDir().getAbsolutePath() + "/BriveRel/photo/";
		}
		return sdPath;
	}
	/**
	 * 显示选取图片来源
	 */
	@SuppressWarnings("deprecation")
	private void showPhotoSourceMenu(View anchor) {
		// The menu listener compares the chosen item against these exact strings, so any label
		// changed here must also be changed there.
		String[] items = new String[] { "本地相册", "相机拍照" };
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		PopupMenu popupMenu = new PopupMenu(this, height);
		popupMenu.show(null, items, new OnPupupMenuHeadClickListener());
		popupMenu.setTitle("图片选择");
		popupMenu.showAtBottom(anchor, Gravity.BOTTOM, 0, 0);
	}
	

	/**
	 * 图片选择类型菜单点击监听
	 */
	class OnPupupMenuHeadClickListener implements PopupMenu.OnMenuItemClickListener {
		@Override
		public void onMenuItemClick(PopupMenu menu, String item) {
			if (item.equals("本地相册")) {
				Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT,
						null);
				intentFromGallery.setDataAndType(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_UNSPECIFIED);
				startActivityForResult(intentFromGallery, PHOTOZOOM);
			} else if (item.equals("相机拍照")) {
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo directory is created first so the camera can write its tmp file into
				// it.
				File file = new File(getPhotoDir());
				if (!file.exists())
					file.mkdirs();

				intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(getPhotoDir() + "tmp")));
				System.out
						.println("============="
								+ Environment.getExternalStorageDirectory());
				startActivityForResult(intentFromCapture, PHOTOHRAPH);
			}
			menu.dismiss();
		}
	}


	
	class UploadPhoto extends AsyncTask<Map<String, Object>, Integer, RequestResult> {
		/**
		 * Created together with the task on the UI thread. Each task has its own dialog, which
		 * onUploadResult dismisses.
		 */
		ProgressDialogStyle progressDialog  = ProgressDialogStyle.create(DriverLicencePhotoActivity.this);

		@Override
		protected RequestResult doInBackground(Map<String, Object>... params) {
			return uploadPhoto(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			onUploadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传资料...");
			progressDialog.show();
		}

		protected RequestResult uploadPhoto(Map<String, Object>... params) {
			UserApi userApi = new UserApi();
			// Only the first argument is read, which fits execute being called with a single entry
			// per task.
			Bitmap photo = (Bitmap) params[0].get("photo");
			int type = (Integer) params[0].get("type");
			// Compressed on the background thread by compressBitmapToLimit, using JPEG and the
			// limit 450.
			byte[] data = ImageUtils.compressBitmapToLimit(photo,
					Bitmap.CompressFormat.JPEG, 450); 
			// Sent under the current user's username together with the entry's type.
			return userApi.uploadAuthPic(App.getUser().getUsername(), data, type);
		}

		protected void onUploadResult(RequestResult result) {
			// A null result gets the same failure toast as a rejected one. A success shows the
			// message carried in the result.
			if (result != null && result.isCorrect()) {
				Toast.makeText(DriverLicencePhotoActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(DriverLicencePhotoActivity.this, "上传失败",
						Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

	}


}
