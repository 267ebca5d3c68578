/*
 * Screen where the signed-in user changes their password. A submit tap checks the typed current
 * password against the copy saved by LoginConfiguration, then checks that the new password is
 * non-empty and typed the same twice, and only then sends a ChangePassword request through the
 * shared ride-sharing engine. On a success code the saved password is replaced and the three
 * fields are cleared.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.myself.datamodel.ChangePasswordItem;
import com.solrorix.tupinche.myself.invokeitem.ChangePassword;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText _currentPassword;
	private EditText _createPassword;
	private EditText _affirmPassword;
	private Button _submit;

	private ImageView leftBtn;
	private Activity mActivity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		mActivity = this;

		setTitleBar();
		initView();
		MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page33));
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.activity_title);
		textView.setText(R.string.text_modify_password);
	}

	private void initView() {
		_currentPassword = (EditText) findViewById(R.id.et_current_password);
		_createPassword = (EditText) findViewById(R.id.et_create_password);
		_affirmPassword = (EditText) findViewById(R.id.et_affirm_password);
		_submit = (Button) findViewById(R.id.submit);
		_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			finish();
		} else if (v == _submit) {
			String _currentPasswordStr = _currentPassword.getText().toString();
			String userPassword = LoginConfiguration.getPassword(mActivity);
			// The check is against the locally stored copy, so a wrong current password is
			// rejected without any network call.
			if (!_currentPasswordStr.equals(userPassword)) {
				Toast.makeText(mActivity,
						R.string.hint_input_current_password_error, Toast.LENGTH_SHORT).show();
			} else {
				String _createPasswordStr = _createPassword.getText()
						.toString();
				String _affirmPasswordStr = _affirmPassword.getText()
						.toString();
				// Checks run in order and stop at the first failure: empty new password first,
				// then a mismatch between the two new entries.
				if (_createPasswordStr.length() == 0) {
					Toast.makeText(mActivity,
							R.string.prompt_password_empty, Toast.LENGTH_SHORT).show();
				} else if (!_createPasswordStr.equals(_affirmPasswordStr)) {
					Toast.makeText(mActivity,
							R.string.hint_input_entered_passwords_differ, Toast.LENGTH_SHORT)
							.show();
				} else {
					MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button33));
					updateChangedPassword();
				}
			}
		}
	}

	/**
	 * Shows a loading view that both callbacks dismiss.
	 */
	public void updateChangedPassword() {
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);

		ChangePassword changePassword = new ChangePassword(initPasswordItem());

		HashMap<String, String> headers = new HashMap<String, String>();
		// The JSON content type is set on the shared engine object itself, the same one other
		// screens obtain from getRideSharingEngineInstance.
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				changePassword, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						LoadingView.dismiss();

						ChangePassword changePassword = (ChangePassword) invokeItem;
						ChangePassword.ChangePasswordResult result = changePassword.getOutput();
						// Both 0 and 1 count as success. The confirmation field is saved as the
						// new local password, which equals the new password because onClick only
						// reaches this request when the two match.
						if (result.code == 1 || result.code == 0) {
							Toast.makeText(
									mActivity,
									getResources().getString(R.string.change_passwords_succeed),
									Toast.LENGTH_LONG).show();
							LoginConfiguration.setPassword(mActivity, _affirmPassword.getText().toString());
							_currentPassword.setText("");
							_createPassword.setText("");
							_affirmPassword.setText("");
						}

					}

					public void handleFailure(HttpInvokeItem invokeItem,
							boolean cacheHit) {
						LoadingView.dismiss();
						Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT)
								.show();

					}

				});
	}

	/**
	 * The new password is read from the confirmation field, which onClick has already made equal
	 * to the new-password field. Account name, user id and role come from the locally saved login.
	 */
	public ChangePasswordItem initPasswordItem() {
		ChangePasswordItem item = new ChangePasswordItem();
		item.setOldPassword(_currentPassword.getText().toString());
		item.setPassword(_affirmPassword.getText().toString());
		
		item.setPhoneNumber(LoginConfiguration.getAccountName(mActivity));
		item.setUserId(LoginConfiguration.getCurrentUserId(mActivity));
		item.setRole(LoginConfiguration.getUserRole(mActivity));
		return item;
	}
}
