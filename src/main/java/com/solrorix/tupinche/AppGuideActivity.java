/*
 * Shows a three-page swipeable introduction with a page indicator, and on the last page offers a
 * button that ends the guide. Ending it writes "key_introduction" = "YES" to the
 * "ioffice_introduction" preferences, then either just finishes, when the caller passed
 * isSettingActivity, or opens MainActivity and finishes. A click on the pager itself also writes
 * the flag and always opens MainActivity. MainAdapter builds each page from three parallel
 * drawable arrays.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import collaboration.common.view.ui.BadgeNumberView;

public class AppGuideActivity extends Activity {
	private BadgeNumberView ri;
	private ViewPager vp;
	private SharedPreferences sp;
	/**
	 * True when the caller passes the "isSettingActivity" extra. The guide then closes back to the
	 * caller instead of starting MainActivity.
	 */
	private boolean isSettingActivity;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("ioffice_introduction", MODE_PRIVATE);
		setContentView(R.layout.activity_introduction);
		isSettingActivity = getIntent().getBooleanExtra(
				"isSettingActivity", false);
		initView();
	}

	@Override
	protected void onDestroy() {
		// References are cleared and the content view is replaced before super.onDestroy(), which
		// releases the pager and its page views.
		vp = null;
		ri = null;
		sp = null;
		setContentView(R.layout.view_null);
	    super.onDestroy();
	}
	
	private void initView() {
		vp = (ViewPager) findViewById(R.id.vp);
		vp.setAdapter(new MainAdapter());
		vp.setCurrentItem(0);
		ri = (BadgeNumberView) findViewById(R.id.round_img);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Keeps the indicator in step with the page the user settles on.
				ri.setPosition(arg0);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		vp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit() writes the flag at once, before MainActivity starts.
				sp.edit().putString("key_introduction", "YES").commit();
				Intent intent = new Intent(AppGuideActivity.this,
						 MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private class MainAdapter extends PagerAdapter {

		/**
		 * The three arrays are indexed by the same page position, so they must stay the same
		 * length; getCount uses only images.length.
		 */
		private int[] images = new int[] { R.drawable.appguide_0,
				R.drawable.appguide_1, R.drawable.appguide_2 };
		private int[] bottomImages = new int[] { R.drawable.appguide_0_bottom,
				R.drawable.appguide_1_bottom, R.drawable.appguide_2_bottom };
		private int[] bgImages = new int[] { R.drawable.appguide_0_bg,
				R.drawable.appguide_1_bg, R.drawable.appguide_2_bg };

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View v = getLayoutInflater().inflate(
					R.layout.activity_introduction_item, null);
			v.findViewById(R.id.introduction_image).setBackgroundResource(
					images[position]);
			v.findViewById(R.id.introduction_image_bottom)
					.setBackgroundResource(bottomImages[position]);
			v.findViewById(R.id.introduction_image_bg).setBackgroundResource(
					bgImages[position]);

			ImageView toLogin = (ImageView) v
					.findViewById(R.id.click_login_image);
			toLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the guide as seen on every exit path through this button.
					sp.edit().putString("key_introduction", "YES").commit();
					if (isSettingActivity) {
						AppGuideActivity.this.finish();
					} else {
						Intent intent = new Intent(AppGuideActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
			// Only the last page (index 2 with three images) enables its view and shows the exit
			// button; earlier pages are disabled.
			if (position == (images.length - 1)) {
				v.setEnabled(true);
				toLogin.setVisibility(View.VISIBLE);
			} else {
				v.setEnabled(false);
			}
			container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((View) obj);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Pages are the inflated views themselves, so identity comparison is enough.
			return view == obj;
		}
	}

}
