/*
 * Backs a list of frequent users in which each row shows a name and a selection mark, and tracks
 * picked users in a map keyed by user id. setData supplies the rows, setSelectUser may hand over
 * an existing selection map that the adapter then reads and edits in place, and getSelectItem
 * toggles one row. Row contents are filled asynchronously: getView asks the shared directory
 * repository for the user and paints the row only if the callback still matches the id the row is
 * bound to.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.Guid;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.ui.adapter.SelectedUser;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FrequentUserAdapter extends BaseAdapter
{
    /**
     * Row source that getCount, getItem and getView index into; setData never leaves it null.
     */
    private ArrayList<FrequentUser> users = new ArrayList<FrequentUser>();
    
    private LayoutInflater _inflater;
    
    private Activity mActivity;
    
    private LayerDrawable _selectedBackground;
    
    /**
     * Shared directory repository, used both to fill rows and to build new selection entries.
     */
    private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    
    /**
     * isSelectItem treats mere presence of a key as selected, while getView also reads each
     * entry's isSelected and enable flags.
     */
    private Map<Guid, SelectedUser> selectedUsers = new HashMap<Guid, SelectedUser>();
    
    private BOImageLoader _Lazy_imageLoader;
    
    public FrequentUserAdapter(Activity activity, LayerDrawable selectedBG, BOImageLoader imageLoader)
    {
        mActivity = activity;
        
        _inflater = LayoutInflater.from(activity);
        
        _selectedBackground = selectedBG;
        
        _Lazy_imageLoader = imageLoader;
    }
    
    /**
     * Replaces the rows without calling notifyDataSetChanged, so the caller must refresh the list
     * itself; null yields an empty list.
     */
    public void setData(ArrayList<FrequentUser> data)
    {
        if (data != null)
        {
            users = data;
        }
        else
        {
            users = new ArrayList<FrequentUser>();
        }
    }
    
    /**
     * A null map keeps the current selection; a non-null map is stored by reference, so later
     * toggles in getSelectItem also change the caller's map. The list is refreshed either way.
     */
    public void setSelectUser(Map<Guid, SelectedUser> users)
    {
        if (users != null)
        {
            selectedUsers = users;
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
        return users.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return users.get(position);
    }
    
    public boolean isSelectItem(Guid userId)
    {
        return selectedUsers.containsKey(userId);
    }
    
    public SelectedUser getSelectUser(Guid userId)
    {
        return selectedUsers.get(userId);
    }
    
    /**
     * Toggles the row at position: a selected user is removed at once, while an unselected one is
     * added only after the directory lookup succeeds, as a SelectedUser already marked selected.
     */
    public void getSelectItem(final int position)
    {
        FrequentUser innerItem = (FrequentUser) getItem(position);
        
        if (selectedUsers.containsKey(innerItem.id))
        {
            selectedUsers.remove(innerItem.id);
        }
        else
        {
            // If the lookup fails nothing is added, so the row stays unselected.
            dir.getUser(innerItem.id, new DirectoryRepository.OnUserData()
            {
                
                @Override
                public void onSuccess(DirectoryUser result, boolean fromNetwork)
                {
                    SelectedUser sUser = new SelectedUser(result.id, result);
                    sUser.setSelected(true);
                    selectedUsers.put(result.id, sUser);
                    // Second refresh paints the mark once the asynchronous add has landed.
                    notifyDataSetChanged();
                }
                
                @Override
                public void onFailure()
                {
                    
                }
            });
        }
        // Runs straight after the removal or after the lookup is requested, so a deselection is
        // repainted immediately.
        notifyDataSetChanged();
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Inflated rows keep their ViewHolder as the view tag, so recycled rows skip the
        // findViewById lookups.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.selected_user_list_item, null);
            
            holder.name = (TextView) convertView.findViewById(R.id.user_name);
            
            holder.email = (TextView) convertView.findViewById(R.id.user_position);
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.avatar);
            
            holder.mark = (ImageView) convertView.findViewById(R.id.selected_mark);
            holder.markBackground = convertView.findViewById(R.id.selected_mark_background);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final FrequentUser innerUser = (FrequentUser) users.get(position);
        // Stamping the holder with this row's user lets the asynchronous callback below tell
        // whether the view has since been reused for someone else.
        holder.userId = innerUser.id;
        
        // Reset to placeholder state first, so a recycled row never shows the previous user's name
        // or mark while the lookup is pending.
        holder.name.setText("");
        holder.avatar.setImageResource(R.drawable.default_avatar);
        holder.mark.setSelected(false);
        holder.mark.setEnabled(true);
        holder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
        
        final ViewHolder boundHolder = holder;
        dir.getUser(innerUser.id, new DirectoryRepository.OnUserData()
        {
            
            @Override
            public void onSuccess(DirectoryUser result, boolean fromNetwork)
            {
                // Skip results for a row that has been recycled for another user
                if (boundHolder.userId.equals(result.id))
                {
                    boundHolder.name.setText(result.name);
                    boundHolder.avatar.setImageResource(R.drawable.default_avatar);
                    
                    // The mark's enabled state comes from the map for users in it; other users
                    // are enabled.
                    if (selectedUsers.containsKey(result.id))
                    {
                        SelectedUser userInfo = selectedUsers.get(result.id);
                        boundHolder.mark.setSelected(userInfo.isSelected);
                        boundHolder.mark.setEnabled(userInfo.enable);
                    }
                    else
                    {
                        boundHolder.mark.setSelected(false);
                        boundHolder.mark.setEnabled(true);
                    }
                    
                    // The highlighted background appears only for an entry that is both selected
                    // and enabled; for example isSelected true with enable false keeps the normal
                    // selector background.
                    if (boundHolder.mark.isSelected() && boundHolder.mark.isEnabled())
                    {
                        
                        boundHolder.markBackground.setBackgroundDrawable(_selectedBackground);
                    }
                    else
                    {
                        boundHolder.markBackground.setBackgroundResource(R.drawable.selected_user_mark_bg_selector);
                    }
                    boundHolder.avatar.setImageResource(R.drawable.default_avatar);
                }
            }
            
            @Override
            public void onFailure()
            {
                
            }
        });
        
        return convertView;
    }
    
    /**
     * The inner class ViewHolder.
     */
    class ViewHolder
    {
        /**
         * Id of the user this row is currently bound to, compared against the lookup result in
         * getView's callback.
         */
        Guid userId;
        
        Guid portraitId;
        
        TextView name;
        
        TextView email;
        
        BitmapMemoryImageView avatar;
        
        ImageView mark;
        
        View markBackground;
    }
    
}
