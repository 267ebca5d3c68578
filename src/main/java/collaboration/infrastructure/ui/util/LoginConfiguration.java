/*
 * Keeps account, login, sync, upgrade and location settings as static getter and setter pairs over
 * one private SharedPreferences file named "config", so the values outlive the process. Each
 * getter opens the file and returns a fixed default when its key is absent, mostly an empty
 * string, false or zero. Most setters save with commit(), while the chat-list and
 * other-device-message setters use apply() on API 9 and later. LoginStatus is stored as an int
 * through its own toInt and valueOf(int) mapping.
 */
package collaboration.infrastructure.ui.util;

import android.common.Guid;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public class LoginConfiguration {
	
	/**
	 * Persisted through the explicit codes 0 (LOGOUT), 1 (LOGIN_SUCCESS) and 2
	 * (OTHER_DEVICE_LOGIN), not by ordinal, so reordering the constants leaves stored values
	 * meaning the same.
	 */
	public static enum LoginStatus{
		LOGOUT,
		LOGIN_SUCCESS,
		OTHER_DEVICE_LOGIN,
		;
		
		/**
		 * A null status throws NullPointerException at the switch. The default branch is reached
		 * only if a constant is added without its own case, and that constant is then stored as 0.
		 */
		public static int toInt(LoginStatus loginStatus){
			int loginStatusInt = 0;
			switch (loginStatus){
			case LOGIN_SUCCESS:
				loginStatusInt = 1;
				break;
				
			case OTHER_DEVICE_LOGIN:
				loginStatusInt = 2;
				break;
				
			case LOGOUT:
			default:
				loginStatusInt = 0;
				break;
			}
			
			return loginStatusInt;
		}
		
		/**
		 * Overloads the generated valueOf(String). Any int other than 1 or 2, such as 7 or -1,
		 * reads back as LOGOUT.
		 */
		public static LoginStatus valueOf(int loginStatusInt){
			LoginStatus status;
			
			switch (loginStatusInt){
			case 1:
				status = LOGIN_SUCCESS;
				break;
			case 2:
				status = OTHER_DEVICE_LOGIN;
				break;
				
			case 0:
			default:
				status = LOGOUT;
				break;
			}
			
			return status;
		}
	}
	
	/**
	 * Milliseconds in one day: 1000 * 60 * 60 is the int 3,600,000, and multiplying by 24L gives
	 * the long 86,400,000.
	 */
	public final static long DAYTIME = 1000 * 60 * 60 * 24L;

	/**
	 * Returns "" when no account name was saved.
	 */
	public static String getAccountName(Context pContext) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return spRefs.getString("accountName", "");
	}

	public static void setAccountName(Context pContext, String pAccountName) {

		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("accountName", pAccountName);
		// commit() returns only after the write reaches disk; most setters below follow the same
		// pattern.
		spEditor.commit();
	}

	public static String getImageToken(Context pContext) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return spRefs.getString("imageToken", "");
	}
	
	public static void setImageToken(Context pContext, String pImageToken) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("imageToken", pImageToken);
		spEditor.commit();
	}

	public static String getBucket(Context pContext) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return spRefs.getString("bucket", "");
	}

	public static void setBucket(Context pContext, String pBucket) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("bucket", pBucket);
		spEditor.commit();
	}

	public static String getQiniuBaseUrl(Context pContext) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return spRefs.getString("qiniuBaseUrl", "");
	}

	public static void setQiniuBaseUrl(Context pContext, String pQiniuBaseUrl) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("qiniuBaseUrl", pQiniuBaseUrl);
		spEditor.commit();
	}
	
	public static String getPassword(Context pContext) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		return spRefs.getString("password", "");
	}
	
	/**
	 * 保存密码
	 */
	public static void setPassword(Context pContext,String password) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("password", password);
		spEditor.commit();
	}
	/**
	 * 是否自动登录
	 */
	public static void setAutoSignIn(Context pContext,boolean isAutoSignIn){
		// Only this setter checks for a null context, and with null it saves nothing. The other
		// methods call pContext directly.
		if(pContext != null){
			SharedPreferences spRefs = pContext.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = spRefs.edit();
			spEditor.putBoolean("isAutoSignIn", isAutoSignIn);
			spEditor.commit();
		}
	}

	/**
	 * The id is stored as its toString() text under "UserId", so a null id throws
	 * NullPointerException.
	 */
	public static void setCurrentUserId(Context pContext,Guid userId) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("UserId", userId.toString());
		spEditor.commit();
	}
	
	public static Guid getCurrentUserId(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String userId = spRefs.getString("UserId", "");
		
		// An absent or empty value yields Guid.empty without calling Guid.parse.
		if (!TextUtils.isEmpty(userId))
			return Guid.parse(userId);
		
		return Guid.empty;
	}
	
	public static LoginStatus getLoginStatus(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// A missing key reads as 0, which valueOf maps to LOGOUT.
		int loginStatusInt = spRefs.getInt("loginStatus", 0);
		return LoginStatus.valueOf(loginStatusInt);
	}
	
	public static void setLoginStatus(Context pContext, LoginStatus loginStatus){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putInt("loginStatus", LoginStatus.toInt(loginStatus));
		spEditor.commit();
	}
	
	public static boolean getHasAdministrators(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Reads false until setHasAdministrators has stored a value.
		return spRefs.getBoolean("HasAdministrators", false);
	}
	
	public static void setHasAdministrators(Context pContext, boolean hasAdministrators) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putBoolean("HasAdministrators", hasAdministrators);
		spEditor.commit();
	}
	
	/**
	 * 保持在聊天列表
	 */
	public static void setActivityStayAtChatListId(Context pContext,Guid talkId){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		// Stored as the Guid's text and read back by getActivityStayAtChatListId.
		spEditor.putString("stay_chat_list", talkId.toString());
		// apply() 仅在 API 9 及以上可用
		if(Build.VERSION.SDK_INT > 8){
			spEditor.apply();
		}else{
			spEditor.commit();
		}
	}
	
	/**
	 * 获取上次检查时间
	 */
	public static long getLastCheckTime(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Returns 0 when no check time was ever stored.
		return spRefs.getLong("LastCheckTime", 0);
	}
	
	/**
	 * 设置上次检查时间
	 */
	public static void setLastCheckTime(Context pContext,long lastCheckTime){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putLong("LastCheckTime", lastCheckTime);
		spEditor.commit();
	}
	
	/**
	 * 获取上次聊天同步时间
	 */
	public static String getLastSyncTalkTime(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// The sync time is kept as a string, not a long, and reads as "" until first set.
		return spRefs.getString("LastSyncTalkTime", "");
	}
	
	/**
	 * 更新上次聊天同步时间
	 */
	public static void setLastSyncTalkTime(Context pContext,String lastSyncTalkTime){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("LastSyncTalkTime", lastSyncTalkTime);
		spEditor.commit();
	}
	
	public static boolean getNeedFetchGroupTalkFromServer(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		return spRefs.getBoolean("NeedFetchGroupTalkFromServer", false);
	}
	
	public static void setNeedFetchGroupTalkFromServer(Context pContext, boolean _needFetchGroupTalkFromServer){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putBoolean("NeedFetchGroupTalkFromServer", _needFetchGroupTalkFromServer);
		spEditor.commit();
	}
	/**
	 * 认证后的用户首次使用需要建立的 key 值
	 */
	public static void setFirstSignInAfterInstallApp(Context pContext,Guid userId){
		// Each user gets a separate flag key, "has_user_login_" followed by the id's text, so
		// flags for different users on one device do not overwrite each other.
		String userLoggedInKey = String.format("has_user_login_%1$s", userId.toString());
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putBoolean(userLoggedInKey, true);
		spEditor.commit();
	}
	/**
	 * 判断是否使用 app
	 * @return true 已经使用过app
	 */
	public static boolean getFirstSignInAfterInstallApp(Context pContext,Guid userId){
		String userLoggedInKey = String.format("has_user_login_%1$s", userId.toString());
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Returns false when setFirstSignInAfterInstallApp was never called for this exact id.
		return spRefs.getBoolean(userLoggedInKey, false);
	}
	
	/**
	 * 判断是否开启自动登录应用
	 */
	public static boolean isAutoSignIn(Context pContext){
			SharedPreferences spRefs = pContext.getSharedPreferences("config",
					Context.MODE_PRIVATE);
			// Returns false when auto sign-in was never set, including when setAutoSignIn was
			// given a null context.
			return spRefs.getBoolean("isAutoSignIn", false);
	}
	
	public static Guid getActivityStayAtChatListId(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String talkId = spRefs.getString("stay_chat_list", "");
		// Same rule as getCurrentUserId: an empty or missing value gives Guid.empty instead of a
		// parse.
		if (TextUtils.isEmpty(talkId))
			return Guid.empty;
		return Guid.parse(talkId);
	}
	
	/**
	 * 保存其他设备登录消息
	 */
	public static void setSignInOnOtherDevMessage(Context context,
			String message) {
		SharedPreferences spRefs = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("SignInOnOtherDev", message);
		// apply() 仅在 API 9 及以上可用
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			spEditor.apply();
		}else{
			spEditor.commit();
		}
	}
	
	public static String getUserRole(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		return spRefs.getString("userRole", "");
	}
	
	public static void setUserRole(Context pContext, String userRole) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("userRole", userRole);
		spEditor.commit(); 
	}
	
	public static String getUserPoint(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Points are stored as a string. The default is "0" rather than "", so an unset value
		// still reads as numeric text.
		return spRefs.getString("userPoint", "0");
	}
	
	public static void setUserPoint(Context pContext, String userPoint) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("userPoint", userPoint);
		spEditor.commit(); 
	}
	
	/**
	 * The primitive from getBoolean is auto-boxed, so this Boolean is never null here; it is false
	 * when unset.
	 */
	public static Boolean getIsHasDriverInfo(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		return spRefs.getBoolean("IsHasDriverInfo", false);
	}
	
	public static void setIsHasDriverInfo(Context pContext, boolean hasDriverInfo) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putBoolean("IsHasDriverInfo", hasDriverInfo);
		spEditor.commit();
	}
	
	public static String getSuggestedVersion(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		return spRefs.getString("SuggestedVersion", "");
	}
	
	public static void setSuggestedVersion(Context pContext, String version) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("SuggestedVersion", version);
		spEditor.commit(); 
	}
	
	public static String getUpgradeUrl(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Returns "" when no upgrade URL has been stored.
		return spRefs.getString("UpgradeUrl", "");
	}
	
	public static void setUpgradeUrl(Context pContext, String url) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("UpgradeUrl", url);
		spEditor.commit();  
	}
	
	public static String getLocationCity(Context pContext){
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Unlike the other string getters, the default here is the non-empty "全国", not "".
		return spRefs.getString("City", "全国");
	}
	
	public static void setLocationCity(Context pContext, String city) {
		SharedPreferences spRefs = pContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor spEditor = spRefs.edit();
		spEditor.putString("City", city);
		spEditor.commit();  
	}
}
