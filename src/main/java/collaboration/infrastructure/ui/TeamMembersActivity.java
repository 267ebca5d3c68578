/*
 * Shows the subordinates of the user whose Guid arrives as the UserId extra, in a grid with a
 * member-count caption. onCreate sets up the title bar and the grid, then starts two asynchronous
 * directory requests for that user: the subordinate list and the user detail. Their callbacks fill
 * the grid and the count, or show a network error. onDestroy clears the view fields so that a late
 * subordinate result skips the count update.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.GetUserSubordinates;
import collaboration.infrastructure.ui.adapter.SubordinatesAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.LoadingView;

import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.util.ArrayList;

public class TeamMembersActivity extends BaseActivity{
	private ImageView coverImage;
	private TextView count;
	private Guid _userId;
	private SubordinatesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both requests at the end of onCreate are keyed on this id.
		_userId = (Guid)getIntent().getSerializableExtra("UserId");
		setAbContentView(R.layout.activity_subordinates);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(getResources().getString(R.string.subordinate));
		mAbTitleBar.setLogo(R.drawable.btn_seting_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setLogo2(R.drawable.icon_menu_iface);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources()
				.getDrawable(R.drawable.actionbar_setting_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		count = (TextView)findViewById(R.id.count);
		coverImage = (ImageView)findViewById(R.id.cover_image);

		GridView gv = (GridView)findViewById(R.id.subordinates);
		int w = DensityUtils.getScreenWidth(this);
		// The grid adapter is given the full screen width in pixels.
		adapter = new SubordinatesAdapter(this,  w);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		getSubordinates(_userId);
		getUser(_userId);
	}

	@Override
	protected void onDestroy() {
		coverImage = null;
		count = null;
		// Replaces the activity's view tree with the view_null layout before the base class is
		// torn down.
		setContentView(R.layout.view_null);
		super.onDestroy();
	}

	private void getSubordinates(Guid userId) {
		GetUserSubordinates getUserSubordinates = new GetUserSubordinates(userId);
		DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getUserSubordinates, 4, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				ArrayList<DirectoryUser> users = ((GetUserSubordinates)item).getOutput();

				// A null or empty result leaves the grid and the count as they were. The shown
				// number is the adapter's own count after setData, passed as the first
				// MessageFormat argument of member_count; for example, 12 subordinates give 12.
				if (users != null && users.size() > 0) {
					if (adapter != null && count != null) {
						adapter.setData(users);
						count.setText(MessageFormat.format(getResources().getString(R.string.member_count), adapter.getCount()));
					}
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A failure reported from the cache keeps the loading view up instead of reporting
				// it. Only a failure with isCache false dismisses the view and shows the network
				// message.
				if (isCache)
					LoadingView.show(TeamMembersActivity.this, TeamMembersActivity.this);
				else if (!isCache) {
					LoadingView.dismiss();
					showToast(R.string.network_disable);
				}
			}
		});
	}

	private void getUser(Guid userId) {
		GetUserDetail item = new GetUserDetail(userId);
		DirectoryApplication.getDirectoryHttpEngine().invokeAsync(item, 4, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				((GetUserDetail)item).getOutput();
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Only a failure outside the cache raises the toast.
				if (!isCache)
					Toast.makeText(TeamMembersActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	//模糊化处理图片
	@SuppressWarnings("unused")
	private Bitmap convertBlurBitmap(Bitmap srcBmp, int width, int height) {
		Bitmap blurBmp = null;

		if (srcBmp.getWidth() == width && srcBmp.getHeight() == height) {
			try {
				blurBmp = ImageUtils.doBlur(srcBmp, 8, false);
			}
			catch (Exception e) {
			}
		}
		else {
			SoftReference<Bitmap> softNewBmp = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(srcBmp, width, height, false));
			if (softNewBmp != null && softNewBmp.get() != null) {
				try {
					blurBmp = ImageUtils.doBlur(softNewBmp.get(), 8, false);
				}
				catch (Exception e) {
				}
			}
			else {
				blurBmp = null;
			}
		}

		return blurBmp;
	}
}
