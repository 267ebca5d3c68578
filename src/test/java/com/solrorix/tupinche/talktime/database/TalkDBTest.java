/*
 * Checks TalkDB and TalkParticipantDB on an empty per-user store. Talks are upserted, ordered,
 * pinned, counted as unread, looked up by either member and deleted, and participants are replaced
 * per talk. setUp keeps the order the storage needs: platform first, then a current user storage,
 * then a reset of the talk database helper. talk builds a one-to-one talk whose CreatedDate drives
 * the order checks.
 */
package com.solrorix.tupinche.talktime.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.common.Heart;
import android.common.Storage;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;
import com.solrorix.tupinche.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkDBTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Heart.initialize(context, "tupinche");
		Storage.setCurrentUserStorage(Storage.createUserStorage(Guid.newGuid()));
		TalkTimeDatabaseHelper.resetHelper(context);
	}

	/**
	 * created is milliseconds since the epoch; with nothing else set, the later value sorts first
	 * in getTalks.
	 */
	static TalkEntity talk(Guid driver, Guid passenger, long created) {
		TalkEntity talk = new TalkEntity();
		talk.Id = Guid.newGuid();
		talk.Name = "会话";
		talk.Type = TalkType.OneToOne;
		talk.DriverId = driver;
		talk.PassengerId = passenger;
		talk.CreatedDate = new Date(created);
		return talk;
	}

	/**
	 * Turns a talk list into its ids so an order can be compared as a list.
	 */
	private Guid[] ids(ArrayList<TalkEntity> talks) {
		Guid[] ids = new Guid[talks.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = talks.get(i).Id;
		return ids;
	}

	@Test
	public void unreadCountsGrowByNewMessagesAndClear() {
		TalkEntity a = talk(Guid.newGuid(), Guid.newGuid(), 1000000);
		TalkEntity b = talk(Guid.newGuid(), Guid.newGuid(), 2000000);
		TalkDB.updateOrInsertTalk(context, a);
		TalkDB.updateOrInsertTalk(context, b);
		assertEquals(0, TalkDB.getAllUnreadMessageNumber(context));
		// updateTalkUnreadCount adds to the stored count and returns the new total: 0 + 2 = 2,
		// then 2 + 3 = 5.
		assertEquals(2, TalkDB.updateTalkUnreadCount(context, a.Id, 2));
		assertEquals(5, TalkDB.updateTalkUnreadCount(context, a.Id, 3));
		// An unknown talk id changes nothing and returns 0.
		assertEquals(0, TalkDB.updateTalkUnreadCount(context, Guid.newGuid(), 4));
		TalkDB.updateTalkUnreadCount(context, b.Id, 1);
		// Total across talks: 5 for a plus 1 for b.
		assertEquals(6, TalkDB.getAllUnreadMessageNumber(context));
		assertEquals(2, TalkDB.getUnreadCounts(context).size());
		TalkDB.clearTalkUnreadCount(context, a.Id);
		// After a is cleared to 0 only b's count of 1 remains, so zero counts are left out of this
		// list.
		assertEquals(Arrays.asList(1), TalkDB.getUnreadCounts(context));
		assertEquals(0, TalkDB.getTalk(context, a.Id).unreadCount);
	}

	@Test
	public void talksComePinnedFirstThenNewestAndKeepStateOnUpdate() {
		TalkEntity older = talk(Guid.newGuid(), Guid.newGuid(), 1000000);
		TalkEntity newer = talk(Guid.newGuid(), Guid.newGuid(), 2000000);
		TalkDB.updateOrInsertTalk(context, older);
		TalkDB.updateOrInsertTalk(context, newer);
		// Same kind of talks and no messages: the later CreatedDate comes first.
		assertEquals(Arrays.asList(newer.Id, older.Id), Arrays.asList(ids(TalkDB.getTalks(context))));
		TalkDB.updateTalkLastMessage(context, older.Id, "你好", "2030-01-01 08:00:00", MessageSendStatus.Sent);
		// A last message dated 2030 moves the older talk ahead of the newer one.
		assertEquals(older.Id, TalkDB.getTalks(context).get(0).Id);
		TalkDB.top(context, newer.Id);
		TalkDB.updateTalkUnreadCount(context, newer.Id, 3);
		newer.Name = "新名字";
		// Upserting from an entity that carries no pin or unread state keeps both as stored, as
		// the asserts below show.
		TalkDB.updateOrInsertTalk(context, newer);
		// Being pinned puts newer first even though older has the 2030 last message.
		TalkEntity stored = TalkDB.getTalks(context).get(0);
		assertEquals(newer.Id, stored.Id);
		assertEquals("新名字", stored.Name);
		assertTrue(stored.isTop);
		assertEquals(3, stored.unreadCount);
		TalkDB.cancelTop(context, newer.Id);
		assertFalse(TalkDB.getIsTop(context, newer.Id));
		// An unknown id reads as not pinned rather than failing.
		assertFalse(TalkDB.getIsTop(context, Guid.newGuid()));
	}

	@Test
	public void participantsAreReplacedAndTalksFoundByTheOtherUser() {
		Guid driver = Guid.newGuid(), passenger = Guid.newGuid();
		TalkEntity t = talk(driver, passenger, 1000000);
		TalkDB.updateOrInsertTalk(context, t);
		// A null list is accepted and leaves the talk without participants.
		TalkParticipantDB.insertOrUpdateTalkParticipants(context, null);
		assertTrue(TalkDB.getTalk(context, t.Id).Participants.isEmpty());
		TalkParticipantDB.insertOrUpdateTalkParticipants(context, new ArrayList<>(Arrays.asList(
				participant(t.Id, driver, TalkParticipantRole.Creator), participant(t.Id, passenger, TalkParticipantRole.Attendee))));
		ArrayList<TalkParticipantEntity> stored = TalkDB.getTalk(context, t.Id).Participants;
		assertEquals(2, stored.size());
		// Participants come back in the order inserted, so the attendee is second.
		assertEquals(TalkParticipantRole.Attendee, stored.get(1).Role);
		TalkParticipantDB.delete(context, t.Id);
		assertTrue(TalkParticipantDB.getTalkParticipants(context, t.Id).isEmpty());

		// The talk is found through either member's id, and an unrelated id gets null.
		assertEquals(t.Id, TalkDB.QueryMessageTalkId(context, driver));
		assertEquals(t.Id, TalkDB.QueryMessageTalkId(context, passenger));
		assertNull(TalkDB.QueryMessageTalkId(context, Guid.newGuid()));
		TalkDB.delete(context, t.Id);
		// Deleting the talk makes getTalk return null rather than an empty entity.
		assertNull(TalkDB.getTalk(context, t.Id));
	}

	private static TalkParticipantEntity participant(Guid talk, Guid user, TalkParticipantRole role) {
		TalkParticipantEntity p = new TalkParticipantEntity();
		p.TalkId = talk;
		p.UserId = user;
		p.Role = role;
		return p;
	}
}
