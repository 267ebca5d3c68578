/*
 * Shows the settings screen for one talk, named by the "talkId" extra. It loads the talk and its
 * participants from the local tables and lays the participants out in a grid with four per row.
 * From here the user can rename the group, pin the talk, clear its messages and attachments, open
 * its media list, and add or remove participants. Adding or removing participants sends an
 * UpdateParticipants request through the talk engine; on success the callback writes the new list
 * to TalkDB and TalkParticipantDB, and renderGridView then rebuilds the adapter. onDestroy nulls
 * the view fields, and the async callbacks check them before touching the UI.
 */
package com.solrorix.tupinche.talktime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.database.UserTalkDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetTalk;
import com.solrorix.tupinche.talktime.invokeitems.talk.UpdateParticipants;
import com.solrorix.tupinche.talktime.ui.adapter.ParticipantAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

public class TalkDetailActivity extends BaseActivity {
	
	/**
	 * Request code for the friend picker opened from a group talk; onActivityResult merges the
	 * picked users into the participant list.
	 */
	private static final int ADD_PARTICIPANT=10000;
	/**
	 * Request code passed when the picker is opened from the last grid cell of a one-to-one talk.
	 */
	private static final int NEW_GROUP_TALK=10001;
	private Button removeMyself;
	private GridView _participants;
	private View talkGroupName;
	/**
	 * Reads talkId when the click happens, so it uses the id that onCreate has already taken from
	 * the intent.
	 */
	private View.OnClickListener responseToMultimediaItem=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TalkDetailActivity.this,
					TalkMultimediaListActivity.class);
			intent.putExtra("talkId", talkId);
			startActivity(intent);
		}
	};
	/**
	 * Key for every TalkDB, MessageDB and TalkParticipantDB call and for every server request made
	 * from this screen.
	 */
	private Guid talkId;
	private TextView talkGroupNameText;
	
	/**
	 * Replaced by a new instance on each renderGridView call and set to null in onDestroy; the
	 * success callbacks return early when it is null.
	 */
	private ParticipantAdapter adapter;
	/**
	 * Cached copy of the talk, reloaded in onCreate, onResume and renderGridView; removeFriend and
	 * the remove-myself handler read a fresh local copy instead.
	 */
	private TalkEntity talkEntity;
	/**
	 * Set once messages are cleared, so the back button returns RESULT_OK and the caller knows the
	 * talk's contents changed.
	 */
	private boolean isCleanData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.activity_talk_detail);
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(R.string.talk_detail_title);
		mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(this.getResources()
				.getDrawable(R.drawable.actionbar_ichat_backg));
		// The back logo reports RESULT_OK only when messages were cleared; otherwise the screen
		// finishes with the default result.
		mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(isCleanData){
					setResult(RESULT_OK);
				}
				finish();
				
			}
		});
		
		talkId = (Guid) getIntent().getSerializableExtra("talkId");
		_participants = (GridView) findViewById(R.id.participants);
		talkGroupName=findViewById(R.id.talk_group_name);
		talkGroupNameText=(TextView)findViewById(R.id.talk_group_name_text);
		View clearMessage=findViewById(R.id.clear_messages);
	
		removeMyself = (Button) findViewById(R.id.remove_myself);
		// Tapping this area is the way out of delete mode; it does nothing when the adapter is not
		// in that mode.
		View removeDeleteMode = findViewById(R.id.remove_delete_mode);
		removeDeleteMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adapter != null && adapter.isDeleteMode()) {
					adapter.setDeleteMode(false);
				}
			}
		});
		
		// Null when the talk is not in the local database; the group-name row and the name text
		// are then left as the layout defines them.
		talkEntity=TalkDB.getTalk(this, talkId);
		if(talkEntity!=null){
		// The editable group-name row applies only to Group talks and is hidden for one-to-one
		// talks.
		talkGroupName.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			setNavigationBarTitle(talkEntity);
		}
		
		talkGroupName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent updateNickNameIntent=new Intent(TalkDetailActivity.this,UpdateNickNameActivity.class);
		    	updateNickNameIntent.putExtra("talkId", talkId);
				startActivity(updateNickNameIntent);
			}
		});
		
		toTopSwitch=(ImageView)findViewById(R.id.toTopSwitch);
		toTopSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads the pinned flag from TalkDB at click time rather than from the icon, then
				// writes the opposite state and sets the icon to match.
				boolean isToTop=TalkDB.getIsTop(TalkDetailActivity.this,talkId);
				if(isToTop==false){
					TalkDB.top(TalkDetailActivity.this,talkId);
					toTopSwitch.setImageResource(R.drawable.switch_open_bg);
				}else{
					TalkDB.cancelTop(TalkDetailActivity.this,talkId);
					toTopSwitch.setImageResource(R.drawable.switch_close_bg);
					
				}
			}
		});
		
		clearMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
		    			TalkDetailActivity.this).create();
		        alertDialog.setTitle(R.string.dialog_title);
		        alertDialog.setMessage(TalkDetailActivity.this.getResources()
		        		.getString(R.string.delete_messages_log_in_talk));
		        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
		        		TalkDetailActivity.this.getResources()
		        				.getString(R.string.dialog_clear),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// Clearing removes the talk's messages, posts the recomputed
		                    	// unread total, clears the talk-time notification and deletes the
		                    	// talk's attachment directory, in that order.
		                    	MessageDB.deleteTalkMessage(
		                    			TalkDetailActivity.this, talkId);
		                    	NotificationCenter.getInstance()
		    					.postNottification(
		    						5191, 
		    								TalkDB.getAllUnreadMessageNumber(
		    										TalkTimeApplication.appContext));
		                    	ModuleApplication.clearTalkTimeNotification(CollaborationHeart.getAppContext());
		                    	String path = AttachmentDirectory
		  							  .getTalkTimeAttachmentDir(talkId);
		          					// A failed file deletion is only printed; the flag and the
		          					// toast below still follow, because the messages are already
		          					// gone.
		          					try {
		  								StorageUtility.deleteFileOrDirectory(path);
		  							} catch (IOException e) {
		  								e.printStackTrace();
		  							}
		          					isCleanData = true;
		                    	Toast.makeText(TalkDetailActivity.this, 
		                    			R.string.delete_completed, 
		                    			Toast.LENGTH_LONG).show();;
		                    }
		                });
		        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
		        		TalkDetailActivity.this.getResources()
		        				.getString(R.string.dialog_cancel),
		                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                alertDialog.dismiss();
		            }
		        });
		        alertDialog.show();
			}
		});
		
		// Builds the adapter before the item listener is attached, so the first tap already has an
		// adapter to read.
		renderGridView();
		_participants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> adapterView, View view, int i, long l) {
				// May be null, or carry an empty UserId, for cells that do not hold a participant.
				TalkParticipantEntity participantEntity = adapter.getItem(i);
				// In delete mode, a tap on a cell without a user leaves delete mode, a tap on the
				// current user shows a warning, and a tap on anyone else removes that person.
				if (adapter.isDeleteMode()) {
					if (participantEntity == null ||
							Guid.isNullOrEmpty(participantEntity.UserId)) {
						adapter.setDeleteMode(false);
					} else {
						try {
						if (participantEntity.UserId.equals(DirectoryConfiguration.getUserId(TalkDetailActivity.this))) {
							Toast.makeText(TalkDetailActivity.this, R.string.cannot_remove_myself, Toast.LENGTH_LONG).show();
						} else {
							removeFriend(participantEntity.UserId);
								
							}
						} catch (Exception e) {
							Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
						}
					}
				} else if (talkEntity != null) {
					boolean isGroup = talkEntity.Type == TalkType.Group;
					if (isGroup == false) {//单聊
						// In a one-to-one talk the last cell opens the picker, preloaded with both
						// current participants, to start a group talk.
						if (i == adapterView.getCount()-1) {//添加讨论组成员;
							startActivityForResult(createPickUserIntent(talkEntity.Participants), NEW_GROUP_TALK);
						} else {
							if (participantEntity == null || Guid.isNullOrEmpty(participantEntity.UserId)) {
							
							} else {
								
							}
						}
					} else {//讨论组
						// A creator's grid has two trailing action cells: the last switches to
						// delete mode and the one before it adds members. For others the last cell
						// adds members. For example, if getCount() is 7, a creator's tap at
						// position 6 enters delete mode and at 5 opens the picker.
						boolean isCreator = isCreator(talkEntity.Participants);
						if (isCreator && i == adapter.getCount() - 1 && isGroup) {//删除成员;
							adapter.setDeleteMode(true);
						} else if ((isCreator && i == adapter.getCount()-2 && isGroup) 
								|| (!isCreator && i == adapter.getCount()-1)
								|| (isCreator && isGroup == false)) {//添加成员;
							startActivityForResult(
									createPickUserIntent(talkEntity.Participants), 
									ADD_PARTICIPANT);
						} else {
							if (participantEntity == null ||
									Guid.isNullOrEmpty(participantEntity.UserId)) {
								
							} else {
								
							}
						}
					}
				}
			}
		});
		
		removeMyself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reloads the talk so the dialog matches the stored type, not the cached field.
				final TalkEntity talkEntity = TalkDB.getTalk(TalkDetailActivity.this, talkId);
				if (talkEntity != null && talkEntity.Type.equals(TalkType.Group)) {
					final AlertDialog alertDialog = new AlertDialog.Builder(TalkDetailActivity.this).create();
			        alertDialog.setTitle(R.string.dialog_title);
			        alertDialog.setMessage(TalkDetailActivity.this.getResources().getString(R.string.confirm_to_quit_this_group));
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, TalkDetailActivity.this.getResources().getString(R.string.dialog_delete_and_exit),
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
									try {
										// Leaving a group goes through removeFriend with the
										// user's own id; on success its callback deletes the local
										// talk and closes the screen.
										removeFriend(DirectoryConfiguration.getUserId(TalkDetailActivity.this));
									} catch (Exception e) {
										Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
									}
			                    }
			                });
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TalkDetailActivity.this.getResources().getString(R.string.dialog_cancel),
			                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                alertDialog.dismiss();
			            }
			        });
			        alertDialog.show();
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(TalkDetailActivity.this).create();
			        alertDialog.setTitle(R.string.dialog_title);
			        alertDialog.setMessage(TalkDetailActivity.this.getResources().getString(R.string.confirm_to_delete_this_talk));
			        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, TalkDetailActivity.this.getResources().getString(R.string.dialog_confirm),
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
									try {
										// Talks that are not groups are deleted only locally: talk
										// row, messages, unread count, notification and
										// attachments, and then the screen closes. Any exception
										// is logged and the screen stays open.
										TalkDB.delete(getApplicationContext(), talkId);
										MessageDB.deleteTalkMessage(getApplicationContext(), talkId);
										NotificationCenter.getInstance()
										.postNottification(
											5191, 
													TalkDB.getAllUnreadMessageNumber(
															getApplicationContext()));
										ModuleApplication.clearTalkTimeNotification(getApplicationContext());
										String path = AttachmentDirectory.getTalkTimeAttachmentDir(talkId);
										try {
											StorageUtility.deleteFileOrDirectory(path);
										} catch (IOException e) {
											e.printStackTrace();
										}
			                    		alertDialog.dismiss();
			                    		finish();
									} catch (Exception e) {
										Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
									}
			                    }
			                });
			        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TalkDetailActivity.this.getResources().getString(R.string.dialog_cancel),
			                new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                alertDialog.dismiss();
			            }
			        });
			        alertDialog.show();
				}
			}
		});	
		
		findViewById(R.id.talk_group_media)
			.setOnClickListener(responseToMultimediaItem);
	}
	
	@Override
	protected void onDestroy() {
		// Nulling these views makes pending request callbacks return early instead of updating a
		// destroyed screen.
		toTopSwitch=null;
		talkGroupName=null;
		talkGroupNameText=null;
		_participants=null;
	    removeMyself=null;
	    adapter=null;
	    setContentView(R.layout.view_null);
	    super.onDestroy();
	}

	/**
	 * Preselects the current participants' ids and excludes the current user through
	 * "withoutUsers". participants must be non-null.
	 */
	private Intent createPickUserIntent(ArrayList<TalkParticipantEntity> participants) {
		final ArrayList<Guid> selectedUsers = new ArrayList<>();
		for (TalkParticipantEntity talkParticipantEntity : participants) {
			selectedUsers.add(talkParticipantEntity.UserId);
		}
		Intent intent = new Intent(this, PickFriendsActivity.class);
		intent.putExtra("IconRes", R.drawable.icon_menu_ichat);
		intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_bg);
		intent.putExtra("MainColorRes", R.color.ichat);
		intent.putExtra("title", getResources().getString(R.string.add_contacts));
		ArrayList<Guid> users = new ArrayList<>();
		users.add(TalkTimeApplication.getUserId(this));
		intent.putExtra("withoutUsers", users);
		intent.putExtra("selectedUsers", selectedUsers);
		intent.putExtra("justAddEnable", true);
		intent.putExtra("Merge", false);
		return intent;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only RESULT_OK, and returns early if onDestroy has already nulled the views.
		if (resultCode == Activity.RESULT_OK) {
			if(_participants==null)
				return;
			
			if (requestCode == ADD_PARTICIPANT) {
				// The picker returns the chosen users as a serialized list of DirectoryUser under
				// "users".
				ArrayList<DirectoryUser> users = (ArrayList<DirectoryUser>) data.getSerializableExtra("users");
				changeTalkParticipants(users, talkId);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	private ImageView toTopSwitch;
	@Override
	protected void onResume() {
		// A missing talk throws at talkEntity.Type; the catch logs it and leaves the current UI,
		// and the pin icon below is still refreshed.
		try {
			talkEntity = TalkDB.getTalk(this, talkId);
			talkGroupName.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			setNavigationBarTitle(talkEntity);
			renderGridView();
		} catch (Exception e) {
			Logger.error("TalkDetailActivity", "Failed to get talk from db", e);
		}
		// The pin icon always follows the stored flag, so a change made elsewhere shows up when
		// the user returns to this screen.
		toTopSwitch.setImageResource(TalkDB.getIsTop(this,talkId)
				? R.drawable.switch_open_bg
						: R.drawable.switch_close_bg);
		super.onResume();
		
	}

	/**
	 * Builds the new list: picked users not yet in the talk become Attendee entries, and the
	 * existing participants are appended after them. For example, with existing A (creator) and B
	 * and picked B and C, the list sent is C, A, B. The remove button stays disabled until a
	 * callback runs.
	 */
	private void changeTalkParticipants(ArrayList<DirectoryUser> users, Guid talkId) {
		removeMyself.setEnabled(false);
		ArrayList<TalkParticipantEntity> talkParticipantEntities = new ArrayList<>();
		ArrayList<TalkParticipantEntity> participantEntities = TalkDB.getTalk(this, talkId).Participants;
		for (DirectoryUser user: users) {
			TalkParticipantEntity talkParticipantEntity = new TalkParticipantEntity();
			talkParticipantEntity.TalkId = talkId;
			talkParticipantEntity.UserId = user.id;
			talkParticipantEntity.Role = TalkParticipantRole.Attendee;
			boolean inList = false;
			// Duplicates are detected by UserId alone, so a picked user who is already present
			// keeps their existing role.
			for (TalkParticipantEntity participantEntity: participantEntities) {
				if (participantEntity.UserId.equals(user.id)) {
					inList = true;
				}
			}
			if (inList == false) {
				talkParticipantEntities.add(talkParticipantEntity);
			}
		}
		talkParticipantEntities.addAll(participantEntities);
		LoadingView.show(this, this, R.string.dealing);
		final UpdateParticipants item = new UpdateParticipants(talkId, talkParticipantEntities);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item2, boolean isCache) {
				LoadingView.dismiss();
				// The screen may have been destroyed while the request was running; the loading
				// view is still dismissed before this check.
				if(removeMyself==null||_participants==null)
					return;
				removeMyself.setEnabled(true);
				final UpdateParticipants.Result result = ((UpdateParticipants)item2).getOutput();
				// Only codes 0 and 1 count as success; any other code shows a failure toast and
				// leaves the local tables unchanged.
				if (result.code != 1L &&
						result.code != 0L) {
					Toast.makeText(TalkDetailActivity.this, R.string.failed_to_update_participants, Toast.LENGTH_SHORT).show();
					return;
				}
				// Updates the cached talk, then replaces its participant rows: the old ones are
				// deleted first, so no row for a former participant survives the insert.
				talkEntity.Participants = talkParticipantEntities;
				setNavigationBarTitle(talkEntity);
				TalkDB.updateOrInsertTalk(TalkDetailActivity.this, talkEntity);
				TalkParticipantDB.delete(TalkDetailActivity.this, talkEntity.Id);
				TalkParticipantDB.insertOrUpdateTalkParticipants(TalkDetailActivity.this, talkEntity.Participants);
				Toast.makeText(TalkDetailActivity.this, R.string.add_participant_succeed, Toast.LENGTH_LONG).show();;
				renderGridView();
				adapter.setDeleteMode(false);
				removeMyself.setEnabled(true);
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Failures flagged as cache failures are ignored here; only a network failure
				// re-enables the button and dismisses the loading view.
				if (isCache == false) {
					if (removeMyself != null) {
						removeMyself.setEnabled(true);
					}
					LoadingView.dismiss();
					Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Sends the stored participant list minus every entry with userId; the server, not this code,
	 * decides whether the removal is allowed. A talk that is not in the database throws, and the
	 * callers catch it.
	 */
	private void removeFriend(Guid userId) throws ParseException {
		ArrayList<TalkParticipantEntity> participants = new ArrayList<>();
		final TalkEntity talkEntity = TalkDB.getTalk(this, talkId);
		for (TalkParticipantEntity participantEntity : talkEntity.Participants) {
			if(participantEntity.UserId.equals(userId) == false) {
				participants.add(participantEntity);
			}
		}
		LoadingView.show(this, this, R.string.dealing);
		final UpdateParticipants item = new UpdateParticipants(this.talkId, participants);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(item, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item2, boolean isCache) {
				LoadingView.dismiss();
				if(removeMyself==null||adapter==null)
					return;
				final UpdateParticipants.Result result = ((UpdateParticipants)item2).getOutput();
				if (result.code != 1L &&
						result.code != 0L) {
					// Codes -50 and -60 each get their own message, and any other code other than
					// 0 or 1 gets a generic removal failure.
					if (result.code == -50L) {
						Toast.makeText(TalkDetailActivity.this, R.string.not_your_friend, Toast.LENGTH_LONG).show();
					} else if (result.code == -60L) {
						Toast.makeText(TalkDetailActivity.this, R.string.can_not_update_participant, Toast.LENGTH_LONG).show();
					} else { 
						Toast.makeText(TalkDetailActivity.this, R.string.remove_participant_failed, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Removing oneself drops the local talk and its participants and closes the screen
				// instead of re-rendering.
				if (userId.equals(DirectoryConfiguration.getUserId(TalkDetailActivity.this))) {
					LoadingView.dismiss();
					TalkDB.delete(TalkDetailActivity.this, TalkDetailActivity.this.talkId);
					TalkParticipantDB.delete(TalkDetailActivity.this, TalkDetailActivity.this.talkId);
					finish();
					return;
				}
				talkEntity.Participants = participants;
				setNavigationBarTitle(talkEntity);
				TalkDB.updateOrInsertTalk(TalkDetailActivity.this, talkEntity);
				TalkParticipantDB.delete(TalkDetailActivity.this, talkEntity.Id);
				TalkParticipantDB.insertOrUpdateTalkParticipants(TalkDetailActivity.this, talkEntity.Participants);
				Toast.makeText(TalkDetailActivity.this, R.string.removed_participant_succeed, Toast.LENGTH_LONG).show();;
				renderGridView();
				// Stays in delete mode so the creator can remove several members one after
				// another.
				adapter.setDeleteMode(true);
				removeMyself.setEnabled(true);
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				// Unlike the other failure handlers, this one reacts to cache failures too, and it
				// leaves the remove button as it is.
				LoadingView.dismiss();
				Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Fetches the full talk from the server and replaces the local talk, participant and UserTalk
	 * rows with it. isAdd chooses whether the toast reports an addition or a removal.
	 */
	private void getTalk(final boolean isAdd){
		final GetTalk getTalk=new GetTalk(talkId);
		LoadingView.show(this, this, R.string.dealing);
		removeMyself.setEnabled(false);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(getTalk, 3, true, new HttpEngineCallback() {
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean isCache) {
				LoadingView.dismiss();
				if(removeMyself==null||adapter==null)
					return;
				TalkEntity gotTalkEntity=getTalk.getOutput();
				setNavigationBarTitle(gotTalkEntity);
				TalkDB.updateOrInsertTalk(TalkDetailActivity.this, gotTalkEntity);
				TalkParticipantDB.delete(TalkDetailActivity.this, gotTalkEntity.Id);
				TalkParticipantDB.insertOrUpdateTalkParticipants(TalkDetailActivity.this, gotTalkEntity.Participants);
				UserTalkDB.updateOrInsertTalk(TalkDetailActivity.this, gotTalkEntity.UserTalk);
				int stringId=isAdd?R.string.add_participant_succeed:R.string.removed_participant_succeed;
				Toast.makeText(TalkDetailActivity.this, stringId, Toast.LENGTH_LONG).show();;
				adapter.setDeleteMode(false);
				renderGridView();
				removeMyself.setEnabled(true);
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean isCache) {
				if (isCache == false) {
					if (removeMyself != null) {
						removeMyself.setEnabled(true);
					}
					LoadingView.dismiss();
					Toast.makeText(TalkDetailActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Writes into the group-name row, not the title bar; an empty or null Name shows the default
	 * talk name. talkEntity must be non-null.
	 */
	private void setNavigationBarTitle(TalkEntity talkEntity) {
		if (!TextUtils.isEmpty(talkEntity.Name)) {
			talkGroupNameText.setText(talkEntity.Name);
		}else{
			talkGroupNameText.setText(R.string.default_talk_name);
		}
	}
	
	/**
	 * The grid is sized by hand to fit every row: height is rows × 70dp plus one 5dp gap for each
	 * full group of four. For example, 6 participants give (6+3)/4 = 2 rows and 6/4 = 1 gap, so
	 * 2×70 + 5 = 145dp. Nothing is resized when data or adapter is null.
	 */
	private void resetGridView(ArrayList<TalkParticipantEntity> data) {
		if (data != null && adapter != null) {
			int count = adapter.setData(data);
			// four participants per row
			int height = ((count + 3) / 4) * DensityUtils.dp2px(70) + (count / 4) * DensityUtils.dp2px(5);
			int width = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(16);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			_participants.setLayoutParams(lp);
		}
	}
	
	/**
	 * Reloads both the participants and the talk, then builds a new adapter. The creator and group
	 * flags passed to the adapter decide which action cells the item listener in onCreate expects
	 * at the end.
	 */
	private void renderGridView() {
		ArrayList<TalkParticipantEntity> talkParticipants = TalkParticipantDB.getTalkParticipants(this, talkId);
		talkEntity=TalkDB.getTalk(this, talkId);
		if(talkEntity!=null){
			talkGroupName.setVisibility(talkEntity.Type.equals(TalkType.Group)?View.VISIBLE:View.GONE);
			setNavigationBarTitle(talkEntity);
			resetGridView(TalkParticipantDB.getTalkParticipants(this, talkId));
		}
		boolean isGroup = talkEntity != null && talkEntity.Type.equals(TalkType.Group);
		adapter = new ParticipantAdapter(this, talkParticipants, DensityUtils.dp2px(50), isCreator(talkParticipants), isGroup);
		_participants.setAdapter(adapter);
	}
	
	/**
	 * True only if some participant with the Creator role has the current user's id; a null or
	 * empty list gives false.
	 */
	private boolean isCreator(ArrayList<TalkParticipantEntity> talkParticipants) {
		if (talkParticipants != null) {
			for (TalkParticipantEntity talkParticipantEntity : talkParticipants) {
				if (talkParticipantEntity.Role.equals(TalkParticipantRole.Creator)) {
					if (talkParticipantEntity.UserId.equals(DirectoryConfiguration.getUserId(this))) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
}
