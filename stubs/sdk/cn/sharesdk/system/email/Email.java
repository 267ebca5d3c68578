// Stand-in for ShareSDK's Email platform (cn.sharesdk.system.email): its name for ShareSDK.getPlatform and
// its ShareParams (title, text, imagePath).
package cn.sharesdk.system.email;

import cn.sharesdk.framework.Platform;

public class Email {
    public static final String NAME = "Email";

    public static class ShareParams extends Platform.ShareParams {
    }
}
