/*
 * Drives MessageListActivity under Robolectric for one driver and passenger talk that setUp
 * creates fresh for each test. Each test opens the activity on that talk and acts through its
 * views or activity results. It then waits on the local database and checks the messages
 * ChatAccess.messages returns for the passenger. Sending finishes later, so each check on the
 * server follows a Wait.until on the send status of the top local message. The helpers read the
 * list through its pull-to-refresh wrapper with header and footer rows left out, and click menu
 * entries in the dialog shown last; pick is static so TalkFragmentTest can reuse it.
 */
package com.solrorix.tupinche.talktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.common.http.HttpEngine;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {
	/**
	 * setUp assigns these before every test; activity stays null until open() is called.
	 */
	private Guid driver, passenger;
	private TalkEntity talk;
	private MessageListActivity activity;

	@Before
	public void setUp() throws Exception {
		// The signed-in user is the driver, so the tests read what they sent back through
		// ChatAccess.messages with the passenger as reader.
		driver = ChatAccess.signIn(1, "司机");
		passenger = ChatAccess.other(2, "乘客");
		talk = ChatAccess.talk(driver, passenger);
	}

	/**
	 * setup() carries the activity through create, start and resume, so its views exist on return;
	 * tests that seed messages or unread counts do so before calling this.
	 */
	private void open() {
		activity = Robolectric.buildActivity(MessageListActivity.class, ChatAccess.open(talk)).setup().get();
	}

	/**
	 * Counts message rows only: an adapter of 3 with one header and one footer gives 3 - 1 - 1 =
	 * 1.
	 */
	private int rows() {
		ListView list = activity.getListView().getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of a message row, as the list shows it. */
	private android.view.View row(int position) {
		ListView list = activity.getListView().getRefreshableView();
		// The position is shifted past the header rows, and a null convertView makes the adapter
		// build a fresh view on every call.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/**
	 * Returns null when the talk has no message yet; callers compare the result with == against
	 * the enum constants.
	 */
	private MessageSendStatus topStatus() {
		MessageEntity top = MessageDB.getTopMessage(activity, talk.Id);
		return top == null ? null : MessageDB.getMessageSendStatus(activity, top.Id);
	}

	private void sendText(String text) {
		((EditText) activity.findViewById(collaboration.common.R.id.editText)).setText(text);
		activity.findViewById(collaboration.common.R.id.emoji_sending_btn).performClick();
	}

	/** Picks an entry of the menu dialog shown last. */
	static void pick(String item) {
		// The menu list is found by walking the decor view of the latest dialog, so a dialog must
		// have been shown; every entry whose text equals item is clicked.
		ListView menu = list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (item.equals(menu.getAdapter().getItem(i)))
				menu.performItemClick(null, i, i);
	}

	/**
	 * Depth-first in child order: returns the first ListView met, or null when the subtree holds
	 * none.
	 */
	private static ListView list(android.view.View view) {
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			ListView found = list(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void readAConversationClearsItsUnreadCount() {
		// The same text goes to the server through ChatAccess and, as a separate row, into the
		// local database with unread count 1, so the activity opens on one row and one unread
		// message.
		ChatAccess.say(talk.Id, passenger, "你好", "");
		MessageEntity m = new MessageEntity();
		m.Id = Guid.newGuid();
		m.TalkId = talk.Id;
		m.CreatorUserId = passenger;
		m.Type = com.solrorix.tupinche.talktime.entity.MessageType.Normal;
		m.Text = "你好";
		MessageDB.insertMessage(ChatAccess.context(), m, MessageSendStatus.Sent, false);
		TalkDB.updateTalkUnreadCount(ChatAccess.context(), talk.Id, 1);
		open();
		assertEquals(1, rows());
		// Opening the talk alone must bring the unread total over all talks down to 0.
		assertEquals(0, TalkDB.getAllUnreadMessageNumber(activity));
		// Pulling to refresh asks for older messages; 200 ms of looper time lets the posted work
		// run, and the test then waits for the toast text that says there are no more.
		activity.getListView().setRefreshing();
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Wait.until(() -> "没有更多消息了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendText() throws Exception {
		open();
		sendText("我到了");
		// The server is read only after the local status turns Sent, since the send runs in the
		// background.
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		assertEquals("我到了", ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("Text"));
		// One row after sending: the sent message appears once, not once as pending and again as
		// sent.
		assertEquals(1, rows());
	}

	@Test
	public void aFailedMessageIsResentOrDeleted() throws Exception {
		open();
		// The working engine is kept aside and restored once both sends have failed; without the
		// restore the later resend would fail as well.
		HttpEngine engine = TalkTimeApplication.talkTimeEngine;
		TalkTimeApplication.talkTimeEngine = new HttpEngine("http://127.0.0.1:9/api/", "", null);
		sendText("第一条");
		Wait.until(() -> topStatus() == MessageSendStatus.SendFailed);
		sendText("第二条");
		// The text check is needed because the status alone is already SendFailed from the first
		// message.
		Wait.until(() -> "第二条".equals(MessageDB.getTopMessage(activity, talk.Id).Text) && topStatus() == MessageSendStatus.SendFailed);
		TalkTimeApplication.talkTimeEngine = engine;

		// Long-pressing the bubble at position 1 opens the menu; after deleting, one local message
		// is left at position 0, and that one is resent.
		row(1).findViewById(R.id.sent_group).performLongClick();
		pick("删除");
		assertEquals(1, MessageDB.getMessages(activity, talk.Id).size());
		row(0).findViewById(R.id.sent_group).performLongClick();
		pick("重新发送");
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		JSONArray onServer = ChatAccess.messages(talk.Id, passenger);
		// Exactly one message on the server: the deleted one was never delivered, and the resend
		// adds one.
		assertEquals(1, onServer.length());
	}

	@Test
	public void sendMyLocation() throws Exception {
		open();
		// The location action is matched by its type name rather than its grid position.
		android.widget.GridView actions = (android.widget.GridView) activity.findViewById(collaboration.common.R.id.action_grid);
		for (int i = 0; i < actions.getAdapter().getCount(); i++)
			if (((collaboration.common.view.ui.InputAction) actions.getAdapter().getItem(i)).type.name().equals("LOCATION"))
				actions.performItemClick(null, i, i);
		// The result answers the activity that the action started, with the Lat, Lon and Address
		// extras whose values must show up in the attachment JSON.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("Lat", 39.9087).putExtra("Lon", 116.3975).putExtra("Address", "天安门"));
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		String json = ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson");
		assertTrue(json, json.contains("天安门") && json.contains("39.9087"));
	}

	@Test
	public void sendAlbumImages() throws Exception {
		open();
		// The shadow content resolver serves a 40 by 30 PNG for this uri, so the width 40 can be
		// checked in the attachment JSON.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		Intent picked = new Intent();
		// The pick arrives as ClipData here, unlike the next test, which passes a file uri through
		// setData.
		picked.setClipData(ClipData.newRawUri("", uri));
		// The result is handed straight to onActivityResult with request code 1003; the sent image
		// message that follows is what the test checks.
		activity.onActivityResult(1003, Activity.RESULT_OK, picked);
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		JSONObject sent = ChatAccess.messages(talk.Id, passenger).getJSONObject(0);
		// One picked image gives exactly one message on the server.
		assertEquals(1, ChatAccess.messages(talk.Id, passenger).length());
		assertTrue(sent.getString("AttachmentsJson").contains("\"Width\":40"));

		// The talk's images, then the gallery from one of them
		TalkMultimediaListActivity media = Robolectric.buildActivity(TalkMultimediaListActivity.class,
				new Intent().putExtra("talkId", talk.Id)).setup().get();
		// The list is looked up by android.R.id.list first, and through the pull-to-refresh
		// wrapper when that finds nothing.
		ListView images = (ListView) media.findViewById(R.id.talk_multimedia_list_view).findViewById(android.R.id.list);
		if (images == null)
			images = ((com.handmark.pulltorefresh.library.PullToRefreshListView) media.findViewById(R.id.talk_multimedia_list_view)).getRefreshableView();
		assertEquals(1, images.getAdapter().getCount() - images.getHeaderViewsCount() - images.getFooterViewsCount());
		// After the first click the test waits until the image file in the talk's attachment
		// directory is non-empty; only the second click is expected to start ImagePagerActivity.
		images.performItemClick(null, images.getHeaderViewsCount(), 0);
		collaboration.infrastructure.attachment.models.Attachment image =
				(collaboration.infrastructure.attachment.models.Attachment) images.getAdapter().getItem(images.getHeaderViewsCount());
		Wait.until(() -> new java.io.File(collaboration.infrastructure.ui.download.AttachmentDirectory.getTalkTimeAttachmentPath(talk.Id, image.name)).length() > 0);
		images.performItemClick(null, images.getHeaderViewsCount(), 0);
		Intent gallery = shadowOf(media).getNextStartedActivity();
		assertEquals(collaboration.infrastructure.ui.ImagePagerActivity.class.getName(), gallery.getComponent().getClassName());
	}

	@Test
	public void sendAnAlbumImageGivenAsAFileUri() throws Exception {
		open();
		java.io.File picture = new java.io.File(activity.getCacheDir(), "IMG_0001.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A plain file uri passed through setData, rather than ClipData, must also end in one sent
		// image of width 40.
		activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		assertEquals(1, ChatAccess.messages(talk.Id, passenger).length());
		assertTrue(ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson").contains("\"Width\":40"));
	}

	@Test
	public void sendAGif() throws Exception {
		open();
		// Opens the emoji panel and clicks each tab whose group in Emoji.emojiGroups is an
		// attachment group, assuming the tabs follow the order of that list.
		activity.findViewById(collaboration.common.R.id.emoji_btn).performClick();
		android.view.ViewGroup tabs = (android.view.ViewGroup) activity.findViewById(collaboration.common.R.id.emoji_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (collaboration.common.emoji.Emoji.emojiGroups.get(i).isAttachment)
				tabs.getChildAt(i).performClick();
		// One second of looper time lets the chosen tab show its grid before grid() searches for
		// it.
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		grid(activity.findViewById(R.id.input_view)).performItemClick(null, 0, 0);
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		assertTrue(ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson").contains("gif"));
	}

	/**
	 * Invisible subtrees are skipped, so only a visible GridView with the emoji_grid id is
	 * returned; when none is visible the result is null and the click that follows throws.
	 */
	private static android.widget.GridView grid(android.view.View view) {
		if (view.getVisibility() != android.view.View.VISIBLE)
			return null;
		if (view instanceof android.widget.GridView && view.getId() == collaboration.common.R.id.emoji_grid)
			return (android.widget.GridView) view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.widget.GridView found = grid(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void sendAVoiceMessage() throws Exception {
		open();
		// A small file that starts with the AMR header stands for the recording; the private
		// listener of AudioRecordingView is read by reflection and called directly, which skips
		// the microphone.
		java.io.File recording = new java.io.File(activity.getCacheDir(), "record.amr");
		java.nio.file.Files.write(recording.toPath(), "#!AMR\n0123456789".getBytes());
		java.lang.reflect.Field listener = collaboration.common.view.ui.AudioRecordingView.class.getDeclaredField("_onRecordCompletedListener");
		listener.setAccessible(true);
		((collaboration.common.view.ui.OnRecordCompletedListener) listener.get(activity.findViewById(R.id.input_view)))
				.sendRecord(recording.getPath(), 3.2f);
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		String json = ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson");
		// The check only needs the JSON text to contain Duration followed by 3, which a value of 3
		// or 3.2 both satisfy.
		assertTrue(json, json.contains("amr") && json.contains("\"Duration\":3"));
	}

	/** The microphone is the device's: what it records is written where the view asked for it. */
	@Test
	public void aVoiceHeldStillAndReleasedIsSent() throws Exception {
		open();
		java.lang.reflect.Field field = collaboration.common.view.ui.AudioRecordingView.class.getDeclaredField("_onRecordCompletedListener");
		field.setAccessible(true);
		android.view.View input = activity.findViewById(R.id.input_view);
		// The app's own listener is kept so the replacement can forward to it after writing the
		// file.
		collaboration.common.view.ui.OnRecordCompletedListener app = (collaboration.common.view.ui.OnRecordCompletedListener) field.get(input);
		// The replacement writes AMR bytes at the path the view chose, creating parent folders
		// first, and turns an IOException into an AssertionError so the test fails instead of the
		// send going ahead without a file.
		field.set(input, (collaboration.common.view.ui.OnRecordCompletedListener) (path, seconds) -> {
			try {
				java.nio.file.Files.createDirectories(java.nio.file.Paths.get(path).getParent());
				java.nio.file.Files.write(java.nio.file.Paths.get(path), "#!AMR\n0123456789".getBytes());
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			app.sendRecord(path, seconds);
		});
		android.view.View button = activity.findViewById(collaboration.common.R.id.sendAudio);
		// Press, a real 1.1 s sleep rather than looper idling, then release; the Duration check
		// passes for a duration of 1 or 1.1.
		button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1100);
		button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		Wait.until(() -> topStatus() == MessageSendStatus.Sent);
		assertTrue(ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson").contains("\"Duration\":1"));
	}

	@Test
	public void openReceivedContent() throws Exception {
		// Two incoming messages: text with a link, and a location attachment given as JSON; both
		// are received on the driver's side before opening, so they are rows 0 and 1.
		ChatAccess.say(talk.Id, passenger, "路线看 http://example.com/route", "");
		ChatAccess.say(talk.Id, passenger, "", "{\"Attachments\":[{\"Id\":\"" + Guid.newGuid() + "\",\"Mime\":\"application/collaboration.location\","
				+ "\"Name\":\"\",\"Size\":0,\"Latitude\":39.9,\"Longitude\":116.4,\"Address\":\"北京西站\"}]}");
		ChatAccess.receive(talk.Id, driver);
		open();
		android.widget.TextView text = (android.widget.TextView) row(0).findViewById(R.id.received_text);
		((android.text.Spanned) text.getText()).getSpans(0, text.length(), com.solrorix.tupinche.talktime.ui.action.MyURLSpan.class)[0].onClick(text);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://example.com/route", web.getStringExtra("Url"));
		row(1).findViewById(R.id.received_location).performClick();
		Intent place = shadowOf(activity).getNextStartedActivity();
		assertEquals("北京西站", place.getStringExtra("Address"));
		assertEquals(39.9, place.getDoubleExtra("Lat", 0), 1e-9);
	}

	@Test
	public void shareAFileIntoATalk() throws Exception {
		// The file on disk is named plan.txt but is shared under fileName, and that name is what
		// must reach the server.
		java.io.File plan = new java.io.File(ChatAccess.context().getCacheDir(), "plan.txt");
		java.nio.file.Files.write(plan.toPath(), "明早七点出发".getBytes("UTF-8"));
		PickTalkActivity picker = Robolectric.buildActivity(PickTalkActivity.class, new Intent().putExtra("sharePoint", true)
				.putExtra("filePath", plan.getPath()).putExtra("fileName", "行程.txt").putExtra("ShareTitle", "分享到会话")).setup().get();
		ListView talks = (ListView) picker.findViewById(R.id.pick_talk_list);
		// The picker loads its talks in the background, so the test waits until the single talk is
		// listed.
		Wait.until(() -> talks.getAdapter().getCount() == 1);
		talks.performItemClick(talks.getAdapter().getView(0, null, talks), 0, 0);
		// Choosing a talk starts MessageListActivity and finishes the picker; the server is read
		// only once the picker is finishing.
		assertEquals(MessageListActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		Wait.until(picker::isFinishing);
		String json = ChatAccess.messages(talk.Id, passenger).getJSONObject(0).getString("AttachmentsJson");
		assertTrue(json, json.contains("行程.txt"));
	}
}
