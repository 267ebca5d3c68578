/*
 * Fetches every user the signed-in user can see, keeps those that match the keyword by name or
 * pinyin, and lists them sorted by UserSortRule. A no-data label shows when none match. Filtering
 * happens on the device, after the whole list arrives.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.UserSortRule;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The directory's users who match the "Keyword" extra.
 */
public class ResultDirectoryActivity extends BaseActivity {
	private ListView resultList;
	private TextView noResult;
	private String keyword;

	/**
	 * A user matches when the name, or its pinyin with or without spaces, contains the keyword,
	 * whatever the case: "张三" matches "张", "zhang" and "ZHANGSAN".
	 */
	public static boolean matches(DirectoryUser user, String keyword) {
		// Trimming and upper-casing first makes " zhang " and "ZHANG" the same key. A blank key
		// matches nobody, and so does a user with no name.
		String key = keyword.trim().toUpperCase();
		// Only the name is upper-cased. The index string is compared as it comes back, with spaces
		// dropped on both sides, so "ZHANG SAN" is tested as "ZHANGSAN".
		return !key.isEmpty() && user.name != null && (user.name.toUpperCase().contains(key)
				|| DirectoryUser.getIndexString(user.name).replace(" ", "").contains(key.replace(" ", "")));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_directory_result);
		// A missing extra becomes an empty keyword, which matches nobody and so ends in the
		// no-data label.
		keyword = getIntent().getStringExtra("Keyword");
		if (keyword == null)
			keyword = "";
		AbTitleBar titleBar = getTitleBar();
		titleBar.setTitleText(keyword);
		titleBar.setLogo(R.drawable.btn_iface_selector);
		titleBar.setLogoLine(R.drawable.actionbar_line);
		titleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_iface_bg));
		titleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		resultList = (ListView) findViewById(R.id.user_list);
		noResult = (TextView) findViewById(R.id.user_no_data);

		// Passing null ids makes GetUsers a GET for all users, not a POST for chosen ones.
		GetUsers item = new GetUsers(LoginConfiguration.getCurrentUserId(this), null);
		DirectoryApplication.getDirectoryHttpEngine().invokeAsync(item, 4, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				ArrayList<DirectoryUser> found = new ArrayList<DirectoryUser>();
				for (DirectoryUser user : ((GetUsers) item).getOutput()) {
					if (matches(user, keyword))
						found.add(user);
				}
				Collections.sort(found, new UserSortRule());
				// onDestroy clears resultList, so a reply that arrives after the activity is gone
				// touches no views.
				if (resultList != null) {
					resultList.setAdapter(new UserAdapter(ResultDirectoryActivity.this, getLayoutInflater(), found, DensityUtils.dp2px(50)));
					noResult.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Failures flagged as cache failures pass silently; only the others show the
				// network toast.
				if (!isCache)
					Toast.makeText(ResultDirectoryActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		resultList = null;
		super.onDestroy();
	}
}
