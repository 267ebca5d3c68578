/*
 * Shows the image attachments of one talk in a pull-to-refresh list, built from the local message
 * database rather than from the server. onCreate reads the talk id from the intent, creates a
 * download pool that it shares with the adapter, and then loads the list. Both pull directions
 * reload the same full list. Tapping an item does one of three things: it queues a download when
 * there is no local copy, opens a pager over every image URL held by the adapter, or copies a
 * non-image file to external temp storage and hands it to another app.
 */
package com.solrorix.tupinche.talktime.ui;

import android.common.Guid;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.json.JsonUtility;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import collaboration.infrastructure.attachment.download.DownloadPool;
import collaboration.infrastructure.attachment.download.DownloadStatus;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.download.AttachmentDirectory;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.ui.adapter.TalkMultimediaListAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class TalkMultimediaListActivity extends BaseActivity {
 
	private Guid talkId;
	private Handler handler = new Handler();
	private PullToRefreshListView listView;
	private TalkMultimediaListAdapter adapter;
	private View noDataView;
	private DownloadPool downloadPool;
	/**
	 * Request code sent with the ACTION_VIEW intent, so a result coming back from the external
	 * viewer can be matched to it.
	 */
	public static final int REQUEST_CODE_OPENFILE_FROM_OTHERAPP = 99;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.layout_talk_multi_media_list_activity);
		// The launching intent must carry a Guid under "talkId". With no extras at all,
		// getExtras() returns null and this line throws.
		this.talkId = (Guid)getIntent().getExtras().get("talkId");
		// The adapter and onListItemClick use this same pool, so list rows and click handling work
		// on one set of download tasks.
		this.downloadPool = new DownloadPool(this, 128);
		this.initActionBar();
		this.initView();
		// The order matters here: getAttachments writes to noDataView and adapter, and initView
		// creates both.
		this.getAttachments();
	}
	private void initActionBar() {
		AbTitleBar mAbTitleBar = this.getTitleBar();
		mAbTitleBar.setTitleText(R.string.multimedia_list_text);
		mAbTitleBar.setLogo(R.drawable.back_btn_ichat_selector);
		mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
		mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_ichat_bg));
        mAbTitleBar.clearRightView();
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				TalkMultimediaListActivity.this.onBackPressed();
			}
        });
	}
	private void initView() {
		this.listView = (PullToRefreshListView)this.findViewById(R.id.talk_multimedia_list_view);
		// BOTH turns on pull-down and pull-up. Each one reloads the whole list; there is no
		// paging.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		this.adapter = new TalkMultimediaListAdapter(this, this.talkId, this.downloadPool, this.listView.getRefreshableView());
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The refreshable list puts a header row at position 0, so list position 1 maps to
				// adapter item 0.
				Attachment attachment = (Attachment)TalkMultimediaListActivity.this.adapter.getItem(arg2-1);
				// An item that is still downloading only shows a toast. Any other status,
				// including a download that was never started, goes on to onListItemClick.
				if(attachment.status != DownloadStatus.DOWNLOADING) {
					TalkMultimediaListActivity.this.onListItemClick(attachment);
				}else {
					Toast.makeText(TalkMultimediaListActivity.this, "正在下载", Toast.LENGTH_SHORT).show();
				}
			}
		});
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Builds an abbreviated date and time for now and shows it as the last-updated
				// text on the pull header.
				String label = DateUtils.formatDateTime(TalkMultimediaListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				TalkMultimediaListActivity.this.getAttachments();
				// getAttachments runs synchronously, so the indicator is closed 500 ms later
				// whether or not any data was found.
				TalkMultimediaListActivity.this.onRefreshComplete();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(TalkMultimediaListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				TalkMultimediaListActivity.this.getAttachments();
				TalkMultimediaListActivity.this.onRefreshComplete();
			}
        });
        this.noDataView = this.findViewById(R.id.no_data_view);
	}
    private void onRefreshComplete() {
        // The short delay keeps the refresh animation on screen, because the reload itself
        // finishes at once.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
            	listView.onRefreshComplete();
            }
        }, 500);	
    }
    private void getAttachments() {
    	// Reads every stored message of this talk and filters the images out of them, so no
    	// network request is made.
    	ArrayList<MessageEntity> messages = MessageDB.getMessages(this, this.talkId);
    	ArrayList<Attachment> attachments = this.getImageAttachments(messages);
    	// getImageAttachments never returns null, so only emptiness decides here. When the list is
    	// empty, the adapter gets no new data and keeps what it held. The indicator is also closed
    	// here directly, in addition to the delayed close after a pull.
    	if(attachments != null && !attachments.isEmpty()) {
    		this.noDataView.setVisibility(View.GONE);
        	this.adapter.setData(attachments);
    	} else {
    		this.noDataView.setVisibility(View.VISIBLE);
    		this.listView.onRefreshComplete();
    	}
    }
    private ArrayList<Attachment> getImageAttachments(ArrayList<MessageEntity> messages) {
    	ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    	if(messages != null && !messages.isEmpty()) {
    		Iterator<MessageEntity> ie = messages.iterator();
    		while(ie.hasNext()) {
    			MessageEntity entity = ie.next();
    			String json = entity.AttachmentsJson;
    			// The attachment is parsed only when it is not already cached on the entity and
    			// JSON text exists. Only the first deserialized attachment is kept, so a message
    			// with several attachments adds at most one.
    			if(entity.attachment == null && !TextUtils.isEmpty(json)) {
    				ArrayList<Attachment> attas = Attachment.deserialize(JsonUtility.parseJsonObject(json));
    				if(attas != null && !attas.isEmpty()) {
    					entity.attachment = attas.get(0);
    				}
    			}
    			if(entity.attachment != null 
    					&& entity.attachment.type == AttachmentType.IMAGE) {
    				// Copies the sender and time from the message onto the cached attachment
    				// object, so from here on the attachment itself carries them.
    				entity.attachment.CreatorUserId = entity.CreatorUserId;
    				entity.attachment.CreatedDate = entity.CreatedDate;
    				attachments.add(entity.attachment);
    			}
    		}
    	}
    	return attachments;
    }
    private void onListItemClick(final Attachment attachment) {
		String remoteUrl = TalkTimeApplication.getAttachmentUrl(this.talkId, attachment.id);
		String localPath = AttachmentDirectory.getTalkTimeAttachmentPath(this.talkId, attachment.name);
		File file = new File(localPath);
		// A download is queued only when the file is absent and the status is also not DOWNLOADED.
		// For example, a status of DOWNLOADED with the file deleted still goes to the open branch.
		if(!file.exists() && attachment.status != DownloadStatus.DOWNLOADED){
			this.downloadPool.addTask(attachment, remoteUrl, localPath);
		}
		else {
			// Images are not opened from the local file; the pager is given remote URLs instead.
			if(attachment.type.equals(AttachmentType.IMAGE)) {
				this.responseToImageAttachment(remoteUrl);
			}
			else {
				try {
	                String state = Environment.getExternalStorageState();  
	                // Non-image files need mounted external storage, because the copy goes to the
	                // app's external temp directory.
	                if (state.equals(Environment.MEDIA_MOUNTED)) {
        	        	File f = new File(Storage.getAppStorage().getExternalTempPath());
		                if(!f.exists()) f.mkdirs();
		                // Any failure in this block ends in the no_app_for_this_file toast. That
		                // covers a name that resolves outside the temp directory, a copy error, or
		                // no activity able to handle the intent.
		                File temp = resolveInDirectory(f, attachment.name);
	        	        StorageUtility.copyFile(new File(localPath), temp);
	        	        Intent intent = new Intent(Intent.ACTION_VIEW);
	                	Uri uri = Uri.fromFile(temp);
	                	intent.setDataAndType(uri, attachment.mimeType);
	                	// Passes the file path as the extra "customOpenFile" alongside the data
	                	// URI.
	                	intent.putExtra("customOpenFile", uri.getPath());
	                	startActivityForResult(intent, REQUEST_CODE_OPENFILE_FROM_OTHERAPP);
	                }
	                else {
						Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
				    }
			    }
			    catch(Exception e) {
					Toast.makeText(this, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
				}
			}
		}
    }
	/**
	 * Resolves name inside dir and rejects any result that leaves dir after canonicalization. For
	 * example, dir /tmp/app with name "../x.pdf" becomes /tmp/x.pdf, which lacks the prefix
	 * "/tmp/app/", so IOException is thrown. Adding the separator to the prefix also rejects a
	 * sibling such as /tmp/app2/x.
	 */
	private static File resolveInDirectory(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
	private void responseToImageAttachment(String remoteUrl) {
		if(this.adapter != null) {
			ArrayList<Attachment> attachments = this.adapter.getAttachments();
			ArrayList<String> urls = this.getImageUrlsViaAttachments(attachments);
			// urls is null only when the adapter holds no attachments.
			if(urls != null) {
				int currentPosition = 0;
				// The position is the tapped image's index among image attachments, in adapter
				// order. If the tapped URL is not found, the pager starts at the first image.
				if(urls.contains(remoteUrl)) {
					currentPosition = urls.indexOf(remoteUrl);
				}
				Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(this, urls, currentPosition);
				this.startActivity(intent);
			}
		}
	}
	/**
	 * Returns null for a null or empty input. Otherwise it returns a list, possibly empty, of URLs
	 * for the image-type entries, in input order.
	 */
	private ArrayList<String> getImageUrlsViaAttachments(ArrayList<Attachment> attachments) {
		ArrayList<String> urls = null;
		if(attachments != null && !attachments.isEmpty()) {
			urls = new ArrayList<String>();
			for(Attachment a : attachments) {
				if(a.type.equals(AttachmentType.IMAGE)) {
					String url = TalkTimeApplication.getAttachmentUrl(this.talkId, a.id);
					urls.add(url);
				}
			}
		}
		return urls;
	}
}
