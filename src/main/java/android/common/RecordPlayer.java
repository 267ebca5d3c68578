/*
 * Wraps one MediaPlayer at a time: playRecord releases any previous player, starts the new record
 * synchronously, and on completion releases itself and reports the finished record to the
 * listener.
 */
package android.common;

import android.common.log.Logger;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one voice record at a time; a new record stops the one playing.
 */
public class RecordPlayer {
    public interface OnRecordPlayCompleted {
        void playCompleted(Record record);
    }

    public static class Record {
        private final Guid _id;
        private final String _path;

        public Record(Guid id, String path) {
            _id = id;
            _path = path;
        }

        public Guid getId() {
            return _id;
        }
    }

    private final OnRecordPlayCompleted _listener;
    private MediaPlayer _player;
    private Record _current;

    public RecordPlayer(OnRecordPlayCompleted listener) {
        _listener = listener;
    }

    public void playRecord(Record record) {
        // Freed before _player is replaced, since after the assignment the old player could no
        // longer be released.
        release();
        _current = record;
        _player = new MediaPlayer();
        _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Read before release(), which sets _current to null, so the listener receives the
                // record that just finished.
                Record played = _current;
                release();
                if (_listener != null) {
                    _listener.playCompleted(played);
                }
            }
        });
        try {
            _player.setDataSource(record._path);
            _player.prepare();
            _player.start();
        } catch (IOException | RuntimeException e) {
            // On failure the player is freed and _current cleared, and no completion callback
            // follows.
            Logger.error("RecordPlayer", "Failed to play " + record._path, e);
            release();
        }
    }

    /** The record playing, or null. */
    public Record getCurrentPlayRecord() {
        return _current;
    }

    public boolean isPlaying() {
        // False once released, whether after completion, failure or an explicit call.
        return _player != null && _player.isPlaying();
    }

    public void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        _current = null;
    }
}
