/*
 * Sets a new password for an account whose name and captcha come from the previous screen as the
 * AccountName and Captcha extras. submitonfirmPassword requires the two trimmed entries to be
 * non-empty and equal. It then sends a reset request through the shared register engine. On
 * success it saves the new password locally and opens MainActivity.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.login.ResetPasswordInvokeItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ResetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private Activity mActivity;
	private ImageView leftBtn;
	private EditText firstassword;
	private EditText confirmPassword;
	private Button submit;
	private String accountName;
	private String passWord;
	/**
	 * Read from the Captcha extra and sent unchanged with the request; it is null if the extra is
	 * absent.
	 */
	private String captcha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		mActivity = this;
		accountName = getIntent().getStringExtra("AccountName");
		captcha = getIntent().getStringExtra("Captcha");
		setTitleBar();
		initView();
		MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page4));
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.activity_title);
		titleTextView.setText(R.string.prompt_reset_password);
	}

	private void initView() {
		firstassword = (EditText) findViewById(R.id.input_password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == submit) {
			MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Button8));
			submitonfirmPassword();
		} else if (v == leftBtn) {
			finish();
		}
	}

	// 重置密码
	public void submitonfirmPassword() {
		String firstPwd = firstassword.getText().toString().trim();
		passWord = confirmPassword.getText().toString().trim();
		// Emptiness is judged on the confirm field only, so if just the first field is empty the
		// entries differ and the mismatch message shows. No length rule applies here, unlike
		// registration.
		if (passWord.length() == 0 || !passWord.equals(firstPwd)) {
			Toast.makeText(mActivity, passWord.length() == 0 ? R.string.prompt_password_empty
					: R.string.prompt_password_inconformity, Toast.LENGTH_SHORT).show();
			return;
		}
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		ResetPasswordInvokeItem registerInvokeItem = new ResetPasswordInvokeItem(
				accountName, passWord, captcha);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// Uses the same shared engine and JSON header as registration, which leaves the header set
		// for later calls.
		CollaborationHeart.getRegisterGlobal().setHeaders(headers);
		CollaborationHeart.getRegisterGlobal().invokeAsync(
				registerInvokeItem,
				3,true,
				new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean loadedOnlyCache) {
						LoadingView.dismiss();
						ResetPasswordInvokeItem.ResetPasswordInvokeItemResult result = ((ResetPasswordInvokeItem) item)
								.getOutput();
						// Codes 0 and 1 mean success, and the password kept in LoginConfiguration
						// is replaced with the new one before MainActivity opens.
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(mActivity,
									R.string.prompt_password_changed_successed,
									Toast.LENGTH_SHORT).show();
							LoginConfiguration
									.setPassword(mActivity, passWord);
							Intent intent = new Intent(mActivity,
									MainActivity.class);
							mActivity.startActivity(intent);
						} else if (result.code == -1) {
							Toast.makeText(mActivity, result.description,
									Toast.LENGTH_SHORT).show();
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
}
