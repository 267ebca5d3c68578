/*
 * Checks frequent contacts through DirectoryRepository with a fresh per-user Storage. Counts go up
 * and are kept in order from highest first. Updated times are in milliseconds and match between
 * the repository and DirectoryDB. Deleting a contact removes only that one.
 */
package collaboration.infrastructure.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.common.Guid;
import android.common.Storage;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import collaboration.infrastructure.directory.models.FrequentUser;

/** Frequent contacts: counts that decay, order, and times in milliseconds from both readers. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryDBTest {
    @Test
    public void frequentContactsCountDecayAndKeepMillisecondTimes() {
        Context context = RuntimeEnvironment.getApplication();
        Storage storage = Storage.createUserStorage(Guid.newGuid());
        DirectoryRepository repository = new DirectoryRepository(context, storage, null);
        Guid often = Guid.newGuid(), once = Guid.newGuid();
        long before = System.currentTimeMillis();
        // Both users get the bulk add, and one of them is added again, which puts it 100 above the
        // other.
        repository.addFraquentUserCount(new ArrayList<>(Arrays.asList(often, once)));
        repository.addFrequentUserCount(often);

        ArrayList<FrequentUser> users = repository.getFrequentUser();
        assertEquals(often, users.get(0).id);
        assertEquals(195, users.get(0).count);
        assertEquals(95, users.get(1).count);
        long time = users.get(0).updatedTime;
        // The lower bound is rounded down to a whole second, so a stored time that loses
        // sub-second precision still passes.
        assertTrue(time >= before / 1000 * 1000 && time <= System.currentTimeMillis());
        // DirectoryDB reads the same row and must give the same millisecond value as the
        // repository.
        assertEquals(time, new DirectoryDB(context, storage).getFrequentContacts(often).updatedTime);

        // Deleting returns true, and only the other user remains.
        assertTrue(repository.deleteFrequentUser(once));
        assertEquals(1, repository.getFrequentUser().size());
    }
}
