/*
 * Turns a list of chat messages into list rows of three layouts (system notice, sent by the
 * current user, received) and handles the taps on those rows. Messages come in through setData,
 * which sorts and replaces the list, or addData, which appends. getView inflates a layout per view
 * type, caches its child views in a ViewHolder, parses the first attachment into
 * message.attachment, and shows the send status, avatar, text and attachment. Missing attachment
 * files are queued on a DownloadPool, which reports progress and completion back to this adapter.
 * One shared RecordPlayer plays voice clips, and a long-press menu offers resend, delete, copy and
 * forward. The activity must be a MessageListActivity, and setListView must be called before a
 * clip is played.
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
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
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
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.LocationView;
import collaboration.infrastructure.ui.view.PlayRecordView;

import com.solrorix.tupinche.common.Constants;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;
import com.solrorix.tupinche.talktime.ui.R;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;
import com.solrorix.tupinche.talktime.ui.action.MyURLSpan;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the AttachmentStatusListener for every attachment it binds, so each download task queued
 * here reports back through onPublishProgress and completed.
 */
public class MessageAdapter extends BaseAdapter implements AttachmentStatusListener
{
    /**
     * Conversation id set by setData. It is used to build every attachment path and URL and to
     * reload messages from MessageDB, so it is null until setData has run.
     */
    private Guid _talkId;
    /**
     * Set only through setListView. playRecord calls it without a null check.
     */
    private ListView listView;

    /**
     * Cast to MessageListActivity for the proximity sensor, list view and forward calls, so any
     * other Activity type fails at the first such call.
     */
    private Activity _activity;
    private Context _context;

        /** 服务查询接口 */
    private DirectoryRepository _dir = CollaborationHeart.directoryRepository;
    /**
     * Holds the list passed to setData itself rather than a copy, so sorting it also reorders the
     * caller's list. It starts empty, so getCount is 0 before the first setData.
     */
    private ArrayList<MessageEntity> messageList;

    /**
     * One pool serves every row. Each task carries its Attachment, whose listener field points
     * back to this adapter.
     */
    private DownloadPool _downloadPool;

    /**
     * Only one clip plays at a time. Its current record's id decides which row getView animates.
     */
    private RecordPlayer _player;
    private LayoutInflater inflater;

    /**
     * Holds the most recent menu dialog so that the item-click handler can dismiss it.
     */
    private Dialog dialog;
    /**
     * Bound to the looper of the thread that builds the adapter. onPublishProgress posts
     * progress-bar updates here so they run on that thread.
     */
    private Handler _handler = new Handler();
    /**
     * Overwritten on every getView call, so it holds whichever row was bound last. completed()
     * scrolls the list to it after a download finishes.
     */
    private int _position;
    /**
     * 用户重新发送图片到服务器
     */
    private View.OnLongClickListener resend = new View.OnLongClickListener()
    {

        @Override
        public boolean onLongClick(View v)
        {
            MessageEntity message = (MessageEntity) v.getTag();
            displayResendMessageDialog(message);
            // Returning true consumes the long press, so the view's click listener does not also
            // fire when the finger lifts.
            return true;
        }
    };
    /**
     * 用户重新发送消息时候回应的函数
     */
    private View.OnClickListener responseToResendMessage = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            MessageEntity message = (MessageEntity) v.getTag();
            displayResendMessageDialog(message);
        }
    };

    /**
     * Passed to startActivityForResult when a downloaded file is opened in another app, so the
     * activity's result handler can recognise that return.
     */
    public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 0x79;

    /** 点击播放语音 */
    private View.OnClickListener clickRecord = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            MessageEntity messageEntity = (MessageEntity) v.getTag();

            Attachment attachmentEntity = null;

            // An empty string, "{}" or "[]" all count as no attachment, so none of these ever
            // reaches the JSONObject constructor.
            if (!TextUtils.isEmpty(messageEntity.AttachmentsJson) && !messageEntity.AttachmentsJson.equals("{}") && !messageEntity.AttachmentsJson.equals("[]")) {
                try {
                    // Only the first attachment in the JSON is considered.
                    attachmentEntity = Attachment.deserialize(new JSONObject(messageEntity.AttachmentsJson)).get(0);
                } catch (JSONException e) {
                    Logger.error("MessageAdapter", "Parse attachment failed", e);
                }
            }

            // Taps on a message whose attachment is anything other than a voice clip are ignored.
            if (attachmentEntity != null && attachmentEntity.type.equals(AttachmentType.RECORD)) {
                playRecord(attachmentEntity, messageEntity.Id);
            }

        }
    };

    /**
     * Set on the whole bubble. Like clickRecord it plays only RECORD attachments, and any other
     * tap on the bubble does nothing.
     */
    private View.OnClickListener clickGroup = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MessageEntity messageEntity = (MessageEntity) v.getTag();

            Attachment attachmentEntity = null;
            if (!TextUtils.isEmpty(messageEntity.AttachmentsJson) && !messageEntity.AttachmentsJson.equals("{}") && !messageEntity.AttachmentsJson.equals("[]")) {
                try {
                    attachmentEntity = Attachment.deserialize(new JSONObject(messageEntity.AttachmentsJson)).get(0);
                } catch (JSONException e) {
                    Logger.error("MessageAdapter", "Parse attachment failed", e);
                }
            }

            if (attachmentEntity != null) {
                // Calling equals on the constant keeps a null attachment type from throwing.
                if (AttachmentType.RECORD.equals(attachmentEntity.type)) {
                    playRecord(attachmentEntity, messageEntity.Id);
                }
            }

        }

    };

    /**
     * Both outcomes of a send reload the conversation from MessageDB, so the row's status icon
     * reflects what the database now stores. onPreview shows the message before any reply arrives.
     */
    private OnSendingCompleted sentCallback = new OnSendingCompleted()
    {

        @Override
        public void onSendSuccessful(Guid talkId, Object message)
        {
            MessageEntity Message = (MessageEntity) message;
            try {
                // Asks MessageDB for one more than the rows now shown, for example 21 when 20 rows
                // are on screen.
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_activity, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onSendFailed(Guid talkId, Object message)
        {
            MessageEntity Message = (MessageEntity) message;
            try {
                // Uses _context here where the success path uses _activity. Both refer to the
                // adapter's owner.
                ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
                setData(messages, _talkId);
            } catch (Exception e) {
                Logger.error("MessageAdapter", "Get message from db failed", e);
            }
        }

        @Override
        public void onPreview(Object messageEntity)
        {
            // Appends the unsent message at once. addData does not sort, so the row appears at the
            // bottom until the next setData.
            MessageEntity message = (MessageEntity) messageEntity;
            addData(message);
        }

    };

    /**
     * The activity serves the casts and the download pool, and the context serves resources, the
     * database and starting intents.
     */
    public MessageAdapter(Activity activity, Context context)
    {
        //初始化时间字符串工具类的sharedPreferences
        TimeUtility.initialize(context);
        _context = context;
        inflater = LayoutInflater.from(context);
        _activity = activity;
        messageList = new ArrayList<MessageEntity>();
        _downloadPool = new DownloadPool(_activity, 128);
        // When a clip ends, the proximity sensor is released and the list is redrawn, so getView
        // switches the row back to its stopped animation.
        _player = new RecordPlayer(new RecordPlayer.OnRecordPlayCompleted() {

            @Override
            public void playCompleted(RecordPlayer.Record record)
            {
                ((MessageListActivity) _activity).unregisterProximinySensor();
                notifyDataSetChanged();
            }
        });

    }

    public void setListView(ListView listView)
    {
        this.listView = listView;
    }

    /**
     * Sorts in place, using a MessageEntity instance as the Comparator, then redraws. Any list
     * passed in is therefore reordered and kept by reference.
     */
    public void setData(ArrayList<MessageEntity> messages, Guid talkId)
    {
        messageList = messages;
        _talkId = talkId;
        Collections.sort(messageList, new MessageEntity());
        notifyDataSetChanged();
    }

    /**
     * Appends without sorting, so the new message always lands at the end whatever its date.
     */
    public void addData(MessageEntity message)
    {
        messageList.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return messageList.size();
    }

    @Override
    public MessageEntity getItem(int position)
    {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the row position as the id, so ids shift whenever the list is reloaded or
        // reordered.
        return position;
    }

    //getViewTypeCount 和 getItemViewType 两个函数是实现多布局的关键，也是其难点。
    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2). ListView
        // hands a recycled convertView back only to a row of the same type, so each holder always
        // matches its layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example: a System message gives 0, a message whose CreatorUserId equals the logged-in
        // user's id gives 1, and any other message gives 2.
        MessageEntity message = getItem(position);
        if (message.Type == MessageType.System) {
            return 0;
        } else {
            if (message.CreatorUserId.equals(TalkTimeApplication.getUserId(_context))) {
                //由自己发出的
                return 1;
            } else {
                //由别人发出
                return 2;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Remembered for completed(), which scrolls to the last bound row.
        _position = position;
        final ViewHolder holder;
        //程序执行touch时候，convertView不为空，第一次执行的时候为空
        if (convertView == null) {
            holder = new ViewHolder();
            int type = getItemViewType(position);
            if (type == 0) {
                //系统消息，不覆盖控件。
                convertView = inflater.inflate(R.layout.message_item, null);
                holder.systemText = (TextView) convertView.findViewById(R.id.system_text);
            } else if (type == 1) {
                //自己发出的数据
                convertView = inflater.inflate(R.layout.send_message_item, null);
                holder.avatar = (CircularImage) convertView.findViewById(R.id.sent_avatar);
                holder.text = (TextView) convertView.findViewById(R.id.sent_text);
                holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.sent_image);
                holder.gif = (GifImageView) convertView.findViewById(R.id.sent_gif);
                holder.record = (PlayRecordView) convertView.findViewById(R.id.sent_record);
                holder.duration = (TextView) convertView.findViewById(R.id.sent_duration);
                holder.status = (ImageView) convertView.findViewById(R.id.send_status);
                // loading and group are plain Views because only visibility, tags and listeners
                // are used on them.
                holder.loading = convertView.findViewById(R.id.send_loading);
                holder.group = convertView.findViewById(R.id.sent_group);

                holder.location = (LocationView) convertView.findViewById(R.id.sent_location);

                holder.fileRootView = (RelativeLayout) convertView.findViewById(R.id.send_file);
                // The file sub-views use the same ids in the sent and received layouts, so both
                // branches look them up the same way.
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.attachment_type_icon);
                holder.fileNameTv = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSizeTv = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileStatusTv = (TextView) convertView.findViewById(R.id.file_status);
                holder.fileProgressTv = (TextView) convertView.findViewById(R.id.progress_text);
                holder.fileProgressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            } else if (type == 2) {
                //别人发出的数据
                convertView = inflater.inflate(R.layout.receive_message_item, null);
                holder.avatar = (CircularImage) convertView.findViewById(R.id.received_avatar);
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

            // 所有消息共享的main属性
            holder.time = (TextView) convertView.findViewById(R.id.time);
            // The holder is stored as the row's tag so that later calls with this convertView
            // reuse it instead of searching the views again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //从数据中取出数据
        MessageEntity message = getItem(position);
        //判断附件是否有缓存
        if (message.attachment == null && !TextUtils.isEmpty(message.AttachmentsJson)) {
            try {
                ArrayList<Attachment> attachments = Attachment.deserialize(new JSONObject(message.AttachmentsJson));
                if (attachments != null && !attachments.isEmpty()) {
                    message.attachment = attachments.get(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Records which message this recycled row shows now. The asynchronous avatar lookup
        // compares against it before touching the row.
        holder._currentMessage = message;
        //显示时间
        holder.time.setText(TimeUtility.generateDateTimeString(message.CreatedDate));

        // The time is hidden by default. It shows on the first row, and on any later row more than
        // 300,000 ms (five minutes) after the previous one. Example: 10:00:00 then 10:05:01 differ
        // by 301,000 ms and show the time, while exactly 10:05:00 does not.
        holder.time.setVisibility(View.GONE);
        //如果是第一条聊天 或者 与上一条聊天时间差大于五分钟，显示聊天时间
        if (position > 0) {
            if (message.CreatedDate.getTime() - getItem(position - 1).CreatedDate.getTime() > 1000 * 60 * 5) {
                holder.time.setVisibility(View.VISIBLE);
            }
        } else {
            holder.time.setVisibility(View.VISIBLE);
        }

        //判断是否是系统消息
        if (message.Type.equals(MessageType.System)) {
            // System rows only carry emoji-converted text, so no other row state is bound for
            // them.
            holder.systemText.setText(Emoji.getSpanned(message.Text));
        } else {
            // 隐藏发送失败或者正在发送的消息的对勾
            //查看信息发送状态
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

            // The bubble carries its message so the shared resend long-press handler can open the
            // menu for it.
            holder.group.setTag(message);
            holder.group.setOnLongClickListener(resend);
            //设置头像
            //先显示默认的头像
            holder.avatar.setImageResource(R.drawable.default_avatar);
            // The image id shown, once known; a token reply loads its avatar only into a row
            // that still shows that image.
            holder.avatar.setTag(null);
            // The callback below may run after this row has been recycled, so it works through
            // this captured holder and checks _currentMessage first.
            final ViewHolder holder1 = holder;
            CollaborationHeart.directoryRepository.getUser(message.CreatorUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean fromNetwork)
                {
                    // Drops a late user lookup when the row now shows a different message, so no
                    // other user's avatar appears on it.
                    if (holder1._currentMessage != message) {
                        return;
                    }
                    // Records which image this avatar expects. getImageToken loads into the view
                    // only while the tag still equals the image id it was asked for.
                    holder1.avatar.setTag(user.imageId);
                    //如果头像不为空的话，重新读取。
                    if (!user.imageId.isEmpty()) {
                        if (LoginConfiguration.getQiniuBaseUrl(_activity) == null || LoginConfiguration.getQiniuBaseUrl(_activity).length() <= 0) {
                            getImageToken(holder1.avatar, user.imageId);
                        } else {
                            //显示头像
                            String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), user.imageId);
                            BOImageLoader.getInstance().DisplayImage(portraitUrl, holder1.avatar);
                        }
                    }
                    //否则显示默认头像
                    else {
                        holder1.avatar.setImageResource(R.drawable.default_avatar);
                    }
                }

                // A failed lookup leaves the default avatar set above.
                @Override
                public void onFailure()
                {

                }
            });
            //显示文本
            holder.text.setText(Emoji.getSpanned(message.Text));

            // Rebuilds the text so that each URL range opens through MyURLSpan. The copy keeps the
            // characters, clearSpans drops every span from it, and each URL range is then
            // re-spanned at its original start and end.
            CharSequence cs = holder.text.getText();
            if (cs instanceof Spannable) {
                Spannable sb = (Spannable) cs;

                URLSpan[] spans = sb.getSpans(0, cs.length(), URLSpan.class);
                SpannableStringBuilder ss = new SpannableStringBuilder(sb);

                ss.clearSpans();
                for (URLSpan span : spans) {
                    MyURLSpan myURLSpan = new MyURLSpan(span.getURL(), _context);
                    ss.setSpan(myURLSpan, sb.getSpanStart(span), sb.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                holder.text.setText(ss);
            }

            // 初始化所有View都为隐藏状态
            setAttachmentViewHidden(holder);
            //针对文件进行处理
            //设置附件的图标
            if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                Attachment attachment = message.attachment;
                if (attachment != null) {
                    attachment.listener = this;
                    // An attachment without an id gets no attachment view and no image, location
                    // or status listeners.
                    if (!Guid.isNullOrEmpty(attachment.id)) {
                        // 根据附件类型，做出不同的处理。
                        initAttachmentView(holder, holder.image, holder.gif, holder.record, attachment, holder.duration, holder.location);
                        //为图片点击事件赋值
                        holder.image.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v)
                            {
                                if (!Guid.isNullOrEmpty(attachment.id)) {
                                    String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);
                                    File attachmentFile = new File(filePath);
                                    //判断本地是否缓存有文件，没有则开启缓存线程
                                    if (attachment.type == AttachmentType.FILE) {
                                        try {
                                            if (attachmentFile.exists()) {
                                                // The copy goes to the current user's internal temp
                                                // folder, which is created on first use.
                                                File tempFolder = new File(Storage.getCurrentUserStorage().getInteranlTempPath());
                                                if (!tempFolder.exists()) {
                                                    tempFolder.mkdirs();
                                                }
                                                // tempFileFor keeps only the last part of the
                                                // attachment name and throws if the result would
                                                // leave the temp folder. That exception lands in the
                                                // catch below.
                                                File tempFile = tempFileFor(tempFolder, attachment.name);
                                                StorageUtility.copyFile(new File(filePath), tempFile);
                                                // The viewer receives a file Uri that points at the
                                                // temp copy rather than at the cached attachment.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                Uri data = Uri.fromFile(tempFile);
                                                intent.setDataAndType(data, attachment.mimeType);
                                                _context.startActivity(intent);
                                            } else {
                                                // Once the download finishes, completed() redraws
                                                // the list. The next tap then finds the file and
                                                // opens it.
                                                _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
                                            }
                                        } catch (Exception e) {
                                            // Any failure here, including a missing viewer app or
                                            // a rejected file name, ends in the same toast.
                                            Toast.makeText(_context, R.string.no_app_for_this_file_type, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    //是图片时，
                                    else {
                                        String url = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), attachment.name);
                                        Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, url, filePath);
                                        _context.startActivity(intent);

                                    }
                                }
                            }
                        });

                        //点击位置信息后
                        holder.location.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (!Guid.isNullOrEmpty(attachment.id)) {
                                    Intent intent = new Intent(_context, LocationActivity.class);
                                    intent.putExtra("Address", attachment.address);
                                    intent.putExtra("Lat", attachment.latitude);
                                    intent.putExtra("Lon", attachment.longitude);
                                    _context.startActivity(intent);
                                }
                            }
                        });

                        // The tags give the shared long-press and status handlers the message they
                        // act on.
                        holder.gif.setTag(message);
                        holder.image.setTag(message);
                        holder.loading.setTag(message);

                        holder.gif.setOnLongClickListener(resend);
                        holder.image.setOnLongClickListener(resend);
                        holder.loading.setOnLongClickListener(resend);

                        holder.status.setTag(message);
                        holder.status.setOnClickListener(responseToResendMessage);
                    }
                }
            }
            // These listeners are set on every non-system row whatever the attachment. clickGroup
            // and clickRecord check the attachment type themselves.
            holder.group.setOnClickListener(clickGroup);
            // Overwrites the attachment id that initAttachmentView put on this view, so
            // clickRecord receives the MessageEntity it expects.
            holder.record.setTag(message);
            holder.record.setOnClickListener(clickRecord);
            holder.record.setOnLongClickListener(resend);

            // responseToFileView reads message.attachment from this tag.
            holder.fileRootView.setTag(message);
            holder.fileRootView.setOnClickListener(responseToFileView);
            // 处理"点击播放"动画信息缓存
            if (!TextUtils.isEmpty(message.AttachmentsJson)) {
                Attachment attachment = message.attachment;

                if (attachment != null) {
                    int type = getItemViewType(position);
                    if (_player.getCurrentPlayRecord() != null && attachment.id.equals(_player.getCurrentPlayRecord().getId())) {
                        holder.record.startPlay(type == 1, R.drawable.ic_send_record_animation, R.drawable.ic_receive_record_animation);
                    } else {
                        holder.record.stopPlay(type == 1, R.drawable.sent_record_animation2, R.drawable.received_record_animation2);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Keeps only the last part of name and then checks that the file's canonical parent is the
     * folder. Example: "docs/report.pdf" becomes folder/report.pdf. The name ".." stays "..", and
     * folder/.. resolves one level above folder, so its parent differs and an IOException is
     * thrown.
     */
    private static File tempFileFor(File folder, String name) throws IOException
    {
        File file = new File(folder, new File(name).getName());
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(folder.getCanonicalFile())) {
            throw new IOException("Invalid attachment name: " + name);
        }
        return file;
    }

    /**
     * The duration text is cleared because only voice rows fill it, and a recycled row may still
     * show an old value.
     */
    private void setAttachmentViewHidden(ViewHolder holder)
    {
        holder.gif.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.record.setVisibility(View.GONE);

        holder.location.setVisibility(View.GONE);

        holder.fileRootView.setVisibility(View.GONE);
        holder.duration.setText("");
    }

    /**
     * Opens or downloads a file attachment when its card is tapped. The message comes from the
     * view tag, and a message without a cached attachment is ignored.
     */
    private View.OnClickListener responseToFileView = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            MessageEntity entity = (MessageEntity) v.getTag();
            Attachment attachment = entity.attachment;
            if (attachment != null) {
                String attachmentUrl = TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id);
                String path = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name);
                File file = new File(path);
                // With a local copy, images open in the detail screen, and other files are copied
                // to the external temp folder and opened through startActivityForResult. The
                // customOpenFile extra carries the copy's path.
                if (file.exists()) {
                    if (attachment.type.equals(AttachmentType.IMAGE)) {
                        Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, attachmentUrl, path);
                        _context.startActivity(intent);
                    } else {

                        try {
                            // Files are opened only while external storage is mounted. Otherwise a
                            // toast is shown and nothing opens.
                            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                                File tempFolder = new File(Storage.getAppStorage().getExternalTempPath());
                                if (!tempFolder.exists()) {
                                    tempFolder.mkdirs();
                                }
                                File tempFile = tempFileFor(tempFolder, attachment.name);
                                StorageUtility.copyFile(new File(path), tempFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri uri = Uri.fromFile(tempFile);
                                intent.setDataAndType(uri, attachment.mimeType);
                                intent.putExtra("customOpenFile", uri.getPath());
                                _activity.startActivityForResult(intent, REQUEST_CODE_OPENFILE_FROM_OTHERAPP);
                            } else {
                                Toast.makeText(_activity, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(_activity, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (attachment.type.equals(AttachmentType.IMAGE)) {
                        Intent intent = CollaborationIntentCenter.createImageDetailIntent(_context, attachmentUrl, path);
                        _context.startActivity(intent);
                    } else {
                        _downloadPool.addTask(attachment, attachmentUrl, path);
                    }
                }

            }
        }
    };

    /**
     * Adjust to display dialog.
     *
     * @param message
     */
    private void displayResendMessageDialog(MessageEntity message)
    {
        // The menu offers Resend, Delete, Copy and Forward, in that order. Positions map to 1-based indexes
        // for setAction.
        ArrayList<String> textList = new ArrayList<String>();
        textList.add(_context.getResources().getString(R.string.resend));
        textList.add(_context.getResources().getString(R.string.delete));
        textList.add(_context.getResources().getString(R.string.copy_text));
        textList.add(_context.getResources().getString(R.string.forward));

        String[] texts = new String[textList.size()];
        texts = textList.toArray(texts);

        // Each call replaces the stored dialog, and every item click dismisses that dialog.
        dialog = DialogUtility.showNewDialog(_context, texts, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String[] listTexts = (String[]) parent.getTag();
                switch (position) {
                    case 0:// "Resend"
                        setAction(1, listTexts, message);
                        break;
                    case 1:// "Delete"
                        setAction(2, listTexts, message);
                        break;
                    case 2:// copy Text选项
                        setAction(3, listTexts, message);
                        break;
                    case 3:// forward Text选项
                        setAction(4, listTexts, message);
                        break;
                    // Positions beyond the four items trigger no action, but the dialog still
                    // closes.
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up the label at index - 1 and picks the action by comparing it with the resource
     * strings, so reordering the menu labels does not change which action runs. The length check
     * keeps an index larger than the array from being read, for example index 5 with four labels.
     */
    private void setAction(int index, String[] listTexts, MessageEntity message)
    {
        if (listTexts.length >= index) {
            String text = listTexts[index - 1];
            if (text.equals(_context.getResources().getString(R.string.delete))) {
                // Delete removes the database row, then the attachment's local file and its
                // _preview sibling, then reloads the list.
                MessageDB.deleteMessage(_context, message.Id);
                // 删除文件
                if (!TextUtils.isEmpty(message.AttachmentsJson) && !"{}".equals(message.AttachmentsJson)) {
                    ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
                    if (attachments != null && attachments.size() > 0) {
                        Attachment attachment = attachments.get(0);
                        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);
                        // This preview name matches the one initAttachmentView uses as its
                        // download target for image thumbnails.
                        String previewFilePath = filePath + "_preview";
                        try {
                            StorageUtility.deleteFile(filePath);
                            StorageUtility.deleteFile(previewFilePath);
                        } catch (IOException e) {
                            // A failed file delete is only printed. The reload below still runs.
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
                    setData(messages, _talkId);
                } catch (Exception e) {
                    Logger.error("MessageAdapter", "Get message from db failed", e);
                }
            } else if (text.equals(_context.getResources().getString(R.string.resend))) {
                resendMessage(message);
            } else if (text.equals(_context.getResources().getString(R.string.copy_text))) {
                String messageText = message.Text;
                if (!TextUtils.isEmpty(messageText)) {
                    // Below API 11 the older text clipboard is used; from API 11 the text goes in
                    // as a ClipData.
                    if (Build.VERSION.SDK_INT < 11) {
                        ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(messageText);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) _context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", messageText);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(_context, "文字已经复制到剪切板", Toast.LENGTH_LONG).show();
                }
            }
            else if(text.equals(_context.getResources().getString(R.string.forward))){
                ((MessageListActivity)_activity).startForwardMessagePickFriend(message);
            }
        }
    }

    /**
     * Updates a file card's progress bar only while that bar's tag is still this attachment. A
     * recycled row may have rebound the bar to another file. Only FILE rows assign progressBar, so
     * other types skip this entirely.
     */
    @Override
    public void onPublishProgress(final int progress, final Attachment attachment)
    {
        if (attachment.progressBar != null) {
            Attachment tag = (Attachment) attachment.progressBar.getTag();
            if (tag != null && attachment.id.equals(tag.id)) {

                // The bar is changed inside a posted Runnable, on the handler's thread.
                _handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (attachment.progressBar.getVisibility() != View.VISIBLE) {
                            attachment.progressBar.setVisibility(View.VISIBLE);
                        }
                        attachment.progressBar.setProgress(progress);
                    }
                });
            }
        }

    }

    /**
     * A failed download resets the status to NOTDOWNLOAD before anything else, so the next bind
     * shows the not-downloaded state. Only success triggers any UI work.
     */
    @Override
    public void completed(final Attachment attachment, final boolean isSucceeded)
    {
        if (!isSucceeded) {
            attachment.status = DownloadStatus.NOTDOWNLOAD;
        }

        _activity.runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // On success the matching bar is hidden and the whole list is redrawn, so
                // initAttachmentView now finds the file. The list is then set to normal transcript
                // mode and scrolled to the last bound row.
                if (isSucceeded) {
                    if (attachment.progressBar != null) {
                        Attachment tag = (Attachment) attachment.progressBar.getTag();
                        if (tag != null && attachment.id.equals(tag.id)) {
                            attachment.progressBar.setVisibility(View.GONE);
                        }
                    }
                    MessageAdapter.this.notifyDataSetChanged();
                    if (((MessageListActivity) _activity).getListView() != null) {
                        ((MessageListActivity) _activity).getListView().getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                        ((MessageListActivity) _activity).getListView().setSelection(_position);
                    }
                }
            }
        });
    }

    /**
     * Shows only the view that matches the attachment type. It either loads the local file or
     * queues a download into the attachment's cache path.
     */
    private void initAttachmentView(ViewHolder holder, ImageView attachmentTypeImage, GifImageView gifView, PlayRecordView recordView, Attachment attachment, TextView duration, LocationView locationView)
    {
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);
        File attachmentFile = new File(filePath);
        boolean exists = attachmentFile.exists();
        switch (attachment.type) {
            case IMAGE:
                attachmentTypeImage.setVisibility(View.VISIBLE);
                // A missing width or height becomes a portraitSizeL square, so the view never gets
                // a zero size.
                if (attachment.width == 0 || attachment.height == 0) {
                    attachment.width = Constants.portraitSizeL;
                    attachment.height = Constants.portraitSizeL;
                }
                //设置界面中图片的大小，调整到关定义的最大值per Constants
                if (attachment.width > Constants.portraitSizeL || attachment.height > Constants.portraitSizeL) {
                    if (attachment.width > attachment.height) {
                        // Multiplying by 1.0 makes the division floating point, and the cast
                        // truncates, so 1.0*200/800*399 = 99.75 becomes 99.
                        attachment.height = (int) (1.0 * Constants.portraitSizeL / attachment.width * attachment.height);
                        attachment.width = Constants.portraitSizeL;
                    } else {
                        attachment.width = (int) (1.0 * Constants.portraitSizeL / attachment.height * attachment.width);
                        attachment.height = Constants.portraitSizeL;
                    }
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentTypeImage.getLayoutParams();
                layoutParams.width = attachment.width;
                layoutParams.height = attachment.height;
                attachmentTypeImage.setLayoutParams(layoutParams);

                String imagePreviewPath = filePath + "_preview";
                File imagePreviewFile = new File(imagePreviewPath);
                // 原图和缩略图都不存在时，下载缩略图
                if (!exists && !imagePreviewFile.exists()) {
                    String imageUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), attachment.name);
                    _downloadPool.addTask(attachment, imageUrl, imagePreviewPath);
                } else {
                    String loadFilePath;
                    // The thumbnail is preferred. The full file is decoded only when no preview
                    // exists.
                    if (imagePreviewFile.exists()) {
                        loadFilePath = imagePreviewPath;
                    } else {
                        loadFilePath = filePath;
                    }
                    // The bitmap is decoded at the target view size. A null result leaves the
                    // view's current image as it is.
                    Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(loadFilePath, attachment.width, attachment.height);

                    if (bitmap != null) {
                        attachmentTypeImage.setImageBitmap(bitmap);
                    }
                }

                break;
            case GIF:
                //是动图的时候，显示aniview，重新读取Aniview
                gifView.setVisibility(View.VISIBLE);
                // An empty file counts as missing and is downloaded again, just like an absent
                // one.
                if (!exists || attachmentFile.length() == 0) {
                    _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
                } else {
                    gifView.setImageURI(Uri.fromFile(attachmentFile));
                }
                break;
            case RECORD:
                //是录音的话
                recordView.setVisibility(View.VISIBLE);
                recordView.setTag(attachment.id);
                // The duration is cast to int, so 12.7 seconds shows as 12 followed by a
                // double-quote mark.
                duration.setText(String.valueOf((int) attachment.duration) + "\"");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(computeRecordViewLength((int) attachment.duration), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                recordView.setLayoutParams(params);

                // Only the download is queued here. Playback starts through clickRecord or
                // clickGroup once the file exists.
                if (!exists || attachmentFile.length() == 0) {
                    _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(_talkId, attachment.id), filePath);
                }
                break;
            case LOCATION:
                locationView.setVisibility(View.VISIBLE);
                locationView.setAddress(attachment.address);
                break;
            // Links the progress bar and progress text to this attachment and tags the bar with
            // it, so progress callbacks can check which attachment the bar currently shows.
            case FILE:
                holder.fileRootView.setVisibility(View.VISIBLE);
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
     * 显示文件的状态
     *
     * @param attachment 附件
     * @param holder     被隐藏的控件
     */
    private void setFileStatus(Attachment attachment, ViewHolder holder)
    {
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name);
        File file = new File(filePath);
        boolean existFile = file.exists();
        boolean existImagePreviewFile = false;

        if (attachment.type == AttachmentType.IMAGE) {
            String imagePreviewPath = filePath + "_preview";
            File imagePreviewFile = new File(imagePreviewPath);
            existImagePreviewFile = imagePreviewFile.exists();
        }

        if (attachment.status == DownloadStatus.DOWNLOADING || (!existFile && !existImagePreviewFile)) {
            if (attachment.status == DownloadStatus.DOWNLOADING) {
                attachment.status = DownloadStatus.DOWNLOADING;
                attachment.progressBar.setVisibility(View.VISIBLE);
                holder.fileStatusTv.setText(R.string.attachment_downloading);
                holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType, false));
            } else {
                attachment.status = DownloadStatus.NOTDOWNLOAD;
                attachment.progressBar.setVisibility(View.GONE);
                holder.fileStatusTv.setText(R.string.attachment_notdownload);
                holder.fileProgressTv.setText("");
                holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType, false));
            }
        } else {
            attachment.status = DownloadStatus.DOWNLOADED;
            attachment.progressBar.setVisibility(View.GONE);
            holder.fileStatusTv.setText(R.string.attachment_downloaded);
            holder.fileProgressTv.setText("");
            holder.fileIcon.setImageBitmap(getFileIcon(attachment.mimeType, true));
        }
        holder.fileNameTv.setText(attachment.name);
        // A non-zero duration leaves the size blank. Otherwise computeFileSize formats
        // attachment.size.
        if (attachment.duration != 0) {
            holder.fileSizeTv.setText("");
        } else {
            holder.fileSizeTv.setText(computeFileSize(attachment.size));
        }
    }

    /**
     * 获得文件的图标
     *
     * @param mimeType   mime类型
     * @param isDown 是否下载
     * @return 图标
     */
    private Bitmap getFileIcon(String mimeType, boolean isDown)
    {
        // The icon resource depends on the mime type and on whether the file is already local.
        return ImageUtils.readBitMap(_context, AttachmentExtension.getTypeIconResourceId(mimeType, isDown));
    }

    /**
     * Both thresholds are strictly greater than 1024, with at most two fraction digits in the
     * locale's format. For example, 1024 gives "1024 B", 1536 gives "1.5 KB", and 3,145,728 gives
     * "3 MB".
     */
    private String computeFileSize(long size)
    {
        DecimalFormat formater = new DecimalFormat();
        formater.setMaximumFractionDigits(2);
        String s;
        if (size > 1024) {
            float kbSize = size / 1024.0F;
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

    /**
     * Plays a voice clip only when its local file exists and is not empty. Otherwise the tap does
     * nothing.
     */
    private void playRecord(Attachment attachment, Guid messageId)
    {
        Guid id = attachment.id;

        String attachmentPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);

        if (MessageDB.getMessageSendStatus(_activity, messageId).equals(MessageSendStatus.SendFailed)) {
            attachmentPath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);
        }
        File file = new File(attachmentPath);
        if (file.exists() && file.length() > 0) {
            //开始
            _player.playRecord(new RecordPlayer.Record(id, attachmentPath));
            // Normal transcript mode keeps the redraw below from jumping the list to the bottom.
            // listView must already be set.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            ((MessageListActivity) _activity).registerProximinySensor();
            // The proximity sensor is registered for the duration of playback, and the redraw
            // starts this row's animation.
            notifyDataSetChanged();
        }
    }

    /**
     * 停止播放语音消息
     */
    public void stopPlayRecord()
    {
        if (_player != null && _player.isPlaying()) {
            ((MessageListActivity) _activity).unregisterProximinySensor();
            _player.release();
            notifyDataSetChanged();
        }
    }

    private void resendMessage(MessageEntity message)
    {
        // The old entry is deleted and the list reloaded before sending, so the failed row
        // disappears and onPreview adds the new one.
        MessageDB.deleteMessage(_context, message.Id);// Delete old data;
        ArrayList<MessageEntity> messages = MessageDB.getMessages(_context, _talkId, getCount() + 1);
        setData(messages, _talkId);
        String tempFilePath = "";
        if (!TextUtils.isEmpty(message.AttachmentsJson) && !"{}".equals(message.AttachmentsJson)) {
            ArrayList<Attachment> attachments = Attachment.deserialize(JsonUtility.parseJsonObject(message.AttachmentsJson));
            if (attachments != null && attachments.size() > 0) {
                Attachment attachment = attachments.get(0);
                // Only the first attachment's local file is read and sent. Without an attachment
                // the byte argument is null.
                tempFilePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name, attachment.mimeType);
            }
        }
        SendMessage.generateMessageAndSend(_context, _talkId, message.CreatorUserId, message.Text, message.AttachmentsJson, TextUtils.isEmpty(tempFilePath) ? null : StorageUtility.getFileBytes(tempFilePath), sentCallback);
    }

    /**
     * Gives each voice bubble a fixed 50 dp plus a share of the free width, where the free width
     * is the screen width minus 100 dp, growing evenly per second up to 60 s. Example: a 1080 px
     * screen at 150 px per 50 dp leaves 780 px, so 10 s gives 780/60*10+150 = 280 px and 60 s
     * gives 930 px.
     */
    private int computeRecordViewLength(int duration)
    {
        int screenWidth = DensityUtils.getScreenWidth(_activity);

        int standardRecordWidth = DensityUtils.dp2px(50);

        int maxRecordVariableWidth = screenWidth - standardRecordWidth - DensityUtils.dp2px(50);
        return (int) ((maxRecordVariableWidth * 1.0 / 60) * duration + standardRecordWidth);
    }

    /**
     * @return the _player
     */
    public RecordPlayer getRecordPlayer()
    {
        return _player;
    }


    /**
     * One holder per inflated row, kept as the row's tag. For system rows only systemText and time
     * are filled.
     */
    class ViewHolder {
        Guid portraitId;
        /**
         * The message this row shows now, used by asynchronous callbacks to detect that the row
         * was recycled.
         */
        MessageEntity _currentMessage;

        /* 可能用到的元素 */
        TextView systemText;
        CircularImage avatar;
        TextView text;
        BitmapMemoryImageView image;
        GifImageView gif;
        PlayRecordView record;
        TextView duration;
        ImageView status;
        View loading;
        View group;

        LocationView location;

        TextView time;

        RelativeLayout fileRootView;
        ImageView fileIcon;
        TextView fileNameTv;
        TextView fileSizeTv;
        TextView fileStatusTv;
        TextView fileProgressTv;
        ProgressBar fileProgressBar;
    }

    /**
     * Fetches image credentials, stores the bucket, token and base URL in LoginConfiguration, and
     * then loads the avatar. The JSON content-type header is set on the shared engine before the
     * call. A later bind then finds a base URL and skips this request.
     */
    public void getImageToken(final ImageView userAvater, final Guid imageId)
    {
        final GetImageToken getImageToken = new GetImageToken();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        TalkTimeApplication.getTalkTimeEngine().setHeaders(headers);
        TalkTimeApplication.getTalkTimeEngine().invokeAsync(getImageToken,
                3, true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache)
                    {
                        GetImageToken.GetImageTokenResult result = ((GetImageToken) item).getOutput();
                        // Only result codes 0 and 1 are handled as success. Any other code stores
                        // nothing and loads no avatar.
                        if (result.code == 1 || result.code == 0) {
                            LoginConfiguration.setBucket(_context, result.bucket);
                            LoginConfiguration.setImageToken(_context, result.qiniuToken);
                            LoginConfiguration.setQiniuBaseUrl(_context, result.qiniuBaseUrl);

                            String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), imageId);
                            // Loads the avatar only while the view's tag still equals imageId, so
                            // a recycled row showing someone else is left alone.
                            if (imageId.equals(userAvater.getTag()))
                                BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache)
                    {
                        // A failed request closes any LoadingView and shows a network toast. The
                        // avatar stays on its default image.
                        LoadingView.dismiss();
                        Toast.makeText(_context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
