/*
 * Lays out subordinates as fixed-size tiles, each with a name and a square placeholder avatar. The
 * tile width is worked out once in the constructor from the screen width, and getView then applies
 * it to every row. setData swaps in the caller's list and refreshes the list.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class SubordinatesAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private ArrayList<DirectoryUser> _users;
    /**
     * Tile edge in pixels; for example, a screenWidth of 1080 with dp2px(40) returning 120 gives
     * (1080 + 120) / 4 = 300.
     */
    int itemWidth;
    private Context _context;

    public SubordinatesAdapter(Context context, int screenWidth) {
        _inflater = LayoutInflater.from(context);
        _users = new ArrayList<DirectoryUser>();
        itemWidth = (screenWidth + DensityUtils.dp2px(40)) / 4;
        _context = context;
    }

    public void setData(ArrayList<DirectoryUser> users) {
        // Holds the caller's list by reference instead of copying it.
        _users = users;
        this.notifyDataSetChanged();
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = _inflater.inflate(R.layout.subordinates_list_item, null);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DirectoryUser userInfo = _users.get(i);

        holder.name.setText(userInfo.name);

        // Forces the avatar to a square of itemWidth on every bind, since recycled views may carry
        // other layout params.
        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        holder.avatar.setLayoutParams(para);
        // Every tile shows the default avatar; no image is loaded here.
        holder.avatar.setImageResource(R.drawable.default_avatar);
        // The whole tile is itemWidth wide and dp2px(20) taller than the avatar, which leaves room
        // for the name below it.
        AbsListView.LayoutParams main_layout = new AbsListView.LayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth + DensityUtils.dp2px(20)));
        view.setLayoutParams(main_layout);
        holder.userId = userInfo.id;
        return view;
    }


    class ViewHolder {
        TextView name;
        BitmapMemoryImageView avatar;
        Guid userId;
        Guid portraitId;

    }

}
