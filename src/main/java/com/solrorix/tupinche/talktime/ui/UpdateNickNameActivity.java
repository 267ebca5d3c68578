/*
 * Edits one text value, in one of two modes chosen by the launching intent. With a "talkId" extra,
 * it renames that group talk on the server and, on success, in the local talk database. With a
 * "persionalInfo" extra, it shows the given value, limits its length with a text watcher, and on
 * confirm fetches the current user's directory record, changes the name when type is 0, and posts
 * the record back. Async callbacks null-check loading because a reply can arrive after onDestroy
 * has cleared it.
 */
package com.solrorix.tupinche.talktime.ui;

import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUserDetail;
import collaboration.infrastructure.invokeitems.UpdateUserDetail;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.invokeitems.talk.UpdateTalk;

public class UpdateNickNameActivity extends BaseActivity {
	private Guid talkId;
	private TalkEntity talkEntity;
	private View loading;
	private EditText nickname;
	private Button confirm;
	/**
	 * 0 means the user name and uses the shorter length limit. Any other value uses the longer
	 * limit, and 3 also allows an empty value.
	 */
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.change_nickname);
		
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(this.getResources().getString(R.string.update_talk_title));
		mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_bg));
        this.getTitleBar().getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateNickNameActivity.this.finish();
			}
        });

		this.loading = this.findViewById(R.id.loading);
		this.confirm = (Button)this.findViewById(R.id.confirm);
		this.nickname = (EditText)this.findViewById(R.id.nickname);
		Intent intent = this.getIntent();
		if(intent.hasExtra("talkId")) {
			this.talkId = (Guid)intent.getSerializableExtra("talkId");
			try {
				// If this lookup fails, talkEntity stays null. The rename is still sent to the
				// server, but the local record is then not updated.
				this.talkEntity = TalkDB.getTalk(this, this.talkId);
				this.nickname.setText(this.talkEntity.Name);
			} catch (Exception e) {
				Logger.error("UpdateNickNameActivity", "Failed to get talk from db", e);
			}
			this.confirm.setOnClickListener(updateGroupTalkName);
		} else if (intent.hasExtra("persionalInfo")){
			type = intent.getIntExtra("type", 0);
			String showValue = intent.getStringExtra("value");
			nickname.setText(showValue);
			nickname.addTextChangedListener(signatureWatcher);
			// Puts the cursor at the end of the prefilled text.
			nickname.setSelection(nickname.getText().length());
			confirm.setOnClickListener(updateSignture);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
	    // The callbacks below test loading for null because server replies can arrive after these
	    // fields are cleared.
	    loading = null;
	    nickname = null;
	    confirm = null;
	    setContentView(R.layout.view_null);
	    super.onDestroy();
	}
	
	private View.OnClickListener updateGroupTalkName = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UpdateNickNameActivity.this.loading.setVisibility(View.VISIBLE);
			final String name = UpdateNickNameActivity.this.nickname.getText().toString();
			// The name is sent exactly as entered, with no empty check in this mode.
			UpdateTalk item = new UpdateTalk(UpdateNickNameActivity.this.talkId, name, TalkType.Group);
			TalkTimeApplication.getTalkTimeEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item2, boolean fromCache) {
					if(UpdateNickNameActivity.this.loading != null){
						UpdateNickNameActivity.this.loading.setVisibility(View.GONE);
					}
					HttpInvokeItem.HttpInvokeItemStandardOutput output = (HttpInvokeItem.HttpInvokeItemStandardOutput)item2.getResultObject();
					// Server codes 0 and 1 both count as success. Any other code shows the failure
					// toast and leaves the screen open.
					if(output.code == 1 || output.code == 0) {
						Toast.makeText(UpdateNickNameActivity.this, "修改成功", Toast.LENGTH_LONG).show();
						if(UpdateNickNameActivity.this.talkEntity != null) {
							UpdateNickNameActivity.this.talkEntity.Name = name;
							TalkDB.updateOrInsertTalk(UpdateNickNameActivity.this, UpdateNickNameActivity.this.talkEntity);
						}
						UpdateNickNameActivity.this.finish();
					} else {
						Toast.makeText(UpdateNickNameActivity.this, "修改失败", Toast.LENGTH_LONG).show();
					}
				}
				@Override
				public void handleFailure(HttpInvokeItem item2, boolean fromCache) {
					// Failures served from cache are ignored. Only a failed live request hides the
					// spinner and reports that the network is unavailable.
					if(!fromCache) {
						if(UpdateNickNameActivity.this.loading != null){
							UpdateNickNameActivity.this.loading.setVisibility(View.GONE);
						}
						Toast.makeText(UpdateNickNameActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	};
	
	private View.OnClickListener updateSignture = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getAndUpdateUser();
		}
	}; 
	
	private TextWatcher signatureWatcher = new TextWatcher() {
		
		// temp holds the text while it is within the limit and is empty otherwise.
		// afterTextChanged treats an empty temp as the over-limit signal.
		private String temp;
		
		int max_length_name = 13;
		int max_length_other = 21;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example for a name (type 0, limit 13): 12 characters are accepted as typed, and
			// typing a 13th sets temp to empty.
			int max_length = type == 0 ? max_length_name : max_length_other;
			if (TextUtils.isEmpty(s)) {
				temp = "";
			} else if (s.length() < max_length){
				temp = s.toString();
			} else {
				temp = "";
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			int max_length = type == 0 ? max_length_name : max_length_other;
			// Over the limit, the text is cut to max_length - 1 characters: 12 for names, 20
			// otherwise. setText fires the watcher again, but the shortened text is under the
			// limit, so temp is set and no second cut happens. Clearing the field also empties
			// temp, but s.length() is then 0, so nothing is cut.
			if(TextUtils.isEmpty(temp)){
				if (s.length() > 0) {
					nickname.setText(s.subSequence(0, max_length - 1));
					nickname.setSelection(max_length - 1);
					Toast.makeText(UpdateNickNameActivity.this, R.string.input_too_long, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private void getAndUpdateUser(){
		// Blank input is rejected unless type is 3.
		if(TextUtils.isEmpty(nickname.getText().toString()) && type != 3){
			Toast.makeText(this, getResources().getString(R.string.input_can_not_blank), Toast.LENGTH_LONG).show();
		}else{
			final String value = nickname.getText().toString();
			// Fetches the full current user record first, so the update sends every field with
			// only the edited one changed.
			GetUserDetail item = new GetUserDetail(DirectoryConfiguration.getUserId(this));
			TalkTimeApplication.getDirectoryEngine().invokeAsync(item, 4, true, new HttpEngineCallback() {
				@Override
				public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
					DirectoryUser user = ((GetUserDetail)item).getOutput();
					if(user != null){
						switch(type){
						// Only type 0 changes a field; for any other type the record is sent back
						// unchanged.
						case 0: //修改用户名字
							user.name = value;
							break;
						default:
							break;
						}
						
						TalkTimeApplication.getDirectoryEngine().invokeAsync(new UpdateUserDetail(user), 3, true, new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
								Toast.makeText(UpdateNickNameActivity.this, getResources().getString(R.string.update_personal_info_succeed), Toast.LENGTH_LONG).show();
								if(loading != null){
									loading.setVisibility(View.GONE);
								}
								UpdateNickNameActivity.this.finish();
							}

							@Override
							public void handleFailure(HttpInvokeItem item, boolean fromCache) {
								if(loading != null){
									loading.setVisibility(View.GONE);
								}
								Toast.makeText(UpdateNickNameActivity.this, getResources().getString(R.string.update_personal_info_failed), Toast.LENGTH_LONG).show();
							}
						});
					}else{
						// When no user record came back, the spinner is hidden and no message is
						// shown.
						if(UpdateNickNameActivity.this.loading != null){
							loading.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void handleFailure(HttpInvokeItem item, boolean fromCache) {
					if(UpdateNickNameActivity.this.loading != null){
						loading.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the default branch exists, so every menu item goes to the base class.
		switch(item.getItemId()) {
			default:{
				return super.onOptionsItemSelected(item);
			}
		}
	};
}
