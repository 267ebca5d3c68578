/*
 * Shows the signed-in user's saved addresses, loaded from the ride-sharing engine into a list. In
 * pick mode a tapped address goes back to the caller; otherwise it opens the edit screen. A footer
 * button opens an empty edit screen while fewer than four addresses are held. A long press asks
 * for confirmation and deletes the address remotely. A successful edit (RESULT_OK) or delete (code
 * 0 or 1) calls getUseAddress again, so the adapter only ever shows what the server returns.
 * Analytics events use different keys for drivers and for every other role.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.adapter.CommonAddressAdapter;
import com.solrorix.tupinche.myself.datamodel.Address;
import com.solrorix.tupinche.myself.invokeitem.DeleteUseAddress;
import com.solrorix.tupinche.myself.invokeitem.GetUseAddress;
import com.umeng.analytics.MobclickAgent;

public class CommonUsedAddressActivity extends BaseActivity implements View.OnClickListener {
	private Activity mActivity;
	private ListView list;
	private CommonAddressAdapter mAdapter;
	private Button addAddress;

	private ImageView leftBtn;
	/**
	 * One request code serves both the add and the edit launches, so onActivityResult reloads the
	 * list after either.
	 */
	private final int ACTIVITY_RESULT_EDIT_ADRESS_WITH_DATA = 1510;
	/**
	 * Set only from whether the "isPickAddress" extra is present; its value is never read, so even
	 * a false extra turns pick mode on.
	 */
	private boolean isPickAddress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_used_address);
		mActivity = this;
		if (getIntent().hasExtra("isPickAddress")) {
			isPickAddress = true;
		}
		setTitleBar();
		initView();
		getUseAddress();
		// The stored role is text, so DRIVER's numeric value is turned into text before the
		// comparison; any other role falls to the passenger-page event.
		if (LoginConfiguration.getUserRole(CommonUsedAddressActivity.this).equals("" + DirectoryUser.UserRole.DRIVER.value())) {
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page20));
		}
		else {
			MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Page8));
		}
	}

	public void setTitleBar() {
		leftBtn = (ImageView) findViewById(R.id.imageLeftBtn);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(R.string.commonly_used_address);
	}

	private void initView() {
		mAdapter = new CommonAddressAdapter(mActivity);
		list = (ListView) findViewById(R.id.address_list);
		// Inflated with no parent and added as a footer before setAdapter, which older ListView
		// versions require.
		LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_address_footer,
				null);
		addAddress = (Button) v.findViewById(R.id.btn_add_address);
		addAddress.setOnClickListener(this);
		list.addFooterView(v);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isPickAddress) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Sends the tapped Address back as a Parcelable under "addressData" with
					// RESULT_OK and closes the screen.
					bundle.putParcelable("addressData", (Address) parent.getAdapter().getItem(position));
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Outside pick mode a row opens the edit screen with that address.
					Intent intent = new Intent(mActivity, EditAddressActivity.class);
					intent.putExtra("addressData", (Address) parent.getAdapter().getItem(position));
					startActivityForResult(intent, ACTIVITY_RESULT_EDIT_ADRESS_WITH_DATA);
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Captured as final so the confirm button deletes the row that was long-pressed,
				// not whatever row is there when the dialog closes.
				final Address address = (Address) parent.getAdapter().getItem(position);
				new AlertDialog.Builder(mActivity).setTitle(mActivity.getResources().getString(R.string.dialog_hint))
						.setMessage(mActivity.getResources().getString(R.string.delete_dialog_description))
						.setPositiveButton(mActivity.getResources().getString(R.string.dialog_sure), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteUseAddress(address);
							}
						}).setNegativeButton(mActivity.getResources().getString(R.string.dialog_cancel), null).show();
				// Returning true consumes the long press so no item click follows it.
				return true;
			}
		});
	}

	private void getUseAddress() {
		GetUseAddress addressItem = new GetUseAddress(LoginConfiguration.getCurrentUserId(mActivity));
		// On success a null response or a null list leaves the adapter's previous rows in place. A
		// failure reported as a cache read shows the loading view instead of an error. Only a
		// non-cache failure dismisses it and shows the network toast.
		MainApplication.getRideSharingEngineInstance().invokeAsync(addressItem, 0, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				GetUseAddress success = (GetUseAddress) item;
				GetUseAddress.AddressesResponse addressRes = success.getOutput();

				if (addressRes != null && addressRes.getAddresses() != null) {
					mAdapter.setData(addressRes.getAddresses());
				}
				LoadingView.dismiss();
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if (isCache) {
					LoadingView.show(mActivity, mActivity, R.string.loading_view_normal_msg);
				}
				else {
					LoadingView.dismiss();
					Toast.makeText(mActivity, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void deleteUseAddress(Address address) {
		// The loading view shown here is dismissed by both the success and the failure callback.
		LoadingView.show(mActivity, mActivity, R.string.text_submitting_info);
		DeleteUseAddress deleteUseAddress = new DeleteUseAddress(LoginConfiguration.getCurrentUserId(mActivity), address);
		MainApplication.getRideSharingEngineInstance().invokeAsync(deleteUseAddress, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				DeleteUseAddress.DeleteUseAddressResult result = ((DeleteUseAddress) item).getOutput();
				// Both 0 and 1 count as a successful delete. Any other code just closes the
				// loading view with no message and no reload.
				if (result.code == 1 || result.code == 0) {
					Toast.makeText(mActivity, getResources().getString(R.string.delete_succeed), Toast.LENGTH_LONG).show();
					getUseAddress();
				}
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				Toast.makeText(mActivity, R.string.network_disable, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the edit screen reports RESULT_OK; backing out of it leaves the list
		// untouched.
		if (requestCode == ACTIVITY_RESULT_EDIT_ADRESS_WITH_DATA && resultCode == RESULT_OK) {
			getUseAddress();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == leftBtn) {
			// Returns RESULT_OK with no data, so a caller in pick mode gets OK without an
			// "addressData" extra.
			setResult(RESULT_OK);
			finish();
		}
		else if (v == addAddress) {
			if (LoginConfiguration.getUserRole(CommonUsedAddressActivity.this).equals("" + DirectoryUser.UserRole.DRIVER.value())) {
				MobclickAgent.onEvent(CommonUsedAddressActivity.this, getString(R.string.Key_UMEvent_Button25));
			}
			else {
				MobclickAgent.onEvent(mActivity, getString(R.string.Key_UMEvent_Button13));
			}
			// Caps the list at four: with three addresses (size 3) the editor opens, and with four
			// the limit toast is shown instead. The null Parcelable tells the editor that this is
			// a new address.
			if (mAdapter.getData().size() < 4) {
				Intent intent = new Intent(mActivity, EditAddressActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("addressData", null);
				intent.putExtras(bundle);
				startActivityForResult(intent, ACTIVITY_RESULT_EDIT_ADRESS_WITH_DATA);
			}
			else {
				Toast.makeText(mActivity, R.string.prompt_address_count_more_than_four, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
