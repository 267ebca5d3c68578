package collaboration.infrastructure.messagecallback;

import android.common.Guid;

/**
 * Success and failure callbacks carry the id of the talk that the message was sent to.
 */
public interface OnSendingCompleted {
	public void onPreview(Object extensionData);

	public void onSendSuccessful(Guid talkId, Object extensionData);

	public void onSendFailed(Guid talkId, Object extensionData);

}
