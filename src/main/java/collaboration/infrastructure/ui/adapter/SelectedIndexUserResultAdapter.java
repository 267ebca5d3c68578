/*
 * Shows a flat list of SelectedUser rows with the same item layout, avatar loading and
 * selection-mark styling as the sectioned selected-user adapter. The list comes in through setData
 * and is held by reference, not copied. Both setOnSelected overloads flip isSelected on rows and
 * then refresh the list, one by index and one by user id. getView reuses recycled rows through a
 * ViewHolder tag and rebinds every field on each call.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class SelectedIndexUserResultAdapter extends BaseAdapter {

    private LayoutInflater _inflater;
    private BOImageLoader _Lazy_imageLoader;
    private LayerDrawable _selectedBackground;
    private ArrayList<SelectedUser> _users;

    private int _mainColorRes;

    public SelectedIndexUserResultAdapter(Context context, BOImageLoader BOImageLoader, int mainColorResId, LayerDrawable selectedBackground) {
        _inflater = LayoutInflater.from(context);
        _Lazy_imageLoader = BOImageLoader;
        // Starts empty, so getCount returns 0 until setData is called.
        _users = new ArrayList<SelectedUser>();
        _mainColorRes = mainColorResId;
        _selectedBackground = selectedBackground;
    }

    public void setData(ArrayList<SelectedUser> users) {
        // Keeps the caller's list itself, so later changes to it show after the next
        // notifyDataSetChanged.
        _users = users;
        this.notifyDataSetChanged();
    }

    public void setOnSelected(int position) {
        // position must be a valid index into the current list, otherwise get throws.
        _users.get(position).isSelected = !_users.get(position).isSelected;
        this.notifyDataSetChanged();
    }

    public void setOnSelected(Guid userId) {
        // A null id does nothing, not even a refresh; every row whose id matches is flipped, so
        // duplicate ids each toggle.
        if (userId != null) {
            for (int i = 0; i < _users.size(); i++) {
                if (_users.get(i).user.id.equals(userId)) {
                    _users.get(i).isSelected = !_users.get(i).isSelected;
                }
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return _users.size();
    }

    @Override
    public SelectedUser getItem(int i) {
        return _users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.selected_user_list_item, null);

            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            holder.email = (TextView) convertView.findViewById(R.id.user_position);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
            holder.mark = (ImageView)convertView.findViewById(R.id.selected_mark);
            holder.markBackground = convertView.findViewById(R.id.selected_mark_background);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SelectedUser userInfo = _users.get(i);

        holder.name.setText(userInfo.user.name);
        // The secondary text is always empty here, so the next lines always hide that view.
        String emotionSignature ="";
        holder.email.setText(emotionSignature);
        holder.email.setVisibility(TextUtils.isEmpty(emotionSignature) ? View.GONE : View.VISIBLE);
        // Reset on every bind so recycled rows do not show another user's image. The user's own
        // avatar is loaded when it has one and the image base URL is stored.
        holder.avatar.setImageResource(R.drawable.default_avatar);
        // Reads the stored image base through the row's own context, since this adapter keeps no
        // context field.
        String imageBase = LoginConfiguration.getQiniuBaseUrl(convertView.getContext());
        if (!Guid.isNullOrEmpty(userInfo.user.imageId) && !TextUtils.isEmpty(imageBase))
            _Lazy_imageLoader.DisplayImage(UrlUtility.format("http://{0}/{1}", imageBase, userInfo.user.imageId), holder.avatar);
        holder.mark.setSelected(userInfo.isSelected);
        holder.mark.setEnabled(userInfo.enable);
        // Same rule as the sectioned adapter: the custom background only for a mark that is both
        // selected and enabled, else the selector resource.
        if (holder.mark.isSelected() && holder.mark.isEnabled()) {
            holder.markBackground.setBackgroundDrawable(_selectedBackground);
        } else {
            holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
        BitmapMemoryImageView avatar;
        Guid userId;
        Guid portraitId;
        TextView email;
        ImageView mark;
        View markBackground;
    }
}
