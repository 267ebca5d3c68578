/*
 * Browses an organization tree, one level per instance of this activity. onCreate reads the
 * organization id, the name and two flags from the launching intent and wires up both lists. It
 * then loads the level in one of two ways: a single asynchronous users request, or a background
 * task that fetches users, sub-organizations and their statistics in turn. Tapping a group starts
 * this same activity for that sub-organization with startActivityForResult and passes the picking
 * flag down, so the levels form a stack. In picking mode a tapped user becomes the RESULT_OK
 * result, and onActivityResult hands it upward so each level on the stack closes.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.ParallelAsyncTask;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.invokeitems.GetSubOrganizationsStatistics;
import collaboration.infrastructure.ui.adapter.GroupAdapter;
import collaboration.infrastructure.ui.adapter.UserAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.view.LoadingView;

import java.util.ArrayList;

/**
 * Shows one organization's sub-organizations and users. Tapping a sub-organization opens another
 * instance of this activity one level down. In picking mode, tapping a user ends the activity with
 * that user as the result, at whichever level it is picked.
 */
public class SubOrganizationActivity extends BaseActivity{
	
	private ListView groupList;
	private ListView userList;
	private GroupAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * Set by the parent level. It is true when the tapped group had no sub-organizations, and it
	 * selects the users-only load path.
	 */
	private boolean _isUserOnly;
	/**
	 * Size in pixels for the user rows: 50dp converted for the screen density and passed to each
	 * UserAdapter.
	 */
	private int width;
	/**
	 * When false, taps on users are ignored. The value is copied into every deeper level's intent.
	 */
	private boolean isForPickingUser;

	/**
	 * Both defaults are replaced in onCreate by the intent extras.
	 */
	private Guid organizationId = Guid.empty;
	private String organizationName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_sub_organization);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText("");
		mAbTitleBar.setLogo(R.drawable.btn_iface_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setLogo2(R.drawable.icon_menu_iface);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources()
				.getDrawable(R.drawable.actionbar_iface_bg));
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		width = DensityUtils.dp2px(50);
		_isUserOnly = getIntent().getBooleanExtra("UserOnly", false);
		// Read as a Serializable extra, which is how the group click handler stores the
		// sub-organization's id.
		organizationId = (Guid)getIntent().getExtras().get("organizationId");
		organizationName = getIntent().getStringExtra("organizationName");
		isForPickingUser = getIntent().getBooleanExtra("isForPickingUser", false);
		mAbTitleBar.setTitleText(organizationName);

		inflater = LayoutInflater.from(this);

		userList = (ListView) findViewById(R.id.user_list);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Outside picking mode a user tap does nothing.
				if (!isForPickingUser)
					return;
				// The adapter is read from the list at tap time because each load installs a new
				// UserAdapter.
				DirectoryUser user = ((UserAdapter)userList.getAdapter()).getItem(arg2);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The caller gets the id under pickUserId and the display name under name.
				// onActivityResult passes this same Intent unchanged through every upper level.
				bundle.putSerializable("pickUserId", user.id);
				intent.putExtras(bundle);
				intent.putExtra("name", user.name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		groupList = (ListView) findViewById(R.id.group_list);
		adapter = new GroupAdapter(inflater);
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// In picking mode the level below picks too, and its result comes back through
				// onActivityResult.
				Intent intent = new Intent(SubOrganizationActivity.this, SubOrganizationActivity.class);
				GroupAdapter.OrganizationAndStatistics organizationAndStatistics = (GroupAdapter.OrganizationAndStatistics)adapterView.getItemAtPosition(i);
				intent.putExtra("organizationId", organizationAndStatistics.directoryOrganization.id);
				intent.putExtra("organizationName", organizationAndStatistics.directoryOrganization.name);
				// A sub-organization count of zero sends the child straight to the users-only
				// path, which skips the sub-organization and statistics requests.
				intent.putExtra("UserOnly", organizationAndStatistics.directoryOrganizationsStatistics.subOrganizationCount == 0);
				intent.putExtra("isForPickingUser", isForPickingUser);
				// Every child uses request code 0, and onActivityResult does not check it.
				startActivityForResult(intent, 0);
			}
		});

		if (_isUserOnly)
			getSubOrganizationUsers();
		else
			getSubOrganization();
	}

	private void getSubOrganization() {
		ParallelAsyncTask.executeAsyncTask(new GetSubOrganizationsTask());
	}

	/**
	 * Runs the three directory requests one after another on a worker thread, then applies the
	 * results on the UI thread. The loading view shown before the start is dismissed in
	 * onPostExecute.
	 */
	private class GetSubOrganizationsTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<DirectoryOrganization> taskParticipants = null;
		private ArrayList<DirectoryOrganizationsStatistics> statistics = null;
		private ArrayList<DirectoryUser> users = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingView.show(SubOrganizationActivity.this, SubOrganizationActivity.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			GetOrganizationUsers getOrganizationUsersItem = new GetOrganizationUsers(organizationId);
			// invoke returns the item with its output filled in, so the call waits for the request
			// and belongs in doInBackground.
			getOrganizationUsersItem = (GetOrganizationUsers)DirectoryApplication.getDirectoryHttpEngine().invoke(getOrganizationUsersItem, 1);
			users = getOrganizationUsersItem.getOutput();

			GetSubOrganizations getSubOrganizations = new GetSubOrganizations(organizationId);
			getSubOrganizations = (GetSubOrganizations)DirectoryApplication.getDirectoryHttpEngine().invoke(getSubOrganizations, 1);
			taskParticipants = getSubOrganizations.getOutput();

			GetSubOrganizationsStatistics getSubOrganizationsStatistics = new GetSubOrganizationsStatistics(organizationId);
			getSubOrganizationsStatistics = (GetSubOrganizationsStatistics)DirectoryApplication.getDirectoryHttpEngine().invoke(getSubOrganizationsStatistics, 1);
			statistics = getSubOrganizationsStatistics.getOutput();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			LoadingView.dismiss();

			// The user list is made visible only when users came back; with a null or empty result
			// it keeps its layout visibility. The null check covers an activity that was already
			// destroyed, since onDestroy clears these fields.
			if (userList != null && users != null && !users.isEmpty()) {
				userList.setVisibility(View.VISIBLE);
				userList.setAdapter(new UserAdapter(SubOrganizationActivity.this, inflater, users, width));
			}

			if (adapter != null) {
				// A null or empty result leaves the group adapter's current data unchanged.
				// Organizations and statistics are handed over by separate calls.
				if (taskParticipants != null && !taskParticipants.isEmpty()) {
					adapter.setOrganizationData(taskParticipants);
				}

				if (statistics != null && !statistics.isEmpty()) {
					adapter.setStatisticsData(statistics);
				}
			}
		}
	}

	private void getSubOrganizationUsers() {
		GetOrganizationUsers getOrganizationUsersItem = new GetOrganizationUsers(organizationId);
		// Unlike the task path, success here installs a new UserAdapter whatever the list holds,
		// including empty or null.
		DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getOrganizationUsersItem, 4, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				ArrayList<DirectoryUser> users = ((GetOrganizationUsers)item).getOutput();

				if (userList != null) {
					userList.setVisibility(View.VISIBLE);
					userList.setAdapter(new UserAdapter(SubOrganizationActivity.this, inflater, users, width));
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// A failure flagged as coming from the cache only shows the loading view.
				// Dismissing it and showing the network message happen only on a failure with
				// isCache false.
				if (isCache)
					LoadingView.show(SubOrganizationActivity.this, SubOrganizationActivity.this);
				else if (!isCache) {
					LoadingView.dismiss();
					Toast.makeText(SubOrganizationActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * A user picked at a deeper level is handed on to this level's caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is passed up; a cancelled child leaves this level open for more browsing.
		// For example, a pick three levels down finishes that level, then the two above it in
		// turn, and the launcher receives the same data Intent.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// With these cleared, the null checks in the load callbacks skip UI work when a result
		// arrives after the activity is gone.
		groupList = null;
		userList = null;
		adapter = null;
		inflater = null;
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
}
