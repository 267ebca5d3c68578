/*
 * Shows the user's talks from TalkDB, with a role-dependent hint when the list is empty. Tapping a
 * talk opens MessageListActivity, and a long press offers delete, which removes the talk, its
 * messages and its attachment folder. The title-bar button opens a single-choice
 * PickFriendsActivity; an OK result goes to startTalk, which finds or creates the one-to-one talk
 * through SendMessage.queryTalk. renderList reloads the list after activity results and on
 * notification 521, which is observed from onAttach to onDetach. _hostActivity, set in onAttach,
 * is the context for every step, and opening or deleting a talk posts notification 5191 with the
 * new unread total.
 */
package com.solrorix.tupinche.talktime.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.StorageUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformActionListener;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.ui.BOFragment;
import collaboration.infrastructure.ui.BOFragmentManager;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.PickFriendsActivity;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.download.AttachmentDirectory;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.handmark.pulltorefresh.library.internal.Utils;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.adapter.TalkListAdapter;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 对话主界面.
 * 会话时间的主界面fragment
 */

public class TalkFragment extends BOFragment implements AdapterView.OnItemClickListener {

	private TextView title;

	private ListView list;

	private Dialog dialog;

	private TextView textView;

	private TalkListAdapter adapter;

	private PlatformActionListener paListener;

	/**
	 * Request code for the friend picker; onActivityResult treats it apart from other results.
	 */
	private final int NEW_TALK_CODE = 114;


	/**
	 * Set in onAttach; the lifecycle runs onAttach before onCreateView, so the view code can use
	 * it as its context.
	 */
	private Activity _hostActivity;




    private String rootName;

	private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";

	private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";

	/**
	 * Static paths filled by initImagePath on a worker thread and set back to null if writing the
	 * images fails.
	 */
	public static  String EMAIL_IMAGE_PATH;
	public static  String SINA_IMAGE_PATH;

	private static final int EMAIL_TEXT = 1;
	private static final int WECHAT_TEXT = 2;
	private static final int LINKEDIN_TEXT = 3;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The host's title bar is set up before the layout is inflated.
		initActionBarView();
		View rootView = inflater.inflate(R.layout.fragment_talk, container, false);

		this.textView = (TextView) rootView.findViewById(R.id.blank_talk_text);

		//设置空列表提示文字
        if(LoginConfiguration.getUserRole(_hostActivity).equals(""+ DirectoryUser.UserRole.DRIVER.value())) {
            // The role is compared as a string with the driver value; drivers get the driver hint
            // and event, and every other role gets the passenger ones.
            MobclickAgent.onEvent(_hostActivity,getString(R.string.Key_UMEvent_Page25));
            textView.setText(R.string.driver_blank_talk_text);
        }
        else {
			MobclickAgent.onEvent(_hostActivity,getString(R.string.Key_UMEvent_Page15));
            textView.setText(R.string.passenger_blank_talk_text);
        }
		this.title = (TextView) rootView.findViewById(R.id.activity_title);

        title.setText(getResources().getString(R.string.message));

		// The adapter starts empty; renderList at the end of onCreateView loads the talks.
		this.adapter = new TalkListAdapter(_hostActivity,
				new ArrayList<TalkEntity>(), DensityUtils.dp2px(50));

		this.list = (ListView) rootView.findViewById(R.id.talk_list);

		// A cache colour hint of 0 is transparent.
		this.list.setCacheColorHint(0);

		this.list.setAdapter(adapter);

		this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
									int position, long id) {

				Intent intent = new Intent(_hostActivity,
						MessageListActivity.class);

				Bundle bundle = new Bundle();

				// The list has no header, so the position indexes the adapter directly; a missing
				// item opens nothing.
				if (adapter != null && adapter.getItem(position) != null) {
					bundle.putSerializable("talkId",
							adapter.getItem(position).Id);

					// The name sent on is the text shown in the row's title view.
					bundle.putString("talkName",
							((TextView) view.findViewById(R.id.title))
									.getText().toString());

					intent.putExtras(bundle);

					// Request code 0 is not NEW_TALK_CODE, so returning from the message list
					// always re-renders the list.
					startActivityForResult(intent, 0);

					// After the talk is opened, the unread total is recomputed from TalkDB and
					// posted as notification 5191.
					NotificationCenter.getInstance().postNottification(
							5191,
							TalkDB.getAllUnreadMessageNumber(_hostActivity));

				}

			}

		});

		
		this.list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parentView, View view,
										   int position, long id) {
				
				final Resources resource = _hostActivity.getResources();

				// Unlike the tap handler, this does not check the item for null.
				final Guid selectedTalkId = adapter.getItem(position).Id;
				
				getIsTopTalk(selectedTalkId);
				
				final Dialog dlg = new Dialog(_hostActivity);
				
				LayoutInflater li = (LayoutInflater) _hostActivity.getSystemService(
					      Context.LAYOUT_INFLATER_SERVICE);
				
				View dialogView = li.inflate(R.layout.list_dialog, null, false);
				
				ListView menus = (ListView) dialogView.findViewById(R.id.list_menu);

				// The menu has one entry, so index 0 is delete and any other index is only logged.
				menus.setAdapter(new ArrayAdapter<String>(_hostActivity, 
						R.layout.custom_contenxt_menu_item,	
						new String[] { 
							resource.getString(R.string.delete_talk) }));
				
				menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int menuIndex, long id) {
						
						switch(menuIndex) {

						case 0:
							deleteTalk(selectedTalkId);
							break;

						default:
							Logger.error("TalkListFragment", "Unknown menu item. " + menuIndex);
							break;

						}
						
						// The dialog closes after any choice, including an unknown one.
						dlg.dismiss();
					}
					
				});
				
				dlg.setTitle(R.string.action_dialog_title);
				
				dlg.setContentView(dialogView);
				
				dlg.show();
				return true;
			}

		});
		
		// TimeUtility is set up before renderList fills the list.
		TimeUtility.initialize(_hostActivity);
		setHasOptionsMenu(false);

		this.renderList(_hostActivity);

        return rootView;
	}

	@Override
	public void initActionBarView() {
		// Replaces the host title bar's title and right views with one button; the cast needs the
		// host to be a BaseActivity.
		ImageView imageView = new ImageView(_hostActivity);
			imageView.setBackgroundResource(R.drawable.btn_ichat_selector);
			((BaseActivity)_hostActivity).getTitleBar().clearTitleView();
			((BaseActivity)_hostActivity).getTitleBar().clearRightView();
			((BaseActivity)_hostActivity).getTitleBar().addRightView(imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored, so the picker opens only once.
                if(!Utils.isFastDoubleClick()) {
                    TalkFragment.this.presentPickUserActivity();
                }
            }
        });


	}

	/**
	 * Empty; the list uses its own anonymous listener set in onCreateView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	private void initImagePath(){
		// On a new thread, derives both paths from the share cache folder and writes each image as
		// a JPEG at quality 100, only when its file is missing. Any Throwable clears both paths,
		// so readers see null rather than a broken file.
		new Thread(){
			public void run() {
				try {
					String cachePath = cn.sharesdk.framework.utils.R
							.getCachePath(_hostActivity, null);

					EMAIL_IMAGE_PATH = cachePath+FILE_EMAIL_NAME;
					SINA_IMAGE_PATH = cachePath+FILE_SINA_NAME;
					File shareEmailFile = new File(EMAIL_IMAGE_PATH);
					File shareSinaFile = new File(SINA_IMAGE_PATH);
					if(!shareEmailFile.exists()) {

						shareEmailFile.createNewFile();//创建文件
						Bitmap pic = BitmapFactory.decodeResource(_hostActivity
								.getResources(), R.drawable.share_email_image);
						FileOutputStream fos = new FileOutputStream(shareEmailFile);
						pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					}
					if(!shareSinaFile.exists()) {

						shareSinaFile.createNewFile();//创建文件
						Bitmap pic = BitmapFactory.decodeResource(_hostActivity
								.getResources(), R.drawable.share_sina_image);
						FileOutputStream fos = new FileOutputStream(shareSinaFile);
						pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					}

				} catch(Throwable t) {
					t.printStackTrace();
					EMAIL_IMAGE_PATH = null;
					SINA_IMAGE_PATH = null;
				}

			};
		}.start();
	}


	private void getCorporationName() {
		GetCorporation getCorporation = new GetCorporation(CollaborationHeart.corporationId);

		// On success the company name is stored in rootName; a failure leaves rootName as it was.
		DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getCorporation, 4, true, new HttpEngineCallback() {

			@Override
			public void handleSuccess(HttpInvokeItem item, boolean fromCache) {
				DirectoryCorporation directoryCorporation=((GetCorporation)item).getOutput();

                rootName = directoryCorporation.name;
			}

			@Override
			public void handleFailure(HttpInvokeItem item, boolean fromCache) {

			}

		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start here is paired with the page end in onPause.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}


	/**
	 * Registered in onAttach and removed in onDetach; a 521 notification reloads the list while the
	 * view exists.
	 */
	private Observer observerRefreshTalkList = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// onDestroy runs before onDetach, so this observer can fire after the views are
			// cleared; the null checks skip the render then.
			if (adapter != null && textView != null) {
				renderList(_hostActivity);
			}
		}

	};

	private void topTalk(Guid talkId, boolean isTopTalk) {
		
		// Toggles the state: a pinned talk is unpinned, otherwise it is pinned, and the list is
		// then re-rendered.
		if(isTopTalk)
			TalkDB.cancelTop(_hostActivity, talkId);
		else {
			TalkDB.top(_hostActivity, talkId);
		}
		
		renderList(_hostActivity);
	}
	
	private boolean getIsTopTalk(Guid talkId) {
		return TalkDB.getIsTop(_hostActivity, talkId);
	}
	
	private void deleteTalk(Guid talkId) {
		// The talk and its messages are deleted before the unread total is recomputed, so the
		// posted count no longer includes them.
		TalkDB.delete(_hostActivity, talkId);
		
		MessageDB.deleteTalkMessage(_hostActivity, talkId);

        NotificationCenter.getInstance().postNottification(
                5191,
                TalkDB.getAllUnreadMessageNumber(_hostActivity));
        ModuleApplication.clearTalkTimeNotification(CollaborationHeart.getAppContext());



		//删除附件
		String path = AttachmentDirectory.getTalkTimeAttachmentDir(talkId);
		
		try {
			// An I/O failure while removing the attachment folder is only printed; the list is
			// re-rendered anyway.
			StorageUtility.deleteFileOrDirectory(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		renderList(_hostActivity);
		
	}
	
	public void renderList(final Context context) {
		
		// Reads from the database on the calling thread; needs adapter and textView to be set,
		// which callers check after onDestroy.
		ArrayList<TalkEntity> talkEntities = TalkDB.getTalks(context);

		this.adapter.setData(talkEntities);

		// The empty hint shows only when no talk is returned.
		if (talkEntities.size() > 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored before the fragment registers, so later callbacks already have the context.
		_hostActivity=activity;
		BOFragmentManager.attachFragment(_hostActivity.getResources()
						.getString(R.string.talk_time_title), this, true);
		NotificationCenter.getInstance() .addObserver(521, observerRefreshTalkList);
	}

	@Override
	public void onDetach() {
		//取消对话列表刷新通知
		super.onDetach();
		// Removing the observer stops the notification centre from calling back into a detached
		// fragment.
		NotificationCenter.getInstance().removeObserver(521, observerRefreshTalkList);

		try
		{
			// Sets the support Fragment's private mChildFragmentManager to null by reflection
			// after detach; a missing field is ignored, while an access failure is rethrown
			// unchecked.
			Field childFragmentManager=Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this,null);

		}
		catch(NoSuchFieldException e)
		{
			// The support library here (r7) has no child manager, so there is nothing to clear.
		}
		catch(IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onDestroy() {
		// The views and adapter are released here; the observer and onActivityResult check for
		// these nulls.
		this.list = null;
		this.dialog = null;
		this.textView = null;
		this.adapter = null;
		super.onDestroy();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes after any result except a cancelled new-talk pick.
        // The adapter check skips the refresh once the view is destroyed.
        if(resultCode != Activity.RESULT_CANCELED || requestCode != NEW_TALK_CODE)
        {
            if(adapter != null){
                renderList(_hostActivity);
            }
        }
        // Only an OK result for the picker starts a talk; its data must carry the picked
        // DirectoryUser under "user".
        if(requestCode == NEW_TALK_CODE && resultCode == Activity.RESULT_OK) {
            startTalk((DirectoryUser) data.getSerializableExtra("user"));
        }
    }

	/**
	 * Finds or creates the one-to-one talk with the picked user, as a trip's screen does, and
	 * opens it.
	 */
	private void startTalk(final DirectoryUser user) {
		boolean isDriver = LoginConfiguration.getUserRole(_hostActivity).equals("" + DirectoryUser.UserRole.DRIVER.value());
		Guid me = TalkTimeApplication.getUserId(_hostActivity);
		TalkRequestEntity request = new TalkRequestEntity();
		// Roles follow the current user: a driver picking Ann becomes the driver id and Ann the
		// passenger id, and a non-driver gets the reverse.
		request.setDriverId(isDriver ? me : user.id);
		request.setPassengerId(isDriver ? user.id : me);
		request.setCreatorName(user.name);
		// On success the talk opens with request code 0, so returning re-renders the list; on
		// failure only a toast is shown.
		SendMessage.queryTalk(_hostActivity, isDriver, request, user.id, new OnGettingTalk() {
			@Override
			public void onTalkGot(Guid talkId) {
				Intent intent = new Intent(_hostActivity, MessageListActivity.class);
				intent.putExtra("talkId", talkId);
				intent.putExtra("talkName", user.name);
				startActivityForResult(intent, 0);
			}

			@Override
			public void onGettingTalkFailed() {
				Toast.makeText(_hostActivity, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}


	private void presentPickUserActivity() {
		
		// Single-choice iChat picker that leaves out the current user; its result arrives with
		// NEW_TALK_CODE.
		Intent pickUserIntent = new Intent(_hostActivity, PickFriendsActivity.class);

		pickUserIntent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.iChat));

		pickUserIntent.putExtra("isSingleSelected", true);

		pickUserIntent.putExtra("MainColorRes", collaboration.infrastructure.R.color.ichat);
		
		pickUserIntent.putExtra("IconRes", collaboration.infrastructure.R.drawable.icon_menu_ichat);
					
		pickUserIntent.putExtra("BackgroundRes", collaboration.infrastructure.R.drawable.actionbar_ichat_bg);

		ArrayList<Guid> users = new ArrayList<Guid>();
		
		users.add(TalkTimeApplication.getUserId(_hostActivity));
		
		pickUserIntent.putExtra("withoutUsers", users);

        pickUserIntent.putExtra("title",_hostActivity.getResources().getString(R.string.pick_friends_title));

		startActivityForResult(pickUserIntent, NEW_TALK_CODE);
	}

}
