/*
 * Hosts the logged-in main screen. onCreate checks the stored login data and role, picks the
 * fragment and icon for each of four tabs by role, builds the tab bar, and sends the user back to
 * login through logoutLogic when anything is missing. Around that it starts and binds CoreService,
 * whose callbacks can force a logout or refresh chat and trip views through NotificationCenter
 * ids. It also fetches an image upload token, a popup flag and a version config over the shared
 * HTTP engines. A periodic network location request saves its city code in LoginConfiguration;
 * updates are registered in init() and removed in stopLocation(), which nulls the proxy so
 * onResume can register again.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.app.AlertDialog;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.SystemUtility;
import android.common.Utils.NotificationCenter;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mapapi.SDKInitializer;
import com.solrorix.tupinche.action.RideSharingHeart;
import com.solrorix.tupinche.common.ModuleApplication;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.invokeitems.GetRideSharingConfigItem;
import com.solrorix.tupinche.journey.invokeitem.GetPopupIsToast;
import com.solrorix.tupinche.login.CoreService;
import com.solrorix.tupinche.passenger.PassengerExchangeFragment;
import com.solrorix.tupinche.passenger.PassengerJourneyFragment;
import com.solrorix.tupinche.talktime.database.TalkDB;
import com.solrorix.tupinche.talktime.ui.TalkFragment;
import com.solrorix.tupinche.widget.FragmentsTabHost;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener, CoreService.CoreServiceCallback, AMapLocationListener {
    private FragmentsTabHost mTabHost;

    private LayoutInflater layoutInflater;

    /**
     * Tab labels, loaded by role in initView. Each label also serves as the tab's tag, so the
     * array needs at least as many entries as fragmentArray.
     */
    private String mTextviewArray[];

    /**
     * Slots 0 to 3 hold the journey, talk, exchange and profile fragment classes. onCreate fills
     * slots 0 and 2 by role and slots 1 and 3 always, and initView adds one tab per slot, so all
     * four must be set before initView runs.
     */
    private Class fragmentArray[] = new Class[4];

    /**
     * Tab icons by index; slot 2 is reassigned according to the role in onCreate.
     */
    private int mImageViewArray[] = {R.drawable.journey_selector, R.drawable.message_selector, R.drawable.exchange_selector, R.drawable.me_selector};

    private CoreService mService;

    /**
     * True only between onServiceConnected and an unbind or disconnect; it guards unbindService so
     * it is never called on a connection that is not bound.
     */
    private boolean mBound = false;

    /**
     * Equals 86,400,000 ms. The int product fits below Integer.MAX_VALUE before widening to long,
     * and checkNewVersion uses it as the minimum gap between version checks.
     */
    public static final long OneDayMills = 1000 * 60 * 60 * 24;

    /**
     * Non-null while location updates are registered. stopLocation resets it to null, and onResume
     * uses that null as its signal to call init() again.
     */
    private LocationManagerProxy mLocationManagerProxy = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CollaborationHeart.initializeUser(this,
                DirectoryConfiguration.getUserId(this));
        //初始化百度地图api
        SDKInitializer.initialize(getApplicationContext());
        //友盟统计
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        setContentView(R.layout.activity_main);
        // A missing account name or password means there is no usable session. logoutLogic clears
        // the stored credentials and opens LoginActivity, while finish() and return stop the rest
        // of onCreate from building tabs for no user.
        if (TextUtils.isEmpty(LoginConfiguration.getAccountName(this)) ||
                TextUtils.isEmpty(LoginConfiguration.getPassword(this))) {
            logoutLogic();
            finish();
            return;
        }
        if (TextUtils.isEmpty(LoginConfiguration.getUserRole(this))) {
            logoutLogic();
            finish();
            return;
        }
        // The stored role is a string, so it is compared against the enum's value() converted to a
        // string. Any role other than driver or passenger logs out, which leaves initView's
        // fallback branch unreachable from here.
        if (LoginConfiguration.getUserRole(this).equals(DirectoryUser.UserRole.DRIVER.value() + "")) {
            //加载司机tab
            fragmentArray[0] = DriverJourneyFragment.class;
            fragmentArray[2] = ExchangeFragment.class;
            mImageViewArray[2] = R.drawable.exchange_selector;
        } else if (LoginConfiguration.getUserRole(this).equals(DirectoryUser.UserRole.PASSENGER.value() + "")) {
            //加载乘客tab
            fragmentArray[0] = PassengerJourneyFragment.class;
            fragmentArray[2] = PassengerExchangeFragment.class;
            mImageViewArray[2] = R.drawable.activity_selector;
        } else {
            logoutLogic();
            finish();
            return;
        }
        // The talk and profile tabs are the same for both roles. The talk tab must stay at index
        // 1, because getTabItemView and updateTalkUnreadView read the unread badge from tab 1.
        fragmentArray[1] = TalkFragment.class;
        fragmentArray[3] = MyselfFragment.class;
        // Modules must be initialized here, before openFromNotification at the end of onCreate
        // iterates RideSharingHeart.moduleApplications.
        refactorMenuModules();
        initView();
        getImageToken();
        // These setters are called on the classes themselves, so SettingActivity and
        // DriverJourneyFragment hold this activity's listeners once onCreate has run.
        SettingActivity.setLogoutCallback(logoutcallback);
        SettingActivity.setAppGuideCallback(appGuidecallback);
        // 未读消息数变化时刷新消息tab
        NotificationCenter.getInstance().addObserver(5191, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                updateTalkUnreadView();
            }
        });

        DriverJourneyFragment.setNotifyTabBarCallback(notifyTabBarcallback);
        init();
        // Handles the launch intent; onNewIntent covers intents delivered to an instance that is
        // already running.
        openFromNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openFromNotification(intent);
    }

    // A tapped chat notification carries the talk: the modules open it (TalkTimeApplication.onNotify).
    private void openFromNotification(Intent intent) {
        // Only intents carrying StartFromNotification set to true are forwarded, with their whole
        // extras bundle, to every registered module.
        if (intent.getBooleanExtra("StartFromNotification", false)) {
            for (ModuleApplication moduleApplication : RideSharingHeart.moduleApplications) {
                moduleApplication.onNotify(this, intent.getExtras());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already called init(), so the proxy is non-null on the first resume. After
        // onPause or onStop has cleared it, this call registers location updates again.
        if (mLocationManagerProxy == null) {
            init();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posts the current unread total under id 5191, which triggers the observer from onCreate
        // and refreshes the talk badge after returning from other screens. It then runs the
        // throttled version check.
        NotificationCenter.getInstance().postNottification(5191, TalkDB.getAllUnreadMessageNumber(this));
        checkNewVersion();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume. It marks the session as logged in, starts CoreService so the
        // service outlives the binding, and binds to it; mConnection sets mService once the
        // binding completes.
        LoginConfiguration.setLoginStatus(this, LoginConfiguration.LoginStatus.LOGIN_SUCCESS);
        startService(CoreService.startIntent(this.getApplicationContext()));
        bindService(CoreService.startIntent(this.getApplicationContext()), mConnection,
                Context.BIND_ABOVE_CLIENT);
    }

    /**
     * 退出账号
     */
    public void logoutLogic()
    {
        // Marks the logout first, closes the socket through the service if it is bound, then
        // unbinds and clears mBound so onDestroy does not unbind a second time.
        LoginConfiguration.setLoginStatus(this, LoginConfiguration.LoginStatus.LOGOUT);
        if(mService != null)
        {
            mService.closeWebsocket();
        }

        if(mBound)
        {
            unbindService(mConnection);
            mBound = false;
        }
        // The stored tokens, ids, password and role are blanked. On the next launch onCreate sees
        // an empty password or role and logs out again instead of building tabs.
        DirectoryConfiguration.setAccessToken(MainActivity.this, "");
        DirectoryConfiguration.setUserId(MainActivity.this, Guid.empty);
        LoginConfiguration.setImageToken(this, "");
        LoginConfiguration.setPassword(MainActivity.this, "");
        LoginConfiguration.setCurrentUserId(MainActivity.this,
                Guid.empty);
        LoginConfiguration.setUserRole(MainActivity.this, "");
        LoginConfiguration.setIsHasDriverInfo(MainActivity.this,false);
        // Engines, databases, application state and collaboration state are all reset before
        // LoginActivity is started.
        MainApplication.resetHttpEngines();
        /* reset databases**/
        MainApplication.resetDataBase();
        MainApplication.reset();
        CollaborationHeart.resetCollaborationHeart(this);
        Intent i = new Intent(MainActivity.this, LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the activities of the existing task, so login
        // becomes the only screen; callers still call finish() on this activity.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //跳转到登录页面
        startActivity(i);
    }

    /**
     * Keeps mService and mBound in step with the binding. onServiceConnected registers this
     * activity as the service callback, so service events reach onSignInFromOther and the refresh
     * methods.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Runs when the service connection is lost without an unbind. Clearing mService keeps
            // logoutLogic from calling closeWebsocket on it.
            mBound = false;
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mBound = true;
            mService = ((CoreService.Binder) service).getService();
            mService.setCoreServiceCallback(MainActivity.this);
        }
    };

    /**
     * Lets the driver journey fragment toggle the marker on tab 0 through refreshBackon.
     */
    DriverJourneyFragment.NotifyTabBarListener notifyTabBarcallback = new DriverJourneyFragment.NotifyTabBarListener() {
        @Override
        public void notifyTabBar(boolean isHasBackon) {
            refreshBackon(isHasBackon);
        }
    };

    SettingActivity.LogoutListener logoutcallback = new SettingActivity.LogoutListener() {
        @Override
        public void signOut() {
            // A logout from settings clears the session and also closes this activity.
            logoutLogic();
            finish();
        }
    };

    SettingActivity.AppGuideListener appGuidecallback = new SettingActivity.AppGuideListener() {
        @Override
        public void startGuideIntent(Activity activity) {
            Intent guideIntent = new Intent(activity, AppGuideActivity.class);
            guideIntent.putExtra("isSettingActivity", true);
            startActivity(guideIntent);
        }
    };

    private void initView() {
        layoutInflater = LayoutInflater.from(this);

        mTabHost = (FragmentsTabHost) findViewById(android.R.id.tabhost);
        // The host is set up with the support FragmentManager and the realtabcontent container
        // before any tab is added.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // Passengers get their own labels; the driver labels are also the fallback.
        if (LoginConfiguration.getUserRole(MainActivity.this).equals(DirectoryUser.UserRole.DRIVER.value()+"")) {
            mTextviewArray = getResources().getStringArray(R.array.tab_text_array);
        } else if (LoginConfiguration.getUserRole(MainActivity.this).equals(DirectoryUser.UserRole.PASSENGER.value()+"")) {
            mTextviewArray = getResources().getStringArray(R.array.passenger_tab_text_array);
        } else {
            mTextviewArray = getResources().getStringArray(R.array.tab_text_array);
        }
        int count = fragmentArray.length;
        // Each tab's tag is its label and its indicator is the view built by getTabItemView. The
        // fragment classes are passed with no arguments bundle.
        for (int i = 0; i < count; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);


        }
        mTabHost.setOnTabChangedListener(this);
        // Selects the journey tab through its label tag, then asks the server whether a popup
        // should be shown now that the tabs exist.
        mTabHost.setCurrentTabByTag(mTextviewArray[0]);
        isPopupToast();
    }

    /**
     * 判断是否需要弹出提示页面
     */
    private void isPopupToast() {
        // On a response code of 1, the message's url, type, enable flag and target url are passed
        // to PopupToastActivity. Any other code, or a failure, only dismisses the loading view.
        GetPopupIsToast getPopupIsToast = new GetPopupIsToast(LoginConfiguration.getCurrentUserId(this));
        MainApplication.getRideSharingEngineInstance().invokeAsync(getPopupIsToast, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem derivedItem, boolean isFromCache) {
                LoadingView.dismiss();
                GetPopupIsToast getPopupIsToast = (GetPopupIsToast) derivedItem;
                GetPopupIsToast.MessageResponse messageResponse = getPopupIsToast.getOutput();
                if (messageResponse.getCode() == 1) {
                    Intent intent = new Intent(MainActivity.this, PopupToastActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", messageResponse.getMessage().getUrl());
                    bundle.putString("type", messageResponse.getMessage().getType());
                    bundle.putBoolean("isEnable", messageResponse.getMessage().isEnable());
                    bundle.putString("gotoUrl", messageResponse.getMessage().getGotoUrl());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem derivedItem, boolean isFromCache) {
                LoadingView.dismiss();
            }
        });
    }

    private View getTabItemView(int index) {
        View view = layoutInflater.inflate(R.layout.tab_item_view, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.tab_viewer);
        TextView textView = (TextView) view.findViewById(R.id.tab_text);
        imageView.setImageResource(mImageViewArray[index]);
        textView.setText(mTextviewArray[index]);
        TextView unreadnumberView = (TextView) view.findViewById(R.id.tab_unread_count);
        // The unread-count TextView is stored as the view's tag; refreshBackon and
        // updateTalkUnreadView find it through getTag on tabs 0 and 1.
        view.setTag(unreadnumberView);
        // Only the talk tab shows a count when the tab is created. For example, 3 unread messages
        // give a visible badge reading 3, while 0 hides it with GONE so it takes no space.
        if (index == 1) {
            if (TalkDB.getAllUnreadMessageNumber(MainActivity.this) > 0) {
                unreadnumberView.setVisibility(View.VISIBLE);
                unreadnumberView.setText(TalkDB.getAllUnreadMessageNumber(MainActivity.this) + "");
            } else {
                unreadnumberView.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void refreshBackon(boolean isHasBackon) {
        // Tab 0 reuses its unread-count view as a marker: when shown, its background is set to
        // icon_beckon instead of displaying a number.
        View backonTabView = mTabHost.getTabWidget().getChildAt(0);
        View tv = (View) backonTabView.getTag();
        if (tv == null) return;
        if (isHasBackon) {
            tv.setVisibility(View.VISIBLE);
            tv.setBackgroundResource(R.drawable.icon_beckon);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    private void updateTalkUnreadView() {
        // Rereads the unread total from TalkDB on each call rather than using posted data, so any
        // payload can trigger it.
        View unreadTabView = mTabHost.getTabWidget().getChildAt(1);
        View tv = (View) unreadTabView.getTag();
        if (tv == null) return;
        if (TalkDB.getAllUnreadMessageNumber(MainActivity.this) > 0) {
            tv.setVisibility(View.VISIBLE);
            ((TextView)tv).setText(TalkDB.getAllUnreadMessageNumber(MainActivity.this) + "");
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Recolors every tab label: the current index gets dark_blue and all others get
        // content_gray. An empty tab id leaves the colors unchanged.
        if (!TextUtils.isEmpty(tabId)) {
            for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_text);
                if (mTabHost.getCurrentTab() == i) {
                    tv.setTextColor(this.getResources().getColorStateList(R.color.dark_blue));
                } else {
                    tv.setTextColor(this.getResources().getColorStateList(R.color.content_gray));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task to the background instead of finishing, so the activity, its service
        // binding and its tabs stay alive for the next return.
        moveTaskToBack(true);
    }

    private void refactorMenuModules() {
        // Builds the module list and lets each module set itself up with the application instance
        // before the tabs are created.
        RideSharingHeart.initializeModules();
        for (ModuleApplication moduleApplication : RideSharingHeart.moduleApplications) {
            moduleApplication.onModuleCreated(MainApplication.getInstance());
            moduleApplication.provideModuleActionView();
        }
    }

    @Override
    public void onWebsocketConnected()
    {
        // Looper.prepare throws if the thread already has a looper, which is why the check comes
        // first.
        if(Looper.myLooper() == null)
        {
            Looper.prepare();//因为Toast里面send的消息相当于新建了一个Handler，而这个Handler.sendmessage到了这个Looper里面执行，因为process launcher 的时候这个没有初始化，所以需要手动创建一下
        }
    }

    private void getNotifications()
    {
    }

    @Override
    public void onSignInFromOther(final String message)
    {
        // runOnUiThread runs the toast, logout and finish on the UI thread, whichever thread the
        // service calls from; the message shown is supplied by the service.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                logoutLogic();
                finish();
            }
        });
    }

    @Override
    public void onCheckSignInStart()
    {
    }

    @Override
    public void onRefreshTalkTimeDetail()
    {
        // Ids 521 and 517 are posted with an empty payload for any observers of them, and then the
        // tab 1 badge is refreshed from TalkDB.
        updateTalkTimeBadgeNumber(TalkDB.getAllUnreadMessageNumber(MainActivity.this));
        NotificationCenter.getInstance().postNottification(521, "");
        NotificationCenter.getInstance().postNottification(517, "");
        updateTalkUnreadView();
    }

    @Override
    public void onRefreshTrip()
    {
        // Forwards the service's trip refresh as NotificationCenter id 530 with an empty payload.
        NotificationCenter.getInstance().postNottification(530, "");
    }

    public void updateTalkTimeBadgeNumber(int count)
    {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop whenever the activity leaves the foreground; onResume registers
        // them again.
        stopLocation();
    }

    @Override
    public void onDestroy() {
        Logger.warning("MainActivity", "onDestroy");
        // Unbinds only if still bound, because logoutLogic may already have unbound.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        // Drops observers from the shared NotificationCenter instance, where onCreate registered
        // an anonymous observer that references this activity.
        NotificationCenter.getInstance().clearObservers();
        stopLocation();
        super.onDestroy();
    }

    //获取图片的imageToken
    public void getImageToken(){
        GetImageToken getImageToken = new GetImageToken();
        // The header map is handed to the shared engine itself rather than to this request item.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        MainApplication.getRideSharingEngineInstance().setHeaders(headers);
        MainApplication.getRideSharingEngineInstance().invokeAsync(getImageToken, 3, true,new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem derivedItem, boolean isFromCache) {
                GetImageToken getImageToken = (GetImageToken)derivedItem;
                GetImageToken.GetImageTokenResult imageToken = getImageToken.getOutput();
                // Codes 1 and 0 both count as success, and the bucket, upload token and base URL
                // are then stored in LoginConfiguration. Any other code leaves the previous values
                // in place.
                if(imageToken.code == 1 || imageToken.code == 0){
                    LoginConfiguration.setBucket(MainActivity.this, imageToken.bucket);
                    LoginConfiguration.setImageToken(MainActivity.this, imageToken.qiniuToken);
                    LoginConfiguration.setQiniuBaseUrl(MainActivity.this,imageToken.qiniuBaseUrl);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem derivedItem, boolean isFromCache) {
                LoadingView.dismiss();
                // A failed request only shows the network_disable message; the stored image token
                // stays as it was.
                Toast.makeText(MainActivity.this,R.string.network_disable,Toast.LENGTH_SHORT).show();
            }
        });
    }

    //检测新版本升级
    public void checkNewVersion(){
        // If a stored suggested version is newer than the installed one,
        // compareCurrentVersionWithSuggestedVersion shows the blocking upgrade dialog straight
        // away, and no network check follows.
        String suggestedVersion = LoginConfiguration.getSuggestedVersion(this);
        if(!TextUtils.isEmpty(suggestedVersion)&&compareCurrentVersionWithSuggestedVersion(suggestedVersion)==-1){
            return;
        }
        // Zero means no check has ever been recorded, so the current time is stored and the config
        // is fetched at once.
        if(LoginConfiguration.getLastCheckTime(this) == 0){
            LoginConfiguration.setLastCheckTime(this, System.currentTimeMillis());
            getVersionConfig();
            return;
        }
        else{
            Logger.info("Check App New Version Invalid", "This Application open in " + DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()))
                    + " (" + System.currentTimeMillis() + ")"
            );
        }

        // Otherwise the config is fetched again only after more than one day. A check 25 hours ago
        // gives 90,000,000 ms, above 86,400,000, so it fetches; 23 hours does not. The time is
        // saved before the request, so after a failed request the next attempt also waits over a
        // day.
        if(System.currentTimeMillis() - LoginConfiguration.getLastCheckTime(this) > OneDayMills) {
            LoginConfiguration.setLastCheckTime(this, System.currentTimeMillis());
            getVersionConfig();
            return;
        }
    }

    //获取版本配置
    public void getVersionConfig(){
        GetRideSharingConfigItem getRideSharingConfigItem = new GetRideSharingConfigItem();
        MainApplication.getRideSharingDomainEngineInstance().invokeAsync(getRideSharingConfigItem, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem derivedItem, boolean isFromCache) {
                GetRideSharingConfigItem getRideSharingConfigItem = (GetRideSharingConfigItem)derivedItem;
                GetRideSharingConfigItem.Result settingResult = getRideSharingConfigItem.getOutput();
                // The suggested version and upgrade URL are saved before the comparison, so the
                // upgrade button and later onStart checks use them; a failure leaves both
                // unchanged.
                LoginConfiguration.setSuggestedVersion(MainActivity.this, settingResult.suggestedVersion);
                LoginConfiguration.setUpgradeUrl(MainActivity.this, settingResult.upgradeUrl);
                compareCurrentVersionWithSuggestedVersion(settingResult.suggestedVersion);
            }

            @Override
            public void handleFailure(HttpInvokeItem derivedItem, boolean isFromCache) {

            }
        });
    }

    //比较当前版本与建议版本
    public int compareCurrentVersionWithSuggestedVersion(final String suggestedVersionString) {

        int status = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            // DirectoryConfiguration.loadClientVersion converts both version strings into longs,
            // which are then compared numerically.
            long version = DirectoryConfiguration.loadClientVersion(pInfo.versionName);
            long suggestVersionValue = DirectoryConfiguration.loadClientVersion(suggestedVersionString);

            // Only an older installed version returns -1 and shows a dialog. An equal or newer
            // version, or a failed package lookup, returns 0.
            if(version<suggestVersionValue){
                status = -1;
                String ostring = this.getResources().getString(R.string.new_version_message);
                String message = MessageFormat.format(ostring, suggestedVersionString);
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.dialog_title);
                alertDialog.setMessage(message);
                // Both buttons report to MobclickAgent and end the process with System.exit(0), so
                // the app cannot be kept open on the older version. The confirm button first opens
                // the stored upgrade URL.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,this.getResources().getString(R.string.dialog_confirm),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String upgradeUrl = LoginConfiguration.getUpgradeUrl(MainActivity.this);
                        startActivity(SystemUtility.createOpenWebIntent(upgradeUrl));
                        MobclickAgent.onKillProcess(MainActivity.this);
                        System.exit(0);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,this.getResources().getString(R.string.dialog_cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        MobclickAgent.onKillProcess(MainActivity.this);
                        System.exit(0);
                    }
                });

                alertDialog.show();

            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Initialize",
                    "Failed to get package infos", e);
        }

        return status;
    }
    @Override
    protected void onStop() {
        stopLocation();
        super.onStop();
    }
    /*
    * 地图定位
    */
    @Override
    public void onProviderDisabled(String arg0) {
    }
    //初始化定位
    private void init() {
        // Requests network location from provider lbs every 60*1000 = 60,000 ms with GPS disabled.
        // Updates arrive in onLocationChanged(AMapLocation) until stopLocation removes them.
        mLocationManagerProxy = LocationManagerProxy
                .getInstance(this);
        //每隔固定时间发起一次网络定位请求，在合适时间调用removeUpdates()方法来取消定位请求
        mLocationManagerProxy.requestLocationData(
                "lbs", 60*1000, 15, this);
        mLocationManagerProxy.setGpsEnable(false);
    }


    //监听 amap定位回调
    @Override
    public void onLocationChanged(AMapLocation location) {
        // Only a non-null location whose error code is 0 is used. The city code from its extras is
        // saved, or an empty string when the extras are missing.
        if (location != null && location.getAMapException().getErrorCode() == 0) {
            //获取定位成功...
            String citycode = "";
            Bundle locBundle = location.getExtras();
            if (locBundle != null) {
                citycode = locBundle.getString("citycode");
            }
            LoginConfiguration.setLocationCity(this, citycode);
        }
    }

    //监听 gps定位回调
    @Override
    public void onLocationChanged(final Location location) {
        if (location != null) {
            //获取定位成功...
            Double geoLat = location.getLatitude();
            Double geoLng = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    private void stopLocation(){
        //销毁定位
        if(mLocationManagerProxy != null){
            // Removes this listener and then nulls the proxy even when it was already null, so the
            // repeated calls from onPause, onStop and onDestroy do nothing extra.
            mLocationManagerProxy.removeUpdates(MainActivity.this);
        }
        mLocationManagerProxy = null;
    }
}
