/*
 * Lets the user fill two identity-card photo slots from the gallery or the camera, have each image
 * cropped, and upload the results. Tapping a slot records which slot was chosen in photoType and
 * opens a popup menu. The chosen source returns through onActivityResult, which sends either the
 * camera file or the gallery URI to the system crop screen, writing the crop's output to cropUri.
 * When the crop returns, the bitmap is decoded, scaled, shown in its slot and queued in photoList
 * tagged with its card side. The verify button starts one UploadPhoto task per queued entry, each
 * compressing its bitmap and sending it with the username.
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

public class CenterIdentityVerify  extends BaseActivity{
	
	private ImageButton backButton;
	private Button verifyButton;
	private ImageView carPhotoOne;
	private ImageView carPhotoTwo;
	private List<ImageView> carPhotos;
	/**
	 * Every crop writes to this one fixed file, and each crop overwrites the last; the bitmap is
	 * decoded right after the crop returns, and the file is then deleted.
	 */
	private static final String tempFilePath = "file:///sdcard/car.temp";
	/**
	 * This URI is passed to the crop intent as its output and read back in onActivityResult, so
	 * both places must use this same value.
	 */
	Uri cropUri = Uri.parse(tempFilePath);
	/**
	 * These are request codes: PHOTOHRAPH for the camera, PHOTOZOOM for the gallery pick and
	 * PHOTORESOULT for the crop; onActivityResult branches on them.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * NONE serves both as the cancelled result code (Activity.RESULT_CANCELED is 0) and as the
	 * initial photoType before any slot is tapped.
	 */
	public static final int NONE = 0;
	/**
	 * Set by a slot click just before the menu opens and read after the crop returns, so it
	 * decides which slot and which card side receive the photo.
	 */
	int photoType = NONE;
	/**
	 * Each entry holds "photo" (Bitmap) and "type" (Integer). Picking the same slot again replaces
	 * its entry, and all entries are uploaded.
	 */
	List<Map<String,Object>> photoList = new ArrayList<Map<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.center_identity_verify_activity);
		initViews();
		setListeners();
	}

	private void initViews() {
		carPhotos = new ArrayList<ImageView>();
		verifyButton = (Button) findViewById(R.id.verify_button);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		carPhotoOne = (ImageView) findViewById(R.id.car_photo_one);
		carPhotos.add(carPhotoOne);
		carPhotoTwo = (ImageView) findViewById(R.id.car_photo_two);
		carPhotos.add(carPhotoTwo);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CenterIdentityVerify.this.onBackPressed();
			}
		});
	}
	
	private void setListeners()
	{
		carPhotoOne.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slot 1 pairs with UserAuthData.ID_CARD_PICA when the crop comes back, and slot 2
				// with ID_CARD_PICB.
				photoType = 1;
				showPhotoMenu(v);
			}
		});
		
		carPhotoTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoType = 2;
				showPhotoMenu(v);
			}
		});
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each entry gets its own task and progress dialog, and every task shows its own
				// result toast.
				if(photoList.size()>0)
				{
					for(int i = 0;i<photoList.size();i++)
					{
						UploadPhoto uploadTask = new UploadPhoto();
						uploadTask.execute(new Map[]{photoList.get(i)});
					}
				}else
				{
					Toast.makeText(CenterIdentityVerify.this, "请选择上传的照片", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns early when the user backs out of the picker, camera or crop, leaving the slots
		// and the queue unchanged.
		if (resultCode == NONE)
			return;
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// The camera was told to write to getPhotoDir() + "tmp"; this rebuilds the
			// external-storage form of that path, and data is not needed because the image was
			// saved to the file.
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/BriveRel/photo/tmp");
			System.out.println("------------------------" + picture.getPath());
			cropImage(Uri.fromFile(picture));
		}

		if (data != null) {
			if (requestCode == PHOTOZOOM) {
				// The gallery returns a content URI in data, which goes straight to the crop step.
				cropImage(data.getData());
			}

			if (requestCode == PHOTORESOULT) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = null;
					if (cropUri != null) {
						try {
							// The crop wrote its JPEG to cropUri rather than returning it in the
							// intent (return-data is false), so the bitmap is read from that file.
							photo = ImageUtils.decodeUri(getContentResolver(), cropUri);
						} catch (FileNotFoundException e) {
							// If the file is missing, photo stays null and the method returns
							// below without touching the slots.
							e.printStackTrace();
						}
						// Once read, the card's capture and crop are not left on shared storage.
						new File(cropUri.getPath()).delete();
						// This also removes the camera capture; after a gallery pick the file may
						// not exist, in which case delete just returns false.
						new File(getPhotoDir() + "tmp").delete();
					}
					if (photo == null) {
						return;

					} else {
						// The photo is scaled with 200*4, that is 800 by 800, before it is
						// displayed and queued.
						photo = ImageUtils.zoomBitmap(photo, 200*4, 200*4);
						if(this.photoType == 1)
						{
							this.carPhotoOne.setImageBitmap(photo);
							Map<String,Object> photoMap = new HashMap<String,Object>();
							photoMap.put("photo", photo);
							photoMap.put("type", UserAuthData.ID_CARD_PICA);
							ImageUtils.removeQueuedPhoto(photoList, UserAuthData.ID_CARD_PICA);
							this.photoList.add(photoMap);
						}else if(this.photoType == 2)
						{
							this.carPhotoTwo.setImageBitmap(photo);
							Map<String,Object> photoMap = new HashMap<String,Object>();
							photoMap.put("photo", photo);
							photoMap.put("type", UserAuthData.ID_CARD_PICB);
							ImageUtils.removeQueuedPhoto(photoList, UserAuthData.ID_CARD_PICB);
							this.photoList.add(photoMap);
						}
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * 剪切图片
	 */
	public void cropImage(Uri uri) {
		// 裁剪图片意图
		Intent intent = new Intent("com.android.camera.action.CROP");
		// The source is either the camera file URI or the gallery content URI.
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		// 设置剪切后图片的内存地址
		intent.putExtra("return-data", false);
		// Requests JPEG output, the same format later passed to compressBitmapToLimit.
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", cropUri);
		// The cropped result comes back to onActivityResult under PHOTORESOULT.
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	
	/*****************************************************************************
	 * 获取照片存放路径
	 * 
	 * @return
	 ****************************************************************************/
	public String getPhotoDir() {
		// Prefers external storage and, if that lookup throws, falls back to the app's cache
		// directory; both paths end with a slash so callers can append "tmp".
		String path;
		try {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/BriveRel/photo/";
		} catch (Exception e) {
			path = App.getInstance().getCacheDir().getAbsolutePath()
					+ "/BriveRel/photo/";
		}
		return path;
	}
	
	private void showPhotoMenu(View v) {
		final String[] menuItems = { "本地相册", "相机拍照" };
		// The full display height is passed to PopupMenu as its bottom margin.
		final int bottomMargin = this.getWindowManager().getDefaultDisplay()
				.getHeight();
		PopupMenu mPopupMenu = new PopupMenu(CenterIdentityVerify.this,
				bottomMargin);
		mPopupMenu.show(null, menuItems,
				new OnPupupMenuHeadClickListener());
		mPopupMenu.setTitle("图片选择");
		mPopupMenu.showAtBottom(v, Gravity.BOTTOM, 0, 0);
	}
	
	class OnPupupMenuHeadClickListener implements PopupMenu.OnMenuItemClickListener {
		@Override
		public void onMenuItemClick(PopupMenu popupMenu, String menuStr) {
			// Items are matched by their label text, so these strings must stay identical to
			// menuItems in showPhotoMenu.
			if (menuStr.equals("本地相册")) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, PHOTOZOOM);
			} else if (menuStr.equals("相机拍照")) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The directory is created first so the capture file path under it exists to be
				// written.
				if (!(new File(getPhotoDir())).exists()) {
					new File(getPhotoDir()).mkdirs();
				}
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(getPhotoDir() + "tmp")));
				System.out
						.println("============="
								+ Environment
										.getExternalStorageDirectory());
				startActivityForResult(intent, PHOTOHRAPH);
			}
			// The popup closes after any choice, including one that matches neither label.
			popupMenu.dismiss();
		}
	}
	
	class UploadPhoto  extends AsyncTask
	{
		/**
		 * The dialog is created when the task is constructed on the UI thread, so each upload has
		 * its own.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CenterIdentityVerify.this);
		@Override
		protected Object doInBackground(Object... params) {
			// execute was called with a one-element Map array, so only p[0] is uploaded.
			Map<String,Object>[] p = (Map<String,Object>[])params;
			RequestResult result=uploadPhoto(p);
			return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			handleUploadResult((RequestResult)result);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传资料...");
		 	progressDialog.show();
		}
		protected RequestResult uploadPhoto(Map<String,Object>... p)
		{
			UserApi mUserApi = new UserApi();
			Bitmap photo = (Bitmap) p[0].get("photo");
			// The type is the UserAuthData card-side constant stored when the photo was queued.
			int nType =  (Integer)p[0].get("type");
			// The bitmap is compressed to JPEG bytes with a limit of 450, then the bytes, username
			// and card side go to uploadAuthPic.
			byte[] bs = ImageUtils.compressBitmapToLimit(photo, Bitmap.CompressFormat.JPEG, 450);
			return mUserApi.uploadAuthPic(App.getUser().getUsername(), bs,nType);
		}
		
		protected void handleUploadResult(RequestResult result)
		{
			// On success the server's own message is shown, while a null result and a rejected one
			// both show the same generic failure text.
			if(result!=null&&result.isCorrect())
			{
				Toast.makeText(CenterIdentityVerify.this, result.getMsg(), Toast.LENGTH_SHORT).show();		
			}
			else
			{
				Toast.makeText(CenterIdentityVerify.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	}
}
