/*
 * Runs the directory screen: a three-page ViewPager kept in step with a TabHost, showing a
 * letter-indexed user list fetched over HTTP, a group page and a locally stored frequent-contacts
 * list. The action bar adds a search button and a share button. The share button (and the list's
 * add-colleague row) opens an invite dialog that is handed this fragment. Its onItemClick sends
 * invite text through ShareSDK platforms or starts ShareContentActivity. Before the dialog opens,
 * initImagePath writes share images on a background thread and getCorporationName fetches
 * rootName; both finish asynchronously and are read later by onItemClick and appendText. An
 * Observer registered in onAttach re-fetches the user list whenever notification 525 is posted.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.app.Dialog;
import android.common.Guid;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryCorporation;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.invokeitems.GetCorporation;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.adapter.FirstCharacterIndexUserAdapter;
import collaboration.infrastructure.ui.adapter.FrequentContactsAdapter;
import collaboration.infrastructure.ui.adapter.TabAdapter;
import collaboration.infrastructure.ui.andbase.AbViewUtil;
import collaboration.infrastructure.ui.searchhistory.DirectorySearchHistoryHelper;
import collaboration.infrastructure.ui.share.ShareActionCallback;
import collaboration.infrastructure.ui.share.ShareContentActivity;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.ui.view.PinnedHeaderListView;

import com.solrorix.tupinche.common.ModuleApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays three listener roles. Tab changes drive the pager, page changes drive the tabs, and
 * onItemClick handles choices in the invite dialog that showInviteAlertDialog receives as
 * DirectoryFragment.this.
 */
public class DirectoryFragment extends BOFragment implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {
    /**
     * Set in onAttach, which Android runs before onCreateView, so every view setup and callback
     * below can use it as context and resource source.
     */
    private Activity _hostActivity;
    private LayoutInflater _inflater;
    /**
     * Pages in insertion order: user list at index 0, group page at 1, frequent contacts at 2. The
     * tab index must equal the page index for the two-way sync to work.
     */
    private ArrayList<View> _pageViews = new ArrayList<View>();
    private TabHost _tabHost;
    private CustomViewPager _viewPager;
    private ListView searchHistory;
    private BladeView mBladeView;
    private FirstCharacterIndexUserAdapter _userAdapter;
    private FrequentContactsAdapter _FrequentUserAdapter;
    /**
     * The current invite dialog, replaced each time the invite flow starts and dismissed at the
     * end of onItemClick.
     */
    private Dialog dialog;

    /**
     * Repository shared through CollaborationHeart; it is the only source and sink for frequent
     * contacts here.
     */
    private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    private TextView userNoData;// 最近联系人无数据显示
    /**
     * Selectors passed to appendText to choose which invite text it assembles.
     */
    private static final int EMAIL_TEXT = 1;
    private static final int WECHAT_TEXT = 2;
    private static final int LINKEDIN_TEXT = 3;
    private static final String FILE_EMAIL_NAME = "pic_share_ioffice_email.jpg";
    private static final String FILE_SINA_NAME = "pic_share_ioffice_sina.jpg";
    /**
     * Static paths written by the thread started in initImagePath; both are set to null when that
     * thread catches any error.
     */
    public static String EMAIL_IMAGE_PATH;
    public static String SINA_IMAGE_PATH;
    /**
     * Recreated on every start of the invite flow and attached to each ShareSDK platform in
     * onItemClick.
     */
    private PlatformActionListener paListener;
    /**
     * Filled by getCorporationName's success callback and spliced into the email and WeChat texts;
     * it keeps its previous value until that callback runs.
     */
    private String rootName;

    /**
     * Re-fetches the user list on each notification; the same instance is added in onAttach and
     * removed in onDetach so the pair matches.
     */
    private Observer observerRefreshDirectory = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            renderUserList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_directory_main, container, false);
        // ShareSDK is initialised here, before any share action in onItemClick can ask it for a
        // platform.
        ShareSDK.initSDK(CollaborationHeart.getAppContext());

        initActionBarView();
        if (null != container && rootView != null) {
            _tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
            _tabHost.setup();
            if (this._tabHost.getTabWidget() != null) {
                this._tabHost.getTabWidget().setDividerDrawable(
                        this._hostActivity.getResources().getDrawable(android.R.color.transparent));
            }
            _tabHost.setOnTabChangedListener(this);

            this._viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
            // A limit of 2 keeps both neighbours of the current page alive; with only three pages,
            // all of them stay in memory and keep their list state.
            this._viewPager.setOffscreenPageLimit(2);
            this._viewPager.setOnPageChangeListener(this);

            searchHistory = (ListView) rootView.findViewById(R.id.history);
            // The history list holds plain keyword strings put there by queryUser, so the clicked
            // item is cast to String and searched directly.
            searchHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startResultActivity((String) parent.getItemAtPosition(position));
                }
            });

            // The call order fixes page indices 0, 1 and 2, which must match the order the three
            // tabs are added below.
            _pageViews = new ArrayList<View>();
            // 初始化页面
            initUserPage(inflater.inflate(R.layout.fragment_directory_users_with_headers, null));
            initGroupPage(inflater.inflate(R.layout.activity_group_tree, null));
            initFrequentContacts(inflater.inflate(R.layout.fragment_frequent_users, null));

            TabAdapter _tabsAdapter = new TabAdapter(_pageViews);

            this._viewPager.setAdapter(_tabsAdapter);

            // 设置初始显示
            _tabHost.setCurrentTab(0);
            // Tabs are added in the same order as the pages, so getCurrentTab() can be used
            // directly as the pager index in onTabChanged.
            _tabHost.clearAllTabs();
            _tabHost.addTab(this.setupTab(this._hostActivity.getResources().getString(R.string.tab_0)));
            _tabHost.addTab(this.setupTab(this._hostActivity.getResources().getString(R.string.tab_1)));
            _tabHost.addTab(this.setupTab(this._hostActivity.getResources().getString(R.string.tab_2)));

            // Tab tags are their title strings (see setupTab), so the saved "tab" value selects a
            // tab by its visible title.
            if (savedInstanceState != null) {
                _tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
            }

            // The frequent list fills at once from the repository, while the user list fills only
            // when the HTTP callback arrives.
            renderUserList();
            renderFrequentUserList();

            setHasOptionsMenu(false);
        } else {
            rootView = null;
        }
        return rootView;
    }

    @Override
    public void initActionBarView() {
        // Casts the host to BaseActivity and replaces its title bar's title and right-hand views.
        // It relies on _inflater, so it must run after onCreateView has stored it.
        View rightView = _inflater.inflate(R.layout.actionbar_iface_list, null);
        ((BaseActivity) _hostActivity).getTitleBar().clearRightView();
        ((BaseActivity) _hostActivity).getTitleBar().clearTitleView();
        ((BaseActivity) _hostActivity).getTitleBar().addRightView(rightView);

        rightView.findViewById(R.id.iface_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isFastDoubleClick drops rapid repeat taps, so one tap opens one invite dialog.
                if (!AbViewUtil.isFastDoubleClick()) {
                    paListener = new ShareActionCallback(_hostActivity, R.drawable.notification_start,
                            _hostActivity.getString(R.string.app_name));
                    // Both calls below start asynchronous work and return at once. The dialog
                    // appears before the image files or rootName are ready.
                    initImagePath();
                    getCorporationName();
                    // The rows of the invataction array are the dialog entries; onItemClick reads
                    // them by position 0 to 5.
                    String[] texts = _hostActivity.getResources().getStringArray(R.array.invataction);

                    dialog = DialogUtility.showInviteAlertDialog(_hostActivity, texts, DirectoryFragment.this);
                }

            }

        });

        rightView.findViewById(R.id.iface_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AbViewUtil.isFastDoubleClick()) {
                    if (_hostActivity != null) {
                        startActivity(new Intent(_hostActivity, SearchActivity.class));
                    }
                }
            }
        });
    }

    @Override
    public void refreshFragmentData() {
        renderUserList();
    }

    private void initFrequentContacts(View inflate) {
        _pageViews.add(inflate);
        ListView userList = (ListView) inflate.findViewById(R.id.frequent_user_list);
        userNoData = (TextView) inflate.findViewById(R.id.user_no_data);
        userList.setSelector(getResources().getDrawable(R.drawable.gray_list_item_selector));
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FrequentUser item = (FrequentUser) _FrequentUserAdapter.getItem(position);
            }

        });

        /**
         * 长按最近联系人时显示删除菜单
         */
        userList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a one-row dialog with a delete entry. Returning true consumes the long
                // press, so the plain item-click listener does not also fire.
                final FrequentUser item = (FrequentUser) _FrequentUserAdapter.getItem(position);
                final Dialog dlg = new Dialog(_hostActivity);
                LayoutInflater li = (LayoutInflater) _hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = li.inflate(R.layout.list_dialog, null, false);
                ListView menus = (ListView) v.findViewById(R.id.list_menu);
                menus.setAdapter(new ArrayAdapter<String>(_hostActivity, R.layout.custom_contenxt_menu_item,
                        new String[] { _hostActivity.getResources().getString(R.string.dialog_delete) }));
                menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int menuIndex, long id) {
                        // The menu adapter holds a single string, so index 0 is the only reachable
                        // case; anything else is only logged.
                        switch (menuIndex) {
                        case 0:// 删除
                            dir.deleteFrequentUser(item.id);
                            // Re-rendering right after the delete refreshes both the adapter and
                            // the empty-state label from the repository.
                            renderFrequentUserList();
                            break;
                        default:
                            Logger.error("TalkListFragment", "Unknown menu item. " + menuIndex);
                            break;
                        }
                        dlg.dismiss();
                    }
                });
                dlg.setTitle(R.string.action_dialog_title);
                dlg.setContentView(v);
                dlg.show();
                return true;
            }
        });

        _FrequentUserAdapter = new FrequentContactsAdapter(_hostActivity);
        userList.setAdapter(_FrequentUserAdapter);

        // Consumes only secondary-finger presses, for example a second finger giving action
        // 0x0105, which masks with ACTION_MASK to 0x05 (ACTION_POINTER_DOWN) and returns true. All
        // other events return false and scroll or click normally.
        userList.setOnTouchListener(new View.OnTouchListener() {// 消费多指按下事件

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        return MotionEvent.ACTION_POINTER_DOWN == (motionEvent.getAction() & MotionEvent.ACTION_MASK);
                    }
                });

    }

    private void initUserPage(View indexUserList) {
        _pageViews.add(indexUserList);
        final PinnedHeaderListView userList = (PinnedHeaderListView) indexUserList.findViewById(R.id.pinnedListView);

        userList.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                // This local reads the adapter from the clicked view and shadows the _userAdapter
                // field.
                FirstCharacterIndexUserAdapter _userAdapter = ((FirstCharacterIndexUserAdapter) adapterView.getAdapter());
                DirectoryUser user = _userAdapter.getItem(section, position);

                Guid userId = user.id;
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {

            }
        });
        _userAdapter = new FirstCharacterIndexUserAdapter(_hostActivity);
        // The add-colleague row starts the same invite flow as the share button, but without the
        // double-click guard.
        _userAdapter.setOnAddColleagueClickListener(new FirstCharacterIndexUserAdapter.OnAddColleagueClickListener() {
            @Override
            public void onAddColleagueClick(View view) {

                paListener = new ShareActionCallback(_hostActivity, R.drawable.notification_start,
                        _hostActivity.getString(R.string.app_name));
                initImagePath();
                getCorporationName();
                String[] texts = _hostActivity.getResources().getStringArray(R.array.invataction);

                dialog = DialogUtility.showInviteAlertDialog(_hostActivity, texts, DirectoryFragment.this);
            }
        });
        userList.setAdapter(_userAdapter);
        userList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return MotionEvent.ACTION_POINTER_DOWN == (motionEvent.getAction() & MotionEvent.ACTION_MASK);
            }
        });
        mBladeView = ((BladeView) indexUserList.findViewById(R.id.contacts_index_list));
        // A tapped index letter scrolls the list to the position getSelection returns; a negative
        // result leaves the list where it is.
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String s) {
                if (_userAdapter != null) {
                    int position = _userAdapter.getSelection(s);
                    if (position >= 0)
                        userList.setSelection(position);
                }

            }
        });
    }

    private void initGroupPage(View directoryViewGroup) {
        // Only reserves pager index 1; no views on this page are wired here.
        _pageViews.add(directoryViewGroup);

    }

    /**
     * The tag doubles as the indicator text. Each tab's content is an empty TextView because the
     * real pages live in the ViewPager, and the TabHost serves only as the tab strip.
     */
    private android.widget.TabHost.TabSpec setupTab(final String tag) {
        return this._tabHost.newTabSpec(tag).setIndicator(createTabView(this._tabHost.getContext(), tag))
                .setContent(new TabHost.TabContentFactory() {

                    @Override
                    public View createTabContent(String tag) {
                        return new TextView(DirectoryFragment.this._hostActivity);
                    }
                });

    }

    private static View createTabView(final Context context, final String text) {
        // Returns null when inflation gives no view; otherwise the title TextView is tagged
        // "title" and shows the tab text.
        View view = LayoutInflater.from(context).inflate(R.layout.task_fragment_tab_view, null);
        if (view == null) {
            return null;
        }
        TextView title = (TextView) view.findViewById(R.id.tabsText);
        title.setTag("title");
        title.setText(text);

        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Tab index maps one-to-one to pager index because pages and tabs were added in the same
        // order.
        int position = this._tabHost.getCurrentTab();
        this._viewPager.setCurrentItem(position);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Focus within the tab widget is blocked while the tab is switched, so selecting a tab
        // from a swipe does not move focus into the tab strip; the old setting is then restored.
        // The resulting onTabChanged asks the pager for the page it already shows.
        TabWidget widget = this._tabHost.getTabWidget();
        if (widget != null) {
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            this._tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

    }

    private void renderFrequentUserList() {
        // Runs synchronously. The "no data" label shows only when the repository returns an empty
        // list.
        ArrayList<FrequentUser> frequentUsers = dir.getFrequentUser();
        _FrequentUserAdapter.setData(frequentUsers);
        userNoData.setVisibility(frequentUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void renderUserList() {
        // Without a current user id, nothing is requested and the list keeps whatever it last
        // showed.
        if (!Guid.isNullOrEmpty(LoginConfiguration.getCurrentUserId(_hostActivity))) {
            GetUsers getUsers = new GetUsers(LoginConfiguration.getCurrentUserId(_hostActivity), null);

            DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getUsers, 4,
                    true, new HttpEngineCallback() {

                        @Override
                        public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isReturnedByCache) {
                            // The loaded flag is set and the loading view hidden on every success,
                            // including an empty result.
                            ModuleApplication.isUserListLoaded = true;
                            LoadingView.dismiss();
                            GetUsers item = (GetUsers) httpInvokeItem;
                            ArrayList<DirectoryUser> users = item.getOutput();
                            // A null or empty result hides the index bar and leaves the adapter's
                            // earlier data in place. The null checks cover callbacks that arrive
                            // after onDestroy has cleared these fields.
                            if (users != null && users.size() > 0) {
                                if (mBladeView != null)
                                    mBladeView.setVisibility(View.VISIBLE);
                                if (_userAdapter != null) {
                                    _userAdapter.setData(users);
                                }

                            } else {

                                if (mBladeView != null)
                                    mBladeView.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isReturnedByCache) {

                            // A failed cache-backed result shows the loading view; a failed
                            // network result hides it and shows a long network_disable toast.
                            if (isReturnedByCache) {
                                LoadingView.show(_hostActivity, _hostActivity);
                            } else {
                                LoadingView.dismiss();
                                Toast.makeText(_hostActivity,
                                        _hostActivity.getResources().getString(R.string.network_disable),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 
     * Description :doquery 为 true 时保存关键字并打开搜索结果，否则显示匹配的搜索历史
     *
     */
    public void queryUser(String key, boolean doquery) {

        // When doquery is false, the top-ten keys matching the partial key replace the history
        // list's adapter; each row's text goes into R.id.text.
        DirectorySearchHistoryHelper helper = DirectorySearchHistoryHelper.getInstance(_hostActivity);
        if (doquery) {
            helper.addKey(key);
            startResultActivity(key);
        } else {

            List<String> data = helper.loadTopTenKey(key);
            searchHistory.setAdapter(new ArrayAdapter<String>(_hostActivity, R.layout.search_history_list_item,
                    R.id.text, data));

        }
    }

    /**
     * start result activity
     * 
     * @param key
     */
    private void startResultActivity(String key) {
        // The keyword travels under the extra "Keyword".
        Intent intent = new Intent(_hostActivity, ResultDirectoryActivity.class);
        intent.putExtra("Keyword", key);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _hostActivity = activity;
        // Registers this fragment with BOFragmentManager under the contact page title string.
        BOFragmentManager.attachFragment(
                _hostActivity.getResources().getString(R.string.ispace_contact_page_title), this, true);

        // Same id and same observer instance as the removal in onDetach, so each attach adds
        // exactly one registration that detach removes.
        NotificationCenter.getInstance().addObserver(525, observerRefreshDirectory);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NotificationCenter.getInstance().removeObserver(525, observerRefreshDirectory);

        /** 通过反射清空子 FragmentManager */
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            // The field is private in the support Fragment, so it must be made accessible before
            // it can be set to null. An absent field is ignored, but an access failure is rethrown
            // unchecked.
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // The support library here (r7) has no child manager, so there is nothing to clear.
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {

        // View and adapter references are dropped before super.onDestroy. _hostActivity and
        // _FrequentUserAdapter are not cleared here.
        this._inflater = null;
        this._pageViews = null;
        this._tabHost = null;
        this._viewPager = null;
        this.searchHistory = null;
        this.mBladeView = null;
        this._userAdapter = null;
        this.dialog = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position picks the channel: 0 SMS, 1 email with image, 2 WeChat friend with link, 3
        // WeChat Moments text, 4 and 5 ShareContentActivity for sina and LinkedIn. Any other
        // position only closes the dialog.
        switch (position) {
        case 0:// 点击短信逻辑处理
        {
            ShortMessage.ShareParams sp = new ShortMessage.ShareParams();
            sp.title = _hostActivity.getString(R.string.app_name);
            sp.text = _hostActivity.getString(R.string.share_msm);
            Platform shortChat = ShareSDK.getPlatform(_hostActivity, ShortMessage.NAME);
            shortChat.setPlatformActionListener(paListener); // 设置分享事件回调
            shortChat.share(sp);
            break;
        }
        // 分享邮件
        case 1: {
            Email.ShareParams sp = new Email.ShareParams();
            sp.title = _hostActivity.getString(R.string.share_conncation_title);
            // The body includes rootName, so it reflects whatever getCorporationName has stored by
            // the time of the tap.
            sp.text = appendText(EMAIL_TEXT);
            // The path comes from initImagePath's thread; it is null if that thread caught an
            // error.
            sp.imagePath = EMAIL_IMAGE_PATH;
            Platform emailChat = ShareSDK.getPlatform(_hostActivity, Email.NAME);
            emailChat.setPlatformActionListener(paListener); // 设置分享事件回调
            emailChat.share(sp);
            break;
        }
        // 分享到微信好友
        case 2: {
            Wechat.ShareParams wsp = new Wechat.ShareParams();
            wsp.title = _hostActivity.getString(R.string.app_name);
            wsp.text = appendText(WECHAT_TEXT);
            wsp.url = _hostActivity.getString(R.string.share_conncation);
            // SHARE_TEXT makes WeChat send a text message; the url field is filled alongside it.
            wsp.shareType = Platform.SHARE_TEXT;
            Platform wpf = ShareSDK.getPlatform(_hostActivity, Wechat.NAME);
            wpf.setPlatformActionListener(paListener); // 设置分享事件回调
            wpf.share(wsp);
            break;
        }
        // 分享到微信朋友圈
        case 3: {
            WechatMoments.ShareParams wmsp = new WechatMoments.ShareParams();
            wmsp.title = _hostActivity.getString(R.string.app_name);
            wmsp.text = _hostActivity.getString(R.string.share_wechat_moment);
            wmsp.shareType = Platform.SHARE_TEXT;
            Platform wmpf = ShareSDK.getPlatform(_hostActivity, WechatMoments.NAME);
            wmpf.setPlatformActionListener(paListener); // 设置分享事件回调
            wmpf.share(wmsp);
            break;
        }
        // 分享至新浪微博
        case 4: {
            Intent sIntent = new Intent(_hostActivity, ShareContentActivity.class);
            sIntent.putExtra("shareText", _hostActivity.getString(R.string.share_sina));
            // The sina launch passes the text and image path and sets no "type" extra; the
            // LinkedIn launch below sets "type" to true and sends no image.
            sIntent.putExtra("imagePath", SINA_IMAGE_PATH);
            _hostActivity.startActivity(sIntent);
            break;
        }
        // 跳转至领英分享界面
        case 5: {
            Intent lintent = new Intent(_hostActivity, ShareContentActivity.class);
            lintent.putExtra("shareText", appendText(LINKEDIN_TEXT));
            lintent.putExtra("type", true);
            _hostActivity.startActivity(lintent);
            break;
        }
        default:
            break;
        }
        // Runs after every position, including unmatched ones, so any choice closes the invite
        // dialog.
        dialog.dismiss();

    }

    /**
     * 拼接分享正文
     * 
     * @param type
     * @return
     */
    public String appendText(int type) {

        // An unknown type returns "". For example, EMAIL_TEXT gives share_email, then rootName,
        // then "。", then share_email1, while LINKEDIN_TEXT uses a fixed string with no corporation
        // name.
        String text = "";
        if (type == EMAIL_TEXT) {
            text = getString(R.string.share_email) + rootName + "。" + getString(R.string.share_email1);
        } else if (type == WECHAT_TEXT) {
            text = getString(R.string.share_wechat_text) + rootName + "。" + getString(R.string.share_msm7);
        } else if (type == LINKEDIN_TEXT) {
            text = getString(R.string.share_msm_lineked);
        }

        return text;

    }

    private void initImagePath() {
        // Runs off the UI thread because it decodes and compresses bitmaps. Static paths are
        // assigned before the files are written, so readers see a path as soon as this thread sets
        // it.
        new Thread() {
            @Override
            public void run() {
                try {
                    String cachePath = cn.sharesdk.framework.utils.R.getCachePath(_hostActivity, null);
                    EMAIL_IMAGE_PATH = cachePath + FILE_EMAIL_NAME;
                    SINA_IMAGE_PATH = cachePath + FILE_SINA_NAME;
                    File fileEmail = new File(EMAIL_IMAGE_PATH);
                    File fileSina = new File(SINA_IMAGE_PATH);
                    // A file is written only if missing, so later runs just recompute the paths
                    // and keep the existing JPEGs, saved at quality 100.
                    if (!fileEmail.exists()) {
                        fileEmail.createNewFile();
                        Bitmap pic_share_ioffice = BitmapFactory.decodeResource(_hostActivity.getResources(),
                                R.drawable.share_email_image);
                        FileOutputStream fos = new FileOutputStream(fileEmail);
                        pic_share_ioffice.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                        fos.close();
                    }
                    if (!fileSina.exists()) {
                        fileSina.createNewFile();
                        Bitmap pic_share_ioffice = BitmapFactory.decodeResource(_hostActivity.getResources(),
                                R.drawable.share_sina_image);
                        FileOutputStream fos = new FileOutputStream(fileSina);
                        pic_share_ioffice.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    EMAIL_IMAGE_PATH = null;
                    SINA_IMAGE_PATH = null;
                }
            }
        }.start();
    }

    private void getCorporationName() {
        // The request uses CollaborationHeart.corporationId. Failures are ignored, so rootName
        // keeps its previous value.
        GetCorporation getCorporation = new GetCorporation(CollaborationHeart.corporationId);
        DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getCorporation,
                4, true, new HttpEngineCallback() {

                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean isReturnedByCache) {
                        DirectoryCorporation directoryCorporation = ((GetCorporation) httpInvokeItem).getOutput();
                        rootName = directoryCorporation.name;
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean isReturnedByCache) {

                    }
                });
    }

}
