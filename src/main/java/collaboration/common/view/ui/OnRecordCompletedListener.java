package collaboration.common.view.ui;

/**
 * Gets a finished voice recording and its length in seconds.
 */
public interface OnRecordCompletedListener {
	void sendRecord(String filePath, float seconds);
}
