/*
 * Wraps a UUID as an immutable, serializable id with value equality; parse normalises text before
 * handing it to UUID, and empty serves as the marker that isNullOrEmpty tests for.
 */
package android.common;

import android.common.exception.ApplicationException;

import java.io.Serializable;
import java.util.UUID;

/**
 * A 128-bit id. Its text is the lower-case "8-4-4-4-12" form; parse also takes upper case and the
 * 32 hex digits without dashes.
 */
public final class Guid implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Guid empty = new Guid(new UUID(0, 0));

    private final UUID _value;

    private Guid(UUID value) {
        _value = value;
    }

    public static Guid newGuid() {
        return new Guid(UUID.randomUUID());
    }

    public static Guid parse(String s) {
        String text = s == null ? "" : s.trim();
        // 32 characters with no dash are split 8-4-4-4-12 with dashes inserted, so both text forms
        // reach the same length check.
        if (text.length() == 32 && text.indexOf('-') < 0) {
            text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-"
                    + text.substring(16, 20) + "-" + text.substring(20);
        }
        // Anything but 36 characters is rejected here, before UUID.fromString sees it.
        if (text.length() != 36) {
            throw new ApplicationException("Guid", "Invalid guid: " + s);
        }
        try {
            return new Guid(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            // Bad hex is rewrapped as ApplicationException with the cause, so callers catch one
            // exception type for every invalid input.
            throw new ApplicationException("Guid", "Invalid guid: " + s, e);
        }
    }

    public static boolean isNullOrEmpty(Guid g) {
        return g == null || g.isEmpty();
    }

    public boolean isEmpty() {
        return equals(empty);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Guid && _value.equals(((Guid) o)._value);
    }

    @Override
    public int hashCode() {
        return _value.hashCode();
    }

    @Override
    public String toString() {
        return _value.toString();
    }
}
