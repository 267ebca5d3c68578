// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): an ImageView that shows
// the GIF file it is given (its first frame; the real one animates it).
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        Bitmap frame = uri != null && "file".equals(uri.getScheme()) ? BitmapFactory.decodeFile(uri.getPath()) : null;
        if (frame != null) {
            setImageBitmap(frame);
        } else {
            super.setImageURI(uri);
        }
    }
}
