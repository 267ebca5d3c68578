// Stand-in for ImageViewTouch's ImageViewTouchBase (it.sephiroth.android.library.imagezoom): an
// ImageView that fits its image by a display type (FIT_IF_BIGGER: a large image is scaled down
// to fit, a small one keeps its size, centred).
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {
    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayType(DisplayType type) {
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public enum DisplayType {
        FIT_IF_BIGGER
    }
}
