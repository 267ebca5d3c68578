// Stand-in for ImageViewTouch's ImageViewTouchViewPager (it.sephiroth.android.library.imagezoom):
// the pager of the image screens; without zoom, plain ViewPager paging is all it needs.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ImageViewTouchViewPager extends ViewPager {
    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
