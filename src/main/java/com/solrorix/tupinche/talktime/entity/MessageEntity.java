/*
 * Holds one chat message and also serves as a Comparator that orders messages by index, lowest
 * first.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

import collaboration.infrastructure.attachment.models.Attachment;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class MessageEntity implements Serializable, Comparator<MessageEntity> {

	public Guid Id;
	public Guid TalkId;
	public Guid CreatorUserId;
	public MessageType Type;
	public String Text;
	public String AttachmentsJson;
	public Date CreatedDate = new Date(System.currentTimeMillis());
	public Attachment attachment;
	public long index;

	
	/**
	 * Compares instead of subtracting, so large long differences cannot overflow an int; for
	 * indexes 3 and 7 it returns -1, which puts 3 first.
	 */
	@Override
	public int compare(MessageEntity objectFirst, MessageEntity objectSecond) {
	    long c1 = objectFirst.index;
	    long c2 = objectSecond.index;
	    if (c1 == c2) {
	        return 0;
	    } else if (c1 > c2) {
	        return 1;
	    } else {
	        return -1;
	    }
	}
}
