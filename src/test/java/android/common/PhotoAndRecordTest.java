/*
 * Checks two device helpers under Robolectric shadows. Taking a photo must start the camera for a
 * result with an output Uri, and a picked image must be copied into a new file. A record must play
 * until its end, report its completion to the listener given to RecordPlayer, and then clear the
 * player's current record.
 */
package android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Taking or picking a photo; playing a voice message to its end. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndRecordTest {
    @Test
    public void takesAndPicksPhotos() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri output = PhotoUtility.takePhoto(activity);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request goes out under request code 1000, which is the code the activity's
        // result handling must match.
        assertEquals(1000, camera.requestCode);
        // takePhoto returns the same Uri it puts in EXTRA_OUTPUT, so the caller already knows
        // where the camera will write.
        assertEquals(output, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        PhotoUtility.pickImage1(activity, "选择图片");
        // Picking from the gallery uses request code 1001, so the two results can be told apart.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        // An empty file is enough, because onImagePicked only needs the Uri to point at a file
        // that exists.
        new FileOutputStream(photo).close();
        File picked = new File(PhotoUtility.onImagePicked(new Intent().setData(Uri.fromFile(photo)), activity));
        assertTrue(picked.isFile());
        Guid.parse(picked.getName()); // a copy named by a GUID, as a chat attachment needs
        // A Uri for a file that does not exist gives an empty string rather than an exception.
        assertEquals("", PhotoUtility.onImagePicked(new Intent().setData(Uri.fromFile(new File(photo + "x"))), activity));
    }

    @Test
    public void playsARecordToItsEnd() {
        String path = "/sdcard/voice.amr";
        // ShadowMediaPlayer only plays sources it has been told about; this one is given a
        // duration of 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<RecordPlayer.Record> done = new ArrayList<>();
        RecordPlayer player = new RecordPlayer(done::add);
        Guid id = Guid.newGuid();
        player.playRecord(new RecordPlayer.Record(id, path));
        assertTrue(player.isPlaying());
        assertEquals(id, player.getCurrentPlayRecord().getId());
        // Two seconds of idle main looper goes past the 1000 ms end, so the completion callback
        // runs on the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(id, done.get(0).getId());
        assertFalse(player.isPlaying());
        assertNull(player.getCurrentPlayRecord());
    }
}
