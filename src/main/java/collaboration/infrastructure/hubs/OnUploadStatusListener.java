package collaboration.infrastructure.hubs;

import android.common.Guid;

/**
 * Hears an UploadFile's progress and how it ended.
 */
public interface OnUploadStatusListener {
	void uploadProgress(int percent);

	/**
	 * fileId is the uploaded file's id on success, Guid.empty on failure.
	 */
	void uploadCompleted(boolean succeeded, Guid fileId);
}
