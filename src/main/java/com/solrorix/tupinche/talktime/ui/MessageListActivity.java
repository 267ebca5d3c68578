/*
 * Shows one talk's messages in a pull-to-refresh list and sends text, photos, voice recordings,
 * GIF emoji, files, locations and forwarded messages into it. onCreate wires the input view's
 * listeners and loads the talk named by the "talkId" extra through initializeTalkAndAdapter. That
 * method reads messages from MessageDB, but for a group talk with none stored it first fetches
 * history from the server and inserts it. Sends go through SendMessage.generateMessageAndSend,
 * whose callbacks onPreview, onSendSuccessful and onSendFailed reload the list from the database.
 * The fields _talkId, start, messages and forwardMessage are shared by all paths, and
 * getTalkEntity reassigns _talkId, so later sends go to the newly chosen talk.
 */
package com.solrorix.tupinche.talktime.ui;

import android.common.ActionBarStyle;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.PhotoUtility;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import blueoffice.momentgarden.ui.albumutils.ImageItem;

import collaboration.common.emoji.Emoji;
import collaboration.common.emoji.OnEmojiSelectedListener;
import collaboration.common.view.ui.AudioRecordingView;
import collaboration.common.view.ui.OnInputViewSizeChangedListener;
import collaboration.common.view.ui.OnKeyboardOpenedListener;
import collaboration.common.view.ui.OnPhotoTakenListener;
import collaboration.common.view.ui.OnRecordCompletedListener;
import collaboration.common.view.ui.OnSendButtonClickedListener;
import collaboration.infrastructure.AudioManager.BOAudioManager;
import collaboration.infrastructure.AudioManager.BOAudioManagerInterface;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.invokeitems.message.GetMessageHistoryList;
import com.solrorix.tupinche.talktime.serializations.MessageFormat;
import com.solrorix.tupinche.talktime.serializations.MessageSerializer;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.adapter.MessageAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Implements BOAudioManagerInterface so the message adapter can switch the proximity sensor on and
 * off through _boAudioManager, and OnSendingCompleted so SendMessage can report preview, success
 * and failure back to this screen.
 */
public class MessageListActivity extends BaseActivity  implements BOAudioManagerInterface,
                                                                    OnSendingCompleted {
	/**
	 * Request codes compared in onActivityResult's switch. A final int with a constant initializer
	 * is a constant variable, so these can serve as case labels even though they are not static.
	 */
	private final int CHOOSE_LOCATION_CODE  = 112;
	private final int CHOOSE_FORWARD_MESSAGE_CODE  = 113;
	private static final int MESSAGE_HISTORY_CODE  = 99;
	private final int CLEAN_DATA_REFRESH  = 114;
	
	/**
	 * Holds the camera output Uri from takePhoto until onActivityResult handles the photo. It is
	 * written to and read from the saved state, so it survives the activity being recreated while
	 * the camera screen is open.
	 */
	private static Uri imageUri;
	private View contentView;
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	private AudioRecordingView audioRecordingView;
	private View view;
	AbTitleBar mAbTitleBar;
	
	private BOAudioManager _boAudioManager;
	/**
	 * Starts empty. It is set from the "talkId" extra, and it is reassigned whenever getTalkEntity
	 * runs, for example when a forward targets another talk.
	 */
	private Guid _talkId = Guid.empty;
	/**
	 * Offset passed to every MessageDB.getMessages call. Only downPullRefresh advances it, so
	 * later reloads keep using the enlarged offset.
	 */
	private int start = 0;
	/**
	 * Last list loaded for the current talk. Forward handling and initializeTalkAndAdapter treat a
	 * null or empty list in a group talk as the signal to fetch history from the server.
	 */
	ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();	
	/**
	 * Message waiting to be forwarded. It is set before a pick screen opens and cleared in
	 * sendMessage once its attachment has been copied. onSaveInstanceState stores it as JSON so it
	 * survives recreation.
	 */
	private MessageEntity forwardMessage;
	
	private boolean openInNotification;
	private PopupWindow mPopupWindow; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the camera Uri and the pending forward under the same keys that
		// onSaveInstanceState writes.
		if (savedInstanceState != null){
			imageUri = savedInstanceState.getParcelable("ImageUri");
			String strForwardMsg = savedInstanceState.getString("forwardMessage");
			if (!TextUtils.isEmpty(strForwardMsg)){
				try {
					// If the stored JSON cannot be parsed, the error is only printed and no
					// forward stays pending.
					forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
        contentView = View.inflate(
                    this, R.layout.activity_message_list, null);
        setAbContentView(contentView);
        
        view = findViewById(R.id.layer_mask);
        view.setVisibility(View.GONE);
        
//  umeng
        MobclickAgent.onEvent(this, getString(R.string.Key_UMEvent_Page26));
        
    mAbTitleBar = this.getTitleBar();
  
    
    mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
    mAbTitleBar.setLogoLine(null);


    mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
        	 onBackPressed(); 
        	
        }

    });

    // The request codes below are read in onActivityResult: the history returns a message to
    // forward, the talk's detail reports cleared messages.
    addTitleButton(R.drawable.talk_history_selector, MessageHistoryListActivity.class, MESSAGE_HISTORY_CODE);
    addTitleButton(R.drawable.talk_detail_selector, TalkDetailActivity.class, CLEAN_DATA_REFRESH);

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // NORMAL mode auto-scrolls to new rows only when the last row is already visible, so
        // reading older messages is not interrupted.
        listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
      
       adapter = new MessageAdapter(this, this); 
       
        
       listView.setAdapter(adapter);
       // The adapter is given the inner ListView, not the pull-to-refresh wrapper.
       adapter.setListView(listView.getRefreshableView());
        audioRecordingView=(AudioRecordingView) findViewById(R.id.input_view);
        // Starts in the keyboard-closed size. The listener passed here resizes the message list to
        // fit the input view.
        audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
        audioRecordingView.setOnKeyboardOpenedListener(new OnKeyboardOpenedListener() {
			@Override
			public void open(int inputViewHeight) {
				audioRecordingView.resizeInputViewHeight(true, inputViewSizeChangedListener);
			}
			@Override
			public void close(int inputViewHeight) {
				audioRecordingView.resizeInputViewHeight(false, inputViewSizeChangedListener);
			}
		});
        audioRecordingView.setOnPhotoTakenListener(new OnPhotoTakenListener() {
			@Override
			public void takePhoto(Uri uri) {
				imageUri = uri;
			}
		});
        audioRecordingView.setOnSendButtonClickedListener(new OnSendButtonClickedListener() {
			@Override
			public void onClicked(View view, String sendTextString) {
				// An empty attachment string makes sendMessage skip its attachment branch and send
				// plain text.
				sendMessage(sendTextString, "");
			}
		});
       
        audioRecordingView.setOnGifSelectedListener(new OnEmojiSelectedListener() {
			@Override
			public void onEmojiSelected(Emoji emoji) {
				sendGifAttachment(emoji.sourcePath);
			}
			@Override
			public void onEmojiDeleted() {
				
			}
        });
        
        audioRecordingView.setOnRecordCompletedListener(new OnRecordCompletedListener() {
			@Override
			public void sendRecord(String recorderPath, float secondCount) {
				sendRecordAudio(recorderPath, secondCount);
			}

        });
        
        audioRecordingView.setActions(false,true);
        audioRecordingView.setInputPartBackground(R.color.text_white);
        audioRecordingView.setInputAudioButtonTextColor(getResources().getColor(R.color.dark_blue));
        audioRecordingView.setActionBarStyle(ActionBarStyle.iChat);        
        
        if (!Guid.isNullOrEmpty(_talkId)){
        	initializeTalkAndAdapter(_talkId, false);
        } 
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resets to NORMAL before loading older messages, because
				// inputViewSizeChangedListener may have switched to ALWAYS_SCROLL, which would
				// pull the list back to the bottom.
				listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);  
				downPullRefresh();

			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {}
        });
       
        Intent intent = getIntent();
        if (intent.hasExtra("FromExternalAction")){

        }
        Bundle bundle =intent.getExtras();
        if(bundle.containsKey("talkName")){
            String  talkName = bundle.getString("talkName");
            mAbTitleBar.setTitleText(TextUtils.isEmpty(talkName)?"":talkName);
        }
        openInNotification = bundle.containsKey("openInNotification") &&
        					bundle.getBoolean("openInNotification");
        
        // The Guid arrives as a Serializable extra and is cast back. Loading it also sets the
        // title, clears unread counts and fills the adapter.
        if(bundle.containsKey("talkId")){
           _talkId = (Guid)bundle.get("talkId");
        	initializeTalkAndAdapter(_talkId, false);
        }
        
        _boAudioManager = new BOAudioManager(this);
        // Registered here and removed in onDestroy. The observer reloads the list whenever
        // notification 517 is posted.
        NotificationCenter.getInstance().addObserver(
				517,
				observerRefreshTalk);
        NotificationCenter.getInstance().postNottification(
				521,null);
       

    }
	/**
	 * Adds a title-bar icon that opens the given screen for a result. The click reads _talkId when
	 * it happens, so the screen always receives the talk that is current at that moment.
	 */
	private void addTitleButton(int resId, final Class<?> screen, final int requestCode) {
		ImageView button = new ImageView(this);
		button.setBackgroundResource(resId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MessageListActivity.this, screen).putExtra("talkId", _talkId), requestCode);
			}
		});
		mAbTitleBar.addRightView(button);
	}

	/**
	 * Loads older messages by advancing start by the number of rows shown. For example, with start
	 * 0 and 20 rows, index is 0, count is 20, and the next read uses offset 20. If the new list
	 * still has 20 entries, the list jumps to the top with a "no more data" toast. If it has 40,
	 * the selection goes to 40-(0+20)=20. A second pull moves start to 20+40=60.
	 */
	public void  downPullRefresh(){
		final int index= start;
		final int count = adapter.getCount();
		start = start+count;
		messages = MessageDB.getMessages(this, _talkId, start);
		Collections.sort(messages, new com.solrorix.tupinche.talktime.entity.MessageEntity());
		// The 100 ms delay lets the pull-to-refresh header finish before onRefreshComplete and the
		// position change run on the UI thread.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (adapter != null){
					adapter.setData(messages, _talkId);
					listView.onRefreshComplete();
					if(messages != null&&messages.size() == count){
						listView.getRefreshableView().setSelection(0);
						Toast.makeText(MessageListActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
					}
					else
						listView.getRefreshableView().setSelection(adapter.getCount()-(index+20));
				}
			}
		}, 100);	
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		if (imageUri != null)
			outState.putParcelable("ImageUri", imageUri);
		if (forwardMessage != null){
			JsonWriter writer = new JsonWriter();
			MessageSerializer.SerializeMessage(writer, forwardMessage, new MessageFormat());
			outState.putString("forwardMessage", writer.close());
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		_boAudioManager.unregisterSensorListener();
		if(!Guid.isNullOrEmpty(_talkId) && adapter != null){
			MessageDB.updateMessagesStatus(this, _talkId);
			TalkDB.clearTalkUnreadCount(this, _talkId);
			MessageDB.setRead(this, _talkId);
			adapter.stopPlayRecord();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		// Records which talk is open. onBackPressed resets this to Guid.empty when the screen
		// closes.
		super.onStart();
		//initialize stay at chat list value
		LoginConfiguration.setActivityStayAtChatListId
		(this, _talkId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
				
		audioRecordingView.onActivityResumed();
		setTitle();
		
		if(TalkDB.getTalk(this, _talkId)!=null
				&&TalkDB.getTalk(this, _talkId).Type==TalkType.Group
			&&!Guid.isNullOrEmpty(_talkId)){
			ArrayList<TalkParticipantEntity> participantEntities = TalkParticipantDB.getTalkParticipants(this, _talkId);
			if(participantEntities!=null&&participantEntities.size()>0){
				Guid currentUserId = TalkTimeApplication.getUserId(this);
				List<Guid> receipient = new ArrayList<Guid>();
				for(TalkParticipantEntity participantEntity :participantEntities){			
					receipient.add(participantEntity.UserId);				
				}
			}
		}
		
		// Closes the screen when the current talk id no longer has a row in TalkDB. A database
		// error is only logged.
		try {
			if (!Guid.isNullOrEmpty(_talkId)){
				TalkEntity talkEntity = TalkDB.getTalk(this, _talkId);
				if (talkEntity == null){
					finish();
				}
			}				
		} catch (Exception e) {
			Logger.error("MessageListActivity", "Failed to get talk from db", e);
		}
	}

	public PullToRefreshListView getListView() {
		return listView;
	}
	
	/**
	 * For a talk with a driver, the title shows the other party. If the current user is the
	 * driver, the passenger's name is used; otherwise the driver's name is used. With no driver,
	 * the id stays Guid.empty. The name arrives asynchronously, and nothing changes on failure.
	 */
	private void setTitle() {
		if (_talkId !=null){
			TalkEntity talk = TalkDB.getTalk(this, _talkId);		
			if (talk !=null){
				
				Guid userId = Guid.empty;
				if(talk.DriverId != null && talk.DriverId.equals(DirectoryConfiguration.getUserId(this)))
					userId = talk.PassengerId;
				else if (talk.DriverId != null )
					userId = talk.DriverId;
				
				CollaborationHeart.directoryRepository.getUser(userId, new DirectoryRepository.OnUserData() {
                    @Override
                    public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                    	mAbTitleBar.setTitleText(user.name);
                    }

                    @Override
                    public void onFailure() {
                          
                    }
                });
			}
            
		}
		
	}

	@Override
	public void registerProximinySensor() {
		_boAudioManager.registerSensorListener();		
	}
	
	@Override
	public void unregisterProximinySensor() {
		_boAudioManager.unregisterSensorListener();		
	}
	
	/**
	 * Ignores ids of other talks, so send callbacks for a different talk do not reload or scroll
	 * this list.
	 */
	public void refresh(Guid talkId) {
		if (!Guid.isNullOrEmpty(talkId)  && talkId.equals(_talkId)){
			refreshNotScroll(talkId);
			scrollToEnd();
		}			
	}
	
	/**
	 * Runs the reload on the UI thread because send callbacks may arrive on other threads. It
	 * reads with the current start offset, so rows loaded by earlier pulls stay in the list.
	 */
	public void refreshNotScroll(Guid talkId) {
		if (!Guid.isNullOrEmpty(talkId)){
			final Guid curTalkId = talkId;
			runOnUiThread(new Runnable(){
				public void run(){
					messages = MessageDB.getMessages(MessageListActivity.this, curTalkId, start);
					if(messages!=null){
						if(adapter!=null){
							adapter.setData(messages, _talkId);
						}
					}
				}
			});					
		}		
	}

	/**
	 * Posting the selection lets it apply after the adapter's new data has been laid out.
	 */
	public void scrollToEnd() {
		if(adapter!=null&&listView != null  && adapter.getCount() > 0) {
			listView.post(new Runnable() {
		        public void run() {
		        	if (listView!=null && adapter!=null) {
		        		listView.getRefreshableView().setSelection(adapter.getCount() - 1); 
					}
					
		        }
			});
			
		}
	}
	
	/**
	 * Copies and reads only the first attachment; any others are kept in the JSON unchanged. When
	 * a forward is pending, the file is copied from the source talk's directory to a new
	 * Guid-named file in this talk, and the attachment's id and name are rewritten to match. If
	 * the copy fails, a toast is shown and nothing is sent. If the file read fails, bytes stays
	 * null and the message is still sent.
	 */
	private void sendMessage(String sendTextString,String jsonAttachment) {
		audioRecordingView.sendMessageStart();
		byte[] bytes = null;
		String sendJsonAttachment = jsonAttachment;
        if (!TextUtils.isEmpty(jsonAttachment)){
        	ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(jsonAttachment));
        	if (attachments != null && attachments.size() > 0){
        		Attachment attachmentEntity = attachments.get(0);
        		String filePath;
        		if (forwardMessage != null){
        			filePath = AttachmentDirectory.getTalkTimeAttachmentPath(forwardMessage.TalkId,
        					attachmentEntity.name,
        					attachmentEntity.mimeType);
        			
        			Guid newId = Guid.newGuid();
        			String newName = newId.toString();
        			String newFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,
        					newName,
        					attachmentEntity.mimeType);
        			
        			try {
						StorageUtility.copyFile(new File(filePath), new File(newFilePath));
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.forward_message_failed, Toast.LENGTH_SHORT).show();
						return;
					}
        			
        			attachmentEntity.id = newId;
        			attachmentEntity.name = newName;
        			
        			JsonWriter jsonWriter = new JsonWriter();
        			Attachment.serialize(jsonWriter, attachments);
        			sendJsonAttachment = jsonWriter.close();
        			forwardMessage = null;
        		}
        		else 
        			filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, 
        					attachmentEntity.name, 
        					attachmentEntity.mimeType);
        		
        		try {
					bytes = StorageUtility.getFileBytes(filePath);
				} catch (Exception e) {}
        	}
		}
		SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), sendTextString, sendJsonAttachment, bytes, this);	
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		  // Cancelled results, and results arriving before the list and input view exist, are
		  // ignored.
		  if (resultCode != RESULT_OK || adapter == null || audioRecordingView == null) return;
		  switch (requestCode) {
			  case MESSAGE_HISTORY_CODE:
				  // The history screen returns the chosen message as JSON plus the target talk id.
				  // getTalkEntity switches _talkId to that talk and reloads messages. A group talk
				  // with nothing stored defers the send until history arrives (flag true);
				  // otherwise the message is sent at once.
				  String strForwardMsg = data.getStringExtra("forwardMessage");
				  if (!TextUtils.isEmpty(strForwardMsg)){
					  // show message list as pick talk activity gets result.
					  try {
						forwardMessage = MessageSerializer.DeserializeMessage(new JSONObject(strForwardMsg));
						if (forwardMessage != null){
							Guid getTalkId = (Guid)data.getSerializableExtra("talkId");
							 
							 if (!Guid.isNullOrEmpty(getTalkId) ){
								 TalkEntity talkEntity = getTalkEntity(getTalkId);
								 if(talkEntity.Type == TalkType.Group&&(messages==null||messages.size()==0)){
									 initializeTalkAndAdapter(getTalkId,true);
								 }else{
									 initializeTalkAndAdapter(getTalkId,false);
									 sendMessage(forwardMessage.Text, forwardMessage.AttachmentsJson);
								 }
								 

							 }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				  }	
				   
				  break;
			  // pictures picked from the album
			  case PhotoUtility.REQUEST_PICK_IMAGES:
				   // Each picked image goes through the overload that passes the File itself.
				   // Paths that cannot be resolved are skipped with a toast, and the rest are
				   // still sent.
				   ArrayList<ImageItem> selectedImageItem = PhotoUtility.onImagesPicked(data);
				   if (selectedImageItem != null){
					   for (ImageItem i : selectedImageItem){
						   String filePath = PhotoUtility.checkFilePath(i.imagePath, this);
						   if (TextUtils.isEmpty(filePath)){
							   Toast.makeText(this, R.string.no_file_found_in_path, Toast.LENGTH_SHORT).show();
							   continue;
						   }
						   
						   sentMessageWithAttachment(filePath, "image/jpeg", 0, true);
					   }
				   }
				   break;
			  // photo taken with the camera
			  case 1000:
				  String tempFilePath = PhotoUtility.onPhotoTaken(this, imageUri);
				  // The media scan runs only if the file exists, but any non-empty path is sent.
				  if (!TextUtils.isEmpty(tempFilePath)){
					  File takePhotoFile = new File(tempFilePath);
					  if (takePhotoFile.exists())
						ImageUtils.scanPhotos(takePhotoFile, this);
					  
					  sentMessageWithAttachment(tempFilePath, "image/jpeg");
				  }
				  else{
					  Toast.makeText(this, R.string.image_process_gettakenimage_failed, Toast.LENGTH_SHORT).show();
					  break;
				  }
				  break;
			  case CHOOSE_LOCATION_CODE:
				  String attachmentJson = data.getStringExtra("attachmentJson");
				  if (!TextUtils.isEmpty(attachmentJson)){
					  audioRecordingView.sendMessageStart();
					  sendMessage("", attachmentJson);
				  }
				  break;
			  case CHOOSE_FORWARD_MESSAGE_CODE:
				  // forwardMessage was set by startForwardMessagePickFriend before the picker
				  // opened. The target talk is handled the same way as the history case.
				  if (forwardMessage != null){
					  Guid getTalkId = (Guid)data.getSerializableExtra("talkId");					 
					  if (!Guid.isNullOrEmpty(getTalkId)){
						  TalkEntity talkEntity = getTalkEntity(getTalkId);
						  if(talkEntity.Type == TalkType.Group&&(messages==null||messages.size()==0)){
							 initializeTalkAndAdapter(getTalkId,true);
						  }else{
							 initializeTalkAndAdapter(getTalkId,false);
							 sendMessage(forwardMessage.Text, forwardMessage.AttachmentsJson);
						 }
					  }
				  }
				  break;
			  // file selected in the chat input view
			  case 80:
				  String path=audioRecordingView.gotFilePath(data);
				  saveFileAttachmentInTempAndUpload(path);
				  break;
			  // location selected in the chat input view
			  case 85:
				  sendMessageLocationAttachment(audioRecordingView.gotLocationLat(data), audioRecordingView.gotLocationAddress(data));
				  break;
			  case CLEAN_DATA_REFRESH:
				  // Reloads the list after the talk detail screen returns. This also advances
				  // start, as any pull-down does.
				  downPullRefresh();
				  break;
		  }
	 }

	/**
	 * Maps a path's extension to a MIME type, lowercasing it first to match MimeTypeMap's keys.
	 * For example, "photo.JPG" becomes "jpg" and then "image/jpeg". A missing or unknown extension
	 * falls back to "application/octet-stream".
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension
					.toLowerCase());
		}
		if (TextUtils.isEmpty(type))
			type = "application/octet-stream";
		return type;
	}
	/**
	 * Switches the screen to the given talk as a side effect: it sets _talkId and loads the talk.
	 * If there is no row, it calls onBackPressed and returns null. Otherwise it sets the title,
	 * clears this talk's unread count, posts the total unread count under 5191, clears talk
	 * notifications and reloads messages at the current start offset.
	 */
	public TalkEntity  getTalkEntity(Guid talkId){
		
		TalkEntity talkEntity = null;
		_talkId = talkId;	
		talkEntity = TalkDB.getTalk(this, _talkId);
        if (talkEntity == null){
            onBackPressed();
        }
        else{			        	   
        	setActionBarTitle(talkEntity);			           
    		
            TalkDB.clearTalkUnreadCount(this, _talkId);     
            NotificationCenter.getInstance().postNottification(5191, TalkDB.getAllUnreadMessageNumber(this));			      
            ModuleApplication.clearTalkTimeNotification(getApplicationContext());
            
            messages = MessageDB.getMessages(this, _talkId, start);
           
        }      
        return talkEntity;
	}
	
	/**
	 * For a group talk with no stored messages, it asks the server for 10 messages from start,
	 * dated now. On success it stores them, reloads from the database, sorts, hands the list to
	 * the adapter, sends any pending forward when isSendMessgess is true, and scrolls to the end.
	 * Otherwise it sorts the local list and shows it at once.
	 */
	private void initializeTalkAndAdapter(Guid talkId,final  boolean isSendMessgess){    
		final TalkEntity talkEntity= getTalkEntity(talkId);
		 if (talkEntity != null){
			 final Guid curTalkId = talkId;
 				 
			 if(talkEntity.Type==TalkType.Group&&(messages==null||messages.size()==0)){
	         	TalkTimeApplication.getTalkTimeEngine()
	        	  	.invokeAsync(new GetMessageHistoryList(TalkTimeApplication.getUserId(this), curTalkId, start,10,DateTimeUtility.getDateTimeString(new Date())), 0, true, 
	         		new HttpEngineCallback() {
						@Override
						public void handleSuccess (HttpInvokeItem item, boolean isCache) {
							LoadingView.dismiss();
							if (adapter!=null) {
								GetMessageHistoryList invoke = (GetMessageHistoryList)item;
								messages=invoke.getOutput();
								if(messages!=null&&messages.size()>0){
									// Inserts from the last returned message to the first, each
									// marked as Sent.
									for (int i = messages.size()-1; i>=0; i--) {
										MessageDB.insertMessage(MessageListActivity.this, messages.get(i),MessageSendStatus.Sent,false);
									}
								}
								// reload the messages from the database
 								messages = MessageDB.getMessages(MessageListActivity.this, _talkId, start);
	 							Collections.sort(messages, new com.solrorix.tupinche.talktime.entity.MessageEntity());
	 							
								// The attachment directory for the current talk is set up before
								// the adapter receives the list. The same order is used in the
								// local branch below.
								Attachment.initialize(AttachmentDirectory.getTalkTimeAttachmentDir(_talkId));						
								adapter.setData(messages, _talkId);
								if(isSendMessgess&&forwardMessage!=null)
								   sendMessage(forwardMessage.Text, forwardMessage.AttachmentsJson);
								scrollToEnd();	
							
							}
						}
						
						@Override
						public void handleFailure(HttpInvokeItem item, boolean isCache) {	
							// When the engine reports a failure with isCache true, the loading
							// view is shown; otherwise it is dismissed.
							if(isCache)
							 LoadingView.show(MessageListActivity.this, MessageListActivity.this);
							  else
							 LoadingView.dismiss();	
							
						}
					
	        	});			    	
	         }
	         else{
	        	 Collections.sort(messages, new com.solrorix.tupinche.talktime.entity.MessageEntity());
	        	 Attachment.initialize(AttachmentDirectory.getTalkTimeAttachmentDir(_talkId));			        		     
		         adapter.setData(messages, _talkId);
		         scrollToEnd();				         
	         }
        }
		
	}
	
	/**
	 * Keeps the message until the picked talk comes back to onActivityResult under
	 * CHOOSE_FORWARD_MESSAGE_CODE.
	 */
	public void startForwardMessagePickFriend(MessageEntity message) {
		forwardMessage = message;
		Intent intent = new Intent(this, PickTalkActivity.class);
		startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
	}
	
	@Override
	public void onBackPressed() {		
		// The first back press only closes an open input panel. The next one clears the open-talk
		// record and finishes.
		if (audioRecordingView.isOpen){
			audioRecordingView.close();
		} else{
			LoginConfiguration.setActivityStayAtChatListId(this, Guid.empty);
			finish();
		}
			
	}
	
	@Override
	public void onSendSuccessful(Guid talkId,Object message) {
		if(adapter!=null&&audioRecordingView!=null){
			MessageEntity entity =(MessageEntity)message;
			// The draft is cleared only for messages with text, so sending an attachment keeps
			// what the user typed.
			if(!TextUtils.isEmpty(entity.Text)){
				audioRecordingView.clearText();
			}						
			audioRecordingView.sendMessageCompleted();
			refresh(talkId);
		}

		
	}
	
	@Override
	public void onSendFailed(Guid talkId,Object message) {
		if(adapter!=null&&audioRecordingView!=null){
			audioRecordingView.sendMessageCompleted();
			// The toast and the reload are posted to the UI thread because this callback may run
			// elsewhere.
			runOnUiThread(new Runnable(){
				public void run(){
						Toast.makeText(MessageListActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
						refresh(_talkId);
					}					
			});		
		}
	}
	
	@Override
	public void onPreview(Object messageEntity) {
		// The message is shown as soon as it is created, before the server replies. refresh then
		// reloads the talk from the database.
		MessageEntity message = (MessageEntity)messageEntity;
		if(!TextUtils.isEmpty(message.Text)){
			audioRecordingView.clearText();
		}	
		audioRecordingView.sendMessageCompleted();
		adapter.addData(message);
		refresh(message.TalkId);	
		
	}
	
	OnInputViewSizeChangedListener inputViewSizeChangedListener = new OnInputViewSizeChangedListener() {
		@Override
		public void onChanged(boolean opened, int height) {
			// The list height is updated only when it changes. ALWAYS_SCROLL then keeps the newest
			// message visible while the input area opens or closes.
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) listView.getLayoutParams();
			if (params.height != height)
			{
				params.height = height;
				listView.setLayoutParams(params);
				listView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
		}
	};
	
	private void setActionBarTitle(TalkEntity talkEntity) {
		// For a one-to-one talk, the title is fetched asynchronously for the first participant who
		// is not the current user. The loop stops after that one lookup.
		if(talkEntity.Type==TalkType.OneToOne){
		  for (final TalkParticipantEntity talkParticipantEntity : talkEntity.Participants) {
				if(!talkParticipantEntity.UserId.equals(TalkTimeApplication.getUserId(this))){
					CollaborationHeart.directoryRepository.getUser(talkParticipantEntity.UserId, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                            mAbTitleBar.setTitleText(user.name);
                        }

                        @Override
                        public void onFailure() {
                	            Logger.error("MessageList", "Failed to get user from DirectoryRepository:" + talkParticipantEntity.UserId.toString());
                        }
                    });
					break;
					}
				}
			}			    	
		   else{
			   if(!TextUtils.isEmpty(talkEntity.Name))
			   mAbTitleBar.setTitleText(talkEntity.Name);
			   else{
				   // Group titles without a name fill the pattern's argument with the participant
				   // count. For example, 3 participants put 3 into the pattern.
				   String patten=getResources().getString(R.string.talk_title_patten);
				   mAbTitleBar.setTitleText(java.text.MessageFormat.format(patten, talkEntity.Participants.size()));
			   }
	      }
		
	}
	
	Observer observerRefreshTalk = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if(!Guid.isNullOrEmpty(_talkId)){
				
				ArrayList<TalkParticipantEntity> talkParticipants = TalkParticipantDB.getTalkParticipants(MessageListActivity.this,_talkId);
				if(talkParticipants!=null&&talkParticipants.size()>0){
 					Guid userId = TalkTimeApplication.getUserId(MessageListActivity.this); 					
 					List<Guid> userIds = new ArrayList<Guid>();
 					for(TalkParticipantEntity participantEntity : talkParticipants){
 						userIds.add(participantEntity.UserId);
 					}
				}			
				// Reloads without scrolling so the reader's position is kept, then clears the
				// unread count, since the talk is open on screen.
				refreshNotScroll(_talkId);
				
				TalkDB.clearTalkUnreadCount(MessageListActivity.this, _talkId);
				
				final  TalkEntity talkEntity = TalkDB.getTalk(MessageListActivity.this, _talkId);
				// Only non-one-to-one titles are rebuilt, because a group name or participant
				// count can change while the other party in a one-to-one talk cannot.
				if(talkEntity!=null&&talkEntity.Type!=TalkType.OneToOne){
					setActionBarTitle(talkEntity);
				}
				
				NotificationCenter.getInstance().postNottification(5191, TalkDB.getAllUnreadMessageNumber(MessageListActivity.this));
    		                    
			}	
		}
	};
	
	
	/**
	 * Copies the recording into the talk's attachment directory under a new Guid name, so the
	 * overload can read that Guid back from the file name. If the copy fails, the error is logged
	 * and nothing is sent.
	 */
	private void sendRecordAudio(String recoderPath, float duration){
    	File file = new File(recoderPath);
    	try {
        	Guid id = Guid.newGuid();
			 String tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(
					_talkId,	id, "audio/collaboration.amr");		
			StorageUtility.copyFile(file, new File(tempFilePath));
			sentMessageWithAttachment(tempFilePath, "audio/collaboration.amr",duration);
		} catch (IOException e) {
			Logger.error("TaskLogActicity", "covert file stream to bytes error",e);
		}	
    }
	private void sentMessageWithAttachment(String filePath,String mimeType){
		sentMessageWithAttachment(filePath,mimeType,0);
	}
	/**
	 * Expects a file named by a Guid plus an extension. The file is read once, and those bytes
	 * give both the size and the upload body. Any MIME type starting with "image/" other than
	 * exactly "image/gif" gets its bitmap width and height measured; that includes
	 * "image/collaboration.gif" from sendGifAttachment.
	 */
	private void sentMessageWithAttachment(String filePath,String mimeType,float duration){
		File file = new File(filePath);
		// The talk's attachment paths add the type's extension to the Guid name.
		Guid id = Guid.parse(file.getName().replaceFirst("\\.[^.]*$", ""));
		byte[] bytes = StorageUtility.getFileBytes(filePath);
		 
		 ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	         	
		 Attachment attachment = new Attachment();
		 if(mimeType.startsWith("image/")&&!mimeType.equals("image/gif")){
			 int[] size = Attachment.getBitmapWidthAndHeight(filePath);
		 	 attachment.width = size[0];
		 	 attachment.height = size[1];
		 }
		 attachment.id = id;
		 attachment.mimeType = mimeType;
		 attachment.size = bytes.length;
		 attachment.name = id.toString();
		 attachment.duration = duration;
      			 
		 attachments.add(attachment);
      		 
		 JsonWriter writer = new JsonWriter();
		 Attachment.serialize(writer, attachments);
		 			 
		 SendMessage.generateMessageAndSend(
				 this, 
				 _talkId, 
				 TalkTimeApplication.getUserId(this), 
				 "",
				 writer.close(), bytes, this);			
	}
	
	/**
	 * Differs from the bytes overload by handing the File and true to generateMessageAndSend. The
	 * file is read here only to fill in the attachment size.
	 */
	private void sentMessageWithAttachment(String filePath,String mimeType,float duration,boolean isNewAPI){
		 File file = new File(filePath);
	     Guid id = Guid.parse(file.getName().replaceFirst("\\.[^.]*$", ""));
		 ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	         	
		 Attachment attachment = new Attachment();
		 if(mimeType.startsWith("image/")&&!mimeType.equals("image/gif")){
			 int[] size = Attachment.getBitmapWidthAndHeight(filePath);
		 	 attachment.width = size[0];
		 	 attachment.height = size[1];
		 }
		 attachment.id = id;
		 attachment.mimeType = mimeType;
		 attachment.size = StorageUtility.getFileBytes(filePath).length;
		 attachment.name = id.toString();
		 attachment.duration = duration;
		 			 
		 attachments.add(attachment);
		
		 JsonWriter writer = new JsonWriter();
		 Attachment.serialize(writer, attachments);			 
		 SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), file, this, true);		
	} 
	
	/**
	 * Copies the emoji's source file into this talk's attachment directory under a new Guid, then
	 * sends that copy. Any exception is logged and nothing is sent.
	 */
	private void sendGifAttachment(String resourcePath){
		Guid id = Guid.newGuid();
		File srcFile = new File(resourcePath); 
    	String mimeType = "image/collaboration.gif";
		
    	try {
    		String tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(
    					_talkId, 
    					id.toString(),
    					mimeType);
    		
    		File tempFile = new File(tempFilePath);	
    		StorageUtility.copyFile(srcFile, tempFile);
        
    		sentMessageWithAttachment(tempFilePath, mimeType);	
		} catch (Exception e) {
			Logger.error("MessageListActivity", "Failed to get gif stream", e);
		}
    
	}
	
	/**
	 * point[0] is stored as latitude and point[1] as longitude. No file or bytes go with a
	 * location, so its size is 0 and its name is empty.
	 */
	private void sendMessageLocationAttachment(double[] point,String address){
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
      	
		Attachment attachment = new Attachment();
     
		attachment.id = Guid.newGuid();
		attachment.mimeType = "application/collaboration.location";
		attachment.size = 0;
     	attachment.name = "";
		attachment.duration = 0;
		attachment.latitude = point[0];
		attachment.longitude = point[1];
		attachment.address = address;			 
		attachments.add(attachment);
     		
		JsonWriter writer = new JsonWriter();
		Attachment.serialize(writer, attachments);
		 
		SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), null, this);
   }
	
	/**
	 * The copy keeps the original file name, so a fresh Guid is used as the id. If the copy fails,
	 * the error is logged and nothing is sent. The mime type comes
	 * from the original path.
	 */
	private void saveFileAttachmentInTempAndUpload(String path) {

		File file = new File(path);
		
		// This two-argument path keeps the original file name rather than a Guid name, which is
		// why the id is passed in separately.
		String tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, file.getName());
		File tempFile = new File(tempFilePath);
	
		try {
			StorageUtility.copyFile(file, tempFile);
		} catch (IOException e) {
			Logger.error("MessageListActivity", "Save file failed", e);
			return;
		}
		
		sentMessageWithAttachment(tempFilePath, 
				Guid.newGuid(),
				AttachmentExtension.getMimeType(file.getAbsolutePath()),
				file.getName(),
				0);
	}
	
	/**
	 * Used when the id and name are not derived from the file name, as for uploaded files that
	 * keep their original names. It builds a single-attachment list and sends it with the file's
	 * bytes.
	 */
	private void sentMessageWithAttachment(String filePath, Guid attachmentId, String mimeType, String name, float duration){
		byte[] bytes = StorageUtility.getFileBytes(filePath);

        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
      	
		Attachment attachment = new Attachment();
	
		if(mimeType.startsWith("image/")&&!mimeType.equals("image/gif")){
			int[] size = Attachment.getBitmapWidthAndHeight(filePath);
			attachment.width = size[0];
			attachment.height = size[1];			
		 }
		attachment.id = attachmentId;
		attachment.mimeType = mimeType;
		attachment.size = bytes.length;
    	attachment.name = name;
		attachment.duration = duration;
			 			 
		attachments.add(attachment);
		JsonWriter writer = new JsonWriter();
		Attachment.serialize(writer, attachments);
		SendMessage.generateMessageAndSend(this, _talkId, TalkTimeApplication.getUserId(this), "", writer.close(), bytes, this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the observer added in onCreate so the notification center no longer calls into,
		// or keeps a reference to, this destroyed activity.
		NotificationCenter.getInstance().removeObserver(517, observerRefreshTalk);
		super.onDestroy();
	}
}
