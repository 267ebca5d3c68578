/*
 * Creates a talk and one message on the shared StubServer, then parses the JSON it returns for the
 * talk and for a message page through TalkSerializer and MessageSerializer. The talk is requested
 * by the passenger, so the parsed participants list the passenger first as Creator and the second
 * member as Attendee.
 */
package com.solrorix.tupinche.talktime.serializations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;
import com.solrorix.tupinche.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Parses what the server stand-in sends for a talk and a page of messages. */
@RunWith(RobolectricTestRunner.class)
public class SerializerTest {
	@Test
	public void talkAndMessagesFromTheServerParse() throws Exception {
		StubServer server = StubServer.shared();
		UUID driver = server.signUp("13900000101", "pw", 1, "司机甲");
		UUID passenger = server.signUp("13900000102", "pw", 2, "乘客乙");
		// Posted as the passenger; TalkId is the only field of the reply the test uses.
		JSONObject created = (JSONObject) server.call("POST", "Talks/UserRequest/Create",
				"{\"DriverId\":\"" + driver + "\",\"PassengerId\":\"" + passenger + "\"}", passenger);
		String talkId = created.getString("TalkId");
		server.call("POST", "Talks/" + talkId + "/Messages/Create", "{\"Type\":0,\"Text\":\"在哪上车？\",\"AttachmentsJson\":\"\"}", passenger);

		TalkEntity talk = TalkSerializer.DeserializeTalk((JSONObject) server.call("GET", "Talks/" + talkId, null, driver));
		assertEquals(Guid.parse(talkId), talk.Id);
		assertEquals(TalkType.OneToOne, talk.Type);
		// The server helper returns UUIDs, so they are compared after their text is parsed into
		// Guid.
		assertEquals(Guid.parse(driver.toString()), talk.DriverId);
		assertEquals(Guid.parse(passenger.toString()), talk.PassengerId);
		assertEquals(Guid.parse(passenger.toString()), talk.Participants.get(0).UserId);
		assertEquals(TalkParticipantRole.Creator, talk.Participants.get(0).Role);
		assertEquals(TalkParticipantRole.Attendee, talk.Participants.get(1).Role);
		// Each parsed participant carries the id of the talk it was parsed from.
		assertEquals(talk.Id, talk.Participants.get(1).TalkId);
		// UserTalk is filled in too and points back at the same talk.
		assertEquals(talk.Id, talk.UserTalk.TalkId);

		// The first page of up to 20 messages, read as the driver.
		JSONObject page = (JSONObject) server.call("GET", "Users/" + driver + "/Talks/" + talkId + "/Messages?start=0&count=20", null, driver);
		ArrayList<MessageEntity> messages = MessageSerializer.DeserializeMessages(page.getJSONArray("Messages"));
		assertEquals(1, messages.size());
		assertEquals("在哪上车？", messages.get(0).Text);
		assertEquals(Guid.parse(passenger.toString()), messages.get(0).CreatorUserId);
		// Sent as UTC, read back as local time.
		assertTrue(Math.abs(messages.get(0).CreatedDate.getTime() - System.currentTimeMillis()) < 60000);
	}
}
