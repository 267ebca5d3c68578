/*
 * Runs the login screen inside LoginActivity: it prefills the saved account name, validates the
 * input and signs in through LoginHandler. After a successful sign-in it fetches the user's
 * details and then, for drivers, the driver details before opening MainActivity and finishing the
 * host. The path is respondsToLoginButton, then LoginHandler.login, then getUserDetail, and then
 * either PerfectUserInfoActivity, getDriverDetail or MainActivity. Every step uses mActivity as
 * its context, so onAttach must have assigned it before the view is built. A callback registered
 * with RegisterActivity lets the registration flow close the login activity.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.common.DeviceUtility;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.DriverUser;
import collaboration.infrastructure.invokeitems.GetDriverDetail;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.login.LoginHandler;
import com.umeng.analytics.MobclickAgent;

public class LoginFragment extends Fragment implements View.OnClickListener {

	/**
	 * Assigned in onAttach only when the host is a LoginActivity; used for toasts, intents and
	 * saved configuration throughout.
	 */
	private LoginActivity mActivity;
    private View loginContainer;
    private EditText userName;
    private EditText password;
	private Button loginButton;
	private TextView register;
	private TextView forgetPassword;
	private LoginHandler loginHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getActivity() instanceof LoginActivity) {
			mActivity = (LoginActivity) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_login_fragment, null);

        loginContainer = root.findViewById(R.id.login_container);
        userName = (EditText) root.findViewById(R.id.input_username);
        // An alpha of 204 out of 255 draws the field backgrounds at 80% opacity.
        userName.getBackground().setAlpha(204);
        password = (EditText) root.findViewById(R.id.input_password);
        password.getBackground().setAlpha(204);
        loginButton = (Button) root.findViewById(R.id.login);
        loginButton.setOnClickListener(this);
        register = (TextView) root.findViewById(R.id.regiest);
        register.setOnClickListener(this);
        forgetPassword = (TextView) root.findViewById(R.id.forget_password);
        forgetPassword.setOnClickListener(this);
        // Long-press is disabled on both fields, so the text selection menu that long-click opens
        // is not offered.
        userName.setLongClickable(false);
        password.setLongClickable(false);
        showLoginPage();
        
        // Built here rather than in the constructor because it needs mActivity, which onAttach
        // sets before onCreateView runs.
        loginHandler = new LoginHandler(mActivity);
        
        // Registration goes through a static setter, so the registration flow can finish this
        // activity through the listener below.
        RegisterActivity.setLoginActivityFinishCallback(loginActivityFinishcallback);

		return root;
	}

	RegisterActivity.LoginActivityFinishListener loginActivityFinishcallback = new RegisterActivity.LoginActivityFinishListener() {
		public void LoginActivityFinish() {
			mActivity.finish();
		}
	};

	private void showLoginPage() {
		// Concatenating with "" always yields a String; a name containing @ is cut to the text
		// before the first @.
		String name = LoginConfiguration.getAccountName(mActivity) + "";
		if (!TextUtils.isEmpty(name) && name.contains("@"))
			name = name.split("@")[0];
		userName.setText(name);
		password.setText("");
        // The saved name is cleared once it has been copied into the field.
        LoginConfiguration.setAccountName(mActivity, "");
        loginContainer.setVisibility(View.VISIBLE);
        loginContainer.bringToFront();
    	MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page5));
    }

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause so analytics times each visit.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			respondsToLoginButton();
		} else if (v == register) {
			Intent intent = new Intent(mActivity, RegisterActivity.class);
			mActivity.startActivity(intent);
		} else if (v == forgetPassword) {
			Intent intent = new Intent(mActivity,
					ForgetPasswordActivity.class);
			mActivity.startActivity(intent);
		}

	}

	private void respondsToLoginButton() {
		// Uses the username field's window token, which hides the keyboard for the whole window.
		this.hideKeyboard(userName);
        
        // The network check comes before input validation, so an offline user sees only the
        // network message.
        if(!DeviceUtility.isNetWorkAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
        } else {
            // The username is trimmed but the password is not, so leading or trailing spaces count
            // as part of the password.
            final String userNameStr = userName.getText().toString().trim();
            String passwordStr = password.getText().toString();

            if (TextUtils.isEmpty(userNameStr)) {
                Toast.makeText(mActivity, R.string.account_name_required, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(passwordStr)) {
                Toast.makeText(mActivity, R.string.password_required, Toast.LENGTH_SHORT).show();
            } else {

            	MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button9));
                MainApplication.reset();

                LoadingView.show(mActivity, mActivity, R.string.alert_message_login);
                
                LoginHandler.LoginCallback callback = new LoginHandler.LoginCallback() {
				
					@Override
					public void onSuccess() {
						// Auto sign-in is switched off after a manual login succeeds, then profile
						// loading begins.
						LoginConfiguration.setAutoSignIn(mActivity, false);
						getUserDetail();
					}
					
					@Override
					public void onFailure(int errorCode) {
						// Only the loading view is closed here; errorCode is not used.
						LoadingView.dismiss();
					}
				};
				
				loginHandler.login(userNameStr, passwordStr, callback);
			}
		}
	}

	private void getUserDetail() {
		LoadingView.show(mActivity, mActivity);
        final GetUserDetail getUserDetail = new GetUserDetail(LoginConfiguration.getCurrentUserId(mActivity));
        MainApplication.getRideSharingEngineInstance().invokeAsync(getUserDetail, 0, true, new HttpEngineCallback() {

            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                LoadingView.dismiss();
                DirectoryUser user = ((GetUserDetail)item).getOutput();
                // A missing user or a user without an image id is sent to PerfectUserInfoActivity,
                // with the role saved when a user exists; this branch does not finish the login
                // activity.
                if(user==null || Guid.isNullOrEmpty(user.imageId)) {
                	if(user!=null)
                		LoginConfiguration.setUserRole(mActivity, user.role + "");
                	Intent intent = new Intent(mActivity, PerfectUserInfoActivity.class);
                    mActivity.startActivity(intent);
                } else {
                	LoginConfiguration.setUserRole(mActivity, user.role + "");
                	LoginConfiguration.setUserPoint(mActivity, user.point + "");
                	
                	// Both sides are compared as decimal text, because the role was stored as
                	// user.role + "" and the constant is turned into text the same way.
                	if(LoginConfiguration.getUserRole(mActivity).equals(DirectoryUser.UserRole.DRIVER.value() + "")) {
                		getDriverDetail();
                	} else {
                		Intent intent = new Intent(mActivity, MainActivity.class);
                        mActivity.startActivity(intent);
                        // The shared login fragment registry is cleared before the host finishes,
                        // both here and in getDriverDetail.
                        BOFragmentManager.loginFragments.clear();
                		mActivity.finish();
                	}
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                
                // Failures that arrive after the fragment is detached are ignored.
                if (isAdded() == false)
                    return;

                // A cache failure leaves the loading view up; only a network failure dismisses it
                // and shows the toast.
                if (isCache == false) {
                    LoadingView.dismiss();
                    Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
                }

            }
        });
	}

	private void getDriverDetail() {
		final GetDriverDetail getDriverDetail = new GetDriverDetail(
				LoginConfiguration.getCurrentUserId(mActivity));
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getDriverDetail, 0, true, new HttpEngineCallback() {

					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();

						DriverUser result = ((GetDriverDetail) item).getOutput();
						// Driver info counts as present only when brandName has non-blank text; a
						// value of only spaces stores false.
						if (result.brandName != null && result.brandName.trim().length() > 0) {
							LoginConfiguration.setIsHasDriverInfo(mActivity, true);
						} else {
							LoginConfiguration.setIsHasDriverInfo(mActivity, false);
						}

						Intent intent = new Intent(mActivity, MainActivity.class);
						mActivity.startActivity(intent);
						BOFragmentManager.loginFragments.clear();
						mActivity.finish();
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						// A failed driver lookup still opens MainActivity, leaving the saved
						// has-driver-info flag unchanged.
						Intent intent = new Intent(mActivity,
								MainActivity.class);
						mActivity.startActivity(intent);
						BOFragmentManager.loginFragments.clear();
						mActivity.finish();
					}
				});
	}

	/**
	 * Asks the input method service to hide the soft keyboard for the window that holds the given
	 * view.
	 */
	private void hideKeyboard(View ev) {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(ev.getWindowToken(), 0);
	}
	
	@Override
	public void onDetach() { 
		super.onDetach(); 
	} 
    
}
