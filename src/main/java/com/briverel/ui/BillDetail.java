/*
 * Screen that fetches the logged-in user's consumption records in the background and lists them.
 * onCreate binds the views, wires the back button to the normal back action, then starts GetData.
 * GetData shows a progress dialog, calls getConsumeDetail with the username off the UI thread, and
 * on completion either fills the list or shows a toast before dismissing the dialog.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.CarbonCardLog;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.BillListAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;
import java.util.Map;

public class BillDetail extends BaseActivity {

	private ImageButton backButton;
    private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_detail_log);
		initViews();
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		 new GetData().execute(new String[]{});
	}
    private void initViews() {
		listView = (ListView)findViewById(R.id.bill_Listview_list);
	    backButton = (ImageButton)findViewById(R.id.call_log_back_btn);
  }
    
    class GetData extends AsyncTask{
    	ProgressDialogStyle progressDialog = null;
    	@Override
    	protected Object doInBackground(Object... params) {
    		return requestConsumeDetail((String[])params);
    	}
    	
    	protected RequestResult requestConsumeDetail(String... param){
    		UserApi api = new UserApi();
    		RequestResult re = api.getConsumeDetail(App.getUser().getUsername(),null,null,null);
    		return re;
    	}
    	 
		protected void onPostExecute(Object result) {
			
			handleResult((RequestResult) result);

		}
		protected void onPreExecute() {
			
			// The dialog is created here rather than at field initialisation, so handleResult
			// depends on onPreExecute having run before it dismisses the dialog.
			progressDialog = ProgressDialogStyle.create(BillDetail.this);
			progressDialog.setMessage("正在获取数据...");
			progressDialog.show();
		
		}
		protected void handleResult(RequestResult re ){
			if(re.isCorrect()){
				   List<CarbonCardLog> list = (List<CarbonCardLog>) re.getObj("consumeDetail");
				   // An empty list leaves any earlier adapter in place and only shows a toast.
				   if(list.size()>0){
					   BillListAdapter adapter = new BillListAdapter(list,BillDetail.this);
					   listView.setAdapter(adapter);
				   }else{
					   Toast.makeText(BillDetail.this, "数据为空", Toast.LENGTH_SHORT).show();
				   }
				
			}else{
				Toast.makeText(BillDetail.this, re.getMsg(), Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
    }
}
