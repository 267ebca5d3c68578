package com.solrorix.tupinche;

import android.os.Bundle;

import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.BaseActivity;

/**
 * The sign-in screen: hosts LoginFragment, which finishes it once the user is in.
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			// The registry may still hold the fragment of an earlier sign-in screen, which
			// belongs to another fragment manager.
			BOFragmentManager.removeLoginFragments();
			BOFragmentManager.showLoginFragment(getSupportFragmentManager(),
					R.id.login_fragment_container, "LoginFragment",
					new LoginFragment(), false);
		}
	}
}
