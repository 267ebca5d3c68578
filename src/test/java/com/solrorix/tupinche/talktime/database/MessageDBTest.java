/*
 * Checks MessageDB on a fresh per-user store. Messages are inserted, read back, counted as unread,
 * given a new id when the server assigns one, and marked failed in bulk while still sending. setUp
 * must run in order: the platform is initialised, a current user storage is set, then the talk
 * database helper is reset on it. message builds entities that differ only in id, creator and
 * text.
 */
package com.solrorix.tupinche.talktime.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.common.Guid;
import android.common.Heart;
import android.common.Storage;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDBTest {
	private Context context;
	/**
	 * JUnit makes a new instance per test, so every test writes to its own talk id.
	 */
	private final Guid talkId = Guid.newGuid();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Heart.initialize(context, "tupinche");
		// A new user id per test gives each test its own storage before the helper is reset onto
		// it.
		Storage.setCurrentUserStorage(Storage.createUserStorage(Guid.newGuid()));
		TalkTimeDatabaseHelper.resetHelper(context);
	}

	private MessageEntity message(String text) {
		MessageEntity m = new MessageEntity();
		m.Id = Guid.newGuid();
		m.TalkId = talkId;
		m.CreatorUserId = Guid.newGuid();
		m.Type = MessageType.Normal;
		m.Text = text;
		m.AttachmentsJson = "{\"Attachments\":[]}";
		// A fixed date lets the round trip compare CreatedDate by equality.
		m.CreatedDate = new Date(1700000000000L);
		return m;
	}

	@Test
	public void messagesRoundTripNewestFirstOnce() {
		MessageEntity first = message("第一条"), second = message("第二条");
		MessageDB.insertMessage(context, first, MessageSendStatus.Sent, false);
		MessageDB.insertMessage(context, second, MessageSendStatus.Sent, true);
		// Inserting an id that is already stored adds nothing and returns 0.
		assertEquals(0, MessageDB.insertMessage(context, first, MessageSendStatus.Sent, false));
		ArrayList<MessageEntity> stored = MessageDB.getMessages(context, talkId);
		// Two rows, not three: the duplicate was dropped.
		assertEquals(2, stored.size());
		MessageEntity top = stored.get(0);
		// Both messages share the same CreatedDate, so second heading the list is not decided by
		// the date alone.
		assertEquals(second.Id, top.Id);
		assertEquals(second.CreatorUserId, top.CreatorUserId);
		assertEquals("第二条", top.Text);
		assertEquals(second.AttachmentsJson, top.AttachmentsJson);
		assertEquals(second.CreatedDate, top.CreatedDate);
		assertEquals(MessageType.Normal, top.Type);
		assertEquals(second.Id, MessageDB.getTopMessage(context, talkId).Id);
		// The two inserts differ only in their last flag, and exactly one of the messages counts
		// as unread.
		assertEquals(1, MessageDB.getUnreadCount(context, talkId));
		MessageDB.setRead(context, talkId);
		assertEquals(0, MessageDB.getUnreadCount(context, talkId));
	}

	@Test
	public void sendingMessagesFailWhenTheScreenLeavesAndSentOnesTakeTheServerId() {
		MessageEntity sending = message("发送中"), sent = message("已发送");
		MessageDB.insertMessage(context, sending, MessageSendStatus.Sending, true);
		MessageDB.insertMessage(context, sent, MessageSendStatus.Sending, true);
		Guid serverId = Guid.newGuid();
		// One row changes: the message is moved from its local id to serverId, so the old id no
		// longer exists.
		assertEquals(1, MessageDB.updateMessage(context, sent.Id, serverId, MessageSendStatus.Sent, true));
		assertFalse(MessageDB.isMessageExist(context, sent.Id));
		// Only sending is still Sending, so exactly one row turns to SendFailed while the moved
		// one keeps Sent.
		assertEquals(1, MessageDB.updateMessagesStatus(context, talkId));
		assertEquals(MessageSendStatus.SendFailed, MessageDB.getMessageSendStatus(context, sending.Id));
		assertEquals(MessageSendStatus.Sent, MessageDB.getMessageSendStatus(context, serverId));
		MessageDB.deleteMessage(context, serverId);
		// Deleting by the server id removes the moved message, leaving only the failed one.
		assertEquals(1, MessageDB.getMessages(context, talkId).size());
	}
}
