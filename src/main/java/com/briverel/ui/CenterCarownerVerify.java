/*
 * Lets a car owner submit two verification photos, one for the car plate slot and one for the
 * driving slot, and shows the audit state of each slot. The starting states come from intent
 * extras and drive refreshAuditState, while getAuditTask fetches the reviewer replies into the
 * error texts. Tapping a slot records photoSlot and opens a source menu. The gallery or camera
 * output goes to the system crop activity, and its result is decoded from photoUri, scaled and
 * queued in photoList. The verify button then starts one UploadPhoto per queued entry, and a
 * successful upload closes the screen.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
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

public class CenterCarownerVerify extends BaseActivity {

	/**
	 * Every crop writes its output to this one file, so each new crop overwrites the previous
	 * image; only the decoded Bitmap kept in photoList outlives it.
	 */
	private final static String CAR_TEMP_PATH = "file:///sdcard/car.temp";
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, so each must
	 * stay distinct from the others.
	 */
	public final static int PHOTOHRAPH = 1;// 拍照
	public final static int PHOTOZOOM = 2; // 相册选取
	public final static int PHOTORESOULT = 3;// 结果
	public final static String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Equal to Activity.RESULT_CANCELED (0); onActivityResult compares the result code against it
	 * to drop cancelled picks.
	 */
	public final static int NONE = 0;

	private ImageButton backButton;
	private Button verifyButton;
	private ImageView carPhotoOne;
	private ImageView carPhotoTwo;
	private ImageView auditIconOne, auditIconTwo;
	private ImageView vehicleLicenseAuditState, driverLicenseAuditState;
	private Button vehicleLicenseUploadButton, drivingUploadButton;
	private TextView vehicleLicenseErrorText, driverLicenseErrorText;
	private TextView verifyExplain;
	private List<ImageView> photoViews;

	Uri photoUri = Uri.parse(CAR_TEMP_PATH);
	/**
	 * Set by the photo click listeners before the menu opens and read when the crop result
	 * arrives: 1 fills carPhotoOne, 2 fills carPhotoTwo, and 0 (no slot chosen yet) queues
	 * nothing.
	 */
	int photoSlot = 0; // 第几张照片,是车牌还是行驶证
	int photoAuditType = 0; // 上传照片的类型
	/**
	 * Both default to 0 when the extras are absent, which takes the default branch in
	 * refreshAuditState and hides the audit icon.
	 */
	int carPlateState, drivingState; // 车牌和驾驶证的审核状态
	/**
	 * Each entry holds "photo" as a Bitmap and "type" as an Integer. A new pick replaces the
	 * entry of the same type.
	 */
	List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
	/**
	 * Filled from the server reply in getAuditTask and shown in the error texts, which become
	 * visible only for state 4.
	 */
	String carPlateReply, drivingReply;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_carowner_verify_activity);
		// Bundle.getInt yields 0 for a missing key, so a bundle without one of these keys leaves
		// that state at 0.
		if (getIntent().getExtras() != null) {
			carPlateState = getIntent().getExtras().getInt("carPlateState");
			drivingState = getIntent().getExtras().getInt("drivingState");
		}
		initViews();
		initListeners();
		// The task runs in the background and only fills the reply texts, so refreshAuditState can
		// run right away from the extras without waiting for it. The empty String[] keeps the cast
		// in doInBackground valid.
		new getAuditTask().execute(new String[0]);
		refreshAuditState();
	}

	private void initViews() {

		photoViews = new ArrayList<ImageView>();

		verifyButton = (Button) findViewById(R.id.verify_button);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);

		carPhotoOne = (ImageView) findViewById(R.id.car_photo_one);
		photoViews.add(carPhotoOne);
		carPhotoTwo = (ImageView) findViewById(R.id.car_photo_two);
		photoViews.add(carPhotoTwo);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		// 审核状态
		vehicleLicenseAuditState = (ImageView) findViewById(R.id.vehicle_license_audit_state);
		driverLicenseAuditState = (ImageView) findViewById(R.id.driver_license_audit_state);

		vehicleLicenseErrorText = (TextView) findViewById(R.id.vehicle_license_verity_error_text);
		driverLicenseErrorText = (TextView) findViewById(R.id.driver_license_verity_error_text);

		// 审核图片
		auditIconOne = (ImageView) findViewById(R.id.audit_icon_one);
		auditIconTwo = (ImageView) findViewById(R.id.audit_icon_two);

		vehicleLicenseUploadButton = (Button) findViewById(R.id.vehicle_license_upload_btn);
		drivingUploadButton = (Button) findViewById(R.id.driving_upload_btn);
		verifyExplain = (TextView) findViewById(R.id.verify_explain);

		SpannableString str = new SpannableString(
				"车主个人照片需能看清面容正脸，不经PS处理和浓妆什么反正就一定要让我看清你的脸。可点击查看范例。");
		ClickableSpan span = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent i = new Intent(CenterCarownerVerify.this,
						CarownerSampleActivity.class);
				startActivity(i);
			}
		};
		// The span covers length-5 up to length-1. With the text ending in 可点击查看范例。, that is the
		// four characters 查看范例, leaving out the final full stop, so changing the ending of the
		// text shifts which characters become the link.
		str.setSpan(span, str.toString().length() - 5, str.toString().length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 可点击查看范例
		verifyExplain.setText(str);
		// Without LinkMovementMethod the ClickableSpan would be drawn but taps on it would be
		// ignored.
		verifyExplain.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void initListeners() {

		carPhotoOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoSlot = 1; // 车牌照片
				photoAuditType = UserAuthData.CARPLATE_PICA; // 选取之后,记录照片的类型
				showPhotoSourceMenu(v);
			}
		});

		carPhotoTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoSlot = 2;
				photoAuditType = UserAuthData.DRIVING_PICA; // 照片的类型
				showPhotoSourceMenu(v);
			}
		});

		verifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each queued photo gets its own task and progress dialog. The first successful
				// upload finishes the activity; any later result then returns early in
				// handleUploadResult because isFinishing() is true.
				if (photoList.size() > 0) {
					for (int i = 0; i < photoList.size(); i++) {
						new UploadPhoto().execute(photoList.get(i));
					}
				} else {
					Toast.makeText(CenterCarownerVerify.this, "请选择上传的照片",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * 刷新审核状态, 主要逻辑
	 */
	private void refreshAuditState() {
		// State 1 or 2 makes the photo slot unclickable so the photo can't be replaced; 4 shows
		// the upload button and the reply text; any other value hides the audit icon and leaves
		// the slot open.
		switch (carPlateState) {
		case 1:
			vehicleLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.in_the_review)); // 审核中
			auditIconOne.setImageDrawable(getResources().getDrawable(
					R.drawable.in_the_audit));
			carPhotoOne.setClickable(false);
			break;
		case 2:
			vehicleLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.has_the_audit)); // 审核完毕
			auditIconOne.setImageDrawable(getResources().getDrawable(
					R.drawable.through_audit)); // 审核完毕图标
			carPhotoOne.setClickable(false);
			break;
		case 4:
			vehicleLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.format_wrong)); // 格式错误
			auditIconOne.setImageDrawable(getResources().getDrawable(
					R.drawable.audit_error));
			vehicleLicenseUploadButton.setVisibility(View.VISIBLE);
			vehicleLicenseErrorText.setVisibility(View.VISIBLE);
			break;
		default:
			auditIconOne.setVisibility(View.GONE);
			break;
		}

		// Same mapping for the driving slot, acting on carPhotoTwo and the driver license views.
		switch (drivingState) {
		case 1:
			driverLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.in_the_review)); // 审核中
			auditIconTwo.setImageDrawable(getResources().getDrawable(
					R.drawable.in_the_audit));
			carPhotoTwo.setClickable(false);
			break;
		case 2:
			driverLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.has_the_audit)); // 审核完毕
			auditIconTwo.setImageDrawable(getResources().getDrawable(
					R.drawable.through_audit)); // 审核完毕图标
			carPhotoTwo.setClickable(false);
			break;
		case 4:
			driverLicenseAuditState.setImageDrawable(getResources()
					.getDrawable(R.drawable.format_wrong)); // 格式错误
			auditIconTwo.setImageDrawable(getResources().getDrawable(
					R.drawable.audit_error)); // 格式错误图标
			drivingUploadButton.setVisibility(View.VISIBLE);
			driverLicenseErrorText.setVisibility(View.VISIBLE);
			break;
		default:
			auditIconTwo.setVisibility(View.GONE);
			break;
		}

		// The button is greyed and unclickable whenever both states are 1 or 2, and its text
		// changes only when both are 2. Example: states 1 and 2 grey it and keep its text; 4 and
		// 2, or 0 and 1, leave it active.
		if (carPlateState == 2
				&& drivingState == 2) {
			verifyButton.setClickable(false);
			verifyButton.setBackgroundColor(getResources().getColor(
					R.color.button_bg_a4a8a8));
			verifyButton.setText("已通过审核");
		} else if (carPlateState == 1
				&& drivingState == 1) {
			verifyButton.setClickable(false);
			verifyButton.setBackgroundColor(getResources().getColor(
					R.color.button_bg_a4a8a8));
		} else if (carPlateState == 1
				&& drivingState == 2) {
			verifyButton.setClickable(false);
			verifyButton.setBackgroundColor(getResources().getColor(
					R.color.button_bg_a4a8a8));
		} else if (carPlateState == 2
				&& drivingState == 1) {
			verifyButton.setClickable(false);
			verifyButton.setBackgroundColor(getResources().getColor(
					R.color.button_bg_a4a8a8));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Returns on a cancelled result before any branch, so a cancelled camera or gallery pick
		// never starts a crop.
		if (resultCode == NONE)
			return;
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// 相机拍照保存的临时文件
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/BriveRel/photo/tmp");
			System.out.println("------------------------" + picture.getPath());
			// The camera returns its image through EXTRA_OUTPUT and may deliver null data, which
			// is why this branch sits before the null check below. The path here matches the file
			// getPhotoDir() names when it returns the external storage directory.
			startCrop(Uri.fromFile(picture));
		}
		// Gallery and crop results need the Intent, so both are skipped when it is null.
		if (data == null)
			return;
		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			// The picked content Uri goes to the crop step, whose output lands in photoUri.
			startCrop(data.getData());
		}
		// 处理结果
		if (requestCode == PHOTORESOULT && data.getExtras() != null) {
			Bitmap bitmap = null;
			// The cropped image is read from photoUri rather than from the Intent, because
			// startCrop asks for return-data false. If the decode throws or yields null, nothing
			// is shown or queued.
			if (photoUri != null) {
				try {
					bitmap = ImageUtils.decodeUri(getContentResolver(), photoUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			if (bitmap == null) {
				return;
			}

			// Passes 800 by 800 to ImageUtils.zoomBitmap; this scaled Bitmap is both displayed and
			// uploaded.
			Bitmap zoomedBitmap = ImageUtils.zoomBitmap(bitmap, 800, 800);


			if (photoSlot == 1) {
				carPhotoOne.setImageBitmap(zoomedBitmap); // 设置图片
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("photo", zoomedBitmap);
				map.put("type", UserAuthData.CARPLATE_PICA);
				// Without this removal, picking the same slot twice would queue both photos and
				// upload both.
				ImageUtils.removeQueuedPhoto(photoList, UserAuthData.CARPLATE_PICA);
				photoList.add(map);
			} else if (photoSlot == 2) { // 驾照
				carPhotoTwo.setImageBitmap(zoomedBitmap); // 设置图片
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("photo", zoomedBitmap);
				map.put("type", UserAuthData.DRIVING_PICA);
				ImageUtils.removeQueuedPhoto(photoList, UserAuthData.DRIVING_PICA);
				photoList.add(map);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Launches the system crop activity with request code PHOTORESOULT and tells it to write a
	 * JPEG to photoUri; onActivityResult then decodes that file.
	 */
	public void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 照片URL地址
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		// 裁剪结果写入photoUri预设的文件，不通过return-data返回
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("output", photoUri);
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Returns the BriveRel/photo/ path under external storage, with a trailing slash. If getting
	 * the external directory throws, it falls back to the app cache directory. Callers append a
	 * file name directly.
	 */
	public String getPhotoDir() {
		String photo_dir = "";
		try {
			photo_dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/BriveRel/photo/";
		} catch (Exception e) {
			photo_dir = App.getInstance().getCacheDir().getAbsolutePath()
					+ "/BriveRel/photo/";
		}
		return photo_dir;
	}

	/**************************************************** 上传车主照片 *********************************************************************/
	class UploadPhoto extends AsyncTask<Map<String, Object>, Void, Object> {

		/**
		 * Created when the task is constructed; the verify click listener builds tasks on the UI
		 * thread, so the dialog belongs to this activity.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CenterCarownerVerify.this);

		@Override
		protected Object doInBackground(Map<String, Object>... params) {
			return uploadPhoto(params);
		}

		@Override
		protected void onPostExecute(Object data) {
			handleUploadResult((RequestResult) data);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传资料...");
			progressDialog.show();
		}

		/**
		 * 上传照片
		 * 
		 * @param params
		 *            照片以及照片类型
		 */
		protected RequestResult uploadPhoto(Map<String, Object>... params) {
			UserApi api = new UserApi();

			// Reads only the first map; the verify listener passes exactly one map per task.
			Bitmap photo = (Bitmap) params[0].get("photo");
			int type = (Integer) params[0].get("type");
			// Compresses to JPEG with 450 passed as the limit, then uploads the bytes with the
			// current user's name and the slot type.
			byte[] imageData = ImageUtils.compressBitmapToLimit(photo,
					Bitmap.CompressFormat.JPEG, 450);
			RequestResult result = api.uploadAuthPic(App.getCurrentUser().getUsername(),
					imageData, type);
			return result;
		}

		/**
		 * 处理上传照片的结果
		 */
		protected void handleUploadResult(RequestResult result) {
			// Skips the toast and finish when the activity is already closing, for example after
			// an earlier upload task finished it.
			if (CenterCarownerVerify.this.isFinishing()) {
				return;
			}
			// 显示结果
			if (result != null && result.isCorrect()) {
				Toast.makeText(CenterCarownerVerify.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
				CenterCarownerVerify.this.finish();
			} else {
				Toast.makeText(CenterCarownerVerify.this, "上传失败",
						Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	}

	/********************************************* 获取车主审核信息 ********************************************************/
	class getAuditTask extends AsyncTask {

		final ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(CenterCarownerVerify.this);

		@Override
		protected Object doInBackground(Object... params) {
			// The params are cast to String[], which holds only because execute is called with a
			// String array.
			return loadAuditData((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAuditResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage("正在拼命加载中...");
			progressDialog.show();

		}

		protected RequestResult loadAuditData(String... params) {
			UserApi api = new UserApi();
			// Ignores its params and fetches the audit data for the current user.
			return api.getUserAuthData(App.getCurrentUser().getUsername());
		}

		protected void handleAuditResult(RequestResult result) {
			super.onPostExecute(result);
			if (result != null && result.isCorrect()) {
				UserAuthData auth_data = (UserAuthData) result
						.getObj("auth_data");
				if (auth_data != null) {
					// Appending an empty string turns each reply into a String for setText.
					carPlateReply = auth_data.getCarPlateReply() + "";
					drivingReply = auth_data.getDrivingReply() + "";
					vehicleLicenseErrorText.setText(carPlateReply);
					driverLicenseErrorText.setText(drivingReply);
				}

			} else if (result != null) {
				// Only a non-null failed result is toasted; a null result shows nothing, and the
				// dialog is still dismissed below.
				Toast.makeText(CenterCarownerVerify.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * 显示选择图片来源的菜单 本地 or 拍照
	 * 
	 * @param v
	 */
	private void showPhotoSourceMenu(View v) {
		// 弹出图片选择框
		String[] itemArray = new String[] { "本地相册", "相机拍照" };
		// The screen height goes to the PopupMenu constructor, and the menu is shown anchored at
		// the bottom of the tapped view.
		int height = getWindowManager().getDefaultDisplay().getHeight();
		PopupMenu popup = new PopupMenu(this, height);
		// The listener dispatches by exact string equality on these labels, so editing a label
		// here requires the same edit in OnPupupMenuHeadClickListener.
		popup.show(null, itemArray, new OnPupupMenuHeadClickListener());
		popup.setTitle("图片选择");
		popup.showAtBottom(v, Gravity.BOTTOM, 0, 0);
	}

	class OnPupupMenuHeadClickListener implements
			PopupMenu.OnMenuItemClickListener {

		@Override
		public void onMenuItemClick(PopupMenu menu, String menuItem) {

			//本地相册
			if (menuItem.equals("本地相册")) {
				// ACTION_GET_CONTENT with an image type lets the user pick an image; the result
				// returns under PHOTOZOOM and goes on to cropping.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						IMAGE_UNSPECIFIED);
				startActivityForResult(intent, PHOTOZOOM);
				//相机拍照
			} else if (menuItem.equals("相机拍照")) {
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File photoDir = new File(getPhotoDir());
				// Creates the directory first so the camera has a place to write the tmp file.
				if (!photoDir.exists()) {
					photoDir.mkdirs();
				}
				// The camera writes to the fixed tmp file, overwriting any earlier capture;
				// onActivityResult reads it back under PHOTOHRAPH.
				i.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(getPhotoDir() + "tmp")));
				System.out.println("============="
						+ Environment.getExternalStorageDirectory());
				startActivityForResult(i, PHOTOHRAPH);

			}
			// The menu is dismissed for any item, including one that matches neither label.
			menu.dismiss();
		}
	}
}
