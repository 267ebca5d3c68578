package android.common;

/**
 * Told by HttpEngine of a 404 reply.
 */
public interface PageNotFoundListener {
    void onPageNotFound();
}
