/*
 * Lets the signed-in user type feedback, send it to the server, and open a screen of earlier
 * feedback. A submit click first checks that the text is not empty. It then starts a new
 * FeedBackTask with the username, the text and the device model. The task makes the remote call
 * off the UI thread and reports the outcome in a toast. On success the text box is cleared, and on
 * every outcome the progress dialog is dismissed.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

public class CenterFeedBack extends BaseActivity {
	EditText feedbackContent;
	private Button submitButton;
	private ImageButton backButton;
	private Button myFeedbackButton;
	private String opinionKey="opinion";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feed_back);
		initViews();
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CenterFeedBack.this.onBackPressed();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isContentValid shows its own toast when the text is empty, so nothing more is
				// done here on failure.
				final boolean isValid = isContentValid();
				if(isValid)
				{
					// A new task is created on each tap because an AsyncTask instance can be
					// executed only once.
					FeedBackTask  loginTast=new FeedBackTask();
					String phone=App.getUser().getUsername();
					String info=feedbackContent.getText().toString();
					String device=android.os.Build.MODEL;
					// The order matters: submitFeedback reads index 0 as the username, 1 as the
					// text and 2 as the device model.
					loginTast.execute(new String[]{phone,info,device});
				}
			}
		});
		
		myFeedbackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterFeedBack.this, MyFeedBackActivity.class);
				startActivity(intent);
			}
		});
	}
	final boolean isContentValid()
	{
		// Only an exactly empty string fails, so whitespace-only text such as "  " passes and is
		// submitted.
		final String content=feedbackContent.getText().toString();
		boolean result=false;
		if(content.equals(""))
		{
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
		}
		else
		{
			result=true;
		}
		return result;
		
	}
	private void initViews() {
		feedbackContent=(EditText)findViewById(R.id.feedback_edittext_context);
		submitButton=(Button)findViewById(R.id.feedback_button_submit);
		backButton=(ImageButton)findViewById(R.id.center_feed_back_back_btn);
		myFeedbackButton=(Button)findViewById(R.id.my_feedback_btn);//用户查看以往的反馈内容
	}
	class FeedBackTask  extends AsyncTask
	{
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(CenterFeedBack.this);
		@Override
		protected Object doInBackground(Object... params) {
			final String[] ps=(String[]) params;
			RequestResult result=submitFeedback(ps);
			return result;
		}
		@Override
		protected void onPostExecute(Object result) {
			handleResult((RequestResult)result);
		}
		@Override
		protected void onPreExecute() {
			// This replaces the dialog built when the task was constructed; onPreExecute runs on
			// the UI thread before doInBackground starts.
			progressDialog = ProgressDialogStyle.create(CenterFeedBack.this);
			progressDialog.setMessage("正在请求服务器...");
			progressDialog.show();
		}
		protected RequestResult submitFeedback(String... params)
		{
			final UserApi api=new UserApi();
			return api.userFeedbacks(params[0], params[1], params[2]);
		}
		protected void handleResult(RequestResult result)
		{
			// A null result is reported as a network problem, while a non-null result that is not
			// correct shows the server's own message.
			if(result!=null)
			{
				if(result.isCorrect())
				{
					Toast.makeText(CenterFeedBack.this, "提交成功，感谢您的支持", Toast.LENGTH_SHORT).show();
					feedbackContent.setText("");
				}
				else
				{
					Toast.makeText(CenterFeedBack.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(CenterFeedBack.this, "网络异常，请检查是否有网络", Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on all three paths, after the toast has been shown.
			progressDialog.dismiss();
		}
	}

}
