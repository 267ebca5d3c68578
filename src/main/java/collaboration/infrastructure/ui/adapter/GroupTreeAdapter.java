/*
 * Flattens organizations and users into one list of Directory entries for a tree-style group
 * browser, optionally padded with blank rows at the top. setData builds the entries, organizations
 * first and then users. addBlankItem and removeBlankItem rebuild the list with or without padding.
 * getView styles each row by its kind and by the mode set with setIsChildAdapter: a child list
 * draws tree connectors, while a parent list highlights the row at _selectedItem.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class GroupTreeAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private ArrayList<Directory> _directories = new ArrayList<Directory>();
    /**
     * Chooses between tree connectors (true) and the selection highlight (false) in getView.
     */
    private boolean _isChildAdapter;
    /**
     * Starts at 0, so the first row is highlighted until another index is set.
     */
    private int _selectedItem = 0;

    public GroupTreeAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    /**
     * Example: 2 organizations and 3 users give 5 entries, positions 0 and 1 being the
     * organizations.
     */
    public void setData(ArrayList<DirectoryOrganization> organizations, ArrayList<DirectoryUser> users) {
        _directories = new ArrayList<Directory>();
        for (DirectoryOrganization organization : organizations) {
            Directory directory = new Directory();
            directory.isBlank = false;
            directory.isDirectory = true;
            directory.user = null;
            directory.directoryOrganization = organization;
            _directories.add(directory);
        }
        for (DirectoryUser user : users) {
            Directory directory = new Directory();
            directory.isBlank = false;
            directory.isDirectory = false;
            directory.user = user;
            directory.directoryOrganization = null;
            _directories.add(directory);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference; addBlankItem and removeBlankItem later swap in new
     * lists rather than changing it.
     */
    public void setData(ArrayList<Directory> directories) {
        _directories = directories;
        this.notifyDataSetChanged();
    }

    public ArrayList<Directory> getData() {
        return _directories;
    }

    /**
     * Blank entries go in front of the existing ones; a count of 0 or less only copies the list.
     */
    public void addBlankItem(int count) {
        ArrayList<Directory> result = new ArrayList<Directory>();
        for (int i = 0; i < count; i++) {
            Directory blank = new Directory();
            blank.isBlank = true;
            result.add(blank);
        }
        result.addAll(_directories);
        _directories = result;

        this.notifyDataSetChanged();
    }

    /**
     * Removes blanks wherever they are and keeps the order of the rest.
     */
    public void removeBlankItem() {
        ArrayList<Directory> temp = new ArrayList<Directory>();
        for (Directory directory : _directories) {
            if (!directory.isBlank) {
                temp.add(directory);
            }
        }
        _directories = temp;
        this.notifyDataSetChanged();
    }

    /**
     * Counts blanks at any position; getView calls it for each child row.
     */
    public int getBlankItemCount() {
        int count = 0;
        for (Directory temp : _directories) {
            count += temp.isBlank ? 1 : 0;
        }
        return count;
    }

    public void setIsChildAdapter(boolean isChildAdapter) {
        _isChildAdapter = isChildAdapter;
    }

    public void setSelectedItem(int selectedItem) {
        _selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return _directories.size();
    }

    @Override
    public Directory getItem(int position) {
        return _directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.group_tree_item, null);
            holder.namePart = (LinearLayout) convertView.findViewById(R.id.name_part);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.group_name);
            holder.background = convertView.findViewById(R.id.group_tree_background);
            holder.nameFront = convertView.findViewById(R.id.group_name_front);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            Directory directory = this.getItem(position);
            // Blank rows clear every background and hide the avatar so they show as empty space.
            if (directory.isBlank) {
                holder.avatar.setVisibility(View.GONE);
                holder.name.setText("");
                holder.namePart.setBackgroundResource(0);
                holder.background.setBackgroundResource(0);
                holder.nameFront.setBackgroundResource(0);
            } else if (directory.isDirectory) {
                holder.avatar.setVisibility(View.GONE);
                holder.name.setText(directory.directoryOrganization.name);
                holder.namePart.setBackgroundResource(R.drawable.group_tree_directory_selector);
            } else {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setImageResource(R.drawable.default_avatar);
                holder.name.setText(directory.user.name);
                holder.namePart.setBackgroundResource(R.drawable.group_tree_user);
                // userId is only set for user rows.
                holder.userId = directory.user.id;
            }

            if (_isChildAdapter) {
                // Checks run in order: a blank gets no connector, and a lone non-blank entry gets
                // the single piece. Otherwise, a row at the start of the list or right after a
                // blank gets the top piece, and a row at the end or right before a blank gets the
                // bottom piece. All other rows get the middle piece. With 2 blanks then 3 entries,
                // positions 2, 3 and 4 get top, middle and bottom.
                if (directory.isBlank) {
                    holder.nameFront.setBackgroundResource(0);

                } else if (_directories.size() - getBlankItemCount() == 1) {
                    holder.nameFront.setBackgroundResource(R.drawable.children_signle);
                } else if (position == 0) {
                    holder.nameFront.setBackgroundResource(R.drawable.children_top);

                } else if ((position > 0 && _directories.get(position - 1).isBlank)) {
                    holder.nameFront.setBackgroundResource(R.drawable.children_top);
                } else if (position == this.getCount() - 1) {
                    holder.nameFront.setBackgroundResource(R.drawable.children_bottom);

                } else if ((position < this.getCount() - 1 && _directories.get(position + 1).isBlank)) {
                    holder.nameFront.setBackgroundResource(R.drawable.children_bottom);
                } else {
                    holder.nameFront.setBackgroundResource(R.drawable.children_middle);
                }

                // Child rows never show the selection background.
                holder.background.setBackgroundResource(0);
            } else {
                holder.nameFront.setBackgroundResource(0);
                // Non-selected rows are cleared explicitly because views are recycled.
                if (_selectedItem == position) {
                    holder.background.setBackgroundResource(R.drawable.parent_right);
                } else {
                    holder.background.setBackgroundResource(0);
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        LinearLayout namePart;
        View nameFront;
        View background;
        BitmapMemoryImageView avatar;
        TextView name;
        Guid portraitId;
        Guid userId;
    }

    /**
     * One row: isBlank marks padding; otherwise isDirectory tells whether directoryOrganization or
     * user holds the data.
     */
    public static class Directory {
        public boolean isDirectory;
        public DirectoryOrganization directoryOrganization;
        public DirectoryUser user;
        public boolean isBlank;
    }
}
