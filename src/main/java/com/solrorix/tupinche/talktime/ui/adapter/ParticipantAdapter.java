/*
 * Builds the participant tiles for a talk, each an avatar, a name and a delete mark. resetData
 * reorders the input and appends placeholder entries with no user id, and getView draws those
 * placeholders as add or remove buttons according to how far they sit from the end of the list.
 * Names of real participants come asynchronously from the shared DirectoryRepository and are
 * written only if the recycled view is still bound to the same user. Delete mode is switched by
 * setDeleteMode and cleared by setData; it shows delete marks and hides the placeholders.
 */
package com.solrorix.tupinche.talktime.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.ui.R;

import java.util.ArrayList;

public class ParticipantAdapter extends BaseAdapter {
    private ArrayList<TalkParticipantEntity> participants = new ArrayList<TalkParticipantEntity>();
    private LayoutInflater inflate;
    private Activity _activity;
    private int _width;
    /**
     * Forced back to false on every setData, so a data refresh always leaves delete mode.
     */
    private boolean _isDeleteMode=false;
    private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    private boolean _isCreator;
    private boolean _isGroup;

    public ParticipantAdapter(Activity activity, ArrayList<TalkParticipantEntity> data, int width, boolean isCreator, boolean isGroup) {
        inflate = LayoutInflater.from(activity);
        _activity = activity;
        _width = width;
        _isCreator = isCreator;
        _isGroup = isGroup;
        resetData(data);
    }

    /**
     * The returned size counts the appended placeholders, so it is one or two more than the number
     * of people shown.
     */
    public int setData(ArrayList<TalkParticipantEntity> data) {
        _isDeleteMode = false;
        resetData(data);
        notifyDataSetChanged();
        return participants.size();
    }

    /**
     * Every entry in data needs a non-null UserId, because equals is called on it. For a group
     * talk created by the current user with members me, A and B, the result is [me, A, B,
     * placeholder, placeholder]. For a one-to-one talk with me and A it is [A, placeholder],
     * because the current user is kept only in group talks.
     */
    private void resetData(ArrayList<TalkParticipantEntity> data) {
        ArrayList<TalkParticipantEntity> attenders = new ArrayList<TalkParticipantEntity>();
        TalkParticipantEntity myTalkParticipantEntity = null;
        Guid userId = DirectoryConfiguration.getUserId(_activity);
        for (TalkParticipantEntity talkParticipantEntity : data) {
            if (!talkParticipantEntity.UserId.equals(userId)) {
                attenders.add(talkParticipantEntity);
            } else {
                myTalkParticipantEntity = talkParticipantEntity;
            }
        }

        this.participants = new ArrayList<TalkParticipantEntity>();
        if (myTalkParticipantEntity != null && _isGroup) {
            this.participants.add(myTalkParticipantEntity);
        }
        this.participants.addAll(attenders);
        // This extra placeholder exists only for a group creator and sits at size-2, where getView
        // draws the add button.
        if (_isCreator && _isGroup) {
            TalkParticipantEntity temp=new TalkParticipantEntity();
            participants.add(temp);
        }
        TalkParticipantEntity temp=new TalkParticipantEntity();
        participants.add(temp);
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public TalkParticipantEntity getItem(int i) {
        return participants.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflate.inflate(R.layout.friend_info_for_talk_detail, null);
            holder.avatar = (BitmapMemoryImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.deleteMark= (ImageView) view.findViewById(R.id.delete_mark);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TalkParticipantEntity participantEntity = participants.get(i);
        // The text and avatar are reset first so that a recycled view does not keep the previous
        // row's name or button image until the lookup returns.
        holder.name.setText("");
        // Recording the bound user lets the async callback detect that the view was rebound to
        // someone else in the meantime.
        holder.portraitId = participantEntity.UserId;

        holder.avatar.setImageResource(R.drawable.default_avatar);

        // Placeholders are recognised by a null or empty UserId. For a group creator with size 5,
        // index 4 shows remove and index 3 shows add; in every other case only the last index
        // shows add.
        if (Guid.isNullOrEmpty(participantEntity.UserId)) {
            if(_isCreator) { // add and remove
                if(i == participants.size() - 1 && _isGroup) { // remove button
                    holder.avatar.setImageResource(R.drawable.talk_detail_remove);
                } else if(i == participants.size() - 2 && _isGroup) { //  add button
                    holder.avatar.setImageResource(R.drawable.talk_detail_add );
                } else if(i == participants.size() - 1 && !_isGroup) {// add button for one to one talk
                    holder.avatar.setImageResource(R.drawable.talk_detail_add);
                }
            } else {
                if (i == participants.size() - 1) {// add button as last
                    holder.avatar.setImageResource(R.drawable.talk_detail_add);
                }
            }
        } else {
            final Guid boundUserId = participantEntity.UserId;
            dir.getUser(boundUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(final DirectoryUser user, boolean netWorkDataRetrieved) {
                    // The callback can arrive after the view has been reused for another row, so
                    // the name is set only while portraitId still matches.
                    if (boundUserId.equals(holder.portraitId)) {
                        holder.name.setText(user.name);
                    }
                }

                @Override
                public void onFailure() {
                    return;
                }
            });
        }
        // Real participants show the delete mark, while placeholders become INVISIBLE rather than
        // GONE, so they keep their space in the layout.
        if(_isDeleteMode){
            holder.avatar.setVisibility(View.VISIBLE);
            holder.deleteMark.setVisibility(View.VISIBLE);
            // placeholder add/remove buttons are hidden in delete mode
            if (Guid.isNullOrEmpty(participantEntity.UserId)){
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.deleteMark.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.deleteMark.setVisibility(View.GONE);
        }
        return view;
    }

    public boolean isDeleteMode() {
        return _isDeleteMode;
    }
    public void setDeleteMode(boolean isDeleteMode) {
        _isDeleteMode = isDeleteMode;
        notifyDataSetChanged();
    }
    class ViewHolder {
        BitmapMemoryImageView avatar;
        TextView name;
        Guid portraitId;
        ImageView deleteMark;
    }
}
