/*
 * Shows the details of one lottery prize record. The launching intent supplies the event time and
 * the prize text, which are placed into a congratulation message whose fixed ending holds a
 * tappable span that opens CenterFeedBack. A reminder line beneath it has its own span that opens
 * ProfileEditActivity. The back button hands off to onBackPressed. The share button builds an
 * SNSShare with purpose "prize" and passes it to WebUtils.postListener together with a fixed image
 * path.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.SNSShare;
import com.briverel.utils.WebUtils;

/**
 * 抽奖记录详情
 */
public class LuckyDrawRecordDetail extends BaseActivity {

    private ImageButton backButton;
    private TextView contentText;
    private TextView userInfoText;
    private Button shareButton;
    /**
     * eventTime and prizeContent are filled from the intent extras in onCreate, and both
     * setupViews and shareResult read them, so they must be set before either runs.
     */
    String eventTime;
    String prizeContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lucky_draw_record_detail);
        // The launching intent must carry extras, because getExtras() is dereferenced without a
        // null check. If the "time" or "content" key is missing, the value is null, and string
        // concatenation then prints it as "null".
        eventTime = getIntent().getExtras().getString("time");
        prizeContent = getIntent().getExtras().getString("content");
        // initViews must run before setupViews, since setupViews calls methods on every view that
        // initViews looks up.
        initViews();
        setupViews();
    }

    private void initViews() {
        contentText = (TextView) findViewById(R.id.record_content);
        shareButton = (Button) findViewById(R.id.record_share_btn);
        backButton = (ImageButton)findViewById(R.id.record_back_btn);
        userInfoText = (TextView) findViewById(R.id.user_info);
    }

    private void setupViews() {
        String tempMsg = "恭喜您于" + eventTime + "日通过同路出行抽奖活动获得" + prizeContent + "的奖品,奖品已自动发放至您的账户，请刷新页面自行查看,如有疑问请反馈给我们，谢谢！";
        Spannable spannable = new SpannableString(tempMsg);
        // The span offsets are counted from the end, so the link stays on the same words whatever
        // eventTime and prizeContent contain. The message ends with the nine characters 反馈给我们，谢谢！,
        // so the range length-9 to length-7 covers 反馈. Rewording the tail of the message moves the
        // link.
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LuckyDrawRecordDetail.this, CenterFeedBack.class);
                startActivity(intent);
            }

        }, tempMsg.toString().length() - 9, tempMsg.toString().length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan, and
        // the link cannot be tapped.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable userInfospan = new SpannableString("小路温馨提醒您，请仔细核对用户资料,避免实物奖励无法发放哦！");
        // The range length-17 to length-13 counts back over 用户资料,避免实物奖励无法发放哦！ and selects the four
        // characters 用户资料. Tapping those characters opens ProfileEditActivity. Editing this
        // literal in either place shifts the range.
        userInfospan.setSpan(new ClickableSpan() {

             @Override
            public void onClick(View widget) {
                 Intent intent = new Intent(LuckyDrawRecordDetail.this, ProfileEditActivity.class);
                 startActivity(intent);
            }

            }, "小路温馨提醒您，请仔细核对用户资料,避免实物奖励无法发放哦！".toString().length() - 17, "小路温馨提醒您，请仔细核对用户资料,避免实物奖励无法发放哦！".toString().length() - 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        userInfoText.setText(userInfospan);
        userInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareResult();
            }
        });
    }

    final void shareResult() {
        // The share text embeds the prize name. The purpose "prize" and the state "start" tag the
        // share, along with the current username, which requires App.getUser() to be non-null.
        String shareContent = "我在同路出行百万奖品大转盘抽奖获得" + this.prizeContent + "，你也快来领吧。大家快来下载注册同路出行吧。";
        SNSShare shareParam = new SNSShare();
        shareParam.setShareContent(shareContent);
        shareParam.setSharePurpose("prize");
        shareParam.setShareState("start");
        shareParam.setUsername(App.getUser().getUsername());

        String titleSharePath = "http://www.carpool.example/dl/share/share.jpg";
        WebUtils.postListener(shareContent, titleSharePath, shareParam, this);
    }
}
