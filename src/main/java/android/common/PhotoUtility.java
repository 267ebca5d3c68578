package android.common;

import android.app.Activity;
import android.common.log.Logger;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import blueoffice.momentgarden.ui.albumutils.ImageItem;

/**
 * Camera and gallery. Results come back to onActivityResult with request 1000 (photo taken), 1001
 * (one image picked) or 1003 (images picked, read with onImagesPicked).
 */
public class PhotoUtility {
    public static final int REQUEST_TAKE_PHOTO = 1000;
    public static final int REQUEST_PICK_IMAGE = 1001;
    public static final int REQUEST_PICK_IMAGES = 1003;

    /** Opens the camera, which writes the photo to a new media-store image; returns that image's Uri. */
    public static Uri takePhoto(Activity a) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        a.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        return uri;
    }

    /** A file holding the photo taken to the Uri, or "". */
    public static String onPhotoTaken(Activity a, Uri uri) {
        return uri == null ? "" : checkFilePath(uri.toString(), a);
    }

    public static void pickImage1(Activity a, String chooserTitle) {
        a.startActivityForResult(Intent.createChooser(createPickIntent(false), chooserTitle), REQUEST_PICK_IMAGE);
    }

    public static void pickImage(Fragment f, String chooserTitle) {
        f.startActivityForResult(Intent.createChooser(createPickIntent(false), chooserTitle), REQUEST_PICK_IMAGE);
    }

    /** The system's image picker with several images allowed (it has its own look, whatever the style). */
    public static void pickImage(Activity a, String title, ActionBarStyle style) {
        a.startActivityForResult(Intent.createChooser(createPickIntent(true), title), REQUEST_PICK_IMAGES);
    }

    /** A file holding the one picked image, or "". */
    public static String onImagePicked(Intent data, Activity a) {
        return data == null || data.getData() == null ? "" : checkFilePath(data.getData().toString(), a);
    }

    /** The images of a pickImage(Activity, String, ActionBarStyle) result; their paths are Uris for checkFilePath. */
    public static ArrayList<ImageItem> onImagesPicked(Intent data) {
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        ClipData clip = data == null ? null : data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            items.add(createImageItem(clip.getItemAt(i).getUri()));
        }
        if (items.isEmpty() && data != null && data.getData() != null) {
            items.add(createImageItem(data.getData()));
        }
        return items;
    }

    /**
     * The file of a picked path: a content Uri, or a file path or file Uri that exists, copied
     * into a new file of the cache folder named by a GUID; "" when there is no such file.
     */
    public static String checkFilePath(String path, Activity a) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        Uri uri = Uri.parse(path);
        boolean content = "content".equals(uri.getScheme());
        File source = new File("file".equals(uri.getScheme()) ? uri.getPath() : path);
        if (!content && !source.isFile()) {
            return "";
        }
        File file = new File(a.getCacheDir(), Guid.newGuid().toString());
        try {
            if (content) {
                StorageUtility.copyFile(a.getContentResolver().openInputStream(uri), file);
            } else {
                StorageUtility.copyFile(source, file);
            }
            return file.getPath();
        } catch (Exception e) {
            Logger.error("PhotoUtility", "Failed to read " + path, e);
            return "";
        }
    }

    private static Intent createPickIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    private static ImageItem createImageItem(Uri uri) {
        ImageItem item = new ImageItem();
        item.imagePath = uri.toString();
        return item;
    }
}
