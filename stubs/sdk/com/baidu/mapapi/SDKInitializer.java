// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): the app shows no Baidu map,
// so initializing has nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
