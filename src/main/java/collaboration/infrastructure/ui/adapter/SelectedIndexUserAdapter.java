/*
 * Groups directory users into lettered sections for a pinned-header list, keyed by the first
 * character of each name's index string, with '#' for names whose index string is empty.
 * initGroupUser rebuilds both shared structures, the ordered key list indexs and the key-to-rows
 * map _groupedUsers, whenever the constructor or setData runs. The section callbacks map a section
 * number to its key through indexs and then read that key's rows from the map. The flat-position
 * helpers count one header row before each section's users, so their positions line up with one
 * another. setItemSelected toggles one row and returns every selected user across all sections.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.UserSortRule;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class SelectedIndexUserAdapter extends PinnedHeaderListSectionedBaseAdapter {
    private LayoutInflater inflater;
    private BOImageLoader _Lazy_imageLoader;
    private LayerDrawable _selectedBackground;
    /**
     * Rows per section key; each key here is added together with the same key in indexs, so both
     * always hold the same set of keys.
     */
    private HashMap<Character, ArrayList<SelectedUser>> _groupedUsers;
    private Context _context;

    /**
     * Section keys in first-seen order after sorting; a section number is an index into this list.
     */
    public ArrayList<Character> indexs;
    private int _mainColorRes;

    public SelectedIndexUserAdapter(Context context, ArrayList<DirectoryUser> users, BOImageLoader BOImageLoader, int mainColorRes, LayerDrawable selectedBackground) {
        inflater = LayoutInflater.from(context);
        _Lazy_imageLoader = BOImageLoader;
        _mainColorRes = mainColorRes;
        _context = context;
        _selectedBackground = selectedBackground;

        initGroupUser(users);
    }

    public void setData(ArrayList<DirectoryUser> users) {
        initGroupUser(users);
    }

    private void initGroupUser(ArrayList<DirectoryUser> users) {
        _groupedUsers = new HashMap<Character, ArrayList<SelectedUser>>();
        indexs = new ArrayList<Character>();

        // Sorting in place reorders the caller's list; it also puts sections in order of first
        // appearance and keeps each section's users in sorted order.
        Collections.sort(users, new UserSortRule());

        for (DirectoryUser user : users) {
            // Names whose index string is empty all land in the single '#' section, created on
            // first need.
            if (TextUtils.isEmpty(DirectoryUser.getIndexString(user.name))) {
                if (!indexs.contains('#')) {
                    indexs.add('#');
                    ArrayList<SelectedUser> thisUsers = new ArrayList<SelectedUser>();
                    _groupedUsers.put('#', thisUsers);
                }
                _groupedUsers.get('#').add(new SelectedUser(user.id, user));
            } else {
                final Character groupTitle = DirectoryUser.getIndexString(user.name).charAt(0);
                if (!indexs.contains(groupTitle)) {
                    indexs.add(groupTitle);
                    ArrayList<SelectedUser> thisUsers = new ArrayList<SelectedUser>();
                    _groupedUsers.put(groupTitle, thisUsers);
                }
                _groupedUsers.get(groupTitle).add(new SelectedUser(user.id, user));
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public SelectedUser getItem(int section, int position) {
        // Section number picks the key through indexs, then position picks the row inside that
        // key's list.
        return _groupedUsers.get(indexs.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        // Equals indexs.size() because keys are always added to both structures together.
        return _groupedUsers.size();
    }

    @Override
    public int getCountForSection(int section) {
        return _groupedUsers.get(indexs.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.selected_user_list_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.email = (TextView) convertView.findViewById(R.id.user_position);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
            holder.mark = (ImageView)convertView.findViewById(R.id.selected_mark);
            holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SelectedUser userInfo = _groupedUsers.get(indexs.get(section)).get(position);
        holder.name.setText(userInfo.user.name);
        // Always reset, so a recycled row never keeps the previous user's avatar. The user's own
        // avatar is loaded when it has one and the image base URL is stored.
        holder.avatar.setImageResource(R.drawable.default_avatar);
        String imageBase = LoginConfiguration.getQiniuBaseUrl(_context);
        if (!Guid.isNullOrEmpty(userInfo.user.imageId) && !TextUtils.isEmpty(imageBase))
            _Lazy_imageLoader.DisplayImage(UrlUtility.format("http://{0}/{1}", imageBase, userInfo.user.imageId), holder.avatar);
        holder.mark.setSelected(userInfo.isSelected);
        holder.mark.setEnabled(userInfo.enable);
        // The custom selected background is used only when the mark is both selected and enabled;
        // any other combination falls back to the selector resource.
        if (holder.mark.isSelected() && holder.mark.isEnabled()) {
            holder.markBackground.setBackgroundDrawable(_selectedBackground);
        } else {
            holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
        }
        holder.userId = userInfo.user.id;
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflator.inflate(R.layout.header_item, null);
        } else {
            layout = (LinearLayout) convertView;
        }
        TextView headerTextView = (TextView) layout.findViewById(R.id.textItem);
        headerTextView.setText(String.valueOf(indexs.get(section)));
        // A zero _mainColorRes means no color was given, so the iface color resource is used; a
        // nonzero value is passed straight to setTextColor as a color.
        headerTextView.setTextColor(_mainColorRes != 0 ? _mainColorRes : _context.getResources().getColor(R.color.iface));
        return layout;
    }

    // Flat list position: each section occupies its header row followed by its users
    public SelectedUser getUserItem(int position) {
        if (position >= 0) {
            for (Character index : indexs) {
                if (_groupedUsers.get(index).size() >= position) {
                    return position > 0 ? _groupedUsers.get(index).get(position - 1) : null;
                } else {
                    position = position - _groupedUsers.get(index).size() - 1;
                }
            }
        }
        return null;
    }

    /**
     * Returns the flat position of the user with this id, counting each section's header row. With
     * the example above, B's second user gives 5, matching getUserItem(5). An unknown id gives -1.
     */
    public int getUserPosition(Guid userId) {
        int position = 0;
        for (Character index : indexs) {
            position++;
            for (SelectedUser user : _groupedUsers.get(index)) {
                if (user.user.id.equals(userId)) {
                    return position;
                } else {
                    position++;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the flat position of the header for the section whose key equals select's first
     * character, e.g. 0 for A and 3 for B above. select must have at least one character, because
     * charAt(0) throws on an empty string. No sections or no matching key gives -1.
     */
    public int getIndexPosition(String select) {
        int currentPosition = 0;
        if (indexs.size() > 0) {
            if (select.charAt(0) == indexs.get(0)) {
                return currentPosition;
            }
            for (Character index : indexs) {
                if (select.charAt(0) == index) {
                    return currentPosition;
                } else {
                    currentPosition += _groupedUsers.get(index).size() + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Header or out-of-range positions change nothing, yet the list still refreshes and the
     * current selection is still returned.
     */
    public ArrayList<SelectedUser> setItemSelected(int position, boolean enable) {
        ArrayList<SelectedUser> selectedUsers = new ArrayList<SelectedUser>();
        Set<Character> letters = _groupedUsers.keySet();
        SelectedUser selectedUser = getUserItem(position);
        if (selectedUser != null) {
            selectedUser.isSelected = !getUserItem(position).isSelected;
            selectedUser.enable = enable;
        }
        this.notifyDataSetChanged();
        // Walks the map's key set, so the returned users follow HashMap iteration order rather
        // than the section order in indexs.
        for (Character c : letters) {
            for (SelectedUser user : _groupedUsers.get(c)) {
                if (user.isSelected) {
                    selectedUsers.add(user);
                }
            }
        }
        return selectedUsers;
    }

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView name;
        TextView email;
        BitmapMemoryImageView avatar;
        Guid userId;
        Guid portraitId;
        ImageView mark;
        View markBackground;

    }


}
