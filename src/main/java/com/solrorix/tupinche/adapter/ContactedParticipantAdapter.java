/*
 * Lists trip participants by name and avatar and starts a chat when an avatar is tapped. getView
 * binds each Person and loads the avatar from a stored base URL. When no base URL is stored yet,
 * it calls getImageToken, which requests the storage settings, saves them, and then loads the
 * avatar. A tap calls createTalk, which asks SendMessage.queryTalk for a talk between the trip's
 * creator and that participant, then opens MessageListActivity with the talk's id. Only the Trip
 * constructor sets the trip, so with the list constructor a tap does nothing.
 */
package com.solrorix.tupinche.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.journey.datamodel.Person;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;
import com.solrorix.tupinche.talktime.ui.callbacks.OnNewTalkCompleted;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactedParticipantAdapter extends BaseAdapter {
	private LayoutInflater inflate;
	private Trip _currentTrip;
	/**
	 * Owned by the adapter and filled only by copying, so callers' lists are never shared.
	 */
	private ArrayList<Person> participants = new ArrayList<Person>();
	private Activity _activity;
	private DirectoryUser user;

	/**
	 * Starts with no participants, so no rows appear until setData is called. The trip given here
	 * is what createTalk reads.
	 */
	public ContactedParticipantAdapter(Activity activity, Trip currentTrip) {
		this.inflate = LayoutInflater.from(activity);
		this._activity = activity;
		this._currentTrip = currentTrip;
	}
	
	/**
	 * Copies the given people but leaves _currentTrip null, so createTalk returns at once for
	 * every tap.
	 */
	public ContactedParticipantAdapter(Activity activity, ArrayList<Person> data) {
		this.inflate = LayoutInflater.from(activity);
		this._activity = activity;
		this.participants.addAll(data);
	}
	
	/**
	 * Replaces the whole list, not adding to it, and then redraws.
	 */
	public void setData(List<Person> data) {
		this.participants.clear();
		this.participants.addAll(data);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public Person getItem(int position) {
		return participants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = inflate.inflate(R.layout.participant_info_detail, null);
			
			holder.avatar = (CircularImage) view.findViewById(R.id.avatar);
			holder.name = (TextView) view.findViewById(R.id.name);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		final Person person = participants.get(position);
		holder.name.setText(person.getUserName());
		// Avatar source, in order: with no image id, the default picture is shown. With a stored
		// base URL, the image address is built directly. Otherwise a token request first fetches
		// and stores the base URL, and loads the avatar only into a row that still shows this image.
		holder.avatar.setTag(person.getImageId());
		if(Guid.isNullOrEmpty(person.getImageId())){
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}else{
			// The base URL counts as stored only when it is neither null nor empty.
			if(!(LoginConfiguration.getQiniuBaseUrl(_activity) == null || LoginConfiguration.getQiniuBaseUrl(_activity).length() <= 0)){
				String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), person.getImageId());
				BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar);
			}else{
				getImageToken(holder.avatar, person.getImageId());
			}
		}
		// The listener is set again on every bind, so a recycled row opens the chat for the person
		// it now shows. No completion callback is passed.
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactedParticipantAdapter.this.createTalk(person.getId(), person.getUserName(), null);
			}			
		});
		
		return view;
	}

	/**
	 * Sets a JSON content-type header on the shared engine instance before the call, so the header
	 * stays on that engine for its later requests too.
	 */
	public void getImageToken(final ImageView userAvater, final Guid imageId){
		GetImageToken getImageToken = new GetImageToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		MainApplication.getRideSharingEngineInstance().setHeaders(headers);
		MainApplication.getRideSharingEngineInstance().invokeAsync(
				getImageToken, 3, true, new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						GetImageToken.GetImageTokenResult result = ((GetImageToken) item)
								.getOutput();
						// Result codes 1 and 0 both count as success. For any other code nothing
						// is stored and the avatar is left as it was.
						if (result.code == 1
								|| result.code == 0) {
							// Once the bucket, token and base URL are stored, later getView calls
							// take the direct URL path and skip this request.
							LoginConfiguration.setBucket(_activity,
									result.bucket);
							LoginConfiguration.setImageToken(
									_activity, result.qiniuToken);
							LoginConfiguration.setQiniuBaseUrl(_activity, result.qiniuBaseUrl);
							String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_activity), imageId);
							// If the row has been rebound to another image id meanwhile, the tag
							// no longer matches and this view is not loaded.
							if (imageId.equals(userAvater.getTag()))
								BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
						}						
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						// On failure the loading view is dismissed, the default avatar is shown,
						// and a network message is displayed.
						LoadingView.dismiss();
						userAvater.setImageResource(R.drawable.default_avatar);
						Toast.makeText(_activity, R.string.network_disable,
								Toast.LENGTH_SHORT).show();						
					}
				});
	}
	
	class ViewHolder {
		CircularImage avatar;
		TextView name;
	}

	/**
	 * Needs a trip and returns silently without one. The request names the trip's creator as
	 * driver and the tapped person as passenger, and shows a loading view until queryTalk answers.
	 */
	private void createTalk(final Guid passengerUserId, final String passengerName, final OnNewTalkCompleted onNewTalkCompleted) {
		if (_currentTrip == null) {
			return;
		}
		LoadingView.show(_activity, _activity, R.string.start_chat);
		TalkRequestEntity talkRequestEntity = new TalkRequestEntity();
		talkRequestEntity.setDriverId(_currentTrip.getCreatorUserId());
		talkRequestEntity.setPassengerId(passengerUserId);
		talkRequestEntity.setTripId(_currentTrip.getId());

		SendMessage.queryTalk(_activity, true, talkRequestEntity, _currentTrip.getCreatorUserId(),
				new OnGettingTalk() {

					@Override
					public void onTalkGot(Guid talkId) {
						LoadingView.dismiss();
						// getView always passes null here, so this callback runs only for other
						// callers.
						if (onNewTalkCompleted != null) {
							onNewTalkCompleted.newTalkCompleted(talkId, true);
						}

						// The chat screen receives the talk id as a serializable extra and the
						// participant's name as its title, and is started with request code 0.
						Intent intent = new Intent(_activity, MessageListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("talkId",talkId);
						bundle.putString("talkName", passengerName);
						intent.putExtras(bundle);
						_activity.startActivityForResult(intent, 0);
					}

					@Override
					public void onGettingTalkFailed() {
						// Dismisses the loading view so it does not stay on screen after a failed
						// lookup.
						LoadingView.dismiss();
						Toast.makeText(_activity, R.string.create_talk_failed,
								Toast.LENGTH_SHORT).show();
					}

				});
	}
}
