/*
 * Walks a driver's chat through history paging and forwarding. ChatAccess signs the driver in,
 * creates two talks on the shared StubServer and posts 25 messages into one of them. The
 * conversation opens MessageHistoryListActivity, which opens PickTalkActivity. Each result is
 * handed back by the test down that chain, from picker to history to conversation. The test then
 * waits for the forwarded message to appear on the server for the recipient.
 */
package com.solrorix.tupinche.talktime.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.Guid;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.Wait;

/** Paging through a talk's history from the conversation, and forwarding a message from it to another talk. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndForwardTest {

	/**
	 * Depth-first over the view tree, each parent before its children, collecting image views that
	 * have a click listener.
	 */
	private static void buttons(View view, List<View> found) {
		if (view instanceof ImageView && view.hasOnClickListeners())
			found.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			buttons(((ViewGroup) view).getChildAt(i), found);
	}

	@Test
	public void pageThroughHistoryAndForwardAMessage() throws Exception {
		Guid me = ChatAccess.signIn(1, "司机");
		Guid passenger = ChatAccess.other(2, "乘客"), other = ChatAccess.other(2, "另一位乘客");
		TalkEntity talk = ChatAccess.talk(me, passenger), target = ChatAccess.talk(me, other);
		for (int i = 1; i <= 25; i++)
			ChatAccess.say(talk.Id, passenger, "消息" + i, "");
		MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, ChatAccess.open(talk)).setup().get();
		List<View> titleButtons = new ArrayList<>();
		buttons(chat.getTitleBar(), titleButtons);
		// The second clickable image in that order is the one expected to open the history screen.
		titleButtons.get(1).performClick();
		Intent openHistory = shadowOf(chat).getNextStartedActivity();
		assertEquals(MessageHistoryListActivity.class.getName(), openHistory.getComponent().getClassName());

		MessageHistoryListActivity history = Robolectric.buildActivity(MessageHistoryListActivity.class, openHistory).setup().get();
		TextView page = (TextView) history.findViewById(R.id.message_history_text);
		// 25 messages give two pages, and the history opens on page 2 of 2.
		Wait.until(() -> "2/2".equals(page.getText().toString()));
		ListView rows = history.getListView().getRefreshableView();
		// Rows without header and footer: 20 on the page opened.
		assertEquals(20, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		history.findViewById(R.id.message_history_prev).performClick();
		// Stepping back lands on page 1, whose first row holds the first message posted.
		Wait.until(() -> "1/2".equals(page.getText().toString()));
		View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
		assertEquals("消息1", ((TextView) first.findViewById(R.id.received_text)).getText().toString());

		first.findViewById(R.id.received_group).performLongClick();
		// Chooses the forwarding entry of the long-press menu through MessageListActivityTest's
		// helper.
		MessageListActivityTest.pick("转发");
		Intent openPicker = shadowOf(history).getNextStartedActivity();
		PickTalkActivity picker = Robolectric.buildActivity(PickTalkActivity.class, openPicker).setup().get();
		ListView talks = (ListView) picker.findViewById(R.id.pick_talk_list);
		// One leading row plus the two talks, as the i - 1 offset in the loop below reflects.
		Wait.until(() -> talks.getAdapter().getCount() == 3);
		for (int i = 1; i < 3; i++)
			if (((com.solrorix.tupinche.talktime.ui.adapter.SelectedTalkListAdapter) ((android.widget.HeaderViewListAdapter) talks.getAdapter())
					.getWrappedAdapter()).getSelectedItem(i - 1).Id.equals(target.Id))
				talks.performItemClick(null, i, i);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker finishes after the confirm; its result still has to be passed on.
		Wait.until(picker::isFinishing);
		// Results are delivered by hand and in order: the picker's to the history screen first,
		// then the history's to the conversation.
		shadowOf(history).receiveResult(openPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		shadowOf(chat).receiveResult(openHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		Wait.until(() -> {
			try {
				// Read as the other passenger; a length of 1 means the forward arrived once.
				return ChatAccess.messages(target.Id, other).length() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("消息1", ChatAccess.messages(target.Id, other).getJSONObject(0).getString("Text"));
		// The history and forward steps leave the local unread total at 0.
		assertEquals(0, TalkDB.getAllUnreadMessageNumber(chat));
	}
}
