/*
 * Shows a plain list of directory users, each row binding only the name and the default avatar.
 * The caller passes in both the list and the inflater, and the list has no setter afterwards. Rows
 * are recycled through a ViewHolder tag.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private ArrayList<DirectoryUser> _users;
    int _width;
    Context _context;

    /**
     * Stores the given list itself, so a caller who changes it must call notifyDataSetChanged for
     * the rows to update.
     */
    public UserAdapter(Context context, LayoutInflater inflater, ArrayList<DirectoryUser> directoryUserses, int width) {
        _inflater = inflater;
        _users = directoryUserses;
        _width = width;
        _context = context;
    }


    @Override
    public int getCount() {
        return _users.size();
    }

    @Override
    public DirectoryUser getItem(int i) {
        return _users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids are stable only while the list order does not
        // change.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = _inflater.inflate(R.layout.user_item, null);

            holder.userName = (TextView) view.findViewById(R.id.user_name);
            holder.userDepartment = (TextView) view.findViewById(R.id.user_department);
            holder.userEmail = (TextView) view.findViewById(R.id.user_email);
            holder.userIcon = (BitmapMemoryImageView) view.findViewById(R.id.user_icon_image_view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        DirectoryUser userInfo = _users.get(i);

        holder.userName.setText(userInfo.name);

        // Every row is reset to the default avatar on each bind, so a recycled view never shows an
        // earlier image.
        holder.userIcon.setImageResource(R.drawable.default_avatar);

        holder.userId = userInfo.id;
        return view;
    }

    /**
     * Caches the row's child views in the view's tag; userId is refreshed on every bind.
     */
    class ViewHolder {
        TextView userName;
        TextView userDepartment;
        TextView userEmail;
        BitmapMemoryImageView userIcon;
        Guid userId;
        Guid portraitId;

    }
}
