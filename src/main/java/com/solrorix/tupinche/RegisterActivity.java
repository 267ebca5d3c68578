/*
 * Collects a phone number, an SMS captcha and a password, registers the account, then signs in
 * with the new credentials. Every click goes through onClick, which validates the fields and calls
 * either getCaptcha or register. A successful getCaptcha starts a 60-second resend countdown. A
 * successful register stores the user id, account name and password, then runs login. accountName
 * and passWord are filled by register and read by login, so login only works after register has
 * set them. On success, login opens the profile screen and notifies the static finish listener.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.ActivityUtility;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.login.Captcha;
import com.solrorix.tupinche.login.GetCaptcha;
import com.solrorix.tupinche.login.LoginHandler;
import com.solrorix.tupinche.login.RegisterInvokeItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {

	private Activity mActivity;
	private ImageView leftBtn;
	private EditText phoneNumber;
	private TextView countDown;
	private EditText verificationCode;
	private Button verificateButton;
	private EditText passwordEditText;
	private EditText confirmasswordEditText;
	private CheckBox protocolCheckBox;
	private TextView protocolTextview;
	private Button registerConfirm;
	private LoginHandler loginHandler;
	private String accountName;
	private String passWord;
	/**
	 * Static and set through setLoginActivityFinishCallback; a successful login calls it, so it
	 * must be set before a registration can complete.
	 */
	protected static LoginActivityFinishListener loginActivityFinishListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mActivity = this;
		setTitleBar();
		initView();
		MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page1));
		loginHandler = new LoginHandler(mActivity);
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.activity_title);
		titleTextView.setText(R.string.action_regiest_next);
	}

	private void initView() {
		phoneNumber = (EditText) findViewById(R.id.input_phone_number);
		countDown = (TextView) findViewById(R.id.count_down);
		verificationCode = (EditText) findViewById(R.id.input_verification_code);
		verificateButton = (Button) findViewById(R.id.verificate_imagebutton);
		verificateButton.setOnClickListener(this);

		passwordEditText = (EditText) findViewById(R.id.input_password);
		confirmasswordEditText = (EditText) findViewById(R.id.confirm_password);
		// Tapping the confirm field runs the 6-to-12 length check on the first password as an
		// early hint. It blocks nothing.
		confirmasswordEditText.setOnClickListener(this);

		protocolCheckBox = (CheckBox) findViewById(R.id.protocol_checkbox);
		protocolTextview = (TextView) findViewById(R.id.protocol_textview);
		protocolTextview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		protocolTextview.setText(getResources().getString(
				R.string.prompt_user_registeration_protocol2));
		protocolTextview.setOnClickListener(this);

		registerConfirm = (Button) findViewById(R.id.register_confirm);
		registerConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == verificateButton) {
			// Only the trimmed length is checked, so any 11-character entry passes and a 10-digit
			// number is rejected.
			if (phoneNumber.getText().toString().trim().length() != 11) {
				Toast.makeText(mActivity, R.string.prompt_phone_number_error,
						Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Key_UMEvent_Button2));
				getCaptcha(); // 验证码
			}
		} else if (v == protocolTextview) { // 协议
			Intent intent = ActivityUtility.CreateWebActivityIntent(mActivity,
					"用户注册协议",
					"http://docs.example/app/ua-20150106.html");
			mActivity.startActivity(intent);
		}

		else if (v == confirmasswordEditText) {
			if (passwordEditText.getText().toString().trim().length() < 6
					|| passwordEditText.getText().toString().trim().length() > 12) {
				Toast.makeText(mActivity,
						R.string.prompt_password_format_error,
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == registerConfirm) {
			// Checks run in this order and stop at the first failure: phone length 11, captcha
			// non-empty, password non-empty, trimmed password 6 to 12 characters, both fields
			// equal as typed, protocol accepted.
			if (phoneNumber.getText().toString().trim().length() != 11) {
				Toast.makeText(mActivity, R.string.prompt_phone_number_error,
						Toast.LENGTH_SHORT).show();
			} else if (verificationCode.getText().toString().trim().length() == 0) {
				Toast.makeText(mActivity, R.string.prompt_captcha_not_null,
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_password_empty,
						Toast.LENGTH_SHORT).show();
			} else if (passwordEditText.getText().toString().trim().length() < 6
					|| passwordEditText.getText().toString().trim().length() > 12) {
				Toast.makeText(mActivity,
						R.string.prompt_password_format_error,
						Toast.LENGTH_SHORT).show();
			} else if (!passwordEditText.getText()
					.toString()
					.equals(confirmasswordEditText.getText().toString())) {
				Toast.makeText(mActivity, R.string.prompt_password_inconformity,
						Toast.LENGTH_SHORT).show();
			} else if (!protocolCheckBox.isChecked()) {
				Toast.makeText(mActivity,
						R.string.prompt_agree_user_registeration_protocol,
						Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(this,
						getString(R.string.Key_UMEvent_Button3));
				register(); // 注册
			}
		} else if (v == leftBtn) {
			MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Button1));
			finish();
		}
	}

	public void getCaptcha() {
		// Both callbacks dismiss this loading view, so the request hides it whether it succeeds or
		// fails.
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);

		final GetCaptcha getCaptchaItem = new GetCaptcha(phoneNumber
				.getText().toString().trim(), Captcha.CaptchaType.SignIn);

		MainApplication
				.getLoginEngineInstance()
				.invokeAsync(
						getCaptchaItem,
						3,
						true,
						new HttpEngineCallback() {

							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean loadedOnlyCache) {
								GetCaptcha.GetCaptchaResult result = ((GetCaptcha) item)
										.getOutput();
								// Codes 0 and 1 both count as sent. Any other code shows the
								// server's description only when it is non-empty, and because no
								// countdown starts, the button stays usable.
								if (result.code == 1 || result.code == 0) {
									// 成功
									countDownTimer();
								} else {
									// 失败
									if (result.description != null
											&& result.description.length() > 0) {
										Toast.makeText(
												mActivity,
												result.description,
												Toast.LENGTH_SHORT).show();
									}
								}
								LoadingView.dismiss();
							}

							@Override
							public void handleFailure(HttpInvokeItem item, boolean loadedOnlyCache) {
								LoadingView.dismiss();
								Toast.makeText(mActivity,
										R.string.network_disable,
										Toast.LENGTH_SHORT).show();
							}
						});
	}

	private void countDownTimer() {
		// Runs for 60 seconds with one tick per second. The label shows whole seconds left by
		// integer division, so 42700 ms shows 42. The button is made unclickable on each tick and
		// made clickable again, with a resend label, when the timer ends.
		new CountDownTimer(60000, 1000) {

			public void onTick(long millisUntilFinished) {
				verificateButton.setText(getResources().getString(
						R.string.prompt_count_down,
						millisUntilFinished / 1000));
				verificateButton.setClickable(false);
			}

			public void onFinish() {
				verificateButton.setText(mActivity.getResources().getString(
						R.string.prompt_resend_verification_code));
				verificateButton.setClickable(true);
			}
		}.start();
	}

	// 注册
	public void register() {
		accountName = phoneNumber.getText().toString().trim();
		// The password is read from the confirm field; the register click path has already
		// required it to equal the first field.
		passWord = confirmasswordEditText.getText().toString().trim();
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		RegisterInvokeItem registerInvokeItem = new RegisterInvokeItem(
				accountName, passWord, verificationCode.getText().toString()
						.trim());
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The headers are set on the shared register engine, so they also apply to later requests
		// made through it.
		CollaborationHeart.getRegisterGlobal().setHeaders(headers);
		CollaborationHeart.getRegisterGlobal().invokeAsync(registerInvokeItem,3,true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean loadedOnlyCache) {
						LoadingView.dismiss();
						RegisterInvokeItem.RegisterInvokeItemResult result = ((RegisterInvokeItem) item)
								.getOutput();
						// Any code of zero or above counts as success. The returned id is parsed
						// into a Guid and stored together with the credentials that login then
						// uses.
						if (result.code >= 0) {
							DirectoryConfiguration.setUserId(mActivity,
									Guid.parse(result.uerId));
							LoginConfiguration.setAccountName(mActivity,
									accountName);
							LoginConfiguration
									.setPassword(mActivity, passWord);
							login();
						} else {
							// Two failures get their own message: -5 for an invalid captcha and -1
							// for an account that already exists. Every other negative code gets
							// the general error toast.
							if (result.code == -5) {
								Toast.makeText(mActivity,
										R.string.register_failure_invalidcaptcha,
										Toast.LENGTH_SHORT).show();
							} else if (result.code == -1) {
								Toast.makeText(mActivity,
										R.string.register_failure_alwayexists,
										Toast.LENGTH_SHORT).show();
							} else if (result.code < 0) {
								Toast.makeText(mActivity,
										R.string.register_failure_generalerror,
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean loadedOnlyCache) {
						LoadingView.dismiss();
						Toast.makeText(mActivity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	// 登录
	private void login() {

		LoadingView.show(mActivity, mActivity, R.string.alert_message_login);
		loginHandler.login(accountName, passWord, new LoginHandler.LoginCallback() {

			@Override
			public void onSuccess() {
				LoadingView.dismiss();
				// After a registration login, auto sign-in is turned off and the new user is sent
				// to PerfectUserInfoActivity to fill in the profile.
				LoginConfiguration.setAutoSignIn(mActivity, false);
				Intent intent = new Intent(mActivity,
						PerfectUserInfoActivity.class);
				mActivity.startActivity(intent);
				// Notifies the listener set through setLoginActivityFinishCallback, then finishes
				// this screen.
				loginActivityFinishListener.LoginActivityFinish();
				finish();
			}

			@Override
			public void onFailure(int errorCode) {
				// A failed sign-in only hides the loading view; the credentials saved in register
				// stay stored.
				LoadingView.dismiss();
			}

		});

	}

	public static void setLoginActivityFinishCallback(
			LoginActivityFinishListener loginActivityFinishcallback) {
		// Replaces any earlier listener; because the field is static, the listener is shared by
		// all instances.
		loginActivityFinishListener = loginActivityFinishcallback;
	}

	public interface LoginActivityFinishListener {
		public void LoginActivityFinish();
	}
}
