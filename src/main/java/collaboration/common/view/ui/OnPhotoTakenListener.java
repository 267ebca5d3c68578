package collaboration.common.view.ui;

import android.net.Uri;

/**
 * Gets the file the camera will write the photo to.
 */
public interface OnPhotoTakenListener {
	void takePhoto(Uri uri);
}
