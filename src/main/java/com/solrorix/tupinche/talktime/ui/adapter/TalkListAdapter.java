package com.solrorix.tupinche.talktime.ui.adapter;

import android.app.Activity;
import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.common.log.Logger;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentType;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.invokeitems.GetUsers;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.talktime.database.MessageDB;
import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.ui.R;
import com.solrorix.tupinche.talktime.ui.TalkTimeApplication;
import com.solrorix.tupinche.talktime.ui.utils.TimeUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity _activity;
    private ArrayList<TalkEntity> talks;
    int _width;
    String ttRootUrl ;
    String type;

    public TalkListAdapter(Activity activity, ArrayList<TalkEntity> talks, int width) {
        inflater = LayoutInflater.from(activity);
        _activity = activity;
        this.talks = talks;
        _width = width;
        type = "_3_" + _width + "_" + _width + ".png";
        ttRootUrl = UrlUtility.combine(DirectoryConfiguration.getDefaultImageService(_activity), "tt");
    }

    public void setData(ArrayList<TalkEntity> data) {
        Collections.sort(data, new TalkEntity());
        this.talks = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return talks.size();
    }

    @Override
    public TalkEntity getItem(int i) {
        return talks.get(i);
    }


    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.talk_list_item, null);
            holder.image = (CircularImage) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.last_message);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.unread_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.lastMessage.setText("");
        holder.title.setText("");
        holder.image.setImageResource(R.drawable.default_avatar);
        // The image id shown, once known; a token reply loads its avatar only into a row that
        // still shows that image.
        holder.image.setTag(null);

        final TalkEntity talkEntity = talks.get(index);
        holder.title.setText("");
        holder.title.setTag(talkEntity);
        convertView.setBackgroundColor(talkEntity.isTop ? Color.argb(255, 238, 250, 233) : 0);

        holder.unreadCount.setVisibility(talkEntity.unreadCount == 0 ? View.GONE : View.VISIBLE);
        holder.unreadCount.setText(String.valueOf(talkEntity.unreadCount));
        if (talkEntity.Type.equals(TalkType.OneToOne)) {
            Guid talkToUserId;
            if(talkEntity.DriverId != null && talkEntity.DriverId.equals(DirectoryConfiguration.getUserId(_activity))) {
                talkToUserId = talkEntity.PassengerId;
            } else  if(talkEntity.DriverId != null ) {
                talkToUserId = talkEntity.DriverId;
            } else {
                talkToUserId = Guid.empty;
            }

            CollaborationHeart.directoryRepository.getUser(talkToUserId, new DirectoryRepository.OnUserData() {
                @Override
                public void onSuccess(DirectoryUser user, boolean netWorkDataRetrieved) {
                    if (holder.title.getTag() != talkEntity) {
                        return;
                    }
                    holder.title.setText(user.name);
                    holder.image.setTag(user.imageId);
                    if(!Guid.isNullOrEmpty(user.imageId)){
                        if(LoginConfiguration.getQiniuBaseUrl(_activity)!=null && LoginConfiguration.getQiniuBaseUrl(_activity).length()>0){
                            String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), user.imageId);
                            BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.image);
                        }
                        else{
                            getImageToken(holder.image, user.imageId);
                        }
                    } else {
                        holder.image.setImageResource(R.drawable.default_avatar);
                    }
                }

                @Override
                public void onFailure() {
                    return;
                }
            });
        } else {
            Guid imageId = talkEntity.UserTalk.Image;
            String url  = UrlUtility.combine(ttRootUrl, imageId + type);
            BOImageLoader.getInstance().DisplayImage(url, holder.image);
            if (!TextUtils.isEmpty(talkEntity.Name)) {
                holder.title.setText(talkEntity.Name);
            } else if (!TextUtils.isEmpty(talkEntity.temporaryName)) {
                holder.title.setText(talkEntity.temporaryName);
            } else {
                updateGroupedTalkName(talkEntity, holder.title);
            }
        }

        holder.time.setText(TimeUtility.generateDateTimeString(DateTimeUtility.convertLocalToUtc(talkEntity.CreatedDate)));

        MessageEntity lastMessage = MessageDB.getTopMessage(_activity, talkEntity.Id);
        if (lastMessage != null) {
            String text = lastMessage.Text;
                if (!TextUtils.isEmpty(text)) {
                    holder.lastMessage.setText(text);
                } else {
                    try {
                        if (!TextUtils.isEmpty(lastMessage.AttachmentsJson) && Attachment.deserialize(new JSONObject(lastMessage.AttachmentsJson)) != null) {
                            lastMessage.attachment = (Attachment) Attachment.deserialize(new JSONObject(lastMessage.AttachmentsJson)).get(0);
                            if (lastMessage.attachment.type.equals(AttachmentType.GIF )) {
                                holder.lastMessage.setText(_activity.getResources().getString(R.string.last_gif_message));
                            } else if (lastMessage.attachment.type.equals(AttachmentType.IMAGE)) {
                                holder.lastMessage.setText(_activity.getResources().getString(R.string.last_image_message));
                            } else if (lastMessage.attachment.type.equals(AttachmentType.RECORD)) {
                                holder.lastMessage.setText(_activity.getResources().getString(R.string.last_record_message));
                            } else if (lastMessage.attachment.type.equals(AttachmentType.LOCATION)) {
                                holder.lastMessage.setText(_activity.getResources().getString(R.string.last_location_message));
                            }
                        }
                    } catch (JSONException e) {
                        Logger.error("TalkListAdapter", "Parse json failed",e);

                    }
                }
            holder.time.setText(TimeUtility.generateDateTimeString(lastMessage.CreatedDate));
        }
        return convertView;
    }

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
    }

    public void getImageToken(final ImageView userAvater, final Guid imageId) {

        final GetImageToken getImageToken = new GetImageToken();

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        TalkTimeApplication.getTalkTimeEngine().setHeaders(headers);

        TalkTimeApplication.getTalkTimeEngine().invokeAsync(getImageToken, 3, true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem httpInvokeItem, boolean cacheOnly) {
                GetImageToken.GetImageTokenResult result = ((GetImageToken) httpInvokeItem).getOutput();
                if (result.code == 1 || result.code == 0) {
                    LoginConfiguration.setBucket(_activity, result.bucket);
                    LoginConfiguration.setImageToken(_activity, result.qiniuToken);
                    LoginConfiguration.setQiniuBaseUrl(_activity, result.qiniuBaseUrl);

                    String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), imageId);
                    if (imageId.equals(userAvater.getTag()))
                        BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                }
            }

            @Override
            public void handleFailure(HttpInvokeItem httpInvokeItem, boolean cacheOnly) {
                LoadingView.dismiss();
                Toast.makeText(_activity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
        });
    }

    class ViewHolder {
        CircularImage image;
        TextView title;
        TextView lastMessage;
        TextView time;
        TextView unreadCount;
        Guid portraitId;
        String names;
    }

}
