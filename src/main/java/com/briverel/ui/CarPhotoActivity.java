/*
 * Screen for viewing and uploading two car photos for the logged-in user. On start, GetUrl fetches
 * the existing photo names and loads up to two of them into the image slots on background threads.
 * Tapping a slot stores 1 or 2 in photoIndex and opens a menu to choose the gallery or the camera.
 * Either result goes to the system crop activity, whose output in tempUri is decoded, scaled and
 * queued in photoList under type 61 or 62. The OK button then starts one UploadPhoto task per
 * queued entry.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.HessianUtils;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.PopupMenu;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ImageUtils;
import com.briverel.utils.LocalPrefs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarPhotoActivity extends BaseActivity {

	/** 请求相册 */
	public static final int PHOTOZOOM = 2;
	/** 请求相机 */
	public static final int PHOTOHRAPH = 1;
	/** 请求结果 */
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Equal to Activity.RESULT_CANCELED, so onActivityResult drops any cancelled pick, shot or
	 * crop.
	 */
	public static final int NONE = 0;

	/** 照片临时文件 */
	private static final String TEMP_URI_STRING = "file:///sdcard/car.temp";

	
	private ImageButton backButton;
	private ImageView photoOne;
	private ImageView photoTwo;
	private Button okButton;

	private List<ImageView> photoViews;
	/**
	 * The slot last tapped: 0 before any tap, then 1 or 2. It is read when the crop result arrives
	 * to choose both the view and the upload type.
	 */
	int photoIndex = 0;
	private int pendingCount = 0;

	/** 照片临时文件URI */
	Uri tempUri = Uri.parse(TEMP_URI_STRING);

	/**
	 * One entry is added per crop result; picking the same slot again replaces its entry.
	 */
	List<Map<String, Object>> photoList = new ArrayList<Map<String, Object>>();
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_photo_activity);
		initViews();
		
		new GetUrl().execute();		
	}
	
	private void initViews(){
		
		photoViews = new ArrayList<ImageView>();
		
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		
		photoOne = (ImageView) findViewById(R.id.car_photo_one);
		photoViews.add(photoOne);
		photoTwo = (ImageView) findViewById(R.id.car_photo_two);
		photoViews.add(photoTwo);
		
		okButton = (Button)findViewById(R.id.btn_ok);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CarPhotoActivity.this.onBackPressed();
			}
		});
		
		photoOne.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoIndex = 1;
				showPhotoMenu(v);
			}
		});
		
		photoTwo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				photoIndex = 2;
				showPhotoMenu(v);
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each queued entry gets its own UploadPhoto task, so two photos mean two
				// requests, two dialogs and two toasts.
				if(photoList.size() > 0){
					for (int i = 0; i < photoList.size(); i++) {
						new UploadPhoto().execute(photoList.get(i));
					}
				}else{
					Toast.makeText(CarPhotoActivity.this, "请选择上传的照片", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		try {
			// Removes car.temp from external storage. Any exception is swallowed so that
			// super.onDestroy still runs.
			String fn = Environment.getExternalStorageDirectory().getAbsolutePath() + "/car.temp";
			File f = new File(fn);
			f.delete();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void showPhotoMenu(View v) {
		String titles[] = {"本地相册","相机拍照"};
		int height = getWindowManager().getDefaultDisplay().getHeight();
		PopupMenu menu = new PopupMenu(this, height);
		menu.show(null,titles, new OnPupupMenuHeadClickListener());
		menu.setTitle("图片选择");
		menu.showAtBottom(v, Gravity.BOTTOM, 0, 0);
	}
	
    class OnPupupMenuHeadClickListener implements PopupMenu.OnMenuItemClickListener{
		@Override
		public void onMenuItemClick(PopupMenu menu, String title) {
		   // Titles are matched by text, so they must equal the strings built in showPhotoMenu
		   // exactly.
		   if(title.equals("本地相册")){
		     Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			 intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
	         startActivityForResult(intent, PHOTOZOOM);
		   }else if(title.equals("相机拍照")){
			   Intent  intent = new Intent("android.media.action.IMAGE_CAPTURE");
		       File file = new File(getPhotoDir());
		       if(!file.exists()){
		    	   file.mkdirs();
		       }
		       // The camera writes its full-size shot to the file tmp in the photo directory, and
		       // onActivityResult reads it back from the external-storage path.
		       intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(getPhotoDir()+"tmp")));
		       System.out.println("============="+Environment.getExternalStorageDirectory());
		       startActivityForResult(intent,CarPhotoActivity.PHOTOHRAPH); 
		   }
		   menu.dismiss();
		}	
    }
	
   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   // Result code 0 comes from a cancelled activity, and nothing is changed.
	   if(resultCode == NONE){
		   return;
	   }
	   File file = new File(Environment.getExternalStorageDirectory()+"/BriveRel/photo/tmp");
	 //拍照
	   if(requestCode == PHOTOHRAPH){
           System.out.println("------------------------"+file.getPath());
		   // The camera result is handled before the null-intent check, because with EXTRA_OUTPUT
		   // set the returned intent can be null.
		   cropPhoto(Uri.fromFile(file));
	   }
	   // Gallery and crop results need the intent: the gallery returns the picked image's URI in
	   // it, and the crop branch checks its extras.
	   if(intent == null){
		   return;
	   }
       if(requestCode==PHOTOZOOM){
		 cropPhoto(intent.getData());
	   }
	   if(requestCode==PHOTORESOULT){
		  // The crop was started with return-data set to false, so the image is read from tempUri
		  // rather than from the extras. The extras only gate this branch.
		  if(intent.getExtras()!=null){
			  Bitmap photo = null;
			  if (tempUri != null) {
					try {
						photo = ImageUtils.decodeUri(getContentResolver(), tempUri);
					}catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					}
			  }
			  
              if(photo == null){
            	  return;
              }
              
              Bitmap scalePhoto = ImageUtils.zoomBitmap(photo, 800, 800);
              
			  // Slot 1 maps to upload type 61 and slot 2 to 62, and the old entry of that type is
			  // removed before the add. A photoIndex of 0 matches neither, so that crop is shown
			  // nowhere and not queued.
			  if(photoIndex==1){
				  photoOne.setImageBitmap(scalePhoto);
				  Map<String,Object> map = new HashMap<String, Object>();
				  map.put("photo", scalePhoto);
				  map.put("type", 61);
				  ImageUtils.removeQueuedPhoto(photoList, 61);
				  photoList.add(map);
			  }else if(photoIndex==2){
				  photoTwo.setImageBitmap(scalePhoto);
				  Map<String,Object> map = new HashMap<String, Object>();
				  map.put("photo", scalePhoto);
				  map.put("type", 62);
				  ImageUtils.removeQueuedPhoto(photoList, 62);
				  photoList.add(map);
			  }
		  }
	   }
	   super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
	 * 裁剪图片方法实现
	 */
	public void cropPhoto(Uri uri) {
		// The crop writes JPEG output to tempUri instead of returning a bitmap in the intent, and
		// its result comes back as PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");	
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	public String getPhotoDir(){
		// If reading external storage throws, the app cache directory is used instead. Both paths
		// end with a slash, so callers append file names directly.
		String SDPATH = "";
		try{
			SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/BriveRel/photo/";
		}catch(Exception e){
			SDPATH = App.getInstance().getCacheDir().getAbsolutePath() + "/BriveRel/photo/";
		}
		return SDPATH;
	}
	
	private void loadPhoto(final String path, final View view) {
		// The download runs on a plain thread, and the bitmap is posted back to the view's UI
		// thread. A null download leaves the slot unchanged.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap httpBitmap = HessianUtils.getHttpBitmap(path);
				if (httpBitmap != null) {
					view.post(new Runnable() {
						public void run() {
							((ImageView) view).setImageBitmap(httpBitmap);
						}
					});
				}
			}
		}).start();
	}


	/**
	 * get photo url
	 *
	 */
	class GetUrl extends AsyncTask<Integer, Integer, Object>
	{
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CarPhotoActivity.this);

		@Override
		protected Object doInBackground(Integer... data)
		{
			return requestCarPhotos(data);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showCarPhotos((RequestResult) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.setMessage("正在获取资料...");
			progressDialog.show();
		}

		protected RequestResult requestCarPhotos(Integer... data)
		{
			RequestResult result = new UserApi().getCarPhoto(App.getUser().getUsername());
			return result;
		}

		protected void showCarPhotos(RequestResult re)
		{
			// A null result and a failed result both show the same no-photo toast.
			if(re!=null && re.isCorrect())
			{
				List<Map> photos = (List<Map>) re.getObj("carPhoto");
				// Every entry is walked, but only the first two are shown: index 0 goes into
				// photoOne and index 1 into photoTwo. A third or later entry is ignored.
				for (int i = 0; i < photos.size(); i++)
				{
					Map map = photos.get(i);
					String url = LocalPrefs.picUrl+"/car/"+map.get("photo");
					if (i < 2)
					{
						loadPhoto(url, photoViews.get(i));
					}
				}
			}
			else
			{
				Toast.makeText(CarPhotoActivity.this, "您还没上传车照！", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

	}

	/**
	 * Each task takes one queued map, and only data[0] is read, so exactly one entry should be
	 * passed per execute.
	 */
	class UploadPhoto extends AsyncTask<Map<String, Object>, Integer, Object>{

		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(CarPhotoActivity.this);
		
		@Override
		protected Object doInBackground(Map<String, Object>... data) {
			return uploadPhoto(data);
		}

		@Override
		protected void onPostExecute(Object result) {
			showUploadResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在上传...");
			progressDialog.show();
		}

		protected RequestResult uploadPhoto(Map<String, Object>... data) {
			UserApi api = new UserApi();
			Bitmap mBitmap = (Bitmap) data[0].get("photo");
			int type = (Integer) data[0].get("type");
			// The JPEG bytes come from compressBitmapToLimit with a limit of 250, then go up
			// together with the slot's type code.
			byte[] bit = ImageUtils.compressBitmapToLimit(mBitmap, CompressFormat.JPEG, 250);
			RequestResult result = api.uploadCarPic(App.getUser().getUsername(), bit, type);
			return result;
		}
		
		protected void showUploadResult(RequestResult re) {
			// On success the server's message is shown. A null or failed result shows a fixed
			// failure toast.
			if(re != null && re.isCorrect()){
				Toast.makeText(CarPhotoActivity.this, re.getMsg(), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(CarPhotoActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

	}
	
}
