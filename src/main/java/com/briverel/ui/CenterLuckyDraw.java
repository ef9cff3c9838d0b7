/*
 * Runs the points lottery screen. On creation NewPrizeLogTask loads the rules text and recent
 * winners; the rules button answers with a toast until that load has set rules. Pressing draw
 * starts DrawTask, which disables the button and spins the wheel image until the server replies,
 * then stops it and shows either the prize in a dialog or the server's message. The record link
 * and the prize dialog both lead to CenterLuckyDrawRecord.
 */
package com.briverel.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Prize;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.BusinessApi;

import java.util.List;

/**
 * 积分抽奖：转盘由服务器开奖（luckyDraw），中奖内容在 win_prize_dialog 里显示；
 * 最新中奖名单和抽奖规则来自 getNewPrizeLog。
 */
public class CenterLuckyDraw extends BaseActivity {

	private ImageView wheelView;
	private Button drawButton;
	private TextView newPrizeText;
	/**
	 * Stays null until a successful NewPrizeLogTask, and also if that result has no rules string.
	 */
	String rules;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_lucky_draw);
		wheelView = (ImageView) findViewById(R.id.rotary_table_imview);
		drawButton = (Button) findViewById(R.id.lottery_draw_go);
		newPrizeText = (TextView) findViewById(R.id.text2);

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		drawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DrawTask().execute();
			}
		});
		findViewById(R.id.to_view_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CenterLuckyDraw.this, CenterLuckyDrawRecord.class));
			}
		});
		findViewById(R.id.Lottery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without loaded rules the rules screen is not opened, since it would get no text.
				if (rules == null) {
					Toast.makeText(CenterLuckyDraw.this, "正在获取抽奖规则", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(CenterLuckyDraw.this, LuckyDrawPrizeRules.class);
				intent.putExtra("rules", rules);
				startActivity(intent);
			}
		});

		// Runs once per creation; a failure leaves the winner list empty and rules null for the
		// screen's life.
		new NewPrizeLogTask().execute();
	}

	class NewPrizeLogTask extends AsyncTask<Void, Void, RequestResult> {
		@Override
		protected RequestResult doInBackground(Void... params) {
			return new BusinessApi().getNewPrizeLog();
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			if (!result.isCorrect()) {
				Toast.makeText(CenterLuckyDraw.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				return;
			}
			rules = result.getString("rules");
			List<Prize> prizes = (List<Prize>) result.getObj("prize_log");
			StringBuilder text = new StringBuilder();
			// A missing prize_log leaves the builder empty, so the text view is cleared.
			if (prizes != null) {
				for (Prize prize : prizes) {
					text.append(prize.getContent()).append('\n');
				}
			}
			// Trimming drops the newline after the last entry, e.g. "A\nB\n" becomes "A\nB".
			newPrizeText.setText(text.toString().trim());
		}
	}

	class DrawTask extends AsyncTask<Void, Void, RequestResult> {
		@Override
		protected void onPreExecute() {
			// Disabling the button keeps a second draw from starting while one is pending.
			drawButton.setEnabled(false);
			// 等待开奖时转盘一直转
			RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// One turn every 600 ms, repeated without end at a constant speed, around the image's
			// centre, until onPostExecute clears it.
			spin.setDuration(600);
			spin.setRepeatCount(Animation.INFINITE);
			spin.setInterpolator(new LinearInterpolator());
			wheelView.startAnimation(spin);
		}

		@Override
		protected RequestResult doInBackground(Void... params) {
			return new BusinessApi().luckyDraw(App.getUser().getUsername());
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			// The spin stops and the button comes back on either outcome, before the prize or
			// error is shown.
			wheelView.clearAnimation();
			drawButton.setEnabled(true);
			if (result.isCorrect()) {
				// The prize dialog is built only on a correct result, from the "prize" object.
				showPrize((Prize) result.getObj("prize"));
			} else {
				Toast.makeText(CenterLuckyDraw.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	final void showPrize(Prize prize) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle("抽奖结果");
		dialog.setContentView(R.layout.win_prize_dialog);
		((TextView) dialog.findViewById(R.id.content_text)).setText(prize.getContent());
		dialog.findViewById(R.id.to_view_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the record screen is opened from it.
				dialog.dismiss();
				startActivity(new Intent(CenterLuckyDraw.this, CenterLuckyDrawRecord.class));
			}
		});
		dialog.show();
	}
}
