/*
 * Holds the database file name, the schema version and the table and column names for the talk
 * database, and MessageDB builds its Message-table queries from these constants. Several column
 * names repeat across tables (Id, TalkId, UserId, Image, SendStatus), so each group below applies
 * only to the table it is listed under.
 */
package com.solrorix.tupinche.talktime.database;

public class DataBaseColumns {
	public static final int		DATABASE_VERSION	= 2;
	public static final String	DATABASE_NAME		= "talktime.db";
	public static final String	TABLE_TALK			= "Talk";
	public static final String	TABLE_USER_TALK		= "UserTalk";
	public static final String	TABLE_TALK_PARTICIPANT = "TalkParticipant";
	public static final String	TABLE_MESSAGE		= "Message";
	
	// TABLE Talk
	public static final String	TALK_ID				= "Id";
	public static final String	TALK_NAME			= "Name";
	public static final String	TALK_TYPE			= "Type";
	public static final String	TALK_CREATED_DATE	= "CreatedDate";
	public static final String	TALK_LAST_MESSAGE_DATE	= "LastMessageDate";
	public static final String	TALK_LAST_MESSAGE_TEXT	= "LastMessageText";
	public static final String	TALK_IMAGE			= "Image";
	public static final String	TALK_PASSENGER_ID	= "PassengerId";
	public static final String	TALK_DRIVER_ID		= "DriverId";
	public static final String	TALK_UNREAD_COUNT	= "UnReadCount";
	public static final String	TALK_IS_COMPOSING	= "IsComposing";
	public static final String	TALK_IS_TOP			= "IsTop";
	public static final String	TALK_SEND_STATUS 	= "SendStatus";

	// TABLE UserTalk
	public static final String	USER_TALK_TALK_ID			= "TalkId";
	public static final String	USER_TALK_TIMESTAMP 	= "TimeStamp";
	public static final String	USER_TALK_USRE_ID 	= "UserId";
	public static final String	USER_TALK_IMAGE 	= "Image";
	public static final String	USER_TALK_NEED_NOTIFICATION 	= "NeedNotification";
	public static final String	USER_TALK_TOP 	= "Top";
	
	// TABLE TalkParticipant
	public static final String	TALK_PARTICIPANT_TALK_ID	= "TalkId";
	public static final String	TALK_PARTICIPANT_USER_ID	= "UserId";
	public static final String	TALK_PARTICIPANT_ROLE		= "Role";
	
	// TABLE Message
	public static final String	MESSAGE_ID				= "Id";
	public static final String	MESSAGE_TALK_ID			= "TalkId";
	/**
	 * MessageDB sorts every per-talk query on this column in descending order and reads it as a
	 * long into the entity's index, but never writes it itself.
	 */
	public static final String	MESSAGE_ORDER_ID		= "OrderId";
	public static final String	MESSAGE_CREATOR_USER_ID	= "CreatorUserId";
	public static final String	MESSAGE_TEXT			= "Text";
	/**
	 * MessageDB stores this as text in yyyy-MM-dd HH:mm:ss form.
	 */
	public static final String	MESSAGE_CREATED_DATE	= "CreatedDate";
	public static final String	MESSAGE_TYPE			= "Type";
	/**
	 * Stored as 1 for read and 0 for unread; getUnreadCount counts the rows equal to 0.
	 */
	public static final String	MESSAGE_READ 			= "Read";
	public static final String	MESSAGE_ATTACHMENT_JSON = "AttachmentsJson";
	/**
	 * Holds MessageSendStatus.toInt(); updateMessagesStatus turns Sending into SendFailed.
	 */
	public static final String	MESSAGE_SEND_STATUS		= "SendStatus";
}
