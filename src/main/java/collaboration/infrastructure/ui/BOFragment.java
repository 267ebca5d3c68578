package collaboration.infrastructure.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the module fragments. BOFragmentManager calls both hooks each time it shows one
 * again: the fragment sets up the host's title bar and refreshes its data.
 */
public class BOFragment extends Fragment {

    public void initActionBarView() {
    }

    public void refreshFragmentData() {
    }
}
