/*
 * Lets the user walk the organization tree and pick users from it, keeping its own record of who
 * is picked and reporting each change to a listener. _path is a stack of opened organizations:
 * open pushes one and tapping the path text pops one. Both end in load, which fetches the rows of
 * the organization on top. Selection lives in _selectedIds and _lockedIds, which the owner resets
 * through refreshSelectedUser; pick and pickAll change _selectedIds locally and then call the
 * listener.
 */
package collaboration.infrastructure.ui;

import android.common.Guid;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetOrganizationUsers;
import collaboration.infrastructure.invokeitems.GetSubOrganizations;
import collaboration.infrastructure.ui.adapter.SelectedUser;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The organization page of PickFriendsActivity. It starts at the corporation's top organization
 * (whose id is the corporation's), lists an organization's sub-organizations and users, opens a
 * sub-organization on a tap, and picks one user (selected type 0) or every user of the open
 * organization who is not picked yet (selected type 1).
 */
public class SelectedCustomDrawView extends LinearLayout {

    /**
     * ids is filled only for a pick-all and pickId only for a single pick. num is the number of
     * users concerned, 1 for a single pick.
     */
    public interface OnSelectedClickListener {
        void onSelectedClick(ArrayList<Guid> ids, Guid pickId, int num, int selectedType);
    }

    /**
     * Users whose ids are here are never listed; the list given to the constructor is kept, not
     * copied.
     */
    private final ArrayList<Guid> _excludedIds;
    private final HashSet<Guid> _selectedIds = new HashSet<Guid>();
    /**
     * Holds ids that pick ignores and that show a disabled mark. Every id here is also in
     * _selectedIds, since refreshSelectedUser fills both together.
     */
    private final HashSet<Guid> _lockedIds = new HashSet<Guid>();
    /**
     * Holds the opened organizations from the top down, and the last one is shown. The list never
     * becomes empty once the constructor opens the top.
     */
    private final ArrayList<DirectoryOrganization> _path = new ArrayList<DirectoryOrganization>();
    /**
     * Holds the shown organization's sub-organizations first, then its users. The click listener
     * and RowAdapter tell them apart by type.
     */
    private final ArrayList<Object> _rows = new ArrayList<Object>();
    private final TextView _pathText;
    private final TextView _pickAll;
    private final RowAdapter _adapter = new RowAdapter();
    private OnSelectedClickListener _listener;

    public SelectedCustomDrawView(Context context, ArrayList<Guid> selectedIds, ArrayList<Guid> excludedIds) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.selected_custom_draw_view, this, true);
        _excludedIds = excludedIds == null ? new ArrayList<Guid>() : excludedIds;
        if (selectedIds != null) {
            _selectedIds.addAll(selectedIds);
        }
        _pathText = (TextView) findViewById(R.id.organization_path);
        _pickAll = (TextView) findViewById(R.id.organization_pick_all);
        ListView list = (ListView) findViewById(R.id.organization_list);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = _rows.get(position);
                if (row instanceof DirectoryOrganization) {
                    open((DirectoryOrganization) row);
                } else {
                    pick((DirectoryUser) row);
                }
            }
        });
        _pathText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back up one level.
                if (_path.size() > 1) {
                    // Removing the last entry and reloading shows the parent; at the top the size
                    // check leaves the path as it is.
                    _path.remove(_path.size() - 1);
                    load();
                }
            }
        });
        _pickAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAll();
            }
        });
        // The top is a local object whose id is the corporation id, so its sub-organizations and
        // users are requested under that id.
        DirectoryOrganization top = new DirectoryOrganization();
        top.id = CollaborationHeart.corporationId;
        top.name = context.getString(R.string.organization_top);
        open(top);
    }

    public void setOnSelectedClickListener(OnSelectedClickListener listener) {
        _listener = listener;
    }

    /**
     * Mirrors the picker's selection; users who are picked but not enabled cannot be changed here.
     */
    public void refreshSelectedUser(ArrayList<SelectedUser> selected) {
        // Replaces rather than merges: ids picked earlier but missing from the new list are
        // dropped.
        _selectedIds.clear();
        _lockedIds.clear();
        if (selected != null) {
            for (SelectedUser user : selected) {
                _selectedIds.add(user.userId);
                if (!user.enable) {
                    _lockedIds.add(user.userId);
                }
            }
        }
        _adapter.notifyDataSetChanged();
    }

    private void open(DirectoryOrganization organization) {
        _path.add(organization);
        load();
    }

    /**
     * Lists the sub-organizations, then the users, of the organization at the end of the path.
     */
    private void load() {
        final DirectoryOrganization organization = _path.get(_path.size() - 1);
        StringBuilder path = new StringBuilder();
        for (DirectoryOrganization item : _path) {
            path.append(path.length() == 0 ? "" : " > ").append(item.name);
        }
        _pathText.setText(path);
        // Old rows are cleared at once, so the previous organization's list neither stays on
        // screen nor stays tappable while the new one loads.
        _rows.clear();
        _adapter.notifyDataSetChanged();
        // Rows collect in a local list across both requests and reach _rows only when the users
        // arrive.
        final ArrayList<Object> rows = new ArrayList<Object>();
        DirectoryApplication.getDirectoryHttpEngine().invokeAsync(new GetSubOrganizations(organization.id), 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                rows.addAll(((GetSubOrganizations) item).getOutput());
                // Users are requested only after the sub-organizations succeed; if either request
                // fails, the list stays empty.
                DirectoryApplication.getDirectoryHttpEngine().invokeAsync(new GetOrganizationUsers(organization.id), 3, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                        for (DirectoryUser user : ((GetOrganizationUsers) item).getOutput()) {
                            if (!_excludedIds.contains(user.id)) {
                                rows.add(user);
                            }
                        }
                        // A late answer for an organization the user has left is dropped.
                        if (_path.get(_path.size() - 1) == organization) {
                            // The check compares objects, not ids. After opening A and then B, A's
                            // late users are dropped because B is the path's last entry.
                            _rows.clear();
                            _rows.addAll(rows);
                            _adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem item, boolean isCache) {
                    }
                });
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
            }
        });
    }

    private void pick(DirectoryUser user) {
        // Locked users are ignored outright: no change and no listener call.
        if (_lockedIds.contains(user.id)) {
            return;
        }
        // remove returns false when the id was not picked, and then the same tap adds it, so one
        // step toggles the pick.
        if (!_selectedIds.remove(user.id)) {
            _selectedIds.add(user.id);
        }
        _adapter.notifyDataSetChanged();
        if (_listener != null) {
            // The call is identical for a pick and an unpick; only the id, count 1 and type 0 are
            // passed.
            _listener.onSelectedClick(null, user.id, 1, 0);
        }
    }

    private void pickAll() {
        ArrayList<Guid> ids = new ArrayList<Guid>();
        // Only users in the shown organization who are not picked yet are collected. Locked users
        // are in _selectedIds, so they are never added.
        for (Object row : _rows) {
            if (row instanceof DirectoryUser && !_selectedIds.contains(((DirectoryUser) row).id)) {
                ids.add(((DirectoryUser) row).id);
            }
        }
        // With nothing new to pick, no listener call is made. For example, 5 users with 2 already
        // picked report 3 ids and a num of 3.
        if (ids.isEmpty()) {
            return;
        }
        _selectedIds.addAll(ids);
        _adapter.notifyDataSetChanged();
        if (_listener != null) {
            _listener.onSelectedClick(ids, null, ids.size(), 1);
        }
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _rows.size();
        }

        @Override
        public Object getItem(int position) {
            return _rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled between organization and user rows, so each branch below sets the
            // icon and the mark's visibility again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.organization_row, parent, false);
            }
            Object row = _rows.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.organization_row_name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.organization_row_icon);
            ImageView mark = (ImageView) convertView.findViewById(R.id.selected_mark);
            if (row instanceof DirectoryOrganization) {
                name.setText(((DirectoryOrganization) row).name);
                icon.setImageResource(R.drawable.group_tree_directory_selector);
                mark.setVisibility(View.GONE);
            } else {
                DirectoryUser user = (DirectoryUser) row;
                name.setText(user.name);
                icon.setImageResource(R.drawable.default_avatar);
                mark.setVisibility(View.VISIBLE);
                // The mark shows the picked state and greys out locked users; organization rows
                // hide it.
                mark.setSelected(_selectedIds.contains(user.id));
                mark.setEnabled(!_lockedIds.contains(user.id));
            }
            return convertView;
        }
    }
}
