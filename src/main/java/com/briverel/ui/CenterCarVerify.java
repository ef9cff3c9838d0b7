/*
 * Lets the user attach two car-plate photos, each picked from the gallery or taken with the
 * camera, crops them, and uploads them through the user API. Tapping either image view records
 * which slot is being filled and opens a popup menu. The chosen source is started with
 * startActivityForResult, and onActivityResult passes camera and gallery results on to the crop
 * activity. The cropped bitmap is shown in its slot and queued in photoList, and the verify button
 * then starts one UploadPhoto task per queued entry, sent under the logged-in username.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CenterCarVerify extends BaseActivity {
	
	private Button verifyButton;
	private ImageButton backButton;
	private ImageView photoOneView;
	private ImageView photoTwoView;
	private List<ImageView> photoViews;
	
	/**
	 * Request codes for startActivityForResult. NONE also serves as the result code meaning no
	 * result, since 0 is the platform's RESULT_CANCELED value.
	 */
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;
	public static final int PHOTOZOOM = 2;
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Slot (1 or 2) that the pending pick is for, set on tap and read when the crop result
	 * arrives; while it is still 0 a crop result is shown nowhere and queued nowhere.
	 */
	int photoSlot = 0;
	int photoType = 0;
	/**
	 * Cropped photos waiting for upload, each a map with "photo" (a Bitmap) and "type". Picking
	 * the same slot again replaces its entry.
	 */
	List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_car_verify_activity);
		// initViews must run before bindListeners, because the listeners are attached to the views
		// it looks up.
		initViews();
		bindListeners();
	}
	
	private void initViews() {
		photoViews = new ArrayList<ImageView>();
		verifyButton = (Button) findViewById(R.id.verify_button);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		photoOneView = (ImageView) findViewById(R.id.car_photo_one);
		photoViews.add(photoOneView);
		photoTwoView = (ImageView) findViewById(R.id.car_photo_two);
		photoViews.add(photoTwoView);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void bindListeners() {
		photoOneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				photoSlot = 1;
				photoType = UserAuthData.CARPLATE_PICA;
				showPhotoMenu(v);
			}
		});
		
		photoTwoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				photoSlot = 2;
				photoType = UserAuthData.CARPLATE_PICB;
				showPhotoMenu(v);
			}
		});
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each queued photo gets its own UploadPhoto task and so its own progress dialog
				// and result toast; with two photos, two requests run side by side. The list is
				// left as it is afterwards, so another tap sends the same photos again.
				if (photoList.size() > 0) {
					for (int i = 0; i < photoList.size(); i++) {
						new UploadPhoto().execute(new Map[] { photoList.get(i) });
					}
				} else {
					Toast.makeText(CenterCarVerify.this, "请选择上传的照片", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled activities return 0 (NONE) and their results are dropped entirely, including
		// the call to super.
		if (resultCode != NONE) {
			if (requestCode == PHOTOHRAPH) {
				// The camera wrote the photo to a temporary file; crop it
				File picture = new File(Environment.getExternalStorageDirectory()
				        + "/BriveRel/photo/tmp");
				System.out.println("------------------------" + picture.getPath());
				// This path must match the file handed to the camera in initializePhoto; the two
				// agree as long as getPhotoDir did not fall back to the cache directory.
				startCrop(Uri.fromFile(picture));
			}
			
			// A camera result continues to this check. If the camera returned no Intent it stops
			// here; otherwise its request code matches neither branch below and only super is
			// called.
			if (data == null)
				return;
				
			// Picked from the gallery; crop it
			if (requestCode == PHOTOZOOM) {
				startCrop(data.getData());
			}
			
			// Cropped image: show it and queue it for upload
			if (requestCode == PHOTORESOULT) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The crop was asked for return-data, so the bitmap arrives in the "data"
					// extra at the 160 by 160 size requested in startCrop, and is passed through
					// ImageUtils.zoomBitmap with 800 by 800 before it is shown and queued.
					Bitmap bitmap = ImageUtils.zoomBitmap((Bitmap) extras.getParcelable("data"), 800, 800);
					// Slot 1 maps to CARPLATE_PICA and slot 2 to CARPLATE_PICB; the type stored in
					// the map is what the upload later sends to the server.
					if (photoSlot == 1) {
						photoOneView.setImageBitmap(bitmap);
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("photo", bitmap);
						map.put("type", UserAuthData.CARPLATE_PICA);
						ImageUtils.removeQueuedPhoto(photoList, UserAuthData.CARPLATE_PICA);
						photoList.add(map);
					} else if (photoSlot == 2) {
						photoTwoView.setImageBitmap(bitmap);
						
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("photo", bitmap);
						map.put("type", UserAuthData.CARPLATE_PICB);
						ImageUtils.removeQueuedPhoto(photoList, UserAuthData.CARPLATE_PICB);
						photoList.add(map);
					}
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Asks the platform crop activity for a 1:1 crop scaled to 160 by 160 and returned inline as a
	 * bitmap extra rather than written to a file. Its result comes back under request code
	 * PHOTORESOULT.
	 */
	public void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * The path ends in a slash so a file name can be appended directly. If reading the external
	 * storage path throws, the app cache directory is used instead.
	 */
	public String getPhotoDir() {
		String picturePath;
		try {
			picturePath = Environment.getExternalStorageDirectory().getAbsolutePath()
			        + "/BriveRel/photo/";
		} catch (Exception e) {
			picturePath = App.getContext().getCacheDir().getAbsolutePath() + "/BriveRel/photo/";
		}
		return picturePath;
	}
	
	/**
	 * The item labels built here are compared as literal strings in OnPupupMenuHeadClickListener,
	 * so changing one requires changing the other.
	 */
	private void showPhotoMenu(View v) {
		String[] strings = new String[] { "本地相册", "相机拍照" };
		int mHeight = getWindowManager().getDefaultDisplay().getHeight();
		PopupMenu menu = new PopupMenu(CenterCarVerify.this, mHeight);
		menu.show(null, strings, new OnPupupMenuHeadClickListener());
		menu.setTitle("图片选择");
		menu.showAtBottom(v, Gravity.BOTTOM, 0, 0);
	}
	
	class OnPupupMenuHeadClickListener implements PopupMenu.OnMenuItemClickListener {
		
		
		@Override
		public void onMenuItemClick(PopupMenu popupMenu, String str) {
			if (str.equals("本地相册")) {
				initializePhotoFromZoom();
			} else if (str.equals("相机拍照")) {
				initializePhoto();
			}
			// The menu is dismissed whether or not the chosen label matched either choice.
			popupMenu.dismiss();
		}
	}
	
	// Pick an image from the gallery
	private void initializePhotoFromZoom() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		        IMAGE_UNSPECIFIED);
		// The result carries the picked image's content Uri, which onActivityResult forwards to
		// the crop.
		startActivityForResult(intent, PHOTOZOOM);
	}
	
	// Take a photo with the camera into a temporary file
	private void initializePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String dirPath = getPhotoDir();
		File dir = new File(dirPath);
		// The camera is told to write into this directory, so it is created first if it is
		// missing.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(getPhotoDir() + "tmp");
		// With EXTRA_OUTPUT set, the camera writes the photo to this file, and onActivityResult
		// reads it back from the same path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		System.out.println("=============" + Environment.getExternalStorageDirectory());
		startActivityForResult(intent, PHOTOHRAPH);
	}
	
	class UploadPhoto extends AsyncTask {
		
		/**
		 * Created along with the task, so each upload owns its own dialog, shown in onPreExecute
		 * and dismissed in showUploadResult.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CenterCarVerify.this);
		
		@Override
		protected Object doInBackground(Object... params) {
			return uploadPhoto((Map<String, Object>[]) params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showUploadResult((RequestResult) result);
		};
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传资料...");
			progressDialog.show();
		}
		
		/**
		 * Only params[0] is read, so each task uploads the single map passed to execute. The
		 * bitmap is compressed to JPEG by ImageUtils.compressBitmapToLimit with a limit of 450.
		 */
		protected RequestResult uploadPhoto(Map<String, Object>... params) {
			UserApi api = new UserApi();
			Bitmap photo = (Bitmap) params[0].get("photo");
			int type = (Integer) params[0].get("type");
			byte[] photoData = ImageUtils.compressBitmapToLimit(photo, Bitmap.CompressFormat.JPEG, 450);
			RequestResult result = api.uploadAuthPic(App.getUser().getUsername(), photoData, type);
			return result;
		}
		
		protected void showUploadResult(RequestResult result) {
			// A null result is reported the same way as one whose isCorrect is false; on success
			// the server's own message is shown.
			if (result != null && result.isCorrect()) {
				Toast.makeText(CenterCarVerify.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CenterCarVerify.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		};
	}
	
}
