/*
 * Creates outgoing chat messages, uploads any attachment and posts the message to the server, and
 * finds or creates the one-to-one talk to send into. Each generateMessageAndSend overload stores
 * the new message as Sending and calls listener.onPreview before any network work. It then picks a
 * path by the first attachment's type: a location goes straight to sendMessage, an image goes
 * through getImageToken and uploadImage and then UploadAttachment, and any other file goes through
 * UploadAttachment alone. sendMessage posts CreateMessage and moves the stored message to Sent or
 * SendFailed. getImageToken and createTalk set headers on the shared engine, and queryTalk and
 * createTalk share its pageNotFound field.
 */
package com.solrorix.tupinche.talktime.ui.action;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.PageNotFoundListener;
import android.common.StorageUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Context;
import android.graphics.Bitmap;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.attachment.upload.UploadAttachment;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;
import com.solrorix.tupinche.common.qiniu.storage.UpCompletionHandler;
import com.solrorix.tupinche.common.qiniu.storage.UploadManager;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.invokeitems.message.CreateMessage;
import com.solrorix.tupinche.talktime.invokeitems.talk.CreateTalk;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SendMessage 
{
	/**
	 * Delegates to the File overload, passing 0 for forceWidth and forceHeight.
	 */
	public static void generateMessageAndSend(Context context, Guid talkId, Guid creatorUserId, String text, String attachmentsJson,  File file, OnSendingCompleted listener, boolean newAPI) 
	{
		generateMessageAndSend(context, talkId, creatorUserId, text, attachmentsJson, file, listener, 0, 0);
	}

	/**
	 * Delegates to the byte-array overload, passing 0 for forceWidth and forceHeight.
	 */
	public static void generateMessageAndSend(Context context, Guid talkId, Guid creatorUserId, String text, String attachmentsJson, byte[] fileContent, OnSendingCompleted listener) 
	{
		generateMessageAndSend(context, talkId, creatorUserId, text, attachmentsJson, fileContent, listener, 0, 0);
	}

	/**
	 * File-based path: the picked file is copied into the talk's attachment directory, and the
	 * copy is used to decode images.
	 */
	public static void generateMessageAndSend(final Context context, final Guid talkId, Guid creatorUserId, String text, String attachmentsJson,  File file, final OnSendingCompleted listener, int forceWidth, int forceHeight)
	{
		MessageEntity message = new MessageEntity();
		message.Id = Guid.newGuid();
		message.TalkId = talkId;
		message.CreatorUserId = creatorUserId;
		message.Type = MessageType.Normal;
		message.Text = text;
		message.AttachmentsJson = attachmentsJson;
		
		// Stored and previewed first so the message shows at once as Sending; every later branch
		// updates this same row through message.Id.
		MessageDB.insertMessage(context, message, MessageSendStatus.Sending, true);
		listener.onPreview(message);
		
		// A null or empty attachmentsJson means a text-only message, which is sent directly.
		if(!android.text.TextUtils.isEmpty(attachmentsJson))
		{

			// Only the first attachment drives the upload; when deserialize returns null the
			// message is sent with its original attachmentsJson and no upload.
			ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(attachmentsJson));

			if(attachments!=null)
			{
				final Attachment attachment = attachments.get(0);
				
				// A location needs no upload, so the original JSON is kept and the message is
				// posted at once.
				if(attachment.type==AttachmentType.LOCATION)
				{
					message.AttachmentsJson = attachmentsJson;
					sendMessage(context, talkId, message, listener);
				}
				else
				{
					String filePath = null; 
					
					try
					{
						// A failed copy is only logged; image decoding then falls back to the
						// original file, and other types upload from the original file anyway.
						filePath = AttachmentDirectory.getTalkTimeAttachmentPath(talkId, attachment.name, attachment.mimeType);
						StorageUtility.saveFile(filePath, new FileInputStream(file));
					} 
					catch (IOException e)
					{
						Logger.error("SendMessage", "Failed to save file.",e);
					}
				
				if(attachment.type == AttachmentType.IMAGE){
					
					// Decodes the saved copy at the attachment's width and height, and falls back
					// to the original path when that yields null.
					Bitmap bmp = ImageUtility.getImageWithFilePathAndSize(filePath, attachment.width,attachment.height);
					if(bmp == null)
						bmp = ImageUtility.getImageWithFilePathAndSize(file.getPath(), attachment.width,attachment.height);
					 // A token cached by an earlier getImageToken success lets the upload start
					 // without another token request.
					 if(LoginConfiguration.getImageToken(context) != null && LoginConfiguration.getImageToken(context).length() >0){
						 uploadImage(context, LoginConfiguration.getImageToken(context), bmp, talkId, attachment, message, file, listener);
					 }else{
						 getImageToken(context, bmp, talkId, attachment, message, file, listener);
					 }
				}
				
				else
				new UploadAttachment(TalkTimeApplication.getUploadAttachmentUrl(talkId, attachment.mimeType), file, attachment, context, new AttachmentStatusListener() {
					
					@Override
					public void onPublishProgress(int percentage, Attachment attachment) {
						
					}
					
					@Override
					public void completed(Attachment attachment, boolean isSuccessful) {
						// On success the completed attachment is serialized as a one-element list,
						// replaces the message's JSON in memory and in MessageDB, and sets the
						// talk's last message to Sending before the message is posted.
						if(isSuccessful)
						{
							
							JsonWriter jsonWriter = new JsonWriter();   
							ArrayList<Attachment> attachments = new ArrayList<Attachment>();
							attachments.add(attachment);
							Attachment.serialize(jsonWriter, attachments);
							
							message.AttachmentsJson = jsonWriter.close();
							MessageDB.updateMessageAttachment(context, message.Id, message.AttachmentsJson);
							
							TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sending);
							sendMessage(context, talkId, message, listener);
						}
						else
						{
							// Marks the row SendFailed under its own id and notifies the listener;
							// sendMessage is not called.
							MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
							listener.onSendFailed(talkId, message);
							
						}
					}
				});
			}
			
		}
			else
			{
				sendMessage(context, talkId, message, listener);
			}
		}
		else
		{
			sendMessage(context, talkId, message, listener);
		}
	}

	/**
	 * Requests upload credentials with a JSON Content-Type header set on the shared engine. Codes
	 * 0 and 1 count as success: the bucket, token and base URL are cached in LoginConfiguration
	 * and uploadImage continues with the new token. Any other code, or a transport failure, fails
	 * the message through failImageMessage.
	 */
	public static void getImageToken(final Context context, final Bitmap bm, final  Guid talkId, final Attachment attachment, 
			final MessageEntity message, final File file, final OnSendingCompleted listener){
		
		GetImageToken getImageToken = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		TalkTimeApplication.getTalkTimeEngine().setHeaders(headers);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(getImageToken, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
				GetImageToken.GetImageTokenResult result = ((GetImageToken)item).getOutput();
				if(result.code == 1 || result.code ==0){
					LoginConfiguration.setBucket(context, result.bucket);
					LoginConfiguration.setImageToken(context, result.qiniuToken);
					LoginConfiguration.setQiniuBaseUrl(context, result.qiniuBaseUrl);
					
					uploadImage(context, result.qiniuToken, bm, talkId, attachment, message, file, listener);
					
				} else {
					failImageMessage(context, talkId, message, listener);
				}
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean fromCache) {
				failImageMessage(context, talkId, message, listener);
			}
		});
	}
	
	/**
	 * Shared failure exit for the token step: dismisses the LoadingView, marks the message
	 * SendFailed under its own id and notifies the listener.
	 */
	private static void failImageMessage(Context context, Guid talkId, MessageEntity message, OnSendingCompleted listener)
	{
		LoadingView.dismiss();
		MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
		listener.onSendFailed(talkId, message);
	}
	
	/**
	 * Uploads in two stages: the bitmap is first put to the image store under the attachment's
	 * name with the given token. Only if that succeeds is the original file uploaded through
	 * UploadAttachment, and only after that does the message get its new attachment JSON and get
	 * posted.
	 */
	public static void uploadImage(final Context context, String token, Bitmap bm,final  Guid talkId, final Attachment attachment, 
			final MessageEntity message, final File file, final OnSendingCompleted listener){
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 does not change the encoded bytes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		 
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(baos.toByteArray(), attachment.name , token, new UpCompletionHandler()
		{
			@Override
			public void complete(String key, ResponseInfo info, JSONObject jsonData)
			{
				// Dismissed before either branch, so the loading view closes whatever the upload
				// outcome.
				LoadingView.dismiss();
				if(info.isOK())
				{
					new UploadAttachment(TalkTimeApplication.getUploadAttachmentUrl(talkId, attachment.mimeType), file, attachment, context, new AttachmentStatusListener() {
						
						@Override
						public void onPublishProgress(int percentage, Attachment attachment) {
							
						}
						
						@Override
						public void completed(Attachment attachment, boolean isSuccessful) {
							if(isSuccessful)
							{
								
								JsonWriter jsonWriter = new JsonWriter();   
								ArrayList<Attachment> attachments = new ArrayList<Attachment>();
								attachments.add(attachment);
								Attachment.serialize(jsonWriter, attachments);
								
								message.AttachmentsJson = jsonWriter.close();
								MessageDB.updateMessageAttachment(context, message.Id, message.AttachmentsJson);
								
								TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sending);
								sendMessage(context, talkId, message, listener);
							}
							else
							{
								MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
								listener.onSendFailed(talkId, message);
								
							}
						}
					});
				}
				else
				{
					// A rejected image upload fails the message without trying UploadAttachment.
					MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
					listener.onSendFailed(talkId, message);
				}
			}
		},null);
	}
	
	/**
	 * Same flow as the File overload, but with bytes held in memory. They are saved to the
	 * attachment directory and uploaded directly, and an image takes no separate image-store step
	 * here: every non-location type goes through UploadAttachment.
	 */
	public static void generateMessageAndSend(Context context, Guid talkId, Guid creatorUserId, String text, String attachmentsJson, byte[] fileContent, final OnSendingCompleted listener, int forceWidth, int forceHeight) 
	{
		MessageEntity message = new MessageEntity();
		message.Id = Guid.newGuid();
		message.TalkId = talkId;
		message.CreatorUserId = creatorUserId;
		message.Type = MessageType.Normal;
		message.Text = text;
		message.AttachmentsJson = attachmentsJson;
		
		MessageDB.insertMessage(context, message, MessageSendStatus.Sending, true);
		listener.onPreview(message);
		
		if(!android.text.TextUtils.isEmpty(attachmentsJson))
		{

			ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(attachmentsJson));

			if(attachments!=null)
			{
				Attachment attachment = attachments.get(0);
				
				if(attachment.type==AttachmentType.LOCATION)
				{
					message.AttachmentsJson = attachmentsJson;
					sendMessage(context, talkId, message, listener);
				}
				else
				{
					try
					{
						String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(talkId, attachment.name, attachment.mimeType);
						// A save failure is only logged; the upload below sends fileContent, not
						// the saved copy.
						StorageUtility.saveFile(filePath, fileContent);
					} 
					catch (IOException e)
					{
						Logger.error("SendMessage", "Failed to save file.",e);
					}	

				// On success the attachment JSON is rewritten and the talk's last message is set
				// to Sending before sendMessage; on failure the row is marked SendFailed and the
				// listener is told.
				new UploadAttachment(TalkTimeApplication.getUploadAttachmentUrl(talkId, attachment.mimeType), fileContent, attachment, context, new AttachmentStatusListener() {
					
					@Override
					public void onPublishProgress(int percentage, Attachment attachment) {
						
					}
					
					@Override
					public void completed(Attachment attachment, boolean isSuccessful) {
						if(isSuccessful)
						{
							
							JsonWriter jsonWriter = new JsonWriter();   
							ArrayList<Attachment> attachments = new ArrayList<Attachment>();
							attachments.add(attachment);
							Attachment.serialize(jsonWriter, attachments);
							
							message.AttachmentsJson = jsonWriter.close();
							MessageDB.updateMessageAttachment(context, message.Id, message.AttachmentsJson);
							
							TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sending);
							
							sendMessage(context, talkId, message, listener);
						}
						else
						{
							MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
							listener.onSendFailed(talkId, message);
							
						}
					}
				});
			}
			
		}
			else
			{
				sendMessage(context, talkId, message, listener);
			}
		}
		else
		{
			sendMessage(context, talkId, message, listener);
		}
	}
	


	/**
	 * Single exit for every send path. Codes 0 and 1 mark the talk's last message and the row as
	 * Sent. Codes -30, -31 and -32, a null result or a transport failure mark both SendFailed. Any
	 * other code updates nothing and calls no listener method, so the row remains Sending.
	 */
	private static void sendMessage(final Context context, final Guid talkId, final MessageEntity message, final OnSendingCompleted listener)
	{
		CreateMessage messageItem = new CreateMessage(talkId, message);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(messageItem, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
				CreateMessage.Result result = ((CreateMessage)item).getOutput();
				if(result != null){
					if(result.code == 1 || result.code ==0){
						//send msg succeed.
						TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sent);
						// Passes result.messageId where the failure paths repeat message.Id; the
						// in-memory message keeps its local Id when handed to the listener.
						MessageDB.updateMessage(context, message.Id, result.messageId, MessageSendStatus.Sent, true);
						listener.onSendSuccessful(message.TalkId, message);
					}
					else if(result.code == -30 || result.code ==-31 || result.code == -32)
					{
						TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.SendFailed);
						MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
						listener.onSendFailed(talkId, message);
					}
				}
				else
				{
					TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.SendFailed);
					MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
					listener.onSendFailed(talkId, message);
				}
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean fromCache) {
				TalkDB.updateTalkLastMessage(context, talkId, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.SendFailed);
				MessageDB.updateMessage(context, message.Id, message.Id, MessageSendStatus.SendFailed, true);
				listener.onSendFailed(talkId, message);
			}
		});
	}

	/**
	 * Reuses the local talk with targetUserId when TalkDB has one and reports it at once.
	 * Otherwise it installs an engine-wide pageNotFound listener before asking the server to
	 * create a talk. That listener clears itself and calls createTalk once more with the same
	 * arguments.
	 */
	public static void queryTalk(final Context context, boolean isFromDriver, final TalkRequestEntity talkRequestEntity,final Guid targetUserId,final OnGettingTalk onGettingTalk){
		
		Guid talkId = TalkDB.QueryMessageTalkId(context, targetUserId);
		if(!Guid.isNullOrEmpty(talkId)){
			onGettingTalk.onTalkGot(talkId);
		}else{
			//create talk
			TalkTimeApplication.getTalkTimeEngine().pageNotFound = new PageNotFoundListener() {
				
				@Override
				public void onPageNotFound() {
					// Cleared before the retry, so the retry runs without this listener in place.
					TalkTimeApplication.getTalkTimeEngine().pageNotFound = null;
					ArrayList<TalkParticipantEntity> talkParticipantEntities = new ArrayList<TalkParticipantEntity>();
					
					TalkParticipantEntity talkParticipantEntity1 = new TalkParticipantEntity();
					talkParticipantEntity1.UserId = TalkTimeApplication.getUserId(context);
					talkParticipantEntity1.Role = TalkParticipantRole.Creator;
					talkParticipantEntities.add(talkParticipantEntity1);
					
					TalkParticipantEntity talkParticipantEntity2 = new TalkParticipantEntity();
					talkParticipantEntity2.UserId = targetUserId;
					talkParticipantEntity2.Role = TalkParticipantRole.Attendee;
					talkParticipantEntities.add(talkParticipantEntity2);
					createTalk(context, isFromDriver, talkRequestEntity, onGettingTalk);
				}
			};
			createTalk(context, isFromDriver,talkRequestEntity, onGettingTalk);
		}
		
	}

	/**
	 * Builds the local TalkEntity up front from the request's creator name, driver and passenger
	 * ids and the current time. It is stored only once the server returns a non-empty talkId,
	 * which becomes its Id. Both callbacks clear the engine's pageNotFound listener, so one
	 * installed by queryTalk does not outlive this request.
	 */
	public static void createTalk(final Context context, final boolean isFromDriver, final TalkRequestEntity talkRequestEntity, final OnGettingTalk onGettingTalk){
		final TalkEntity talkEntity = new TalkEntity();
		talkEntity.Name = talkRequestEntity.getCreatorName();
		talkEntity.Type = TalkType.OneToOne;
		talkEntity.CreatedDate = new Date(System.currentTimeMillis());
		talkEntity.DriverId = talkRequestEntity.getDriverId();
		talkEntity.PassengerId = talkRequestEntity.getPassengerId();
		
		CreateTalk createTalkItem = new CreateTalk(talkRequestEntity, isFromDriver); 
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/json");
		TalkTimeApplication.getTalkTimeEngine().setHeaders(headers);
		TalkTimeApplication.getTalkTimeEngine().invokeAsync(createTalkItem, 3, true, new HttpEngineCallback() {
			
			@Override
			public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
				TalkTimeApplication.getTalkTimeEngine().pageNotFound = null;
				CreateTalk.Result result = ((CreateTalk)item).getOutput();
				// A null result or an empty talkId counts as failure even though the request
				// itself succeeded, and nothing is written to TalkDB.
				if(result == null || Guid.isNullOrEmpty(result.talkId)){
					onGettingTalk.onGettingTalkFailed();
					return;
				}
				talkEntity.Id = result.talkId;
				TalkDB.updateOrInsertTalk(context, talkEntity);
				onGettingTalk.onTalkGot(result.talkId);
				
			}
			
			@Override
			public void handleFailure(HttpInvokeItem item, boolean fromCache) {
				TalkTimeApplication.getTalkTimeEngine().pageNotFound = null;
				onGettingTalk.onGettingTalkFailed();
			}
		});
	}
}
