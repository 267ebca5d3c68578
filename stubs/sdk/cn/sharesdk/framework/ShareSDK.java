// Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework): hands out the sharing and sign-in
// platform for a name (ShortMessage.NAME, Email.NAME, Wechat.NAME, ...).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
