/*
 * Acts as the launch screen and chooses the next screen from a stored "key_introduction" flag and
 * saved login details. If the guide has been seen and both account name and password are stored,
 * MainActivity opens after a tap or after three seconds, whichever comes first. If the guide has
 * been seen but either credential is empty, MainActivity opens at once. Otherwise AppGuideActivity
 * opens after three seconds. Every path finishes this activity.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import collaboration.infrastructure.ui.util.LoginConfiguration;

public class StartActivity extends Activity {
	private static final int AUTO_START_DELAY_MILLIS = 3000;
	/**
	 * Set by a tap on the background so that the delayed runnable does not open MainActivity a
	 * second time.
	 */
	private boolean isStart = false;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		sp = getSharedPreferences("ioffice_introduction", MODE_PRIVATE);
		// A missing flag falls back to "NO", so a first launch always goes to the guide.
		String whether = sp.getString("key_introduction", "NO");
		if (whether.equals("YES")) {
			String name = LoginConfiguration.getAccountName(this);
			String password = LoginConfiguration.getPassword(this);

			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
				View contentView = findViewById(R.id.start_bg);
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						isStart = true;
						start();
					}
				});
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isStart) {
							start();
						}
					}
				}, AUTO_START_DELAY_MILLIS);
			} else {
				start();
			}
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent introduction = new Intent(StartActivity.this,
							AppGuideActivity.class);
					startActivity(introduction);
					StartActivity.this.finish();
				}
			}, AUTO_START_DELAY_MILLIS);
		}
	}

	/**
	 * 自动登录
	 */
	private void start() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("isLoginUser", true);
		startActivity(intent);
		finish();
	}
}
