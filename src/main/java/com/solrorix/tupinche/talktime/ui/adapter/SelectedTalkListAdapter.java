/*
 * Lists talks for picking one, wrapping each TalkEntity in a SelectedTalkEntity that carries a
 * selection flag. The setSelectedItem methods update the flags and record the chosen talk. getView
 * loads a group talk's image from a URL built under the image service's "tt" root. It titles a
 * one-to-one talk with the other participant's directory name, and a group talk with its Name,
 * then temporaryName, then the joined names of up to ten participants fetched with GetUsers. Each
 * row's text view carries its bound talk as a tag, so late async results are dropped when the row
 * has since been recycled.
 */
package com.solrorix.tupinche.talktime.ui.adapter;

import android.app.Activity;
import android.common.DensityUtils;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.ui.R;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;

import java.util.ArrayList;

public class SelectedTalkListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity _activity;
    /**
     * Rebuilt from scratch on each setData, with every selection flag starting false.
     */
    private ArrayList<SelectedTalkEntity> data = new ArrayList<SelectedTalkEntity>();
    private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    private int _width;
    /**
     * Holds the last talk marked selected. setData does not clear it, and a selection by id that
     * matches nothing leaves it unchanged.
     */
    private TalkEntity _selectedTalk;
    private String ttRootUrl ;
    private String type;

    public SelectedTalkListAdapter(Activity activity) {
        _activity = activity;
        inflater = LayoutInflater.from(activity);
        // Edge length in pixels for 40dp, used as both width and height in the image name suffix.
        // With a 120px edge the suffix is "_3_120_120.jpg".
        _width = DensityUtils.dp2px(40.0F);
        type = "_3_" + _width + "_" + _width + ".jpg";
        ttRootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(_activity), "tt");
    }

    public void setData(ArrayList<TalkEntity> talkEntityArrayList) {
        data = new ArrayList<SelectedTalkEntity>();
        for (TalkEntity talkEntity : talkEntityArrayList) {
            data.add(new SelectedTalkEntity(talkEntity));
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every flag, then marks the entry at position. A position outside 0..size-1 throws
     * from ArrayList.get.
     */
    public void setSelectedItem(int position) {
        for (SelectedTalkEntity selected : data)
            selected.isSelected = false;
        data.get(position).isSelected = true;
        _selectedTalk = data.get(position).talkEntity;
        notifyDataSetChanged();
    }


    /**
     * Compares each talk's Id with selectedId, so every matching entry is marked; if none match,
     * all flags end up false.
     */
    public void setSelectedItem(Guid selectedId) {
        for (SelectedTalkEntity selectedTalkEntity : data) {
            if (selectedTalkEntity.talkEntity.Id.equals(selectedId)) {
                selectedTalkEntity.isSelected = true;
                _selectedTalk = selectedTalkEntity.talkEntity;
            } else {
                selectedTalkEntity.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Reads by position only, regardless of which entry is flagged as selected.
     */
    public TalkEntity getSelectedItem(int position) {
        return data.get(position).talkEntity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SelectedTalkEntity getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.pick_talk_item, null);
            holder.image = (BitmapMemoryImageView) convertView.findViewById(R.id.talk_image);
            holder.textView = (TextView) convertView.findViewById(R.id.talk_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SelectedTalkEntity selectedTalk = getItem(i);
        if (selectedTalk.talkEntity.Type == TalkType.OneToOne) {
            Guid userId = Guid.empty;
            for (TalkParticipantEntity talkParticipantEntity : selectedTalk.talkEntity.Participants) {
                if (!talkParticipantEntity.UserId.equals(DirectoryConfiguration.getUserId(_activity))) {
                    userId = talkParticipantEntity.UserId;
                }
            }
            dir.getUser(userId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean netWorkDataRetrieved) {

                }

                @Override
                public void onFailure() {

                }
            });
        } else {
            // The talk's image id plus the size suffix is joined under the tt root, for example id
            // X gives X followed by "_3_120_120.jpg" at a 120px edge.
            String url  = UrlUtility.combine(ttRootUrl, selectedTalk.talkEntity.UserTalk.Image + type);
            BOImageLoader.getInstance().DisplayImage(url, holder.image);
            holder.groupTalkImageId = selectedTalk.talkEntity.UserTalk.Image;
        }

        final TalkEntity talk = selectedTalk.talkEntity;
        // The tag is compared by reference in the callbacks, so a row reused for another talk
        // never receives this talk's name.
        holder.textView.setTag(talk);
        if (talk.Type.equals(TalkType.OneToOne)) {
            // Picks a participant other than the current user. If several differ, the last one
            // wins; if none differ, the id stays Guid.empty.
            Guid userId = Guid.empty;
            for (TalkParticipantEntity talkParticipantEntity : talk.Participants) {
                if (!TalkTimeApplication.getUserId(_activity).equals(talkParticipantEntity.UserId)) {
                    userId = talkParticipantEntity.UserId;
                }
            }

            dir.getUser(userId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean netWorkDataRetrieved) {
                    if (holder.textView.getTag() == talk)
                        holder.textView.setText(user.name);
                }

                @Override
                public void onFailure() {

                }
            });
        } else {

            // Title precedence for group talks is an explicit Name, then temporaryName, then names
            // fetched from the directory.
            if (!TextUtils.isEmpty(talk.Name)) {
                holder.textView.setText(talk.Name);
            } else if (!TextUtils.isEmpty(talk.temporaryName)) {
                holder.textView.setText(talk.temporaryName);
            } else {
                updateGroupedTalkName(talk, holder.textView);
            }
        }

        return convertView;
    }

    /**
     * Stored in the row's tag so recycled rows reuse their looked-up views instead of calling
     * findViewById again.
     */
    static class ViewHolder {
        BitmapMemoryImageView image;
        TextView textView;
        Guid portraitId;
        Guid groupTalkImageId;
    }

    class SelectedTalkEntity {
        public TalkEntity talkEntity;
        public boolean isSelected;

        public SelectedTalkEntity(TalkEntity talkEntity) {
            this.talkEntity = talkEntity;
            this.isSelected = false;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

    }

    /**
     * Requests at most the first 10 participants and joins their names in the order the service
     * returns them. The talk_grouped_name_sep string goes between names but not after the last, so
     * A, B and C become A, sep, B, sep, C. With no participants no request is sent and the title
     * is left unchanged.
     */
    private void updateGroupedTalkName(final TalkEntity talk, final TextView title) {
        final StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(talk.Name)){
            sb.append(talk.Name);
            title.setText(sb.toString());
        } else {
            ArrayList<Guid> userIds = new ArrayList<Guid>();
            for (int i = 0; i < talk.Participants.size() && i < 10; i++) {
                TalkParticipantEntity participant = talk.Participants.get(i);
                userIds.add(participant.UserId);
            }
            if (userIds.size() > 0) {
                GetUsers getUsers = new GetUsers(TalkTimeApplication.getUserId(_activity), userIds);
                DirectoryApplication.getDirectoryHttpEngine().invokeAsync(getUsers, 1, true, new HttpEngineCallback() {
                    @Override
                    public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean cacheOnly) {
                        ArrayList<DirectoryUser> users = ((GetUsers) httpInvokeItem).getOutput();
                        for (int i = 0; i < users.size(); i++) {
                            DirectoryUser user = users.get(i);
                            sb.append(user.name);
                            if (i != users.size() - 1) {
                                sb.append(_activity.getResources().getString(R.string.talk_grouped_name_sep));
                            }
                        }
                        // Same stale-row guard as in getView: the text is set only while the view
                        // still carries this talk as its tag.
                        if (title.getTag() == talk)
                            title.setText(sb.toString());
                    }

                    @Override
                    public void handleFailure(HttpInvokeItem httpInvokeItem, boolean cacheOnly) {
                        return;
                    }
                });
            }
        }
        return;
    }
}
