package com.solrorix.tupinche.talktime.ui;

import android.common.Guid;
import android.content.Context;
import android.content.Intent;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.database.TalkTimeDatabaseHelper;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.invokeitems.talk.GetTalk;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testsupport.SignedIn;

/** A signed-in chat user with the module's engine pointed at the server stand-in, as MainActivity leaves it. */
public final class ChatAccess {
	public static final StubServer server = StubServer.shared();
	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in a user (1 driver, 2 passenger) with an empty talk database. */
	public static Guid signIn(int role, String name) {
		Guid me = Guid.parse(SignedIn.withStorage(role, name).id.toString());
		startChat();
		return me;
	}

	/** As MainActivity does after a sign-in, past the user's stores: an empty talk database, then the chat module. */
	public static void startChat() {
		TalkTimeDatabaseHelper.resetHelper(context());
		new TalkTimeApplication().onModuleCreated(MainApplication.getInstance());
		TalkTimeApplication.talkTimeEngine = MainApplication.getInstance().getTalkEngineInstance();
	}

	/** Another user (1 driver, 2 passenger) signed up on the server. */
	public static Guid other(int role, String name) {
		return Guid.parse(SignedIn.signUp(role, name).toString());
	}

	/** The one-to-one talk of a driver and a passenger on the server, stored locally as the push service stores it. */
	public static TalkEntity talk(Guid driver, Guid passenger) throws Exception {
		JSONObject reply = (JSONObject) server.call("POST", "Talks/UserRequest/Create",
				"{\"DriverId\":\"" + driver + "\",\"PassengerId\":\"" + passenger + "\"}", null);
		return store(Guid.parse(reply.getString("TalkId")));
	}

	/** Fetches a talk from the server and stores it locally. */
	public static TalkEntity store(Guid talkId) {
		TalkEntity talk = (TalkEntity) TalkTimeApplication.getTalkTimeEngine().invoke(new GetTalk(talkId), 3).getResultObject();
		TalkDB.updateOrInsertTalk(context(), talk);
		TalkParticipantDB.delete(context(), talkId);
		TalkParticipantDB.insertOrUpdateTalkParticipants(context(), talk.Participants);
		return talk;
	}

	/** A message another user sends in a talk on the server. */
	public static void say(Guid talkId, Guid from, String text, String attachmentsJson) {
		server.call("POST", "Talks/" + talkId + "/Messages/Create", new JSONObject(java.util.Map.of("Type", 0, "Text", text,
				"AttachmentsJson", attachmentsJson, "CreatorUserId", from.toString())).toString(), null);
	}

	/** The talk's messages on the server as a member reads them, newest first. */
	public static org.json.JSONArray messages(Guid talkId, Guid member) throws Exception {
		return ((JSONObject) server.call("GET", "Users/" + member + "/Talks/" + talkId + "/Messages", null,
				java.util.UUID.fromString(member.toString()))).getJSONArray("Messages");
	}

	/** Stores a member's new messages as the push service does: unread, with the talk's count and last message. */
	public static void receive(Guid talkId, Guid member) throws Exception {
		java.util.ArrayList<com.solrorix.tupinche.talktime.entity.MessageEntity> list =
				com.solrorix.tupinche.talktime.serializations.MessageSerializer.DeserializeMessages(messages(talkId, member));
		java.util.Collections.reverse(list);
		for (com.solrorix.tupinche.talktime.entity.MessageEntity m : list)
			com.solrorix.tupinche.talktime.database.MessageDB.insertMessage(context(), m,
					com.solrorix.tupinche.talktime.entity.MessageSendStatus.Sent, false);
		TalkDB.updateTalkUnreadCount(context(), talkId, list.size());
	}

	public static Intent open(TalkEntity talk) {
		return new Intent(context(), MessageListActivity.class).putExtra("talkId", talk.Id).putExtra("talkName", "对方");
	}
}
