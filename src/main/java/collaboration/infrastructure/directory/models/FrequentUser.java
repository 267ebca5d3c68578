package collaboration.infrastructure.directory.models;

import android.common.Guid;

/**
 * A frequent contact: how often the user was picked (the count decays over time) and when last.
 */
public class FrequentUser {
    public Guid id;
    public int count;
    public long updatedTime;
}
