package collaboration.infrastructure.messagecallback;

import android.common.Guid;

/**
 * Success and failure callbacks carry the id of the message that was sent.
 */
public interface OnSendingCompleted {
	public void onPreview(Object extensionData);

	public void onSendSuccessful(Guid messageId, Object extensionData);

	public void onSendFailed(Guid messageId, Object extensionData);

}
