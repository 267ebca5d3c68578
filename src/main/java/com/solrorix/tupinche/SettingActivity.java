/*
 * Lists the settings rows, each opening a screen, a web page or an action, and handles every click
 * in onClick by comparing the clicked view. Most rows log an analytics event and open a web page
 * through ActivityUtility. The feature guide and sign-out rows call static listeners instead.
 * Other code must install those listeners with setAppGuideCallback and setLogoutCallback before
 * these rows are tapped. Sign-out asks for confirmation first.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.ActivityUtility;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.umeng.analytics.MobclickAgent;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private Activity mActivity;
	private ImageView leftBtn;
	private  RelativeLayout modifyPasswordLayout;
	private  RelativeLayout guideLayout;
	private RelativeLayout appGuideLayout;
	private RelativeLayout protocolLayout;
	private RelativeLayout disclaimerLayout;
	private RelativeLayout abouteMeLayout;
	private RelativeLayout loginOutLayout;
	/**
	 * Static, so one listener serves every instance and stays set after this screen closes.
	 */
	protected static LogoutListener logoutListener;
	protected static AppGuideListener appGuideListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mActivity = this;
		setTitleBar();
		initView();
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.activity_title);
		titleTextView.setText(R.string.text_setting);
	}

	private void initView() {
		modifyPasswordLayout = (RelativeLayout) findViewById(R.id.modify_password_layout);
		modifyPasswordLayout.setOnClickListener(this);
		guideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
		guideLayout.setOnClickListener(this);
		appGuideLayout = (RelativeLayout) findViewById(R.id.app_guide_layout);
		appGuideLayout.setOnClickListener(this);
		protocolLayout = (RelativeLayout) findViewById(R.id.protocol_layout);
		protocolLayout.setOnClickListener(this);
		disclaimerLayout = (RelativeLayout) findViewById(R.id.disclaimer_layout);
		disclaimerLayout.setOnClickListener(this);
		abouteMeLayout = (RelativeLayout) findViewById(R.id.about_me_layout);
		abouteMeLayout.setOnClickListener(this);
		loginOutLayout = (RelativeLayout) findViewById(R.id.loginout_layout);
		loginOutLayout.setOnClickListener(this);
         
	}
	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			finish();
		}else if (v == modifyPasswordLayout){  //修改密码
			Intent intent = new Intent(mActivity,ModifyPasswordActivity.class);
			mActivity.startActivity(intent);
		}else if (v == appGuideLayout){  //功能介绍
			// Opening the guide is left entirely to the listener, so it needs to be set by the
			// time this row is tapped.
			appGuideListener.startGuideIntent(mActivity);
		}else if (v == guideLayout){   //帮助
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page34));
			Intent intent = ActivityUtility.CreateWebActivityIntent(mActivity, "常见问题", "http://docs.example/app/help-20150106.html");
			mActivity.startActivity(intent);
		}else if (v == protocolLayout){  //拼车协议
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page35));
			Intent intent = ActivityUtility.CreateWebActivityIntent(mActivity, "拼车协议", "http://docs.example/app/pincheagreement-20150106.html");
			mActivity.startActivity(intent);
		}else if (v == disclaimerLayout){  //免责声明
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page36));
			Intent intent = ActivityUtility.CreateWebActivityIntent(mActivity, "免责申明", "http://docs.example/app/statement-20150106.html");
			mActivity.startActivity(intent);
		}else if (v == abouteMeLayout){ //关于我们
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page37));
			Intent intent = ActivityUtility.CreateWebActivityIntent(mActivity, "关于我们", "http://docs.example/app/about-20150106.html");
			mActivity.startActivity(intent);
		}else if (v == loginOutLayout){  //登出
			// 防止快速点击
			if (Utils.isFastDoubleClick()) {
				return;
			}
			// The positive button logs the sign-out event and calls signOut. The negative button
			// has no listener, so it only closes the dialog.
			new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getResources().getString(R.string.dialog_hint))
			.setMessage(
					mActivity.getResources().getString(
							R.string.delete_dialog_logout_description))
			.setPositiveButton(
					mActivity.getResources().getString(R.string.dialog_sure),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							MobclickAgent.onEvent(mActivity,
									getString(R.string.Key_UMEvent_Page38));
							// The sign-out work itself happens in the listener; this screen does
							// not finish itself here.
							logoutListener.signOut();
						}
					})
			.setNegativeButton(
					mActivity.getResources().getString(R.string.dialog_cancel),
					null).show();
		}
		
	}  	/**
	 * 注销登录的接口
	 */

	public static void setLogoutCallback(LogoutListener logoutcallback) {  
		// Overwrites any earlier listener; the latest call wins for every instance.
		logoutListener = logoutcallback;
	}
	/**
	 * 帮助的接口
	 */

	public static void setAppGuideCallback(AppGuideListener appGuidecallback) {  
		// The same applies to the guide listener: it is static, and each call replaces the
		// previous one.
		appGuideListener = appGuidecallback;
	}
	
	public interface LogoutListener {
		void signOut();
	}
	
	public interface AppGuideListener {
		void startGuideIntent(Activity activity);
	}
}
