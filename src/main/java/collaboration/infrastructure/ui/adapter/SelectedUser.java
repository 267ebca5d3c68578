package collaboration.infrastructure.ui.adapter;

import android.common.Guid;

import collaboration.infrastructure.directory.models.DirectoryUser;

/**
 * Selection state of one user in the pickers. A user who is not enabled cannot be picked or
 * unpicked (for example one already in the talk).
 */
public class SelectedUser {
    public Guid userId;
    public DirectoryUser user;
    public boolean isSelected;
    public boolean enable = true;

    public SelectedUser(Guid userId, DirectoryUser user) {
        this.userId = userId;
        this.user = user;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
