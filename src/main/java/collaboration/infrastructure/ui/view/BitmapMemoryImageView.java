package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView of avatars and list images, made in code or placed in layouts.
 */
public class BitmapMemoryImageView extends ImageView {

    public BitmapMemoryImageView(Context context) {
        super(context);
    }

    public BitmapMemoryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BitmapMemoryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
