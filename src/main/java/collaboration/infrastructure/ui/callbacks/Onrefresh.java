/*
 * Single-method callback that a component invokes to ask for a refresh.
 */
package collaboration.infrastructure.ui.callbacks;

public interface Onrefresh {
    void onRefresh();
}
