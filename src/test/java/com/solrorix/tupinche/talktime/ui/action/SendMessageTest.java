/*
 * Checks SendMessage against the server that ChatAccess reaches, recording each callback in got in
 * the order it arrives. queryTalk must create a driver and passenger talk once, store it locally
 * and answer from the local copy the next time. A driver the server does not know must end in the
 * failed callback with no talk kept. A message whose sender is no member of the talk must end
 * SendFailed locally and never reach the server.
 */
package com.solrorix.tupinche.talktime.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.content.Context;

import collaboration.infrastructure.messagecallback.OnSendingCompleted;

import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.ui.ChatAccess;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
	/**
	 * Callbacks append talk ids or marker strings here, and each test asserts on positions in this
	 * list.
	 */
	private final List<Object> got = new ArrayList<>();

	private final OnGettingTalk onTalk = new OnGettingTalk() {
		public void onTalkGot(Guid talkId) {
			got.add(talkId);
		}

		public void onGettingTalkFailed() {
			got.add("failed");
		}
	};

	/** A passenger on a trip's screen taps "contact the driver": the talk is created once, then found locally. */
	@Test
	public void startAChatFromATrip() {
		Context context = RuntimeEnvironment.getApplication();
		Guid passenger = ChatAccess.signIn(2, "乘客");
		Guid driver = ChatAccess.other(1, "司机");
		TalkRequestEntity request = new TalkRequestEntity();
		request.setDriverId(driver);
		request.setPassengerId(passenger);
		request.setTripId(Guid.newGuid());
		request.setCreatorName("司机");
		// The first query goes to the server, so the test waits for the callback.
		SendMessage.queryTalk(context, false, request, driver, onTalk);
		Wait.until(() -> got.size() == 1);
		Guid talkId = (Guid) got.get(0);
		TalkEntity stored = TalkDB.getTalk(context, talkId);
		assertEquals(driver, stored.DriverId);
		assertEquals(passenger, stored.PassengerId);
		// The second answer is asserted with no wait, so it must be delivered before queryTalk
		// returns, from the stored talk.
		SendMessage.queryTalk(context, false, request, driver, onTalk);
		assertEquals(talkId, got.get(1));

		// a driver the server does not know: refused, and no talk is kept
		Guid unknown = Guid.newGuid();
		request.setDriverId(unknown);
		SendMessage.queryTalk(context, false, request, unknown, onTalk);
		// The size reaches 3 only once the refusal arrives after the two earlier talk ids.
		Wait.until(() -> got.size() == 3);
		assertEquals("failed", got.get(2));
		assertTrue(Guid.isNullOrEmpty(TalkDB.QueryMessageTalkId(context, unknown)));
	}

	/** A message the server refuses (the sender is no member of the talk) ends SendFailed. */
	@Test
	public void aRefusedMessageFails() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Guid driver = ChatAccess.signIn(1, "司机");
		TalkEntity talk = ChatAccess.talk(ChatAccess.other(1, "别的司机"), ChatAccess.other(2, "乘客"));
		// The signed-in driver is neither party of this talk, so the server refuses the message.
		SendMessage.generateMessageAndSend(context, talk.Id, driver, "你好", "", (byte[]) null, new OnSendingCompleted() {
			public void onSendSuccessful(Guid talkId, Object message) {
				got.add("sent");
			}

			public void onSendFailed(Guid talkId, Object message) {
				got.add("failed");
			}

			public void onPreview(Object message) {
				got.add("preview");
			}
		});
		// Two callbacks are expected, a preview first and then the failure, which got.get(1)
		// checks.
		Wait.until(() -> got.size() == 2);
		assertEquals("failed", got.get(1));
		assertEquals(MessageSendStatus.SendFailed, MessageDB.getMessageSendStatus(context, MessageDB.getTopMessage(context, talk.Id).Id));
		assertTrue(ChatAccess.messages(talk.Id, talk.DriverId).length() == 0);
	}
}
