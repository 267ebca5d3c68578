/*
 * Binds a talk's chat messages to list rows in three layouts: system notices, messages by the
 * signed-in user, and messages by others. Each row is wired to attachment viewing, voice playback,
 * downloads and a long-press action menu. Messages arrive through setData, which sorts them, or
 * through addData. For each row, getView reads the send status from MessageDB, renders the text
 * with clickable links, and parses AttachmentsJson to show only the first attachment. Missing
 * files go on one shared DownloadPool, and the adapter is set as each attachment's listener, so
 * progress and completion come back here to update bars and refresh the list. One RecordPlayer
 * plays voice clips, and every refresh re-reads its current record to pick each row's animation.
 */
package com.solrorix.tupinche.talktime.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.RecordPlayer;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.common.emoji.Emoji;
import collaboration.common.view.ui.LocationActivity;
import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.messagecallback.OnSendingCompleted;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LocationView;
import collaboration.infrastructure.ui.view.PlayRecordView;

import com.solrorix.tupinche.common.Constants;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;
import com.solrorix.tupinche.talktime.ui.MessageHistoryListActivity;
import com.solrorix.tupinche.talktime.ui.R;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;
import com.solrorix.tupinche.talktime.ui.action.MyURLSpan;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

@SuppressWarnings("deprecation")
public class MessageHistoryAdapter extends BaseAdapter implements AttachmentStatusListener {
    /**
     * Used for resources, system services, MessageDB calls and starting activities. _activity is
     * kept for activity-only calls such as runOnUiThread and startActivityForResult, and is cast
     * to MessageHistoryListActivity for forwarding and scrolling.
     */
    private Context _context;
    private Activity _activity;
    private LayoutInflater inflater;
    /**
     * Every position argument indexes into this list. setData replaces it with the caller's own
     * list object rather than a copy, and addData appends to it.
     */
    private ArrayList<MessageEntity> messageList;
    /**
     * Every attachment path and URL is built from this id, so setData must have run before rows
     * with attachments are bound or played.
     */
    private Guid _talkId;
    private DirectoryRepository _dir = CollaborationHeart.directoryRepository;
    /**
     * Created on the thread that builds the adapter. onPublishProgress posts view updates to it,
     * so the adapter must be built on the UI thread for those updates to run there.
     */
    private Handler _handler = new Handler();
    /**
     * One download queue shared by all rows; initAttachmentView, the image click handler and
     * responseToFileView all add tasks to it.
     */
    private DownloadPool _downloadPool;
    /**
     * Holds ids of file attachments the user started downloading from the file card; setFileStatus
     * shows "downloading" for them and completed removes them. Only responseToFileView adds ids,
     * so downloads queued automatically by initAttachmentView never appear here.
     */
    private ArrayList<Guid> downloadingIds = new ArrayList<Guid>();
    private RecordPlayer _player;
    /**
     * Holds the most recent dialog opened by the long-press listener; its item handler dismisses
     * whatever this field refers to at that moment.
     */
    private Dialog dialog;
    /**
     * Position most recently passed to getView. completed scrolls to it after a successful
     * download, so the target is whichever row the list bound last, not necessarily the downloaded
     * one.
     */
    private int _position;
    
    /**
     * Request code used when a downloaded non-image file is opened in another app through
     * startActivityForResult, so the host activity can recognise that result.
     */
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 1210;


    /**
     * TimeUtility is initialised here because every bound row formats its date with it. The
     * player's completion callback refreshes the list so the finished clip's row switches back to
     * the stopped animation.
     */
    public MessageHistoryAdapter(Activity activity,Context context) {
        TimeUtility.initialize(context);
        _context = context;
        inflater = LayoutInflater.from(context);
        _activity = activity;
        messageList = new ArrayList<MessageEntity>();

        _downloadPool = new DownloadPool(_activity,128);
        _player = new RecordPlayer(new RecordPlayer.OnRecordPlayCompleted() {
            @Override
            public void playCompleted(RecordPlayer.Record record) {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * The list is sorted in place with a MessageEntity instance as the comparator, so the caller's
     * list is reordered too. The talk id is replaced before the refresh so that rebinding rows
     * build paths for the new talk.
     */
    public void setData(ArrayList<MessageEntity> messages, Guid talkId) {
        messageList = messages;
        _talkId = talkId;
        Collections.sort(messageList, new MessageEntity());
        notifyDataSetChanged();
    }

    /**
     * Appends without sorting, so the new message always shows last whatever its date; onPreview
     * uses this to show an outgoing message before sending finishes.
     */
    public void addData(MessageEntity message) {
        messageList.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public MessageEntity getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setData reorders or replaces the
        // list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns. ListView recycles a row only into a
        // position of the same type, and getView relies on that when it reuses a holder without
        // checking its layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        MessageEntity message = getItem(position);
        // A System message gives 0 whoever created it. Any other message gives 1 (sent layout)
        // when CreatorUserId equals the signed-in user's id, and 2 (received layout) otherwise.
        // CreatorUserId must be non-null for non-system messages.
        return message.Type == MessageType.System ? 0 :
                message.CreatorUserId.equals(TalkTimeApplication.getUserId(_context)) ? 1 : 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        _position = position;
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            int type = getItemViewType(position);
            // A system row fills only systemText and time, and the other holder fields stay null.
            // The later branch therefore tests message.Type before touching them, which matches
            // type 0 here.
            if (type == 0) {
                convertView = inflater.inflate(R.layout.message_item, null);
                holder.systemText = (TextView) convertView.findViewById(R.id.system_text);
            } else if (type == 1) {
                convertView = inflater.inflate(R.layout.send_message_item, null);
                holder.avatar = (BitmapMemoryImageView)convertView.findViewById(R.id.sent_avatar);
                holder.text = (TextView) convertView.findViewById(R.id.sent_text);
                holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.sent_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.sent_gif);
                holder.record = (PlayRecordView) convertView.findViewById(R.id.sent_record);
                holder.duration = (TextView) convertView.findViewById(R.id.sent_duration);
                holder.status = (ImageView) convertView.findViewById(R.id.send_status);
                holder.loading = convertView.findViewById(R.id.send_loading);
                holder.group = convertView.findViewById(R.id.sent_group);
                holder.location = (LocationView) convertView.findViewById(R.id.sent_location);
                // Both layouts use the same ids for the file card's parts. findViewById on the
                // whole row returns the first view with each id.
                holder.fileRootView = (RelativeLayout) convertView.findViewById(R.id.send_file);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.fileNameTv = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileStatusTv = (TextView) convertView.findViewById(R.id.file_status);
                holder.fileProgressTv = (TextView) convertView.findViewById(R.id.progress_text);
                holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            } else if (type == 2) {
                convertView = inflater.inflate(R.layout.receive_message_item, null);
                holder.avatar =  (BitmapMemoryImageView)convertView.findViewById(R.id.received_avatar);
                holder.text = (TextView) convertView.findViewById(R.id.received_text);
                holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.received_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.received_gif);
                holder.record = (PlayRecordView) convertView.findViewById(R.id.received_record);
                holder.duration = (TextView) convertView.findViewById(R.id.received_duration);
                holder.status = (ImageView) convertView.findViewById(R.id.received_status);
                holder.loading = convertView.findViewById(R.id.received_loading);
                holder.group = convertView.findViewById(R.id.received_group);
                holder.location = (LocationView) convertView.findViewById(R.id.received_location);
                holder.fileRootView = (RelativeLayout) convertView.findViewById(R.id.received_file);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.fileNameTv = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileStatusTv = (TextView) convertView.findViewById(R.id.file_status);
                holder.fileProgressTv = (TextView) convertView.findViewById(R.id.progress_text);
                holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            }
            // Looked up after the branches because all three layouts carry the time view under the
            // same id.
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MessageEntity message = getItem(position);
        // Lets the asynchronous user lookup compare, by identity, whether this holder still shows
        // the message the lookup was started for.
        holder._currentMessage = message;

        holder.time.setText(TimeUtility.generateDateTimeString(message.CreatedDate));
        // Reset first because a recycled row may still have the time visible from its previous
        // message.
        holder.time.setVisibility(View.GONE);
        // Show the time stamp when more than five minutes passed since the previous message
        if (position > 0) {
            // Example: a message at 10:06 after one at 10:00 differs by 360000 ms, which is more
            // than 300000, so its time shows. A message exactly five minutes later (300000 ms)
            // stays hidden because the test is strict. Row 0 always shows its time.
            if (message.CreatedDate.getTime() - getItem(position - 1).CreatedDate.getTime() > 5 * 60 * 1000L) {
                holder.time.setVisibility(View.VISIBLE);
            }
        } else {
            holder.time.setVisibility(View.VISIBLE);
        }
        if (message.Type.equals(MessageType.System)) {
            holder.systemText.setText(Emoji.getSpanned(message.Text));
        } else {
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                }
            });
            try {
                // A failed send shows the status icon and Sending shows the spinner. Any other
                // value, including null for messages with no send record, hides both.
                MessageSendStatus status = MessageDB.getMessageSendStatus(_context, message.Id);
                if (MessageSendStatus.SendFailed.equals(status)) {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.GONE);
                } else if (MessageSendStatus.Sending.equals(status)) {
                    holder.status.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.VISIBLE);
                } else {
                    holder.status.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The message goes into the tag so that the resend and clickGroup listeners, which are
            // shared by all rows, know which message was touched.
            holder.group.setTag(message);
            holder.group.setOnLongClickListener(resend);
            // The default image is set before the lookup starts, so a recycled row does not keep
            // the previous sender's picture while the lookup runs.
            holder.avatar.setImageResource(R.drawable.default_avatar);
            _dir.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                
                @Override
                public void onSuccess(DirectoryUser user, boolean fromWebRequest) {
                    if (holder._currentMessage == message) {
                    }
                }
                
                @Override
                public void onFailure() {
                    Logger.error("MessageAdapter",
                            "Failed to get user from DirectoryRepository:"
                                    + message.CreatorUserId.toString());

                }
            });
            holder.text.setText(Emoji.getSpanned(message.Text));
            
            // Rebuilds every URLSpan as a MyURLSpan with the same URL and range. clearSpans
            // removes all spans from the copy, not only links, so only the MyURLSpan ranges remain
            // on the new text. Text that is not Spannable is left as set above.
            CharSequence cs = holder.text.getText();
            if (cs instanceof Spannable)
            {
                Spannable sb = (Spannable)cs;
                URLSpan[] spans = sb.getSpans(0,cs.length(),URLSpan.class);
                SpannableStringBuilder ss = new SpannableStringBuilder(sb);
                ss.clearSpans();
                for(URLSpan span:spans){
                    MyURLSpan myURLSpan = new MyURLSpan(span.getURL(),_context);
                    // With EXCLUSIVE_INCLUSIVE, text inserted at the end of a link would join the
                    // link, while text inserted at its start would not.
                    ss.setSpan(myURLSpan, sb.getSpanStart(span),sb.getSpanEnd(span),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                holder.text.setText(ss);
            }
            
            // Any JSON other than empty or "{}" makes all four media views visible here.
            // initAttachmentView then hides them all and shows only the one matching the
            // attachment type, provided the attachment id is non-empty.
            if (!TextUtils.isEmpty(message.AttachmentsJson)
                    && !message.AttachmentsJson.equals("{}")) {

                holder.gif.setVisibility(View.VISIBLE);
                // image
                holder.image.setVisibility(View.VISIBLE);
                
                // record
                holder.record.setVisibility(View.VISIBLE);

                holder.location.setVisibility(View.VISIBLE);
            } else {
                holder.gif.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.record.setVisibility(View.GONE);
                holder.location.setVisibility(View.GONE);
            }

            try {
                 // Cleared before parsing so that a recycled row does not show the previous clip's
                 // length when this message has no voice attachment.
                 holder.duration.setText("");
                if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(message.AttachmentsJson));
                    if (attachments != null) {                       
                        // Only the first attachment in the JSON is ever shown or acted on.
                        final Attachment attachment = attachments.get(0);
                        // With the adapter as listener, DownloadPool progress and completion for
                        // this attachment come back through onPublishProgress and completed.
                        // Storing the attachment on the message lets responseToFileView use it
                        // without parsing again.
                        attachment.listener = this;
                        message.attachment = attachment;
                        if (!Guid.isNullOrEmpty(attachment.id)) {
                            initAttachmentView(holder,
                                    holder.image,
                                    holder.gif,
                                    holder.record,
                                    attachment,
                                    holder.duration,
                                    holder.location);
                            // For FILE attachments, an existing local file is copied into the
                            // internal temp folder and opened with ACTION_VIEW by MIME type. A
                            // missing file is queued for download instead, and any exception,
                            // including no app able to open it, shows a toast. All other types
                            // open the image detail screen with both the URL and the local path.
                            holder.image.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    if (!Guid.isNullOrEmpty(attachment.id)) {
                                        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name), attachment.mimeType);
                                        File attachmentFile = new File(filePath);
                                        if (attachment.type == AttachmentType.FILE) {        
                                            try {
                                                if (attachmentFile.exists()) {
                                                    // copy attachment file to internal temp folder
                                                    File tempFolder = new File(Storage.getCurrentUserStorage().getInteranlTempPath());
                                                    if (!tempFolder.exists()) {
                                                        tempFolder.mkdirs();
                                                    }
                                                    File tempFile = new File(tempFolder, localFileName(attachment.name));
                                                    StorageUtility.copyFile(new File(filePath), tempFile);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    Uri data = Uri.fromFile(tempFile);
                                                    intent.setDataAndType(data, attachment.mimeType);
                                                    _context.startActivity(intent);
                                                } else {
                                                    _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(_context, R.string.no_app_for_this_file_type, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
                                            Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context,
                                                    url,
                                                    filePath);
                                            _context.startActivity(intent);
                                        }
                                    }
                                }
                            });
                            // Passes the location under the "Address", "Lat" and "Lon" extras; the
                            // click does nothing when the attachment id is empty.
                            holder.location.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    if (!Guid.isNullOrEmpty(attachment.id)) {
                                        Intent intent = new Intent(_context, LocationActivity.class);
                                        intent.putExtra("Address", attachment.address);
                                        intent.putExtra("Lat", attachment.latitude);
                                        intent.putExtra("Lon", attachment.longitude);
                                        _context.startActivity(intent);
                                    }
                                }
                            });
                            // Tags and long-press handlers for these views are set only when the
                            // attachment has an id, so on rows without one they keep whatever a
                            // previous binding set.
                            holder.gif.setTag(message);
                            holder.image.setTag(message);
                            holder.loading.setTag(message);
                            holder.gif.setOnLongClickListener(resend);
                            holder.image.setOnLongClickListener(resend);
                            holder.loading.setOnLongClickListener(resend);
                        }
                    }
                }
            } catch (JSONException e1) {
                Logger.error("MessageAdapter", "Parse json failed", e1);
            }
            // These are set on every non-system row, even without attachments. clickGroup and
            // clickRecord parse the JSON themselves and act only when the first attachment is a
            // RECORD.
            holder.group.setOnClickListener(clickGroup);
            holder.record.setTag(message);
            holder.record.setOnClickListener(clickRecord);   
            holder.record.setOnLongClickListener(resend);
            holder.fileRootView.setTag(message);
            holder.fileRootView.setOnClickListener(responseToFileView);
                // Chooses the voice animation on every bind. If the player's current record id
                // equals this attachment's id the row animates as playing, otherwise it shows the
                // still frame. Because playback start, completion and pauseMedia all call
                // notifyDataSetChanged, this is where rows switch between the two.
                if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
                    if (attachments != null && attachments.size() > 0) {
                        Attachment attachment = attachments.get(0);
                        int type = getItemViewType(position);
                        if (_player.getCurrentPlayRecord() != null && attachment.id.equals(_player.getCurrentPlayRecord().getId())) {
                            // The flag is true only for the sent layout (type 1). Both the sent
                            // and received drawable ids are passed either way.
                            holder.record.startPlay(type == 1 ? true : false, R.drawable.ic_send_record_animation, R.drawable.ic_receive_record_animation);
                        } else {
                            holder.record.stopPlay(type == 1 ? true : false, R.drawable.sent_record_animation2, R.drawable.received_record_animation2);
                        }
                    }
                }
        }
        return convertView;
    }

    /**
     * Runs the dialog entry at the 1-based index by comparing its label with string resources, so
     * the action follows the label text, not the position. Example: a text-only message lists
     * Forward, Copy; tapping position 1 calls setAction(2, ...), which finds the copy label.
     * Delete removes the message from the in-memory list only; MessageDB is not touched here.
     */
    private void setAction(int index,String[] listTexts,MessageEntity message) {
        // Callers pass 1 to 4, so index-1 is never negative. An index larger than the number of
        // labels does nothing.
        if (listTexts.length >= index) {
            String text = listTexts[index-1];
            if (text.equals(_context.getResources().getString(R.string.delete))) {
                messageList.remove(message);
                notifyDataSetChanged();
            } else if (text.equals(_context.getResources().getString(R.string.resend))) {
                resendMessage(message);
            } else if (text.equals(_context.getResources().getString(R.string.copy_text))) {
                String messageText = message.Text;
                if (!TextUtils.isEmpty(messageText)) {
                    // Below API 11 only the android.text clipboard exists. From 11 on, text is set
                    // as a ClipData primary clip.
                    if (Build.VERSION.SDK_INT < 11) {
                        android.text.ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(messageText);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text",messageText);
                        clipboard.setPrimaryClip(clip);
                    }
                    // The confirmation is a fixed literal string rather than a string resource.
                    Toast.makeText(_context, "文字已经复制到剪切板", Toast.LENGTH_LONG).show();
                }
            } else if (text.equals(_context.getResources().getString(R.string.forward))) {
                ((MessageHistoryListActivity)_activity).startForwardMessagePickFriend(message);
            }
        }
    }
    
    /**
     * One long-press handler shared by the group, gif, image, loading and record views; it reads
     * the message from the view's tag. A message with an attachment gets only Forward, and only
     * when its local file exists; otherwise no dialog opens. A message without an attachment gets
     * Forward and Copy. It returns true so the long press is consumed and no click follows it.
     */
    View.OnLongClickListener resend = new View.OnLongClickListener() {
        
        @Override
        public boolean onLongClick(View v) {


            boolean canShow = true;
            final MessageEntity message = (MessageEntity) v.getTag();
            final ArrayList<String> textList = new ArrayList<String>();
            if (!TextUtils.isEmpty(message.AttachmentsJson)
                    && !"{}".equals(message.AttachmentsJson)) {
                try {
                    Attachment attachmentEntity = null;
                    ArrayList<Attachment> attList = Attachment
                            .deserialize(new JSONObject(message.AttachmentsJson));
                    attachmentEntity = attList.get(0);
                    // Uses the same three-argument path as initAttachmentView, so Forward appears
                    // only once the automatically downloaded file is present.
                    String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId,
                            localFileName(attachmentEntity.name),
                            attachmentEntity.mimeType);
                    File allFileName = new File(path);
                    if (allFileName.exists()) {
                        textList.add(_context.getResources()
                                .getString(R.string.forward));
                    } else {
                        canShow = false;
                    }
                } catch (Exception e) {
                    Logger.error("MessageAdapter", "Failed to parse attachment json.");
                }
            } else {
                textList.add(_context.getResources().getString(R.string.forward));
                textList.add(_context.getResources().getString(R.string.copy_text));
            }

            String[] texts = new String[textList.size()];
            final String[] listTexts = textList.toArray(texts);
            if (canShow) {

                // The item handler reads the labels from the AdapterView's tag rather than the
                // captured array, and maps positions 0 to 3 onto setAction indexes 1 to 4.
                dialog = DialogUtility.showNewDialog(_context, listTexts, new AdapterView.OnItemClickListener() {
                    
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        String[] listTexts = (String[]) parent.getTag();
                        switch (position) {
                        case 0:
                            setAction(1, listTexts, message);
                            break;
                        case 1:
                            setAction(2, listTexts, message);
                            break;
                        case 2:
                            setAction(3, listTexts, message);
                            break;
                        case 3:
                            setAction(4, listTexts, message);
                            break;

                        default:
                            break;
                        }
                        dialog.dismiss();
                    }
                });
            }
            return true;

        }
    };

    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        
        if (null != attachment.progressBar) {
            Attachment tag = (Attachment) attachment.progressBar.getTag();
            if (null != tag && attachment.id.equals((tag.id))) {
                _handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if(attachment.progressBar.getVisibility()!=View.VISIBLE){
                            attachment.progressBar.setVisibility(View.VISIBLE);
                        }
                        attachment.progressBar.setProgress(progress);
                    }
                });
            }
        }
    }

    @Override
    public void completed(final Attachment attachment,final boolean isSucceeded) {
        _activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                downloadingIds.remove(attachment.id);
                if(isSucceeded){
                    if (null != attachment.progressBar) {
                        Attachment tag = (Attachment) attachment.progressBar
                                .getTag();
                        if (null != tag && attachment.id.equals((tag.id))) {
                            attachment.progressBar.setVisibility(View.GONE);
                        }
                    }                 
                    notifyDataSetChanged();
                    if (null != ((MessageHistoryListActivity) _activity)
                            .getListView()) {
                        ((MessageHistoryListActivity) _activity).getListView()
                                .getRefreshableView()
                                .setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        ((MessageHistoryListActivity) _activity).getListView()
                                .setSelection(_position);
                    }
                }
            }
        });
    }

    /**
     * Hides all five attachment areas and clears the duration, then shows exactly one of them by
     * type. GIF and RECORD files are queued when missing or empty. IMAGE queues only a preview
     * sized to the scaled bounds. LOCATION needs no file, and FILE shows its card without starting
     * a download.
     */
    private void initAttachmentView(final ViewHolder holder, ImageView attachmentTypeImage, GifImageView gifView, PlayRecordView recordView, final Attachment attachment, TextView duration, LocationView locationView) {
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name),attachment.mimeType);
        File attachmentFile = new File(filePath);
        boolean exists = attachmentFile.exists();
        recordView.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);
        attachmentTypeImage.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        holder.fileRootView.setVisibility(View.GONE);
        duration.setText("");
        switch (attachment.type) {
        case GIF:
            gifView.setVisibility(View.VISIBLE);
            if (exists && attachmentFile.length() != 0) {

                gifView.setImageURI(Uri.fromFile(attachmentFile));
            } else {
                _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
            }
            break;
        case IMAGE:
            attachmentTypeImage.setVisibility(View.VISIBLE);
            attachmentTypeImage
                    .setImageResource(R.drawable.img_attachment_defaultimage);
            // A missing size is treated as a square at the portraitSizeL bound.
            if (attachment.width == 0 || attachment.height == 0) {
                attachment.width = Constants.portraitSizeL;
                attachment.height = Constants.portraitSizeL;
            }
            // Scales down to fit inside a square of side L (portraitSizeL), keeping the aspect
            // ratio. Example: 1600x1200 is wider than tall, so height becomes L*1200/1600 = 0.75L
            // (truncated to int) and width becomes L. A 1200x1600 image gives 0.75L by L. Images
            // already inside the bound keep their size.
            if (attachment.width > Constants.portraitSizeL
                    || attachment.height > Constants.portraitSizeL) {
                if (attachment.width > attachment.height) {
                    attachment.height = (int) (Constants.portraitSizeL * 1.0
                            / attachment.width * attachment.height);
                    attachment.width = Constants.portraitSizeL;
                } else {
                    attachment.width = (int) (Constants.portraitSizeL * 1.0
                            / attachment.height * attachment.width);
                    attachment.height = Constants.portraitSizeL;
                }
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentTypeImage
                    .getLayoutParams();
            layoutParams.width = attachment.width;
            layoutParams.height = attachment.height;
            attachmentTypeImage.setLayoutParams(layoutParams);
            // The preview is stored next to the full file with a "_preview" suffix. It is
            // requested at the scaled size only when neither the preview nor the full file exists.
            final String imagePreviewPath = filePath + "_preview";
            final File imagePreviewFile = new File(imagePreviewPath);
            if (!exists && !imagePreviewFile.exists()) {
                String imageUrl = TalkTimeApplication.getPreviewImageUrl(_talkId, attachment.id, attachment.width, attachment.height);
                _downloadPool.addTask(attachment, imageUrl, imagePreviewPath);
            } else {
                // The preview wins when both files exist. A null bitmap leaves the default
                // placeholder set above.
                String loadFilePath = imagePreviewFile.exists() ? imagePreviewPath : filePath;
                Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(loadFilePath, attachment.width, attachment.height);
                if (bitmap != null) {
                    attachmentTypeImage.setImageBitmap(bitmap);
                }
            } 
            break;
            
        case RECORD:
            recordView.setVisibility(View.VISIBLE);
            // getView later calls holder.record.setTag(message), which replaces this id, and
            // clickRecord reads that message.
            recordView.setTag(attachment.id);
            // The duration is truncated to whole seconds and shown with a trailing double quote,
            // as in 12".
            duration.setText(String.valueOf((int) attachment.duration) + "\"");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    computeRecordViewLength((int) attachment.duration),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            recordView.setLayoutParams(params);
            if (!exists || attachmentFile.length() == 0) {
                _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
            }          
            break;
            
        case LOCATION:
            locationView.setVisibility(View.VISIBLE);
            locationView.setAddress(attachment.address);
            break;
            
        case FILE:
            holder.fileRootView.setVisibility(View.VISIBLE);
            // Tagging the bar with this attachment lets the progress and completion callbacks
            // check that the row still shows it. The attachment keeps the bar and text so
            // DownloadPool callbacks can reach the views.
            holder.fileProgressBar.setTag(attachment);
            attachment.progressBar = holder.fileProgressBar;
            attachment.progressText = holder.fileProgressTv;
            setFileStatus(attachment, holder);
            break;
        default:
            break;
        }
    }
    
    /**
     * Builds the path with the two-argument form, the same one responseToFileView downloads to, so
     * the status follows the file card's own download target. Attachments in downloadingIds show
     * "downloading" with the bar visible. Otherwise, a missing file (with no preview, for images)
     * shows "not downloaded", and an existing one shows "downloaded" with the downloaded icon.
     */
    private void setFileStatus(final Attachment attachment, ViewHolder holder){
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name));
        File file = new File(filePath);
        boolean existFile = file.exists();
        boolean existImagePreviewFile = false;
        if (attachment.type == AttachmentType.IMAGE) {
            final String imagePreviewPath = filePath + "_preview";
            File imagePreviewFile = new File(imagePreviewPath);
            existImagePreviewFile = imagePreviewFile.exists();
        }
        if (downloadingIds.contains(attachment.id) || (!existFile && !existImagePreviewFile)) {
            if (downloadingIds.contains(attachment.id)) {
                attachment.status = DownloadStatus.DOWNLOADING;
                attachment.progressBar.setVisibility(View.VISIBLE);
                holder.fileStatusTv.setText(R.string.attachment_downloading);
                holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType,false));
            } else {
                attachment.status = DownloadStatus.NOTDOWNLOAD;
                attachment.progressBar.setVisibility(View.GONE);
                holder.fileStatusTv.setText(R.string.attachment_notdownload);
                holder.fileProgressTv.setText("");
                holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType,false));
            }
        } else {
            attachment.status = DownloadStatus.DOWNLOADED;
            attachment.progressBar.setVisibility(View.GONE);
            holder.fileStatusTv.setText(R.string.attachment_downloaded);
            holder.fileProgressTv.setText("");
            holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType,true));
        }
        
        holder.fileNameTv.setText(attachment.name);
        // A non-zero duration blanks the size text; otherwise the size is formatted by
        // computeFileSize.
        if (attachment.duration != 0) {
            holder.fileSizeTv.setText("");
        } else {
            holder.fileSizeTv.setText(computeFileSize(attachment.size));
        }
        
    }

    /**
     * Binary units with at most two decimals. Example: 1536 gives "1.5 KB" and 3145728 gives "3
     * MB". Exactly 1024 gives "1024 B" because the comparisons are strict (>). The digit and
     * grouping symbols follow the default locale.
     */
    private String computeFileSize(long size) {
        DecimalFormat formater = new DecimalFormat();
        formater.setMaximumFractionDigits(2);
        String s = "";
        if (size > 1024) {
            float kbSize = (float) size / 1024;
            if (kbSize > 1024) {
                float mbSize = kbSize / 1024;
                s = formater.format(mbSize) + " MB";
            } else {
                s = formater.format(kbSize) + " KB";
            }
        } else {
            s = String.valueOf(size) + " B";
        }
        return s;
    }
    
    private Bitmap getFileIcon(String mimeType,boolean isDown) {
        // isDown selects the downloaded or not-downloaded icon variant for the MIME type.
        return ImageUtils.readBitMap(_context, AttachmentExtension.getTypeIconResourceId(mimeType,isDown));
    }

    /**
     * Keeps only the last path segment, so the result contains no '/' and names a single entry
     * inside the talk directory. Example: "docs/report.pdf" gives "report.pdf", and "../" gives
     * ".." and is then replaced with "_". Null passes through unchanged.
     */
    private static String localFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (fileName.equals(".") || fileName.equals("..")) {
            return "_";
        }
        return fileName;
    }
    

    /**
     * Plays only when the local clip exists and is non-empty. Otherwise nothing happens, including
     * no download. The refresh after starting lets the rows pick up the playing animation for this
     * id.
     */
    private void playRecord(Attachment attachment, Guid messageId) {
        Guid id = attachment.id;
        String attachmentPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name),attachment.mimeType);
        if(MessageDB.getMessageSendStatus(_activity, messageId)==null||MessageDB.getMessageSendStatus(_activity, messageId).equals(MessageSendStatus.SendFailed)){
            attachmentPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name), attachment.mimeType);
        }
        File file = new File(attachmentPath);
        if (file.exists() && file.length() > 0) {
            _player.playRecord(new RecordPlayer.Record(id, attachmentPath));
            notifyDataSetChanged();
        }
    }

    public void pauseMedia() {
        // Acts only while a clip is playing. After release, the refresh lets the playing row
        // return to its stopped animation.
        if (_player != null && _player.isPlaying()) {
            _player.release();
            notifyDataSetChanged();
        }
    }
    
    private View.OnClickListener clickRecord = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            MessageEntity messageEntity = (MessageEntity)v.getTag();
            Attachment attachmentEntity = null;
            // Empty, "{}" and "[]" are skipped before parsing. A parse error is logged and nothing
            // plays.
            if (!TextUtils.isEmpty(messageEntity.AttachmentsJson)&&!messageEntity.AttachmentsJson.equals("{}")&&!messageEntity.AttachmentsJson.equals("[]")) {
                try {
                    ArrayList<Attachment> attList = Attachment.deserialize(new JSONObject(messageEntity.AttachmentsJson));
                    attachmentEntity = attList.get(0);
                } catch (JSONException e) {
                    Logger.error("MessageAdapter", "Parse attachment failed",e);
                }
            }
            if (attachmentEntity!=null&&attachmentEntity.type.equals(AttachmentType.RECORD)) {            

                playRecord(attachmentEntity, messageEntity.Id);
            }
        }
    };
    
    /**
     * Same behaviour as clickRecord but attached to the whole bubble, so tapping anywhere on it
     * plays a voice clip.
     */
    private View.OnClickListener clickGroup = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final MessageEntity messageEntity = (MessageEntity)v.getTag();
            Attachment attachmentEntity = null;
            if (!TextUtils.isEmpty(messageEntity.AttachmentsJson)&&!messageEntity.AttachmentsJson.equals("{}")&&!messageEntity.AttachmentsJson.equals("[]")) {
                try {     
                    ArrayList<Attachment> attList = Attachment.deserialize(new JSONObject(messageEntity.AttachmentsJson));
                    attachmentEntity = attList.get(0);
                } catch (JSONException e) {
                    Logger.error("MessageAdapter", "Parse attachment failed",e);
                }
            }
            if (attachmentEntity!=null&&AttachmentType.RECORD.equals(attachmentEntity.type)) {      
                playRecord(attachmentEntity, messageEntity.Id);
            }
        }
    };
    
    /**
     * Grows linearly from 50dp at 0 seconds to (screen width minus 50dp) at 60 seconds, and beyond
     * that for longer clips. Example: if dp2px(50) returns 150 on a 1080-pixel screen, a 30-second
     * clip gives (1080-150-150)/60*30 + 150 = 390 + 150 = 540 pixels.
     */
    private int computeRecordViewLength(int duration) {
        int screenWidth = DensityUtils.getScreenWidth(_activity);
        int standardRecordWidth = DensityUtils.dp2px(50);
        return (int)((screenWidth - standardRecordWidth - DensityUtils.dp2px(50)) * 1.0 / 60 * duration
                + standardRecordWidth);
    }
    
    
    /**
     * Deletes the stored copy first, so the reloaded list (getCount()+1 passed as the count
     * argument) no longer shows the old message before it is sent again. When an attachment
     * exists, the local file's bytes are read from the three-argument path and sent along;
     * otherwise null is passed.
     */
    private void resendMessage(MessageEntity message) {
        MessageDB.deleteMessage(_context, message.Id);
        ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
        setData(messages, _talkId);
        String tempFilePath = "";
        if (!TextUtils.isEmpty(message.AttachmentsJson)
            && !"{}".equals(message.AttachmentsJson)) {
           
            ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
            if (attachments != null && attachments.size() > 0) {
               
                Attachment attachment = attachments.get(0);
                tempFilePath = AttachmentDirectory
                        .getTalkTimeAttachmentPath(_talkId,
                                localFileName(attachment.name),
                                attachment.mimeType);                          
            }
        }
        SendMessage.generateMessageAndSend(
                _context,
                _talkId,
                message.CreatorUserId,
                message.Text,
                message.AttachmentsJson,
                TextUtils.isEmpty(tempFilePath) ? null : StorageUtility
                        .getFileBytes(tempFilePath), sentCallback);
        
    }
    
    /**
     * onPreview appends the outgoing message at once. Success and failure both reload from
     * MessageDB and replace the list, so each row's status icon matches the stored send status. A
     * reload error is logged, and the list is left as it was.
     */
    private OnSendingCompleted sentCallback = new OnSendingCompleted() {
        
        @Override
        public void onSendSuccessful(Guid talkId, Object messageObj) {
            MessageEntity message = (MessageEntity) messageObj;
            try {
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_activity, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onSendFailed(Guid talkId, Object messageObj) {
            MessageEntity message = (MessageEntity) messageObj;
            try {
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onPreview(Object messageObj) {
            MessageEntity message = (MessageEntity) messageObj;
            addData(message);
        }
    };
    
    /**
     * One holder per inflated row, stored in the row's tag. System rows fill only systemText and
     * time; the sent and received layouts fill all the rest.
     */
    class ViewHolder {
        Guid portraitId;
        MessageEntity _currentMessage;
        TextView systemText;
        BitmapMemoryImageView avatar;
        TextView text;
        BitmapMemoryImageView image;
        GifImageView gif;
        TextView duration;
        ImageView status;
        View loading;
        TextView time;
        View group;
        LocationView location;
        PlayRecordView record;
        
        ImageView fileIcon;
        TextView fileNameTv;
        TextView fileSizeTv;
        TextView fileStatusTv;
        RelativeLayout fileRootView;
        ProgressBar fileProgressBar;
        TextView fileProgressTv;
    }
    /**
     * Uses the attachment cached on the message by getView, parsing the JSON only if none is
     * cached. With the file present, images open the detail viewer and other types are opened in
     * another app. With the file missing, images still open the viewer with the URL, while other
     * types are marked in downloadingIds and queued.
     */
    private View.OnClickListener responseToFileView = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MessageEntity message = (MessageEntity) v.getTag();
            Attachment attachment = message.attachment;
            if (null == attachment) {
                if (TextUtils.isEmpty(message.AttachmentsJson)) {
                    return;
                }
                try {
                    ArrayList<Attachment> attList = Attachment.deserialize(new JSONObject(message.AttachmentsJson));
                    attachment = attList.get(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String url = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
            // get file path
            String fileName = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, localFileName(attachment.name));
            File parent = new File(fileName);
            if (parent.exists()) {
                if (attachment.type.equals(AttachmentType.IMAGE)) {
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, url, fileName);
                    _context.startActivity(intent);
                } else {
                    try {
                        // The file is opened only when external storage is mounted; it is then
                        // copied into the external temp folder and that copy's path is passed as
                        // the "customOpenFile" extra.
                        if (Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED)) {
                            String extractFileName = localFileName(attachment.name);
                            // copy attachment file to external temp folder
                            File tempFolder = new File(Storage.getAppStorage()
                                    .getExternalTempPath());
                            if (!tempFolder.exists()) {
                                tempFolder.mkdirs();
                            }
                            File tempFile = new File(tempFolder, extractFileName);
                            StorageUtility.copyFile(new File(fileName), tempFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data = Uri.fromFile(tempFile);
                            intent.setDataAndType(data, attachment.mimeType);
                            intent.putExtra("customOpenFile", data.getPath());
                            _activity.startActivityForResult(intent, REQUEST_CODE_OPENFILE_FROM_OTHERAPP);

                        } else {
                            Toast.makeText(_activity, R.string.no_external_storage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(_activity, R.string.no_app_for_this_file,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (attachment.type.equals(AttachmentType.IMAGE)) {
                    Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, url, fileName);
                    _context.startActivity(intent);
                } else {
                    // Added before queuing so the next bind shows "downloading". This handler does
                    // not refresh the list itself.
                    downloadingIds.add(attachment.id);
                    _downloadPool.addTask(attachment, url, fileName);
                }
            }
        }

    };
    
    /**
     * Gives the host access to the one shared player, the same instance whose current record
     * getView compares against.
     */
    public RecordPlayer getRecordPlayer(){
        return _player;
    }

}
