// Stand-in for ShareSDK's LinkedIn platform (cn.sharesdk.linkedin): its name for ShareSDK.getPlatform and
// its ShareParams (title, text, comment, and the links).
package cn.sharesdk.linkedin;

import cn.sharesdk.framework.Platform;

public class LinkedIn {
    public static final String NAME = "LinkedIn";

    public static class ShareParams extends Platform.ShareParams {
        /** The shared text carries one link, so the title's link and the content's link both set it. */
        public void setTitleUrl(String titleUrl) {
            url = titleUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
