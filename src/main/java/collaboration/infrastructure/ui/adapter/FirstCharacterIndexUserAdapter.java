/*
 * Groups a user list into alphabetical sections for a pinned-header list and maps between sections
 * and flat list positions. setData sorts the users and buckets them by the uppercase first
 * character of DirectoryUser.getIndexString(name). It records the section order in indexs, with a
 * '#' section last for users whose index string is empty. When the list is below
 * AppConstants.maxAllowUserSize, the section methods add one extra, empty section at the end whose
 * header is an add-colleague button. getSelection, getUserItem and getIndexPosition count each
 * section as its header row plus its users.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.common.AppConstants;
import android.common.DensityUtils;
import android.common.Guid;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.UserSortRule;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FirstCharacterIndexUserAdapter extends PinnedHeaderListSectionedBaseAdapter {

    /**
     * Section keys in display order; position i in this list is section i, and each key is also a
     * key of _groupedUsers.
     */
    public ArrayList<Character> indexs = new ArrayList<>();//索引
    private HashMap<Character, ArrayList<DirectoryUser>> _groupedUsers = new HashMap<Character, ArrayList<DirectoryUser>>();
    /**
     * Adds a trailing add-button section; it is only ever set to true, in setData.
     */
    private boolean isShowAddBtn = false;

    public FirstCharacterIndexUserAdapter(Activity activity) {
    }

    /**
     * Rebuilds both structures from scratch; the sort happens in place, so the caller's list is
     * reordered too.
     */
    public void setData(ArrayList<DirectoryUser> users){
        _groupedUsers = new HashMap<Character, ArrayList<DirectoryUser>>();
        if(users.size()< AppConstants.maxAllowUserSize) {
            isShowAddBtn = true;
        }
        indexs = new ArrayList<>();
        // Sorting first means each bucket, and the order in which new keys are appended, follow
        // UserSortRule.
        Collections.sort(users,new UserSortRule());
        boolean isHaveSharp = false;
        ArrayList<DirectoryUser> blankNameUser = new ArrayList<>();
        for (DirectoryUser user : users) {

            if(TextUtils.isEmpty(DirectoryUser.getIndexString(user.name))){
                // '#' is only appended after the loop, so any user with an empty index string
                // flags the '#' section here.
                if(!indexs.contains('#')) isHaveSharp = true;
                blankNameUser.add(user);
            }else{
                // Uppercasing merges keys: index strings starting with "z" and with "Z" both land
                // in section 'Z'.
                Character character = DirectoryUser.getIndexString(user.name).toUpperCase().charAt(0);
                if(!indexs.contains(character)){
                    indexs.add(character);
                    ArrayList<DirectoryUser> arrayList = new ArrayList<>();
                    _groupedUsers.put(character, arrayList);
                }
                _groupedUsers.get(character).add(user);
            }
        }
        // Adding '#' after the loop keeps it after all letter keys.
        if(isHaveSharp){
            indexs.add('#');
            _groupedUsers.put('#',blankNameUser);
        }
        this.notifyDataSetChanged();
    }
    @Override
    public DirectoryUser getItem(int section, int position) {
        return _groupedUsers.get(indexs.get(section)).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getSectionCount() {
        // Counts the add-button section on top of the letter sections, e.g. 3 letters plus the
        // button gives 4.
        return (isShowAddBtn)?_groupedUsers.size()+1:_groupedUsers.size();
    }

    @Override
    public int getCountForSection(int section) {
        // The add-button section has no rows, only its header.
        if(isShowAddBtn&&section==getSectionCount()-1)
            return 0;
        else
            return _groupedUsers.get(indexs.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a LinearLayout is taken as a recycled row; anything else gets a fresh inflate.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            holder = new ViewHolder();
            LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.user_item, null);
            holder.name = ((TextView) convertView.findViewById(R.id.user_name));
            holder.email = ((TextView) convertView.findViewById(R.id.user_email));
            holder.avatar = (BitmapMemoryImageView) convertView.findViewById(R.id.user_icon_image_view);
            holder.department = (TextView) convertView.findViewById(R.id.user_department);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DirectoryUser userInfo = _groupedUsers.get(indexs.get(section)).get(position);
        String str = userInfo.name;

        holder.name.setText(str);
        // The avatar is reset to the default image and retagged with the user id on every bind, so
        // a recycled row does not keep the previous user's picture.
        holder.avatar.setImageResource(R.drawable.default_avatar);

        holder.avatar.setTag(userInfo.id);
        holder.userId = userInfo.id;
        return convertView;
    }
    public void setOnAddColleagueClickListener(OnAddColleagueClickListener listener){
        this.listener=listener;
    }
    private OnAddColleagueClickListener listener;
    public interface OnAddColleagueClickListener{
        public void onAddColleagueClick(View v);
    }
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View view;
        // The add-button header is inflated anew each time and never reused from convertView.
        if(isShowAddBtn&&section==getSectionCount()-1){
            view = View.inflate(parent.getContext(), R.layout.header_item_add_btn, null);
            // Sizes follow screen width W: header W by 0.5W, inner box 0.8W by 0.4W, top margin
            // 0.065W; for W = 1080 that is 1080x540, 864x432 and a margin of 70.
            AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(DensityUtils.getScreenWidth(parent.getContext()), (int) (DensityUtils.getScreenWidth(parent.getContext())*0.5));
            view.setLayoutParams(headerParams);
            View rlHeaderAddView = view.findViewById(R.id.rl_header_add_btn);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) rlHeaderAddView.getLayoutParams();
            rlParams.width=(int) (DensityUtils.getScreenWidth(parent.getContext())*0.8);
            rlParams.height=(int) (DensityUtils.getScreenWidth(parent.getContext())*0.5*0.8);
            rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlParams.topMargin=(int) (DensityUtils.getScreenWidth(parent.getContext())*0.5*0.13);
            view.findViewById(R.id.ll_btn_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // With no listener set, a tap on the add button does nothing.
                        if(listener!=null)
                            listener.onAddColleagueClick(v);
                }
            });
            rlHeaderAddView.setLayoutParams(rlParams);
        }else{
            LinearLayout layout = null;
            // Letter headers reuse a LinearLayout convertView and only rewrite the letter text.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                LayoutInflater inflator = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) inflator.inflate(R.layout.header_item, null);
            } else {
                layout = (LinearLayout) convertView;
            }
            ((TextView) layout.findViewById(R.id.textItem)).setText(String.valueOf(indexs.get(section)));
            view = layout;
        }
        return view;
    }

    class ViewHolder {
        TextView name;
        TextView email;
        TextView department;
        BitmapMemoryImageView avatar;
        Guid portraitId;
        Guid userId;

    }

    /* 根据拼音得到应该列出哪条数据
    */
    public int getSelection(String select){
        // Returns the flat position of the header of the section whose key equals the first
        // character of select, counting each earlier section as its size plus one header row; with
        // A holding 3 users, "B" gives 4. Gives 0 for the first section and -1 when no key
        // matches; select must be non-empty and there must be at least one section.
        int index = 0;
        if(select.charAt(0) != indexs.get(0)){
            for(Character indexStr:indexs) {
                if (select.charAt(0) != indexStr) {
                    index += _groupedUsers.get(indexStr).size()+1;//1是indexs栏高度
                } else {
                    return index;
                }
            }
            return -1;
        }
        else
            return 0; //顶端不需要偏移
    }
    /**
     * Maps a flat position back to a user, subtracting size plus one per skipped section; position
     * 0 within a section is its header and yields null. With A holding 3 and B holding 2,
     * selection 2 gives A's second user, 4 gives null for B's header, and 5 gives B's first user.
     */
    public DirectoryUser getUserItem(int selection) {
        for (Character indexStr : indexs) {
          if(_groupedUsers.get(indexStr).size()>=selection) {
              if (selection > 0)
                  return _groupedUsers.get(indexStr).get(selection - 1);//1是indexs栏高度
              else
                  return null;
          }else{
              selection-=_groupedUsers.get(indexStr).size()+1;
          }
        }
        return null;
    }

    public ArrayList<Character> getIndexs() {
        // Returns the live list, so changes made by the caller alter the sections.
        return indexs;
    }
    /**
     * Like getSelection but one higher, and it also stops at the first section whose key's first
     * byte is greater than that of index, so a letter with no section lands on the next one; with
     * A holding 2 users and C after it, "B" gives 4. Returns -1 when every key is lower.
     */
    public int getIndexPosition(String index) {
        int result = 1;
        for (Character str : indexs) {
            if (str.toString().equals(index) || (str.toString().getBytes()[0] > index.getBytes()[0]))
                return result;
            else
                result += _groupedUsers.get(str).size()+1;
        }
        return -1;
    }
}
