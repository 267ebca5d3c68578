/*
 * Describes one attachment and converts lists of attachments to and from JSON. Writing goes
 * through the list serialize, which wraps each entry in an "Attachments" array. Reading goes
 * through either deserialize overload, and both hand each element to deserializeAttachment, which
 * rebuilds the AttachmentType from the MIME type instead of reading it. initialize must set the
 * shared static folder path before getAttachmentFile is used, because every local file path is
 * built from it. The remaining fields hold download state, a status listener and the views that
 * show playback and download progress.
 */
package collaboration.infrastructure.attachment.models;

import android.common.Guid;
import android.common.MimeUtils;
import android.common.StorageUtility;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.download.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attachment {
    /**
     * Shared by all instances and null until initialize runs; getAttachmentFile puts it in front
     * of every file path it builds.
     */
    private static String _attachmentFolderPath;
    public static void initialize(String attachmentFolderPath){
        _attachmentFolderPath = attachmentFolderPath;
    }

    //Attachment info
    public Guid id;
    public String mimeType;
    public AttachmentType type;
    public String name;
    public long size;
    /**
     * Starts empty rather than null, so the Address that serialize writes next to coordinates is
     * not null unless it has been reassigned.
     */
    public String address = "";
    public double latitude;
    public double longitude;
    public float duration;//如果是音频的话，它会有这个属性的
    public int position;
    public int width;
    public int height;//如果是图片的，得把宽度和高度带上

    public AttachmentTaskLog taskLog;
    public AttachmentStatus attachmentStatus;

    //Download
    public DownloadStatus status;
    //listener
    public AttachmentStatusListener listener;
    /**声音文件播放时间显示、视频文件播放状态显示*/
    public TextView progressText;
    /**多媒体播放的进度条,例如播放语音*/
    public ProgressBar progressBar;
    /**显示多媒体文件是否已经下载的状态信息 */
    public TextView fileStatus;
    public View multimediaDownGroup;

    public Guid CreatorUserId;
    public Date CreatedDate;

    /**
     * Writes one attachment object. Id, Mime, Name and Size are always written, and the other
     * groups only when their values are non-zero, so a zero reads back the same as a missing key.
     * Type and taskLog are not written; on reading, type is rebuilt from Mime.
     */
    private static void serialize(JsonWriter jsonWriter, Attachment attachment) {
        jsonWriter.beginObject();

        jsonWriter.name("Id").value(attachment.id);
        jsonWriter.name("Mime").value(attachment.mimeType);
        jsonWriter.name("Name").value(attachment.name);
        jsonWriter.name("Size").value(attachment.size);

        if (attachment.duration != 0) {
            jsonWriter.name("Duration").value(attachment.duration);
        }

        // Location is written if either coordinate is non-zero, so latitude 0 with longitude 12.5
        // still writes all three keys. deserializeAttachment reads them only when Address,
        // Latitude and Longitude are all present.
        if (attachment.latitude != 0 || attachment.longitude != 0) {
            jsonWriter.name("Address").value(attachment.address);
            jsonWriter.name("Latitude").value(attachment.latitude);
            jsonWriter.name("Longitude").value(attachment.longitude);
        }
        // Both dimensions must be non-zero; width 640 with height 0 writes neither key.
        if (attachment.width != 0 && attachment.height != 0) {
            jsonWriter.name("Width").value(attachment.width);
            jsonWriter.name("Height").value(attachment.height);
        }
        jsonWriter.endObject();
    }

    /**
     * Produces {"Attachments":[...]}, which is the shape the JSONObject overload of deserialize
     * reads back.
     */
    public static void serialize(JsonWriter jsonWriter, ArrayList<Attachment> attachments) {
        jsonWriter.beginObject();

        jsonWriter.name("Attachments");
        jsonWriter.beginArray();

        for (Attachment attachment : attachments) {
            serialize(jsonWriter, attachment);
        }
        jsonWriter.endArray();

        jsonWriter.endObject();
    }

    /**
     * Builds one attachment from its JSON object. Keys missing from the object leave their fields
     * at the default value. A missing Mime reads as an empty string and falls through to FILE.
     */
    private static Attachment deserializeAttachment(JSONObject jsonObject) {
        Attachment attachment = new Attachment();
        attachment.id = JsonUtility.optGuid(jsonObject, "Id");
        attachment.mimeType = jsonObject.optString("Mime");
        attachment.name = jsonObject.optString("Name");
        attachment.size = jsonObject.optInt("Size");
        if (jsonObject.has("Duration")) {
            attachment.duration = (float) jsonObject.optDouble("Duration");
        }
        if (jsonObject.has("Address") && jsonObject.has("Latitude")
                && jsonObject.has("Longitude")) {
            attachment.address = jsonObject.optString("Address");
            attachment.latitude = jsonObject.optDouble("Latitude");
            attachment.longitude = jsonObject.optDouble("Longitude");
        }

        if (jsonObject.has("Width") && jsonObject.has("Height")) {
            attachment.width = jsonObject.optInt("Width");
            attachment.height = jsonObject.optInt("Height");
        }

        // Order matters: the custom GIF and AMR types share the image/ and audio/ prefixes, so
        // they are tested inside those branches. For example, "image/collaboration.gif" and
        // "image/gif" give GIF, "image/png" gives IMAGE, "audio/collaboration.amr" gives RECORD
        // and "audio/mpeg" gives AUDIO.
        if (attachment.mimeType.startsWith("image/")) {
            if (attachment.mimeType.startsWith(MimeTypeCollaborationGif) || attachment.mimeType.startsWith("image/gif")) {
                attachment.type = AttachmentType.GIF;
            } else {
                attachment.type = AttachmentType.IMAGE;
            }
        } else if (attachment.mimeType.startsWith("audio/")) {
            if (attachment.mimeType.startsWith(MimeTypeCollaborationAmr)) {
                attachment.type = AttachmentType.RECORD;
            } else {
                attachment.type = AttachmentType.AUDIO;
            }
        } else if (attachment.mimeType.startsWith(MimeTypeCollaborationLocation)) {
            attachment.type = AttachmentType.LOCATION;
        } else if (attachment.mimeType.startsWith("video/")) {
            attachment.type = AttachmentType.VIDEO;
        } else {
            attachment.type = AttachmentType.FILE;
        }

        // TaskLog holds a JSON document encoded as a string, so it is parsed a second time. An
        // empty string is skipped. A parse failure is only logged: taskLog stays null and the
        // attachment is still returned.
        if (jsonObject.has("TaskLog")) {
            String externalContent = jsonObject.optString("TaskLog");
            if (!TextUtils.isEmpty(externalContent)) {
                try {
                    JSONObject json = JsonUtility.parseJsonObject(externalContent);
                    attachment.taskLog = AttachmentTaskLog.deserialize(json);
                } catch (Exception ex) {
                    Logger.error("Moment", "Failed to parse externalContent : " + externalContent, ex);
                }
            }
        }
        return attachment;
    }

    /**
     * Returns null when the Attachments key is absent, but an empty list when the key is present
     * with no entries.
     */
    public static ArrayList<Attachment> deserialize(JSONObject jsonObject) {
        ArrayList<Attachment> attachments = null;
        if (jsonObject.has("Attachments")) {
            attachments = new ArrayList<Attachment>();
            JSONArray attachmentJsonArray = jsonObject.optJSONArray("Attachments");
            for (int index = 0; index < attachmentJsonArray.length(); index++) {
                attachments.add(deserializeAttachment(attachmentJsonArray.optJSONObject(index)));
            }
        }
        return attachments;
    }

    /**
     * Reads a bare array of attachment objects. Unlike the JSONObject overload it always returns a
     * list, which is empty for an empty array.
     */
    public static List<Attachment> deserialize(JSONArray jsonArray) {
        List<Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            attachments.add(deserializeAttachment(jsonArray.optJSONObject(i)));
        }
        return attachments;
    }

    /**
     * @return [0]width, [1]height
     */
    public static int[] getBitmapWidthAndHeight(String filePath) {
        int[] rv = new int[]{0, 0};
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // Bounds-only decoding reads the image header into outWidth and outHeight without
        // allocating pixel memory.
        newOpts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, newOpts);

        newOpts.inJustDecodeBounds = false;
        rv[0] = newOpts.outWidth;
        rv[1] = newOpts.outHeight;
        return rv;
    }

    /**
     * Builds <folder>/<id>.<extension>, and a RECORD always uses amr whatever its MIME type. For
     * example, id g with Mime "image/collaboration.gif" maps to g.gif in the folder passed to
     * initialize.
     */
    public static File getAttachmentFile(Attachment attachment) {
        String extension = getFileExtensionFromMimeType(attachment.mimeType);
        if (attachment.type == AttachmentType.RECORD) {
            extension = "amr";
        }
        return new File(StorageUtility.combinePath(_attachmentFolderPath, attachment.id + "." + extension));
    }

    /**
     * Takes the MimeUtils guess, then replaces it on an exact match with one of the two custom
     * types. So "audio/collaboration.amr" gives amr, but a differently spelled variant keeps the
     * guessed value.
     */
    public static String getFileExtensionFromMimeType(String mimeType) {
        String fileExtension = MimeUtils.guessExtensionFromMimeType(mimeType);
        if (MimeTypeCollaborationAmr.equals(mimeType)) {
            fileExtension = "amr";
        } else if (MimeTypeCollaborationGif.equals(mimeType)) {
            fileExtension = "gif";
        }
        return fileExtension;
    }

    public static String getMimeTypeFromExtension(String fileExtension) {
        return MimeUtils.guessMimeTypeFromExtension(fileExtension);
    }

    /**
     * These custom MIME types are matched by prefix in deserializeAttachment and by exact equality
     * in getFileExtensionFromMimeType.
     */
    public static final String MimeTypeCollaborationAmr = "audio/collaboration.amr";
    public static final String MimeTypeCollaborationGif = "image/collaboration.gif";
    public static final String MimeTypeCollaborationLocation = "application/collaboration.location";
}
