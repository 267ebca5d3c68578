/*
 * Shows a talk's attachments as list rows with a type icon or thumbnail, the file name, the
 * creator's name, the date and the download state, and implements AttachmentStatusListener to
 * update those rows from download callbacks. getView binds each row's views onto its Attachment
 * and sets the adapter as its listener, so onPublishProgress and completed can reach the views
 * without looking up the row. The list downListId is shared between rendering and callbacks and
 * marks attachments whose download is in progress. Callbacks post their view changes to a
 * main-looper Handler, and each compares the progress bar's tag with the attachment to detect
 * recycled rows.
 */
package com.solrorix.tupinche.talktime.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.ImageUtility;
import android.common.log.Logger;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentExtension;
import collaboration.infrastructure.attachment.models.AttachmentStatus;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.solrorix.tupinche.common.Constants;
import com.solrorix.tupinche.talktime.ui.R;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Talk 多媒体列表 Adapter
 */
public class TalkMultimediaListAdapter extends BaseAdapter implements AttachmentStatusListener {

    private Context _context;
    // 存放附件列表
    private ArrayList<Attachment> _attachments = new ArrayList<>();

    private LayoutInflater _inflater;
	/**
	 * Talk id combined with the attachment name to build local file paths and download URLs.
	 */
	private Guid _talkId = Guid.empty;
    /**
     * Repository that resolves creator user ids to names for each row.
     */
    private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    private Activity _activity;
	
    /**
     * Pool that getView can queue a GIF download on when its local file is missing or empty.
     */
    private DownloadPool _downloadPool;

    /**
     * List whose visible range decides whether a progress callback also switches a row into its
     * downloading layout.
     */
    private ListView myListView;

    /**
     * Bound to the main looper so callbacks from any thread change views on the UI thread.
     */
    private Handler _handler;
    /**
     * Position of the row most recently passed to getView, copied into that row's attachment.
     */
    private int _position;

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        //附件视图
        ImageView defaultAttachment;
        View multimediaDownGroup;
        TextView fileName;
        TextView fileCreateName;
        TextView fileStatus;
        ProgressBar progress;
        TextView progressText;
        TextView taskFileDate;
    }

	/**
	 * The activity serves both as the inflater context and as the host for failure toasts.
	 */
	public TalkMultimediaListAdapter(Activity context, Guid talkId, DownloadPool downloadPool, ListView listView) {
		this._context = context;
        this._activity = context;
        this._talkId = talkId;
		this._inflater = LayoutInflater.from(this._context);
		this._downloadPool = downloadPool;
		this._handler = new Handler(Looper.getMainLooper());
        this.myListView = listView;
		
	}
	
	/**
     * Set Attachments
     * @param data
     */
    public void setData(ArrayList<Attachment> data) {
    	// Keeps the caller's list itself, so later addData calls and getAttachments work on that
    	// same list object.
    	this._attachments = data;
        this.notifyDataSetChanged();
    }

    /**
     * Add Attachments
     * @param data
     */
    public void addData(ArrayList<Attachment> data) {
    	// Appends to the current list and redraws; duplicates are not filtered.
    	this._attachments.addAll(data);
    	this.notifyDataSetChanged();
    }

    /**
     * Get Attachments
     * @return ArrayList
     */
    public ArrayList<Attachment> getAttachments(){
    	// Returns the live list, not a copy.
    	return this._attachments;
    }


    @Override
    public int getCount() {
        return _attachments.size();
    }

    @Override
    public Object getItem(int i) {
        return _attachments.get(i);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the row id.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	_position = position;
        
    	ViewHolder holder;
    	// A new row is inflated and its views cached only when the list has no recycled view to
    	// offer.
    	if (convertView == null) {
            holder = new ViewHolder();
            convertView = this._inflater.inflate(R.layout.layout_multimedia_item,
                    null);
            holder.defaultAttachment = (ImageView) convertView.findViewById(R.id.task_attachment_type_icon);
            holder.multimediaDownGroup = convertView.findViewById(R.id.multimedia_down_group);
            
            holder.fileName = (TextView) convertView.findViewById(R.id.task_file_name);
            holder.fileCreateName = (TextView) convertView.findViewById(R.id.task_file_crate_name);
            holder.fileStatus = (TextView) convertView.findViewById(R.id.task_file_status);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.task_progress);
            holder.progressText = (TextView) convertView.findViewById(R.id.task_progress_text);
            holder.taskFileDate = (TextView) convertView.findViewById(R.id.task_file_date);

            convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	// A position outside the list throws here, as ArrayList.get does.
    	final Attachment attachment = _attachments.get(position);
        
        // Store the row's views on the attachment so download callbacks can update this row
        // directly.
        attachment.position = _position;
        attachment.progressBar = holder.progress;
        attachment.progressText = holder.progressText;
        attachment.multimediaDownGroup = holder.multimediaDownGroup;
        attachment.fileStatus = holder.fileStatus;

        // These tags mark which attachment the row currently shows; callbacks and the creator
        // lookup compare against them to ignore rows recycled for another item.
        holder.fileName.setTag(attachment);
        holder.fileCreateName.setTag(attachment);
        holder.fileStatus.setTag(attachment);
        holder.progressText.setTag(attachment);
        holder.multimediaDownGroup.setTag(attachment);
        holder.progress.setTag(attachment);

        // An id in downListId whose status is already DOWNLOADED is dropped, so
        // initAttachmentStatus below derives its status from the files on disk instead of forcing
        // DOWNLOADING.
        if(downListId.size() > 0 && downListId.contains(attachment.id)){
            if(attachment.status == DownloadStatus.DOWNLOADED){
                downListId.remove(attachment.id);
            }else{
                holder.multimediaDownGroup.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
            }
        }else{
            holder.multimediaDownGroup.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }

        // Registers this adapter to receive progress and completion for the attachment.
        attachment.listener = this;

        // Must run before initAttachmentView, because the GIF and IMAGE branches there read the
        // status this call sets.
        initAttachmentStatus(attachment, holder.fileStatus, holder.progressText);
        initAttachmentView(holder, holder.defaultAttachment, attachment);
        holder.fileName.setText(attachment.name);
        // CreatedDate is stored as UTC and shown in local time.
        holder.taskFileDate.setText(DateTimeUtility.getDateTimeString(DateTimeUtility.convertUtcToLocal(attachment.CreatedDate)));

        final ViewHolder creatorHolder = holder;
        // On failure the creator field stays empty.
        creatorHolder.fileCreateName.setText("");
        dir.getUser(attachment.CreatorUserId, new DirectoryRepository.OnUserData() {
            @Override
            public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                // Reference check against the tag: if the row was recycled for another attachment
                // before the user arrived, the name is not written.
                if (creatorHolder.fileCreateName.getTag() == attachment) {
                    creatorHolder.fileCreateName.setText(user.name);
                }
            }
            @Override
            public void onFailure() {
            }
        });

        return convertView;
    }
    
    /**
     * 任务成员附件显示
     * @param holder
     * @param attachmentTypeImage 附件类型图标视图
     * @param attachment 任成员附件
     */
    private void initAttachmentView(ViewHolder holder,
                                    ImageView attachmentTypeImage,
                                    Attachment attachment)
    {
        attachmentTypeImage.setVisibility(View.VISIBLE);
        // Both the full file and its "_preview" sibling live at this path.
        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name);
        File attachmentFile = new File(filePath);
        boolean existFile = attachmentFile.exists();
        switch (attachment.type)
        {

            case FILE:
                // FILE, VIDEO, AUDIO, RECORD and any other type get a mime-type icon whose choice
                // also depends on whether the file exists.
                attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, existFile));
                break;
            case VIDEO:
                attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, existFile));
                break;
            case GIF: {
                // A GIF prefers its "_preview" file when showing a thumbnail.
                String imagePreview = filePath + "_preview";
                File imagePreviewFile = new File(imagePreview);
                // For a GIF the status only counts the full file, so an existing zero-byte file
                // yields DOWNLOADED and lands in the first branch; for example, a 0-byte GIF
                // queues a new download from the talk's attachment URL into the same path.
                if (!existFile || attachmentFile.length() == 0) {
                    if (attachment.status == DownloadStatus.DOWNLOADED) {
                        _downloadPool.addTask(attachment, TalkTimeApplication.getAttachmentUrl(this._talkId, attachment.id), filePath);
                    } else {
                        attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(
                                attachment.mimeType, existFile));
                    }
                } else {
                    String loadFilePath = filePath;
                    if (imagePreviewFile.exists()) {
                        loadFilePath = imagePreview;
                    }
                    // Decoded to a portraitSizeM square; if decoding returns null the ImageView
                    // keeps whatever image it already had.
                    Bitmap attachmentImage = ImageUtility.getImageWithFilePathAndSize(loadFilePath, Constants.portraitSizeM, Constants.portraitSizeM);
                    if (attachmentImage != null) {
                        attachmentTypeImage.setImageBitmap(attachmentImage);
                    }
                }
                break;
            }
            case IMAGE:
                String imagePreview = filePath + "_preview";
                File imagePreviewFile = new File(imagePreview);
                // An image shows a thumbnail when either the full file or its preview exists,
                // preferring the preview.
                if (existFile || imagePreviewFile.exists())
                {
                    String loadFilePath = filePath;
                    if (imagePreviewFile.exists())
                        loadFilePath = imagePreview;

                    Bitmap attachmentImage = ImageUtility.getImageWithFilePathAndSize(loadFilePath, Constants.portraitSizeM, Constants.portraitSizeM);
                    if (attachmentImage != null) {
                        attachmentTypeImage.setImageBitmap(attachmentImage);
                    }
                } else {
                    // With neither file present the mime-type icon is shown unless the status is
                    // DOWNLOADED.
                    if (attachment.status != DownloadStatus.DOWNLOADED) {
                        attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(
                                attachment.mimeType, existFile));
                    }
                }
                break;
            case AUDIO:
                attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, existFile));
                break;
            case RECORD:
                attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, existFile));
                break;
            default:
                attachmentTypeImage.setImageResource(AttachmentExtension.getTypeIconResourceId(attachment.mimeType, existFile));
                break;
        }
    }


    /**
     * Sets the attachment's status and then the row's visibility and texts from it; the progress
     * views are taken from the attachment, so getView must have bound them first.
     */
    private void initAttachmentStatus(Attachment attachment, TextView status, TextView progressText){

        String filePath = AttachmentDirectory.getTalkTimeAttachmentPath(_talkId, attachment.name);
        File attachmentFile = new File(filePath);
        boolean existFile = attachmentFile.exists();
        boolean existImagePreviewFile = false;
        // Only IMAGE attachments count a preview file toward being downloaded.
        if(attachment.type == AttachmentType.IMAGE){
            String imagePreview = filePath + "_preview";
            File imagePreviewFile = new File(imagePreview);
            existImagePreviewFile = imagePreviewFile.exists();
        }

        // An attachment still downloading stays DOWNLOADING; otherwise status comes from files
        // on disk and overwrites any status set by the download callbacks.
        if(downListId.contains(attachment.id)){
            attachment.status = DownloadStatus.DOWNLOADING;
        }else if(existFile || existImagePreviewFile){
            attachment.status = DownloadStatus.DOWNLOADED;
        }else if(!existFile && !existImagePreviewFile){
            attachment.status = DownloadStatus.NOTDOWNLOAD;
        }else if(existFile && existImagePreviewFile){
            attachment.status = DownloadStatus.DOWNLOADING;
        }

        // Every case sets both the progress bar and the download group, overriding earlier
        // visibility changes made in getView.
        switch (attachment.status)
        {
            case NOTDOWNLOAD: {
                attachment.progressBar.setVisibility(View.GONE);
                attachment.multimediaDownGroup.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.attachment_notdownload);
                progressText.setText("");
                break;
            }
            // progressText is left as is, so a downloading row keeps its last percentage until the
            // next progress callback.
            case DOWNLOADING: {
                attachment.progressBar.setVisibility(View.VISIBLE);
                attachment.multimediaDownGroup.setVisibility(View.VISIBLE);
                status.setVisibility(View.GONE);
                status.setText(R.string.attachment_downloading);
                break;
            }
            case DOWNLOADED: {
                attachment.progressBar.setVisibility(View.GONE);
                attachment.multimediaDownGroup.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);
                status.setText(R.string.attachment_downloaded);
                progressText.setText("");
                break;
            }
            // Any other status hides the progress views and is logged.
            default:
                attachment.progressBar.setVisibility(View.GONE);
                attachment.multimediaDownGroup.setVisibility(View.GONE);
                Logger.error("TaskLogAdapter", "Unknown AttachmentStatus " + attachment.status);
                break;
        }
    }

    /**
     * Casts the view's tag to Attachment and compares ids.
     */
    private boolean matchId(Guid attachmentId, View v){
        return ((Attachment) v.getTag()).id.equals(attachmentId);
    }

    /**
     * Ids of attachments with a download in progress: added on the first progress callback,
     * removed when the download completes or when getView finds the status DOWNLOADED. Each
     * contains or remove call scans the list.
     */
    private List<Guid> downListId = new ArrayList<Guid>();

    @Override
    public void onPublishProgress(final int progress, final Attachment attachment) {
        // Ignores progress when the bound progress bar now belongs to another attachment's row, so
        // a recycled row never shows a foreign percentage.
        if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id))
        {
            // Recorded before posting so a getView that runs in between already treats the item as
            // downloading.
            if(!downListId.contains(attachment.id)){
                downListId.add(attachment.id);
            }
            _handler.post(new Runnable (){
                @Override
                public void run() {
                        // The layout switch only happens for a visible row; for example,
                        // attachment.position 4 gives 5, which must lie between the first and last
                        // visible positions. The percentage below is written in every case.
                        if(attachment.progressBar.getVisibility() != View.VISIBLE && myListView != null && (attachment.position + 1) >= myListView.getFirstVisiblePosition() && (attachment.position + 1) <= myListView.getLastVisiblePosition()) {
                            if(attachment.status != DownloadStatus.DOWNLOADING){
                                attachment.status = DownloadStatus.DOWNLOADING;
                            }

                            if(attachment.progressBar.getVisibility() != View.VISIBLE){
                                attachment.progressBar.setVisibility(View.VISIBLE);
                            }

                            if(attachment.multimediaDownGroup.getVisibility() != View.VISIBLE){
                                attachment.multimediaDownGroup.setVisibility(View.VISIBLE);
                            }

                            // The textual status is hidden while the progress bar is shown.
                            if(attachment.fileStatus.getVisibility() == View.VISIBLE){
                                attachment.fileStatus.setVisibility(View.GONE);
                            }
                        }
                        attachment.progressBar.setProgress(progress);
                        attachment.progressText.setText(String.valueOf(progress) + "%");
                }
            });
        }
    }

    @Override
    public void completed(final Attachment attachment, final boolean isSucceeded) {
        // Same recycled-view check as in onPublishProgress: a finished download for an attachment
        // whose row now shows another item changes nothing on screen.
        if(downListId.contains(attachment.id)){
            // Removed before the row check so a later getView derives the status from disk even if
            // this row was recycled.
            downListId.remove(attachment.id);
        }
        if (attachment.id.equals(((Attachment) attachment.progressBar.getTag()).id)) {
            _handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // On success the list is redrawn so getView reloads the thumbnail or icon from
                    // the new file.
                    if (isSucceeded)
                    {
                        attachment.status = DownloadStatus.DOWNLOADED;
                        attachment.progressBar.setVisibility(View.GONE);
                        attachment.multimediaDownGroup.setVisibility(View.GONE);
                        attachment.fileStatus.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                    } else {
                        // On failure the status returns to NOTDOWNLOAD; an EXCEPTION attachment
                        // status shows the network message, any other failure the generic download
                        // message.
                        attachment.status = DownloadStatus.NOTDOWNLOAD;
                        if (_activity != null) {
                            if(attachment.attachmentStatus == AttachmentStatus.EXCEPTION){
                                Toast.makeText(
                                        _activity,
                                        _activity.getString(R.string.network_disable),
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(
                                        _activity,
                                        _activity.getString(R.string.task_down_disable),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }
    }

}
