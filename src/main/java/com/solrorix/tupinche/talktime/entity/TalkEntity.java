/*
 * Holds one conversation with its participants and unread state, and serves as a Comparator for
 * ordering a list of talks.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class TalkEntity implements Comparator<TalkEntity>{
	public Guid Id;
	public String Name;
	public TalkType Type;
	public Guid DriverId;
	public Guid PassengerId;
	/**
	 * Created together with the talk, so UserTalk is non-null on a new instance.
	 */
	public UserTalkEntity UserTalk=new UserTalkEntity();
	public Date CreatedDate;
	public ArrayList<TalkParticipantEntity> Participants;
	public String temporaryName;
	public int unreadCount;
	public Date lastMessageDate;	
	public boolean isTop;
	
	@Override
	public int compare(TalkEntity talk1, TalkEntity talk2) {
		// Pinned talks first, then newest activity first
		if(talk1.isTop==talk2.isTop){	 
			// Uses lastMessageDate, or else CreatedDate, which must then be non-null; for example,
			// talk1 with a last message at 2000 ms against talk2 created at 1000 ms with no
			// messages gives -1, so talk1 comes first.
			long t1,t2;
			if(talk1.lastMessageDate!=null)
				t1 = talk1.lastMessageDate.getTime();
			else
				t1 = talk1.CreatedDate.getTime();
			
			if(talk2.lastMessageDate!=null)
			  t2 = talk2.lastMessageDate.getTime();
			else
				t2 = talk2.CreatedDate.getTime();
			
			if (t1 == t2) {
		        return 0;
		    } else if (t1 > t2) {  	
		        return -1;
		    } else {  	
		        return 1;
		    }
		}else if(talk1.isTop){
			return -1;
		}else 
			return 1;
	}
}
