package android.common;

import android.common.log.Logger;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records voice from the microphone into an AMR file, for at most 60 seconds.
 */
public class RecordUtility {
    public interface OverMaxDurationListener {
        void overDuration();
    }

    private static final int MAX_DURATION_MS = 60 * 1000;
    private MediaRecorder _recorder;

    public void newRecord(String filePath, final OverMaxDurationListener listener) {
        stopAndReleaseRecord();
        _recorder = new MediaRecorder();
        _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        _recorder.setOutputFile(filePath);
        _recorder.setMaxDuration(MAX_DURATION_MS);
        _recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && listener != null) {
                    listener.overDuration();
                }
            }
        });
        try {
            _recorder.prepare();
            _recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.error("RecordUtility", "Failed to record to " + filePath, e);
            stopAndReleaseRecord();
        }
    }

    /** Stops and frees the recorder; does nothing when none records. */
    public void stopAndReleaseRecord() {
        if (_recorder != null) {
            try {
                _recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded yet; the file is then empty.
            }
            _recorder.release();
            _recorder = null;
        }
    }

    /** The loudest level since the last call (0 to 32767), 0 when not recording. */
    public int getVisualizer() {
        return _recorder == null ? 0 : _recorder.getMaxAmplitude();
    }
}
