/*
 * Lets the user pick a talk from the local database, either to hand a talk id back to the caller
 * or to share a file into that talk. The "sharePoint" extra read in onCreate picks the mode. In
 * forward mode a header row starts a new talk through PickFriendsActivity, and tapping a talk asks
 * for confirmation before forwadFile returns "talkId" to the caller. In share mode forwadFile
 * copies the file into the talk's attachment folder, sentMessageWithAttachment sends it, and
 * MessageListActivity is opened. The click handler must set taskName, and forwadFile must set
 * sendTalkId, before the send and the intent read them.
 */
package com.solrorix.tupinche.talktime.ui;

import android.app.AlertDialog;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.solrorix.tupinche.common.threads.BOAsyncTask;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.adapter.SelectedTalkListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PickTalkActivity extends BaseActivity implements OnSendingCompleted {
    /**
     * Request code for the MessageListActivity opened after sharing; an OK result from it ends
     * this activity through onBack.
     */
    private final int CHOOSE_FORWARD_MESSAGE_CODE = 113;
    /**
     * Request code for the header's PickFriendsActivity; its result extras are passed on to this
     * activity's caller.
     */
    private static final int CREATE_TALK = 2000;

    private SelectedTalkListAdapter adapter;

    private ArrayList<MessageEntity> messages;

    private ListView listView;

    private String shareTitle;

    private String shareFileName;

    private String taskName;

    /**
     * Set at the start of forwadFile, then read by sentMessageWithAttachment, so the send must
     * come after it.
     */
    private Guid sendTalkId;

    /**
     * True only when the "sharePoint" extra is true; it decides whether the header is shown, how a
     * click position maps to a talk, and which branch forwadFile takes.
     */
    private boolean isSharePoint;

    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setAbContentView(R.layout.pick_talk_view);

        this.isSharePoint = this.getIntent().getBooleanExtra("sharePoint", false);

        this.filePath = this.getIntent().getStringExtra("filePath");

        this.shareTitle = this.getIntent().getStringExtra("ShareTitle");

        this.shareFileName = this.getIntent().getStringExtra("fileName");

        AbTitleBar mAbTitleBar = this.getTitleBar();

        // An empty or missing "ShareTitle" extra falls back to the generic forward title.
        if(!TextUtils.isEmpty(this.shareTitle)){
            mAbTitleBar.setTitleText(this.shareTitle);
        }else{
            mAbTitleBar.setTitleText(R.string.forward);
        }

        mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);

        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);

        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_backg));

        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.listView = (ListView) findViewById(R.id.pick_talk_list);

        LayoutInflater inflater = LayoutInflater.from(this);

        // The header is always inflated and given a listener, but it is added to the list only in
        // forward mode, so its click can only happen there.
        View header = inflater.inflate(R.layout.pick_talk_header, null);

        if(!isSharePoint) {
            this.listView.addHeaderView(header);
        }

        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pickUserIntent = new Intent(PickTalkActivity.this, PickFriendsActivity.class);

                pickUserIntent.putExtra("MainColorRes", collaboration.infrastructure.R.color.ichat);

                pickUserIntent.putExtra("IconRes", collaboration.infrastructure.R.drawable.icon_menu_ichat);

                pickUserIntent.putExtra("BackgroundRes", collaboration.infrastructure.R.drawable.actionbar_ichat_bg);

                // The current user is passed as "withoutUsers" so they are not offered in the
                // picker.
                ArrayList<Guid> users = new ArrayList<Guid>();

                users.add(TalkTimeApplication.getUserId(PickTalkActivity.this));

                pickUserIntent.putExtra("withoutUsers", users);

                PickTalkActivity.this.startActivityForResult(pickUserIntent, CREATE_TALK);
            }

        });

        this.adapter = new SelectedTalkListAdapter(this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(!isSharePoint) {

                    // In forward mode the header takes position 0, so talks start at position 1;
                    // tapping position 3 selects adapter item 2, and tapping the header itself
                    // goes to the header's own listener.
                    if(position != 0)
                        if(PickTalkActivity.this.adapter.getSelectedItem(position - 1) != null) {
                            showForwardConfirmDialog(PickTalkActivity.this.adapter.getSelectedItem(position - 1));
                        }

                } else {

                    // Share mode has no header, so the position is used directly; the talk name is
                    // read from the row's text and later sent as "talkName".
                    taskName = ((TextView) view.findViewById(R.id.talk_name)).getText().toString();

                    forwadFile(PickTalkActivity.this.adapter.getSelectedItem(position));

                }
            }

        });

        // The list starts empty and fills when the background query finishes.
        new QueryDataFromDBTask().execute();
    }

    @Override
    protected void onDestroy() {
        // Clearing the adapter lets QueryDataFromDBTask.onPostExecute, which checks for null, skip
        // a destroyed activity.
        this.listView = null;
        this.adapter = null;

        setContentView(R.layout.view_null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new talk was picked: the picker's extras are merged into the original intent and
        // returned to the caller as OK.
        if (resultCode == RESULT_OK  &&  CREATE_TALK == requestCode) {

            Intent intent = this.getIntent();

            intent.putExtras(data.getExtras());

            this.setResult(RESULT_OK, intent);

            this.finish();

        } else if(requestCode == CHOOSE_FORWARD_MESSAGE_CODE && resultCode == RESULT_OK) {

            // Returning OK from the message list opened after sharing closes this screen too.
            this.onBack();

        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void showForwardConfirmDialog(final TalkEntity talkEntity) {
        // Used only in forward mode; cancel just dismisses, and the confirm button runs
        // forwadFile.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(getResources().getString(R.string.confirm_to_send_in_this_group));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_transpond), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                forwadFile(talkEntity);
            }
        });
        dialog.show();
    }

    private void forwadFile(TalkEntity talkEntity) {
        this.sendTalkId = talkEntity.Id;

        if(!isSharePoint) {
            // Forward mode does no sending here; the caller's own intent comes back with "talkId"
            // added.
            Intent intent = this.getIntent();

            Bundle b = new Bundle();

            b.putSerializable("talkId", sendTalkId);

            intent.putExtras(b);

            this.setResult(RESULT_OK, intent);

            this.finish();
        } else {
            // Share mode: the copy target is named after the shared file's name inside the chosen
            // talk's attachment folder.
            String tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(sendTalkId, shareFileName);

            try {
                File tempFile = new File(tempFilePath);
                File attachmentDir = new File(AttachmentDirectory.getTalkTimeAttachmentDir(sendTalkId));
                // A name such as "../x" resolves outside the talk folder and is rejected; the
                // IOException is caught below and only printed, so the copy is skipped and the
                // steps after the try still run.
                if (!isInsideDirectory(attachmentDir, tempFile)) {
                    throw new IOException("Attachment path outside of talk directory: " + tempFilePath);
                }
                StorageUtility.copyFile(new File(filePath), tempFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The message is built from the original filePath, with duration 0.
            sentMessageWithAttachment(filePath, AttachmentExtension.getMimeType(shareFileName), 0, true);

            // The talk's message list is opened with CHOOSE_FORWARD_MESSAGE_CODE, so its OK result
            // finishes this activity.
            Intent intent = new Intent(this, MessageListActivity.class);
            intent.putExtra("ShareToActivity", false);

            intent.putExtra("talkId", sendTalkId);
            intent.putExtra("talkName", taskName);

            intent.putExtra("Moss", true);

            startActivityForResult(intent, CHOOSE_FORWARD_MESSAGE_CODE);
        }
    }

    /**
     * Both paths are made canonical, so ".." and links are resolved first. A separator is added to
     * the prefix so that a sibling folder does not match: for dir /a/t and target /a/t2/f, the
     * prefix "/a/t/" fails. The folder itself also fails, since it has no trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * 发送带附件的消息
     */
    private void sentMessageWithAttachment(String filePath, String mimeType, float recordDuration, boolean isNewAPI) {
        // Builds a JSON list holding one attachment and sends it in the current talk with an empty
        // body.
        File file = new File(filePath);
        Guid id = Guid.newGuid();
        String body = "";
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();

        Attachment attachment = new Attachment();
        // Only non-GIF images get width and height read from the bitmap.
        if (mimeType.startsWith("image/") && !mimeType.equals("image/gif")) {
            int[] widthAndHeight = Attachment.getBitmapWidthAndHeight(filePath);
            attachment.width = widthAndHeight[0];
            attachment.height = widthAndHeight[1];
        }
        attachment.id = id;
        attachment.mimeType = mimeType;
        // The size is the length of the whole file read into a byte array.
        attachment.size = StorageUtility.getFileBytes(filePath).length;
        // The attachment is named after the shared file name, not the file path.
        attachment.name = shareFileName;
        attachment.duration = recordDuration;
        attachments.add(attachment);

        JsonWriter attachmentJson = new JsonWriter();
        Attachment.serialize(attachmentJson, attachments);

        // This activity is passed as the OnSendingCompleted callback, so both success and failure
        // end up in onBack.
        SendMessage.generateMessageAndSend(this, sendTalkId, TalkTimeApplication.getUserId(this), body, attachmentJson.close(), file, this, true);
    }

    @Override
    public void onSendSuccessful(Guid talkId, Object message) {
        this.onBack();
    }

    @Override
    public void onSendFailed(Guid talkId, Object message) {
        this.onBack();
    }

    @Override
    public void onPreview(Object message) {

    }

    /**
     * Finishes with OK and no data; used by both send callbacks and by the return from the message
     * list.
     */
    public void onBack() {
        this.setResult(RESULT_OK);
        this.finish();
    }


    /**
     * Reads the talks off the main thread; on an exception it logs and keeps the empty list, so
     * the adapter then shows nothing.
     */
    class QueryDataFromDBTask extends BOAsyncTask<Void, Void, Void> {
        ArrayList<TalkEntity> _list = new ArrayList<TalkEntity>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                _list = TalkDB.getTalks(PickTalkActivity.this);
            } catch (Exception ex) {
                Logger.error("PickTalkActivity", "Failed to get talks from DB", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The adapter is null once onDestroy has run, so late results are dropped.
            if (PickTalkActivity.this.adapter != null) {
                PickTalkActivity.this.adapter.setData(_list);
            }
            super.onPostExecute(aVoid);

        }

    }

}
