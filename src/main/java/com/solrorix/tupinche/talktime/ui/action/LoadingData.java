/*
 * Fetches every talk that has new messages and stores it locally, as a background task.
 * doInBackground asks the server for the ids of those talks. It takes each talk from TalkDB, or
 * fetches it when absent, and passes it to loadTalkDetail, which saves the talk and its
 * participants and then calls getMessages to save the messages and update the unread count. The
 * result is the total unread count read back from TalkDB, which onPostExecute broadcasts through
 * NotificationCenter.
 */
package com.solrorix.tupinche.talktime.ui.action;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.common.threads.BOAsyncTask;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.invokeitems.message.GetMessages;
import com.solrorix.tupinche.talktime.invokeitems.message.MessageMarkRead;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetNewMessageTalks;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetTalk;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;

import java.util.ArrayList;
import java.util.Collections;

public class LoadingData extends BOAsyncTask<Void, Integer, Integer>{
    /**
     * Used by every database call; loadTalkDetail and getMessages stop early when it is null.
     */
    private Context context;
	public LoadingData(Context context){
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		HttpInvokeItem item = TalkTimeApplication.getTalkTimeEngine().invoke(new GetNewMessageTalks(TalkTimeApplication.getUserId(context)), 3);
		ArrayList<Guid> resultData = (ArrayList<Guid>)item.getResultObject();
		// A null id list ends the task with a null result, and onPostExecute still posts that
		// null.
		if(resultData == null){
			return null;
		}else{
			for(Guid talkId:resultData){
				TalkEntity talkEntity = TalkDB.getTalk(context, talkId);
				// A talk not yet in TalkDB is fetched from the server; if that fetch yields null,
				// loadTalkDetail skips the talk.
				if(talkEntity == null){
					//Get and Add Talk Data.
					GetTalk getTalkItem = new GetTalk(talkId);
					HttpInvokeItem talkItem = TalkTimeApplication.getTalkTimeEngine().invoke(getTalkItem, 3);
					talkEntity = (TalkEntity)talkItem.getResultObject();
				}
				loadTalkDetail(talkEntity);
			}
			// Read only after every talk has been processed, so the total includes the messages
			// just saved.
			return TalkDB.getAllUnreadMessageNumber(context);
		}
	}
	
	 @Override
     protected void onPostExecute(Integer result) {
		 super.onPostExecute(result);
		 // 5191: unread message number changed
		 NotificationCenter.getInstance().postNottification(5191,result);
     }
	 
	 private void loadTalkDetail(TalkEntity talk){
		if(context == null || talk == null)
		 return;
		//Insert TalkEntity Data.
		TalkDB.updateOrInsertTalk(context, talk);
		
		//Insert TalkParticipantEntity Data;
		TalkParticipantDB.insertOrUpdateTalkParticipants(context, talk.Participants);
		
		//Get Talk Detail(Chat Message)
		getMessages(talk);
	 }
	 
	 private void getMessages(TalkEntity talk){
		 GetMessages getMessages = new GetMessages(DirectoryConfiguration.getUserId(context), talk.Id);
		 HttpInvokeItem item = TalkTimeApplication.getTalkTimeEngine().invoke(getMessages, 3);
		 GetMessages.Result result = (GetMessages.Result)item.getResultObject();
		 if(result != null){
			 ArrayList<MessageEntity> messages = result.messages;
			 // An empty batch leaves the talk's last message and unread count as they were, and
			 // sends no read mark.
			 if(context == null || messages.isEmpty()){
				 return;
			 }
			 //Save Messages
			 Collections.reverse(messages);
			 for(MessageEntity message : messages){
				 MessageDB.insertMessage(context, message, MessageSendStatus.Sent, false);
				 TalkDB.updateTalkLastMessage(context, talk.Id, message.Text, DateTimeUtility.getDateTimeString(message.CreatedDate), MessageSendStatus.Sent);
			 }
			 
			 // Passes this batch's size to TalkDB, which returns the talk's unread count; only a
			 // positive count sends MessageMarkRead.
			 int unReadMsgCount = TalkDB.updateTalkUnreadCount(context, talk.Id, messages.size());
			 if(unReadMsgCount > 0){
				 String timestamp = result.timestamp;
				 // Sent asynchronously with the timestamp from the GetMessages result and no
				 // callback, so its outcome is never checked.
				 TalkTimeApplication.getTalkTimeEngine().invokeAsync(new MessageMarkRead(DirectoryConfiguration.getUserId(context), talk.Id, timestamp), 3, true, null);
			 }
		 }
	 }
	 
}
