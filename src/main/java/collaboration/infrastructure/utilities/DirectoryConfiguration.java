/*
 * Reads and writes app settings in the private SharedPreferences file "config": ids stored as Guid
 * strings, an access token, service strings and a timestamp. When a key is absent, each getter
 * returns a default: Guid.empty for ids, "" for strings and 0 for the time. Every setter uses
 * commit, which writes synchronously. loadChannelId and loadClientVersion do not touch
 * preferences. The first parses an id from a raw resource, and the second packs a dotted version
 * name into a long.
 */
package collaboration.infrastructure.utilities;

import android.common.Guid;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class DirectoryConfiguration {

	public static Guid getUserId(Context context) {
		// A null context returns Guid.empty without reading. getCorporationId,
		// getClientInstallationId and getPlanetDeviceId have no such guard and need a non-null
		// context.
		if (context == null)
			return Guid.empty;

		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String userIdString = setting.getString("userId", "");
		Guid userId;
		// An empty or absent value maps to Guid.empty. Anything else goes through Guid.parse.
		if (TextUtils.isEmpty(userIdString))
			userId = Guid.empty;
		else
			userId = Guid.parse(userIdString);
		return userId;
	}

	public static void setUserId(Context context, Guid userId) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// The id is stored as its toString() text so that the getter can parse it back.
		editor.putString("userId", userId.toString());
		editor.commit();
	}

	public static String getAccessToken(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Returns "" when no token has been stored.
		return setting.getString("accessToken", "");

	}

	public static void setAccessToken(Context context, String accessToken) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("accessToken", accessToken);
		editor.commit();
	}

	// Talking time service.
	public static String getDefaultTalkTimeService(Context context) {
		if (context == null)
			return "";
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// This key starts with a capital letter, unlike the other service keys. Keys are
		// case-sensitive.
		return setting.getString("DefaultTalkTimeService", "");
	}

	public static String getDefaultImageService(Context context) {
		if (context == null)
			return "";
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String defaultImageService = setting
				.getString("defaultImageService", "");
		return defaultImageService;
	}

	public static void setDefaultImageService(Context context,
			String defaultImageService) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("defaultImageService", defaultImageService);
		editor.commit();
	}

	public static String getDefaultNotificationHubService(
			Context context) {
		if (context == null)
			return "";
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String defaultNotificationHubService = setting.getString(
				"defaultNotificationHubService", "");
		return defaultNotificationHubService;
	}

	public static void setDefaultNotificationHubService(Context context,
			String defaultNotificationHubService) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("defaultNotificationHubService",
				defaultNotificationHubService);
		editor.commit();
	}

	public static String getDefaultAndroidApnService(Context context) {
		if (context == null)
			return "";
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String defaultAndroidApnService = setting.getString(
				"defaultAndroidApnService", "");
		return defaultAndroidApnService;
	}

	public static void setDefaultAndroidApnService(Context context,
			String defaultAndroidApnService) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("defaultAndroidApnService", defaultAndroidApnService);
		editor.commit();
	}

	public static Guid getCorporationId(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String corporationIdString = setting.getString("corporationId", "");
		Guid corporationId;
		if (TextUtils.isEmpty(corporationIdString))
			corporationId = Guid.empty;
		else
			corporationId = Guid.parse(corporationIdString);
		return corporationId;
	}

	public static void setCorporationId(Context context, Guid corporationId) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Stored as text under "corporationId" and read back by getCorporationId through
		// Guid.parse.
		editor.putString("corporationId", corporationId.toString());
		editor.commit();
	}

	public static Guid getClientInstallationId(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String clientInstallationString = setting.getString(
				"clientInstallationId", "");
		Guid clientInstallation;
		if (TextUtils.isEmpty(clientInstallationString))
			clientInstallation = Guid.empty;
		else
			clientInstallation = Guid.parse(clientInstallationString);
		return clientInstallation;
	}

	public static void setClientInstallationId(Context context,
			Guid clientInstallation) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Stored as text under "clientInstallationId" and read back by getClientInstallationId
		// through Guid.parse.
		editor.putString("clientInstallationId", clientInstallation.toString());
		editor.commit();
	}

	public static Guid getPlanetDeviceId(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		String planetDeviceIdStr = setting.getString("planetDeviceId", "");

		Guid planetDeviceId;
		if (TextUtils.isEmpty(planetDeviceIdStr))
			planetDeviceId = Guid.empty;
		else
			planetDeviceId = Guid.parse(planetDeviceIdStr);
		return planetDeviceId;
	}

	public static void setPlanetDeviceId(Context context, Guid planetDeviceId) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Stored as text under "planetDeviceId" and read back by getPlanetDeviceId through
		// Guid.parse.
		editor.putString("planetDeviceId", planetDeviceId.toString());
		editor.commit();
	}

	// Reads the first line of a raw resource, keeping ASCII characters only.
	public final static Guid loadChannelId(Context context, int resId)
			throws IOException {
		// The loop reads one byte at a time until end of stream, LF or CR. Bytes above 0x7f are
		// skipped, so multi-byte characters are dropped.
		StringBuilder builder = new StringBuilder();
		InputStream in = context.getResources().openRawResource(resId);
		while (true) {
			int ch = in.read();
			if (ch == -1 || ch == 0xa || ch == '\r')
				break;
			else if (ch <= 0x7f)
				builder.append((char) ch);
		}
		in.close();
		// Trimming removes surrounding spaces. A blank first line yields Guid.empty rather than a
		// parse attempt.
		String guidString = builder.toString().trim();
		if (!TextUtils.isEmpty(guidString))
			return Guid.parse(builder.toString().trim());
		else
			return Guid.empty;
	}

	// Packs up to four dot-separated parts into 16 bits each, most significant first.
	public final static long loadClientVersion(String versionName) {

		// Empty or null input returns 0.
		if (TextUtils.isEmpty(versionName))
			return 0;
		String[] versionSplit = versionName.split("\\.");
		long ret = 0;
		for (int i = 0; i < versionSplit.length; i++) {
			// For example, "1.2.3" gives (1<<48) + (2<<32) + (3<<16) = 281483566841856, and
			// missing parts count as 0. Each part should be 0–65535. A part that is not a number
			// throws NumberFormatException.
			ret += Long.parseLong(versionSplit[i]) << (3 - i) * 16;
		}
		return ret;
	}
	public static void setLastFrequentUserTime(Context context, long lastCheckTime) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		// Stored as a long under "LastFrequentUserTime". getLastFrequentUserTime returns 0 until
		// this has been called.
		editor.putLong("LastFrequentUserTime", lastCheckTime);
		editor.commit();
	}
	public static long getLastFrequentUserTime(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		long LastFrequentUserTime = setting
				.getLong("LastFrequentUserTime", 0);
		return LastFrequentUserTime;
	}
}
