// Stand-in for ShareSDK's ShortMessage platform (cn.sharesdk.system.text): its name for ShareSDK.getPlatform and
// its ShareParams (title, text).
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage {
    public static final String NAME = "ShortMessage";

    public static class ShareParams extends Platform.ShareParams {
    }
}
