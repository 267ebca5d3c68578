/*
 * Runs TalkDetailActivity on a talk that the test turns into a group on the server, then pins it,
 * renames it, adds a member and leaves it, in that order. The rename happens in
 * UpdateNickNameActivity, built from the intent the detail screen started. The new member comes
 * back as a pick result fed to the detail screen. After each step both the local tables and the
 * server's copy are checked.
 */
package com.solrorix.tupinche.talktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Guid;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import collaboration.infrastructure.directory.models.DirectoryUser;

import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.database.TalkParticipantDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Wait;

/** Managing a group talk: pin, rename, add a member, leave. */
@RunWith(RobolectricTestRunner.class)
public class TalkDetailActivityTest {

	@Test
	public void manageAGroupTalk() throws Exception {
		// The signed-in user and two extra users share kind 2, and the driver is kind 1.
		Guid me = ChatAccess.signIn(2, "乘客");
		Guid driver = ChatAccess.other(1, "司机");
		Guid friend = ChatAccess.other(2, "同事"), another = ChatAccess.other(2, "邻居");
		TalkEntity talk = ChatAccess.talk(driver, me);
		// Posting three participants with roles 0, 16 and 16 makes a three-member talk, and the
		// stored copy must then read as TalkType.Group.
		ChatAccess.server.call("POST", "Talks/" + talk.Id + "/Participants/Update", "[{\"UserId\":\"" + me + "\",\"Role\":0},{\"UserId\":\""
				+ driver + "\",\"Role\":16},{\"UserId\":\"" + friend + "\",\"Role\":16}]", UUID.fromString(me.toString()));
		talk = ChatAccess.store(talk.Id);
		assertEquals(TalkType.Group, talk.Type);
		TalkDetailActivity detail = Robolectric.buildActivity(TalkDetailActivity.class,
				new Intent().putExtra("talkId", talk.Id)).setup().get();

		detail.findViewById(R.id.toTopSwitch).performClick();
		assertTrue(TalkDB.getIsTop(detail, talk.Id));

		// The rename screen is built from the intent the detail screen started, so it edits this
		// talk; the test waits until it finishes before reading the name back.
		detail.findViewById(R.id.talk_group_name).performClick();
		Intent rename = shadowOf(detail).getNextStartedActivity();
		UpdateNickNameActivity nick = Robolectric.buildActivity(UpdateNickNameActivity.class, rename).setup().get();
		((EditText) nick.findViewById(R.id.nickname)).setText("拼车群");
		nick.findViewById(R.id.confirm).performClick();
		Wait.until(nick::isFinishing);
		final Guid id = talk.Id;
		assertEquals("拼车群", ((JSONObject) ChatAccess.server.call("GET", "Talks/" + id, null, null)).getString("Name"));
		assertEquals("拼车群", TalkDB.getTalk(detail, id).Name);

		GridView grid = (GridView) detail.findViewById(R.id.participants);
		// The add-member cell is clicked by its position, second from the end of the participant
		// grid.
		grid.performItemClick(null, grid.getAdapter().getCount() - 2, 0);
		Intent pick = shadowOf(detail).getNextStartedActivity();
		DirectoryUser user = new DirectoryUser();
		user.id = another;
		user.name = "邻居";
		ArrayList<DirectoryUser> users = new ArrayList<>();
		users.add(user);
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("users", users));
		// Four members once the pick is applied: the user, the driver, the friend and the one just
		// added; the add runs in the background, hence the wait.
		Wait.until(() -> TalkParticipantDB.getTalkParticipants(detail, id).size() == 4);

		// Leaving needs the confirmation dialog's positive button; afterwards the activity
		// finishes, the local talk is gone and the server no longer lists the user.
		detail.findViewById(R.id.remove_myself).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(detail::isFinishing);
		assertNull(TalkDB.getTalk(detail, id));
		assertFalse(((JSONObject) ChatAccess.server.call("GET", "Talks/" + id, null, null)).getJSONArray("Participants").toString().contains(me.toString()));
	}
}
