// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo): its name for ShareSDK.getPlatform and
// its ShareParams (text, imagePath).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";

    public static class ShareParams extends Platform.ShareParams {
    }
}
