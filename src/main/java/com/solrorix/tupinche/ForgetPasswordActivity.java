/*
 * First step of resetting a password: the user enters a phone number, requests a captcha, and
 * moves on with both values. A single onClick tells taps apart by which view was pressed. The back
 * image finishes the screen. The captcha button checks the number and calls getCaptcha. The next
 * button checks both fields and passes them as the "AccountName" and "Captcha" extras to
 * ResetPasswordActivity. A captcha request that the server accepts starts a 60-second countdown,
 * during which the captcha button cannot be clicked.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.login.Captcha;
import com.solrorix.tupinche.login.GetCaptcha;
import com.umeng.analytics.MobclickAgent;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{

	private Button 		verificateButton;
	private Button 		next;
	private ImageView 	leftBtn;
	private EditText 	phoneNumber;
	private Activity 	mActivity;
	private TextView 	countDown;
	private EditText 	verificationCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_forget_password);
		mActivity = this;
		setTitleBar();
		initView();
		MobclickAgent.onEvent(this,this.getString(R.string.Key_UMEvent_Page3));
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		((TextView) findViewById(R.id.activity_title)).setText(R.string.apply_to_reset);
	}

	private void initView() {

		phoneNumber = (EditText)findViewById(R.id.input_phone_number);
		countDown = (TextView) findViewById(R.id.count_down);
		verificationCode = (EditText)findViewById(R.id.input_verification_code);
		
		verificateButton = (Button) findViewById(R.id.verificate_imagebutton);
		verificateButton.setOnClickListener(this);
		
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);

	}

	@Override
	public void onClick(View img) {
		if(img == next){  //  点击下一步 
			// Only the trimmed length is checked, so it must be exactly 11 characters; a
			// 10-character entry is rejected with the phone-number prompt.
			if (phoneNumber.getText().toString().trim().length() != 11) {
				Toast.makeText(mActivity, R.string.prompt_phone_number_error,
						Toast.LENGTH_SHORT).show();
				return;
			}else if(verificationCode.getText().toString().trim().length() == 0){
				Toast.makeText(mActivity, R.string.prompt_captcha_not_null,
						Toast.LENGTH_SHORT).show();
				return;
			}
			MobclickAgent.onEvent(this,this.getString(R.string.Key_UMEvent_Button7));
			Intent intent = new Intent(mActivity, ResetPasswordActivity.class);
			// Both values are trimmed again, so the extras match exactly what was validated above.
			intent.putExtra("AccountName", phoneNumber.getText().toString().trim());
			intent.putExtra("Captcha", verificationCode.getText().toString().trim());
			mActivity.startActivity(intent);
			return;
		}else if(img == leftBtn){ //  返回
			this.finish();
			return;
		}else if(img == verificateButton){  //   获取验证码
			if (phoneNumber.getText().toString().trim().length() != 11) {
				Toast.makeText(mActivity, R.string.prompt_phone_number_error,
						Toast.LENGTH_SHORT).show();
				return;
			}
			MobclickAgent.onEvent(this,this.getString(R.string.Key_UMEvent_Button6));
			getCaptcha();
			return;
		}
	
	}
	
	public void getCaptcha() {
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		GetCaptcha item = new GetCaptcha(phoneNumber.getText().toString().trim(),Captcha.CaptchaType.ForgotPassword);
		// The request goes through the register engine from CollaborationHeart, not the
		// ride-sharing engine that the exchange screens use.
		CollaborationHeart.getRegisterGlobal().invokeAsync(item, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						GetCaptcha.GetCaptchaResult result = ((GetCaptcha)item).getOutput();

						// For any other code the overlay is dismissed without a message and no
						// countdown starts, so the button stays clickable.
						if (result.code == 1 || result.code == 0) {// 验证码发送成功or服务器校验成功
							countDownTimer();
						}
						LoadingView.dismiss();
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();
						Toast.makeText(mActivity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});
	}


	private void countDownTimer() {
		// The countdown runs 60000 ms with a tick every 1000 ms. The label uses integer division,
		// so 59500 ms remaining shows as 59.
		new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				verificateButton.setText(getResources().getString(R.string.prompt_count_down,millisUntilFinished / 1000));
				// The button is disabled again on every tick so it stays unclickable for the whole
				// countdown; only onFinish makes it clickable again.
				verificateButton.setClickable(false);

			}
			@Override
			public void onFinish() {
				verificateButton.setText(mActivity.getResources().getString(R.string.prompt_resend_verification_code));
				verificateButton.setClickable(true);

			}
		}.start();
	}
	

}
