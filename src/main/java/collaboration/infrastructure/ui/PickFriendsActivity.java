/*
 * Lets the user pick one or several directory users and returns the chosen ones to the calling
 * screen as an activity result. onCreate reads the launch extras: single or multi mode, colors,
 * users to exclude and users already chosen. It then builds the title bar, search view and submit
 * button, and initView assembles a pager of pages: the indexed user list, the organization page in
 * multi mode only, and the frequent contacts list. renderViewTab loads every user asynchronously
 * into the shared SelectedIndexUserAdapter. Clicks on each page, in the search results and on the
 * bottom avatars toggle users through adapter.setItemSelected, and the list it returns is kept in
 * selectedUsers. After each change the bottom avatar strip and the submit button's text and
 * enabled state are rebuilt from selectedUsers.
 */
package collaboration.infrastructure.ui;

import android.common.DensityUtils;
import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.UserSortRule;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserAdapter;
import collaboration.infrastructure.ui.adapter.SelectedIndexUserResultAdapter;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.ui.adapter.TabAdapter;
import collaboration.infrastructure.ui.andbase.AbTitleBar;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.BladeView;
import collaboration.infrastructure.ui.view.PinnedHeaderListView;
import collaboration.infrastructure.ui.view.SegmentedRadioGroup;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 支持单选和多选,多选只支持非重复选择。
 * 支持通过传入id列表，从而进行设置默认选中
 */
public class PickFriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener, TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {

    // -------------------------------顶部actionbar的各种UI控件
    public SelectedCustomDrawView selectedCustomDawView;
    /**
     * Shown only while the first page is current and hidden when moving to the other pages;
     * submitted queries filter users into searchResultList.
     */
    private SearchView searchView;

    // -------------------------------单选或者多选 列表上的呈现
    private ListView searchResultList;
    /**
     * Backs the indexed list on the first page and tracks selection; every caller maps a user id
     * to a position with getUserPosition, calls setItemSelected, and stores the returned list in
     * selectedUsers.
     */
    private SelectedIndexUserAdapter adapter;
    /**
     * Backs the search result list; its items are fresh SelectedUser copies built in filterUser,
     * so their isSelected flags are copied from selectedUsers on each search.
     */
    private SelectedIndexUserResultAdapter resultAdapter;
    /**
     * Read from the isSingleSelected extra, defaulting to false; in single mode a click finishes
     * the activity with that one user, and the segmented control, organization page and bottom
     * strip are not used.
     */
    private boolean isSingleSelected;// 是否为单选
    /**
     * When true, users whose ids came in the selectedUsers extra are left out of the bottom strip,
     * and on submit only selected users whose enable flag is set are returned.
     */
    private boolean justAddEnable;// 是不是仅新选的”可操作“用户（有些tab页可能是“全选”
    private ArrayList<SelectedUser> tabSelectUser = new ArrayList<>();
    /**
     * True while a non-empty search is shown; onItemClick serves both lists, so this tells it
     * which adapter the clicked position belongs to.
     */
    private boolean resultListShow;
    /**
     * Hidden when the loaded user list is empty; a letter click scrolls the index list to that
     * letter's section.
     */
    private BladeView mBladeView; //字母索引 的自定义控件
    private FrequentUserAdapter _FrequentUserAdapter;
    /**
     * Made visible when the frequent list is empty after excluded users are removed.
     */
    private TextView userNoData;
    // -------------------------------底部list实现
    private HorizontalScrollView confirmScrollView;
    /**
     * Row of avatar views for the current selection inside confirmScrollView; callers clear it
     * before re-rendering because rendering only appends.
     */
    private LinearLayout group;
    /**
     * Side length in pixels of each square bottom avatar, 38dp converted for the screen density.
     */
    private int bottomAvatarWidth;
    private Button submit;
    //---------我是任性的分割线---------

    private ArrayList<DirectoryUser> users;

    /**
     * Null until the first selection; afterwards the list returned by the latest setItemSelected
     * call, which submit, the bottom strip, the button text and the search sync all read.
     */
    private ArrayList<SelectedUser> selectedUsers;
    /**
     * Ids passed in the selectedUsers extra; applied by renderSelectedUsers once users have
     * loaded, and also handed to the organization page.
     */
    private ArrayList<Guid> ids;// 最开始选中的用户

    /**
     * Set from the PickType int extra, with 0 when absent; it picks the segmented button images,
     * and iChat makes submit update the frequent-contact counts.
     */
    private PickFriendsType type = PickFriendsType.NONE;
    private String title;

    // --------------------------------------默认皮肤颜色
    private int mainColorResId;
    private int actionBarIconResId;
    /**
     * Zero means no extra was given, and the title bar falls back to actionbar_iface_bg.
     */
    private int actionBarBackgroundResId;

    /**
     * Overlay whose touch listener consumes every touch; onItemClick also ignores clicks while it
     * is visible.
     */
    private View loading;

    // 排除列表中存在的用户
    private ArrayList<Guid> withoutUsers;
    /**
     * Loaded users after exclusion, kept for filterUser; before the load finishes it is null and
     * searches find nothing.
     */
    private ArrayList<DirectoryUser> searchUserList;
    //是否需要合并用户
    private boolean needMerge;
    /**
     * Fetched again on each hideSoftInput call.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Reads the extras first because the title bar, tab widget and colors below depend on them,
     * then builds the views, and only then starts loading users and frequent contacts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAbContentView(R.layout.pick_user);

        // 提出各种传参
        Intent intent = getIntent();
        // Each optional extra is read only when present, so any missing one leaves the field at
        // its declared default.
        if(intent.hasExtra("isSingleSelected")){
            isSingleSelected = intent.getBooleanExtra("isSingleSelected", false);
        }
        if(intent.hasExtra("justAddEnable")){
            justAddEnable=intent.getBooleanExtra("justAddEnable",false);
        }
        if(intent.hasExtra("Merge")){
            needMerge=intent.getBooleanExtra("Merge", false);
        }
        // Converts the PickType int extra, defaulting to 0 when absent, through
        // PickFriendsType.valueOf.
        type = PickFriendsType.valueOf(intent.getIntExtra("PickType", 0));
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }
        if (intent.hasExtra("IconRes")) {
            actionBarIconResId = intent.getIntExtra("IconRes", 0);
        }
        if (intent.hasExtra("BackgroundRes")) {
            actionBarBackgroundResId = intent.getIntExtra("BackgroundRes", 0);
        }
        if (intent.hasExtra("MainColorRes")) {
            mainColorResId = intent.getIntExtra("MainColorRes", 0);
        }

        if(intent.hasExtra("withoutUsers")){
            // The extra must hold a serialized ArrayList of Guid; the cast is unchecked.
            withoutUsers =  (ArrayList<Guid>) intent.getSerializableExtra("withoutUsers");
        }

        if(intent.hasExtra("selectedUsers")){
            ids = (ArrayList<Guid>) intent.getSerializableExtra("selectedUsers");
        }

        //-------------------------------------初始化View命令  T.T  T.T
        AbTitleBar mAbTitleBar = this.getTitleBar();
        // 单选时，正常标题栏
        if (isSingleSelected) {
            // Uses the title extra, or the default pick-user title when it is null or empty.
            mAbTitleBar.setTitleText(TextUtils.isEmpty(title) ? this.getString(R.string.default_pick_user_title) : title);
        } else {
            // In multi mode the title text is replaced by a segmented control whose three buttons
            // drive the pager directly.
            LinearLayout linearLayout = mAbTitleBar.getTitleTextLayout();
            linearLayout.removeAllViews();
            RelativeLayout rl_segmentedControl = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.segmentedcontrol, null);
            rl_segmentedControl.setVisibility(isSingleSelected ? View.GONE : View.VISIBLE);
            final SegmentedRadioGroup segmentedControl = (SegmentedRadioGroup) rl_segmentedControl.findViewById(R.id.segment_text);

            // Lets the segmented control choose its button images from the pick type.
            segmentedControl.changeButtonsImages(type);
            segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (group == segmentedControl) {
                        // The first button shows the index page together with the search view.
                        if (checkedId == R.id.button_one) {
                            searchView.setVisibility(View.VISIBLE);
                            _viewPager.setCurrentItem(0);
                        } else if (checkedId == R.id.button_two) {
                            searchView.setVisibility(View.GONE);
                            _viewPager.setCurrentItem(1);
                            refreshSelectedCustom();
                        }else if(checkedId==R.id.button_three){
                           searchView.setVisibility(View.GONE);
                           _viewPager.setCurrentItem(2);
                            refreshFrequentUserList();
                       }
                    }
                }
            });
            linearLayout.addView(rl_segmentedControl);
        }

        // The logo comes from the AddLogo extra, or the back arrow when the extra is absent.
        mAbTitleBar.setLogo(getIntent().getIntExtra("AddLogo", R.drawable.btn_talk_back_arrow_nomal));
        mAbTitleBar.setLogoLine(R.drawable.actionbar_line);
        mAbTitleBar.setTitleBarBackgroundDrawable(getResources().getDrawable(
                actionBarBackgroundResId == 0 ? R.drawable.actionbar_iface_bg : actionBarBackgroundResId));
        // The logo runs onBackPressed, so a visible search result list is closed before the
        // activity is cancelled.
        mAbTitleBar.getLogoView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        onBackPressed();

                }
            });

        bottomAvatarWidth = DensityUtils.dp2px(38f);
        submit = (Button) findViewById(R.id.submit);

        // Disabled until setSubmitButtonEnable finds a selected user with enable set, or needMerge
        // is true.
        submit.setEnabled(false);

        confirmScrollView = (HorizontalScrollView) findViewById(R.id.selected_users_scroll_view);

        searchView = (SearchView) findViewById(R.id.search_view);

        group =  (LinearLayout) findViewById(R.id.selected_users);

        // The bottom selection area is hidden in single mode.
        findViewById(R.id.multi_user_detail).setVisibility(isSingleSelected?View.GONE:View.VISIBLE);

        loading = findViewById(R.id.loading);
        // 加载中时拦截所有触摸
        loading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // -----------------------------------------------------------------
        setSubmitButtonDrawable();

        // Builds a 20dp filled circle in the main color (iface when mainColorResId is 0), wrapped
        // in a LayerDrawable; the same instance goes to the search, index and frequent adapters.
        int size = DensityUtils.dp2px(20f);

        ShapeDrawable shape = new ShapeDrawable(new OvalShape());
        // 定义 形的宽和高
        shape.setIntrinsicHeight(size);
        shape.setIntrinsicWidth(size);// 定义可绘制对象的大小( 矩形)
        Rect bounds = new Rect(0, 0, size, size);// 为形状指定大小
        shape.setBounds(bounds);
        // 为了形状能显示，设置形状的颜色。或者你可以用图片填充
        shape.getPaint().setColor(
                getResources().getColor(mainColorResId == 0 ? R.color.iface : mainColorResId));
        Drawable[] d = { shape };
        LayerDrawable drawable = new LayerDrawable(d);

      /*** 搜索结果 部分 **/
        resultAdapter = new SelectedIndexUserResultAdapter(this, BOImageLoader.getInstance(), mainColorResId, drawable);
        searchResultList = (ListView) findViewById(R.id.pick_user_filter_list);
        searchResultList.setAdapter(resultAdapter);
        // Shares this activity's onItemClick with the index list; resultListShow tells the two
        // apart.
        searchResultList.setOnItemClickListener(this);
        // Custom 1dp dividers are set only when a main color was supplied; otherwise the layout's
        // divider stays.
        if (mainColorResId != 0) {
            searchResultList.setDivider(new ColorDrawable(getResources().getColor(mainColorResId)));
            searchResultList.setDividerHeight(DensityUtils.dp2px(1f));
        }
        // With nothing selected yet this shows the no-one-selected text.
        setSubmitButtonText();

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list means no selection has been made, so there is nothing to return.
                if (selectedUsers == null) {
                    Toast.makeText(PickFriendsActivity.this, R.string.list_is_empty, Toast.LENGTH_LONG).show();
                } else if (selectedUsers.size() <= 0 && !needMerge) {
                    Toast.makeText(PickFriendsActivity.this, R.string.list_is_empty, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    ArrayList<DirectoryUser> users = new ArrayList<>();
                    ArrayList<Guid> userIds = new ArrayList<>();
                    // Every selected id is counted for frequent contacts, but with justAddEnable
                    // only enabled users are returned; for example, three selected users with one
                    // not enabled return two.
                    for (SelectedUser user : selectedUsers) {
                        userIds.add(user.user.id);
                        if (!justAddEnable) {
                            users.add(user.user);
                        }else if(justAddEnable && user.enable){
                            users.add(user.user);
                        }
                    }
                    // Only the iChat pick type records how often the selected users were picked.
                    if(type == PickFriendsType.iChat){
                        CollaborationHeart.directoryRepository.addFraquentUserCount(userIds);
                    }

                    // The caller receives the users under the key "users" together with RESULT_OK.
                    intent.putExtra("users", users);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // initView creates adapter and _FrequentUserAdapter, so it must run before renderViewTab
        // and renderFrequentUserList, which fill them.
        initView(savedInstanceState, drawable);
        renderViewTab();
        renderFrequentUserList();

    }
    /**
     * The order of additions sets the pager indexes: 0 is the user list, 1 the organization page
     * in multi mode, and the frequent page comes last (index 1 in single mode, 2 in multi mode).
     */
    private ArrayList<View> _pageViews = new ArrayList<>();
    private TabHost _tabHost;
    private CustomViewPager _viewPager;
    /**
     * Builds the tab host, the pager and its pages, then sets up the search view.
     */
    public void initView(Bundle savedInstanceState, LayerDrawable drawable) {
        _tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost looked up by id needs setup before tabs can be added.
        _tabHost.setup();

        if (_tabHost.getTabWidget() != null) {
            // The tab strip is visible only in single mode; multi mode uses the segmented control
            // in the title bar instead.
            _tabHost.getTabWidget().setVisibility(isSingleSelected? View.VISIBLE : View.GONE);
            _tabHost.getTabWidget().setDividerDrawable(getResources().getDrawable(android.R.color.transparent));
        }
        _tabHost.setOnTabChangedListener(this);
        _viewPager=(CustomViewPager) findViewById(R.id.pager);
        //增加预加载的功能
        _viewPager.setOffscreenPageLimit(2);
        _viewPager.setOnPageChangeListener(this);
        _pageViews = new ArrayList<View>();
        // Page 0 is the indexed user list.
        initUserPage(getLayoutInflater().inflate(R.layout.fragment_pick_user, null), drawable);

        // 多选时才有组织架构
        if (!isSingleSelected) {
            initOrganizationalStructure();
        }
        // The frequent contacts page is added after the optional organization page.
        initFrequentContacts(getLayoutInflater().inflate(R.layout.fragment_frequent_users, null),drawable);


        // The pager shows pages in _pageViews order.
        TabAdapter _tabsAdapter = new TabAdapter(_pageViews);
        _viewPager.setAdapter(_tabsAdapter);

        // set current view
        _tabHost.setCurrentTab(0);
        // Starts with no tabs, so the two tabs below are the only ones.
        _tabHost.clearAllTabs();

        // Only two tabs are added; onTabChanged uses the tab index as the pager index, so in
        // single mode the second tab opens page 1, the frequent list.
        _tabHost.addTab(setupTab(getResources().getString(R.string.tab_0)));
        // 单选暂去掉组织架构
        _tabHost.addTab(setupTab(getResources().getString(R.string.tab_2)));

        // reselect previous tab
        if (savedInstanceState != null) {
            // Restores the tab saved under the "tab" key when the activity is recreated.
            _tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }


        // Keeps the keyboard hidden at start; the search view is expanded so its text field shows,
        // then loses focus so the keyboard does not open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchView.onActionViewExpanded();
        searchView.clearFocus();
        // Swaps the search view's built-in search icon for the app's own drawable.
        ImageView icon = (ImageView) searchView.findViewById(R.id.search_button);
        icon.setImageResource(R.drawable.actionbar_itask_search);
        searchView.setQueryHint(getString(R.string.input_name_email_telephone));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Text changes pass isSearch false, which query ignores, so filtering happens only
                // on submit.
                PickFriendsActivity.this.query(query,false);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit shows a prompt instead of searching.
                if (TextUtils.isEmpty(query)) {
                    PickFriendsActivity.this.showToast(PickFriendsActivity.this.getString(R.string.input_search_key));
                } else {
                    PickFriendsActivity.this.query(query,true);
                    // After a search the keyboard is hidden so the results are visible.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    //隐藏软键盘
                    hideSoftInput();

                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close, so the search view stays expanded.
                return true;
            }
        });
    }
    /**
     * 隐藏软键盘
     */
    private void hideSoftInput(){
        // Hides the keyboard only when some view has focus, using that view's window token, and
        // then clears search focus.
        inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(inputMethodManager!=null){
    		View v=getCurrentFocus();
    		if(v!=null){
        		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        		searchView.clearFocus();
    		}
    	}
    }
    /**
     * Only submitted queries (isSearch true) reach filterUser.
     */
    protected void query(String q,boolean isSearch) {
            if(isSearch){
                filterUser(q);
            }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles clicks from both the index list and the search results; the frequent list has its
     * own listener.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks are ignored while loading is shown.
        if (loading.getVisibility() == View.VISIBLE){
            return;
        }
        // 1、如果是单选，选择完直接返回
        if (isSingleSelected) {
            DirectoryUser user = null;
            if (resultListShow) {
                // The position belongs to the search result list, so the user comes from
                // resultAdapter.
                user = resultAdapter.getItem(position).user;
            } else {
                // getUserItem can return null, and such a position does nothing.
                if(adapter.getUserItem(position)!=null)
                    user=adapter.getUserItem(position).user;
            }
            // Single mode returns the clicked user under the key "user" and finishes.
            if(user!=null) {
                Intent intent = new Intent();
                intent.putExtra("user", user);
                setResult(RESULT_OK, intent);
                finish();
            }
            return;
        }

       // 2、多选功能
        if (resultListShow) {
            // Results whose enable flag is false cannot be toggled.
            if(!resultAdapter.getItem(position).enable){
                return;
            }
            // The strip is cleared first because renderSelectedUsersInBottomView only appends
            // avatars.
            group.removeAllViews();
            // Toggles the row in the result list, then finds the same user in the index list by
            // userId, so both lists stay in step.
            resultAdapter.setOnSelected(position);
            selectedUsers = adapter.setItemSelected(adapter.getUserPosition(resultAdapter.getItem(position).userId), true);// 多选用户
        } else {
            if ((adapter.getUserItem(position) != null)&&adapter.getUserItem(position).enable) {// 此处判断非常重要，因为该adapter可能被其他处调用
                group.removeAllViews();
                selectedUsers = adapter.setItemSelected(position, true);// 多选用户
            }else {
                return;
            }
        }

        // 刷新
        setSubmitButtonEnable();// 确定按钮的状态

        renderSelectedUsersInBottomView();// 选择列表的更新

        setSubmitButtonText();// 按钮文字更新。

    }

    /**
     * With a selection the count fills the pick_friends_completed pattern, so 3 selected users
     * yields that text with "3" in it; otherwise the no-one-selected text is shown.
     */
    private void setSubmitButtonText() {

        if (selectedUsers != null && selectedUsers.size() > 0) {
            String message = MessageFormat.format(getResources().getString(R.string.pick_friends_completed), String.valueOf(selectedUsers.size()));
            submit.setText(message);
        } else {
            submit.setText(R.string.pick_friends_completed_no_one_selected);
        }
    }

    /**
     * Enables submit when any selected user has enable set; for example two disabled users and one
     * enabled user give an enabled button.
     */
    private void setSubmitButtonEnable() {

        // 至少有一个激活状态。
        boolean isEnable = false;
        if (selectedUsers != null) {
            for (SelectedUser user : selectedUsers) {
                if (user.enable) {
                    isEnable = true;
                }
            }
        }
        submit.setEnabled(isEnable);
        // needMerge forces the button on even with no enabled user, matching submit accepting an
        // empty list in that case.
        if(needMerge){
            submit.setEnabled(needMerge);
        }
    }

    /**
     * 重新呈现底部的用户数据
     *
     */
    private void renderSelectedUsersInBottomView() {

        // Adds one avatar per selected user to group; every caller clears group first, so avatars
        // are not duplicated.
        if (selectedUsers != null) {

            for (final SelectedUser user : selectedUsers) {
                boolean isOld=false;
                // With justAddEnable, users whose id string equals one of the passed-in ids are
                // skipped, so only newly picked users show.
                if(justAddEnable){
                    for(int i=0;i<ids.size();i++){
                        if(user.userId.toString().equals(ids.get(i).toString())){
                            isOld=true;
                            break;
                        }
                    }
                }
                if(isOld){
                    continue;
                }
                // Each avatar shows only the default image and carries its SelectedUser as the
                // tag.
                final BitmapMemoryImageView image = new BitmapMemoryImageView(this);

                image.setTag(user);
                image.setImageResource(R.drawable.default_avatar);//默认头像更换

                image.setLayoutParams(new LinearLayout.LayoutParams(bottomAvatarWidth, bottomAvatarWidth));
                group.setPadding(2,2,2,2);
                if (!isSingleSelected) {// 多选,加监听，退格键

                    // Only multi mode makes an avatar removable by clicking it.
                    image.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // Removes the avatar and toggles the user off through the index
                            // adapter; the result list is updated only if it is visible.
                            group.removeView(image);
                            if(searchResultList.getVisibility() == View.VISIBLE){
                                resultAdapter.setOnSelected(user.user.id);
                            }

                            selectedUsers = adapter.setItemSelected(adapter.getUserPosition(user.user.id), true);
                            adapter.notifyDataSetInvalidated();


                            // The other pages are refreshed too; refreshSelectedCustom needs the
                            // organization page, which exists only in multi mode, matching the
                            // guard above.
                            refreshFrequentUserList();
                            refreshSelectedCustom();
                            setSubmitButtonText();
                            setSubmitButtonEnable();

                        }

                    });
                }
                group.addView(image);

            }

            setSubmitButtonText();
            // The 100ms delay lets the new avatars lay out before scrolling to the right end, so
            // the latest pick stays in view.
            confirmScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100);
        }
    }

    /**
     * 拿到所有的人，进行显示“索引列表”,并根据ids进行默认选择选中的。
     */

    private void renderViewTab() {
        // Requests all users for the current user id; the result is sorted, filtered by
        // withoutUsers and then given to the index adapter.
        GetUsers item = new GetUsers(DirectoryConfiguration.getUserId(this), null);
        DirectoryApplication.getDirectoryHttpEngine().invokeAsync(item, 1, true,
                new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem HttpInvokeItem, boolean isCache) {
                        // handleSuccess receives an isCache flag but applies the data either way;
                        // handleFailure shows its toast only when isCache is false.
                        users = ((GetUsers) HttpInvokeItem).getOutput();

                        // Sorted with UserSortRule before indexing, so the letter sections follow
                        // that order.
                        Collections.sort(users, new UserSortRule());// 排序
                        ArrayList<DirectoryUser> userList = new ArrayList<>();
                        // Users whose id is in withoutUsers are left out; with no exclusions the
                        // loaded list itself is used.
                        if(withoutUsers != null){
                            for (DirectoryUser user : users) {
                                if(!withoutUsers.contains(user.id)){
                                    userList.add(user);
                                }
                            }
                        }else{
                            userList = users;
                        }
                        mBladeView.setVisibility(userList.size()> 0 ? View.VISIBLE : View.GONE);
                        // Kept as the source list that filterUser searches.
                        searchUserList = userList;//备份 一份。
                        adapter.setData(userList);
                        // Preselected ids can be applied only now, because user positions exist
                        // only after setData.
                        renderSelectedUsers();// 根据传进来的ids的顺序，重新呈现选择列表
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem HttpInvokeItem, boolean isCache) {
                        // 仅提示
                        if(!isCache)
                            Toast.makeText(PickFriendsActivity.this, R.string.network_disable, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Selects each passed-in id with needMerge as the second argument; selectedUsers ends up
     * holding the list returned by the last call.
     */
    private void renderSelectedUsers() {
        if (ids != null && ids.size() > 0) {

            for (Guid id : ids) {
                selectedUsers = adapter.setItemSelected(adapter.getUserPosition(id), needMerge);
            }
            // The button and strip are refreshed only when the preselection produced a non-empty
            // list.
            if (selectedUsers != null && selectedUsers.size() > 0) {
                setSubmitButtonEnable();
                group.removeAllViews();
                renderSelectedUsersInBottomView();
            }

        }
    }

    /**
     * The first back press only hides the search results; the next one cancels with
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (searchResultList.getVisibility() == View.VISIBLE) {
            resultListShow = false;
            searchResultList.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * These menu callbacks only delegate to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty query hides the result list and clears it; otherwise the query is upper-cased and
     * ResultDirectoryActivity.matches picks users from searchUserList.
     */
    private void filterUser(String query) {
        resultListShow = !TextUtils.isEmpty(query);
        searchResultList.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(query)) {
            resultAdapter.setData(new ArrayList<SelectedUser>());
        } else {
            query = query.toUpperCase();

            ArrayList<SelectedUser> userList = new ArrayList<>();
            // Before users have loaded, searchUserList is null and an empty list is searched
            // instead.
            for (DirectoryUser user : searchUserList != null ? searchUserList : new ArrayList<DirectoryUser>()) {
                if (ResultDirectoryActivity.matches(user, query)) {
                    userList.add(new SelectedUser(user.id, user));
                }
            }

            // listview中已命名保持的选中状态 赋给搜索项
            if (selectedUsers != null && selectedUsers.size() > 0) {
                // Copies selection flags onto matching result items; for example, a user already
                // chosen in the index list shows as selected when a search matches them.
                for (SelectedUser selectedUser : selectedUsers) {
                    for (SelectedUser user : userList) {
                        if (selectedUser.user.id.equals(user.userId)) {
                            user.isSelected = selectedUser.isSelected;
                        }
                    }
                }
            }
            resultAdapter.setData(userList);
        }


    }

    /**
     * 确定按钮的样式
     */
    private void setSubmitButtonDrawable() {
        // Assumes the submit background is a StateListDrawable and adds the main-color rounded
        // shape for an empty state set, which matches any state not caught by an earlier entry.
        StateListDrawable drawable = (StateListDrawable) submit.getBackground();

        int size = DensityUtils.dp2px(20f);

        GradientDrawable shape=new GradientDrawable();
        // 5dp rounded corners; when mainColorResId is 0 the shape falls back to the iface color.
        shape.setCornerRadius(DensityUtils.dp2px(5f));
        shape.setColor(getResources().getColor(mainColorResId == 0 ? R.color.iface : mainColorResId));
        shape.setBounds(new Rect(0,0,size,size));
        Drawable[] dr = { shape };
        LayerDrawable ld=new LayerDrawable(dr);
        drawable.addState(new int[] {}, ld);
        submit.setBackgroundDrawable(drawable);
    }

    //---------------------------tab使用------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

  //tab换页
    @Override
    public void onPageSelected(int position) {
        // Syncs the tab to the swiped page; descendant focus is blocked during the switch so the
        // tab widget cannot take focus, and the old setting is then restored.
        TabWidget widget = _tabHost.getTabWidget();
        if (widget != null) {
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            _tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  //tab切换
    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used as the pager index; leaving tab 0 hides the search view and
        // refreshes the frequent selection.
        int position = _tabHost.getCurrentTab();
        _viewPager.setCurrentItem(position);
        if(position==0){
            searchView.setVisibility(View.VISIBLE);
        }else if(position==1){
            searchView.setVisibility(View.GONE);
            refreshFrequentUserList();
        }else if(position==2){
            refreshFrequentUserList();
        }
    }

    /**
     * Adds the frequent page last and wires its list to its own click handler.
     */
    private void initFrequentContacts(View inflate, LayerDrawable drawable) {
        _pageViews.add(inflate);

        final ListView userList= (ListView) inflate.findViewById(R.id.frequent_user_list);

        userNoData=(TextView) inflate.findViewById(R.id.user_no_data);

        if (mainColorResId != 0) {
            userList.setDivider(new ColorDrawable(getResources().getColor(mainColorResId)));
            userList.setDividerHeight(DensityUtils.dp2px(1f));
        }
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // The clicked row is read from _FrequentUserAdapter, which holds FrequentUser
               // items.
               final FrequentUser user= (FrequentUser) _FrequentUserAdapter.getItem(position);
                if(isSingleSelected){
                    // Single mode fetches the full user by id before returning it; if the fetch
                    // fails nothing happens and the screen stays open.
                    CollaborationHeart.directoryRepository.getUser(user.id, new DirectoryRepository.OnUserData() {
                        @Override
                        public void onSuccess(DirectoryUser user, boolean fromNetwork) {
                            Intent intent = new Intent();
                            intent.putExtra("user", user);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }else {
                    // An already selected user whose SelectedUser is not enabled cannot be toggled
                    // here.
                    boolean isSelect=_FrequentUserAdapter.isSelectItem(user.id);
                     if(isSelect){
                         SelectedUser sUser = _FrequentUserAdapter.getSelectUser(user.id);
                         if(sUser!=null && !sUser.enable){
                             return;
                         }
                     }

                    // Updates this row in the frequent adapter; its return value is not used.
                    _FrequentUserAdapter.getSelectItem(position);
                     // The same user is toggled in the index adapter by id, so all pages share one
                     // selection.
                     selectedUsers = adapter.setItemSelected(adapter.getUserPosition(user.id), true);// 多选用户
                    //显示选择的人
                    group.removeAllViews();
                    // 刷新
                    setSubmitButtonEnable();// 确定按钮的状态

                    renderSelectedUsersInBottomView();// 选择列表的更新

                    setSubmitButtonText();// 按钮文字更新。

                }
            }
        });
        // The adapter is created here, before renderFrequentUserList fills it in onCreate.
        _FrequentUserAdapter = new FrequentUserAdapter(this,drawable,BOImageLoader.getInstance());
        userList.setAdapter(_FrequentUserAdapter);

        // 拦截多指按下事件
        userList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes a further finger going down, so the list never sees it.
                // Every other action returns false and reaches the list as usual.
                return MotionEvent.ACTION_POINTER_DOWN == (event.getAction() & MotionEvent.ACTION_MASK);
            }
        });
    }


    /*常用联系人*/
    private void renderFrequentUserList(){
        // Walks backwards so removing an excluded user does not shift the indexes still to be
        // checked.
        ArrayList<FrequentUser> frequentUsers = CollaborationHeart.directoryRepository.getFrequentUser();
        if (withoutUsers != null) {
            for (int i = frequentUsers.size() - 1; i >= 0; i--) {
                if (withoutUsers.contains(frequentUsers.get(i).id)) frequentUsers.remove(i);
            }
        }
        _FrequentUserAdapter.setData(frequentUsers);
        _FrequentUserAdapter.notifyDataSetChanged();
        // The empty-state text shows when no frequent users remain.
        userNoData.setVisibility(frequentUsers.isEmpty() ? View.VISIBLE : View.GONE);
    }
    private void refreshFrequentUserList(){
        // Keys the current selection by userId for the frequent adapter; an empty map clears its
        // marks.
        Map<Guid,SelectedUser> selectedUserss = new HashMap<>();
        if(selectedUsers!=null && selectedUsers.size()>0){
            for(SelectedUser selectedUser : selectedUsers){
                selectedUserss.put(selectedUser.userId,selectedUser);
            }
        }
        if(selectedUserss!=null) {
            _FrequentUserAdapter.setSelectUser(selectedUserss);
        }

    }

    private void refreshSelectedCustom() {
        selectedCustomDawView.refreshSelectedUser(selectedUsers);
    }

    //初始化组织架构的地方
    private void initOrganizationalStructure(){
        // The organization page gets the preselected ids and the excluded ids.
        selectedCustomDawView = new SelectedCustomDrawView(this,ids,withoutUsers);
        selectedCustomDawView.setOnSelectedClickListener(new SelectedCustomDrawView.OnSelectedClickListener() {
            @Override
            public void onSelectedClick(ArrayList<Guid> ids, Guid pickId, int num,int selectedType) {
                Guid id =pickId;
                //无群组，两种Id处理类
                // 处理1:单个用户
                if (0 == selectedType){
                    selectedUsers = adapter.setItemSelected(adapter.getUserPosition(id), true);// 多选用户
                }else if(1 ==  selectedType){
                    // 处理2:群组下面多个用户
                    if(ids != null && ids.size()>0){
                        for(Guid userId : ids){
                            selectedUsers = adapter.setItemSelected(adapter.getUserPosition(userId), true);// 多选用户
                        }
                    }
                }
                //显示选择的人
                group.removeAllViews();
                // 刷新
                setSubmitButtonEnable();// 确定按钮的状态

                renderSelectedUsersInBottomView();// 选择列表的更新

                setSubmitButtonText();// 按钮文字更新。

            }
        });
        // In multi mode this page sits at index 1, between the user list and the frequent list.
        _pageViews.add(selectedCustomDawView);
    }
    //初始化用户列表
    private void initUserPage(View pageView, LayerDrawable drawable) {
        _pageViews.add(pageView);

        // Starts empty; renderViewTab fills it once users load.
        adapter = new SelectedIndexUserAdapter(this, new ArrayList<>(), BOImageLoader.getInstance(), mainColorResId, drawable);

        final PinnedHeaderListView listView = (PinnedHeaderListView) pageView
                .findViewById(R.id.pinnedListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // 如果设置
        if (mainColorResId != 0) {
            listView.setDivider(new ColorDrawable(getResources().getColor(mainColorResId)));
            listView.setDividerHeight(DensityUtils.dp2px(1f));
        }
        mBladeView = (BladeView) pageView.findViewById(R.id.contacts_index_list);
        // A letter maps to its section position; a negative position means the letter has no users
        // and the list does not move.
        mBladeView.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String mLetter) {
                if (adapter != null) {
                    int position = adapter.getIndexPosition(mLetter);
                    if (position >= 0) {
                        listView.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * The tag doubles as the label; the content is a blank TextView because the pager, not the tab
     * host, shows the pages.
     */
    private TabHost.TabSpec setupTab(String tag) {
        return _tabHost.newTabSpec(tag).setIndicator(createTabView(_tabHost.getContext(), tag))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return new TextView(PickFriendsActivity.this);
                    }
                });
    }

    /**
     * Inflates the tab layout, sets its label, and tags the label view "title".
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.task_fragment_tab_view, null);
        if (view == null) {
            return null;
        } else {
            TextView title = (TextView) view.findViewById(R.id.tabsText);
            title.setTag("title");
            title.setText(text);
        }
        return view;
    }

}
