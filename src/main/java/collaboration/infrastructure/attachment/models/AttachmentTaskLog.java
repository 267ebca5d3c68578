/*
 * Holds the id, creation time and creator of a task log entry, parsed from the JSON string that
 * Attachment.deserializeAttachment takes from an attachment's TaskLog key.
 */
package collaboration.infrastructure.attachment.models;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;

import java.util.Date;

import org.json.JSONObject;

public class AttachmentTaskLog {
    public Guid id;
    public Date createdDate;
    public Guid creatorUserId;

    public static AttachmentTaskLog deserialize(JSONObject json) {
        AttachmentTaskLog taskLog = new AttachmentTaskLog();
        taskLog.id = JsonUtility.optGuid(json, "Id");
        // A missing CreatedDate is passed to the converter as an empty string.
        taskLog.createdDate = DateTimeUtility.covertStringToDate(json.optString("CreatedDate"));
        taskLog.creatorUserId = JsonUtility.optGuid(json, "CreatorUserId");
        return taskLog;
    }
}
