/*
 * Hosts TalkFragment in a bare BaseActivity and drives the talk list. One test seeds a talk with
 * one message and an unread count, checks the row, then deletes the talk through the long-press
 * menu. The other taps the title bar's right button, answers the contact picker with a user, and
 * checks the talk the started chat opens. The signed-in user is the driver, so a picked passenger
 * must become the new talk's PassengerId.
 */
package com.solrorix.tupinche.talktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;

import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;
import com.solrorix.tupinche.talktime.entity.TalkEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Screens;
import testsupport.Wait;

/** The talk tab: conversations with unread counts, deleting one, starting one from the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class TalkFragmentTest {
	private Guid driver, passenger;
	private BaseActivity host;
	private TalkFragment fragment;

	@Before
	public void setUp() {
		driver = ChatAccess.signIn(1, "司机");
		passenger = ChatAccess.other(2, "乘客");
	}

	/**
	 * executePendingTransactions makes the add run at once, so fragment.getView() is ready when
	 * show() returns.
	 */
	private void show() {
		host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		fragment = new TalkFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
	}

	private ListView list() {
		return (ListView) fragment.getView().findViewById(R.id.talk_list);
	}

	@Test
	public void conversationsShowUnreadCountsAndCanBeDeleted() throws Exception {
		TalkEntity talk = ChatAccess.talk(driver, passenger);
		MessageEntity m = new MessageEntity();
		m.Id = Guid.newGuid();
		m.TalkId = talk.Id;
		m.CreatorUserId = passenger;
		m.Type = MessageType.Normal;
		m.Text = "在哪上车？";
		MessageDB.insertMessage(ChatAccess.context(), m, MessageSendStatus.Sent, false);
		// The row shows the stored unread count, 2, even though only one message exists.
		TalkDB.updateTalkUnreadCount(ChatAccess.context(), talk.Id, 2);
		show();
		View row = list().getAdapter().getView(0, null, list());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("2", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
		assertEquals("在哪上车？", ((TextView) row.findViewById(R.id.last_message)).getText().toString());

		// The long-press listener is called directly with the built row; the menu entry is then
		// chosen with MessageListActivityTest.pick.
		list().getOnItemLongClickListener().onItemLongClick(list(), row, 0, 0);
		MessageListActivityTest.pick("删除会话");
		// Deleting the talk removes its messages too, and the blank text appears once the list is
		// empty.
		assertTrue(TalkDB.getTalks(host).isEmpty());
		assertTrue(MessageDB.getMessages(host, talk.Id).isEmpty());
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.blank_talk_text).getVisibility());
	}

	@Test
	public void startAChatWithAPickedContact() {
		show();
		clickRightView();
		Intent pick = shadowOf(host).getNextStartedActivity();
		assertEquals(PickFriendsActivity.class.getName(), pick.getComponent().getClassName());
		// The picker must be opened for a single choice, and its result carries the user under the
		// user extra.
		assertTrue(pick.getBooleanExtra("isSingleSelected", false));
		DirectoryUser user = new DirectoryUser();
		user.id = passenger;
		user.name = "乘客";
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("user", user));
		// The talk is set up in the background after the pick, so the test waits for the chat to
		// be started.
		Wait.until(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent chat = shadowOf(host).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		Guid talkId = (Guid) chat.getSerializableExtra("talkId");
		assertEquals(passenger, TalkDB.getTalk(host, talkId).PassengerId);
		assertEquals(driver, TalkDB.getTalk(host, talkId).DriverId);
	}

	/** The title bar's right button, the talk tab's "new talk". */
	private void clickRightView() {
		Screens.tap(find(host.getTitleBar(), android.widget.ImageView.class));
	}

	/**
	 * Depth-first: returns the first view of the given type that has a click listener, so an
	 * ImageView without one is passed over.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.hasOnClickListeners())
			return view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
