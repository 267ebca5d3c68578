/*
 * Lists the riders who asked to join a trip, with an avatar, a name and accept or reject buttons
 * per row, and sends the driver's choice to the ride-sharing engine. setData works out from the
 * data whether anyone is already accepted, and getView uses that flag to choose which buttons each
 * row shows. Avatars load from a stored image base URL or, when none is stored, after a token
 * request fetches one. Tapping an avatar opens a chat with that rider. A successful accept or
 * reject calls back into the hosting activity, so the adapter must be built with a
 * DriverJourneyDetailActivity.
 */
package com.solrorix.tupinche.adapter;

import android.app.Activity;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.LoadingView;

import com.solrorix.tupinche.DriverJourneyDetailActivity;
import com.solrorix.tupinche.MainApplication;
import com.solrorix.tupinche.R;
import com.solrorix.tupinche.common.invokeitems.GetImageToken;
import com.solrorix.tupinche.common.view.CircularImage;
import com.solrorix.tupinche.journey.datamodel.Person;
import com.solrorix.tupinche.journey.datamodel.Trip;
import com.solrorix.tupinche.journey.datamodel.TripRequestStatus;
import com.solrorix.tupinche.journey.invokeitem.UpdateTripRequestStatus;
import com.solrorix.tupinche.talktime.entity.TalkRequestEntity;
import com.solrorix.tupinche.talktime.ui.MessageListActivity;
import com.solrorix.tupinche.talktime.ui.action.SendMessage;
import com.solrorix.tupinche.talktime.ui.callbacks.OnGettingTalk;
import com.solrorix.tupinche.talktime.ui.callbacks.OnNewTalkCompleted;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppliedParticipantAdapter extends BaseAdapter {
	
	private ArrayList<Person> participants = new ArrayList<Person>();
	
	private LayoutInflater inflate;	
	private Trip _currentTrip;
	private Activity _activity;
	private DirectoryUser user;
	/**
	 * When true, rows show only the accepted state and offer no decisions; setData sets it in
	 * history mode or when a rider is accepted, and a successful accept sets it too.
	 */
	private boolean isHasPersonAccept = false;
	private boolean _isHistoryActivity;

	public AppliedParticipantAdapter(Activity activity,Trip currentTrip, boolean isHistoryActivity) {
		inflate = LayoutInflater.from(activity);
		_activity = activity;
		_currentTrip = currentTrip;
		_isHistoryActivity = isHistoryActivity;
	}
	
	final class ViewHolder {
		CircularImage avatar;
		TextView name;
		ImageView avaterRemove;
		ImageView avaterAccept;
		LinearLayout carPool;
	}

	/**
	 * In history mode every trip is treated as decided; otherwise the scan stops at the first
	 * accepted rider. The list is then replaced and the view refreshed.
	 */
	public void setData(List<Person> data) {
		if (!_isHistoryActivity) {
		for(Person person:data) {
		    // Statuses are compared by value, and a null status counts as not accepted.
		    if (person.getTripRequestStatus() != null && person.getTripRequestStatus().value() == Person.TripRequestStatus.Accepted.value())
		    {
		    	isHasPersonAccept = true;
		    	break;
		    }
		}
		}
	    else
	      isHasPersonAccept  = true;
		
		participants.clear();
		participants.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public Person getItem(int i) {
		return participants.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		// Each call inflates a fresh row and does not reuse the recycled view, so every row gets
		// new listeners bound to its own person.
		ViewHolder holder = new ViewHolder();
		view = inflate.inflate(R.layout.participant_info_detail,null);
		
		holder.avatar =  (CircularImage) view.findViewById(R.id.avatar);
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.avaterRemove = (ImageView) view.findViewById(R.id.iv_car_pool_remove);
		holder.avaterAccept = (ImageView) view.findViewById(R.id.iv_car_pool_accept);
		holder.carPool = (LinearLayout) view.findViewById(R.id.ll_car_pool);
		
		final Person person  = participants.get(i);
        holder.name.setText(person.getUserName());
        holder.carPool.setVisibility(View.VISIBLE);
        
        // A token reply loads its avatar only into a row that still shows this image.
        holder.avatar.setTag(person.getImageId());
        if (Guid.isNullOrEmpty(person.getImageId())) {
			holder.avatar.setImageResource(R.drawable.default_avatar);
        } else if (!TextUtils.isEmpty(LoginConfiguration.getQiniuBaseUrl(_activity))) {
    		String portraitUrl = UrlUtility.format(
    				"http://{0}/{1}", 
    				LoginConfiguration.getQiniuBaseUrl(_activity), 
    				person.getImageId());
    		BOImageLoader.getInstance().DisplayImage(portraitUrl, holder.avatar);
        } else {
        	getImageToken(holder.avatar,person.getImageId());
		}
        
        // Opens a chat without a completion callback.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createTalk(person.getId(),person.getUserName(), null);
			}
		});
        
          // In decided mode the accepted rider shows a disabled pressed accept icon and every
          // other rider shows no buttons.
          if(isHasPersonAccept) {
			if (person.getTripRequestStatus() != null && person.getTripRequestStatus().value() == Person.TripRequestStatus.Accepted.value()) {
				// set accept as pressed image
				holder.avaterRemove.setVisibility(View.GONE);
				holder.avaterAccept.setVisibility(View.VISIBLE);
				holder.avaterAccept.setImageResource(R.drawable.car_pool_accept_pressed);
				holder.avaterAccept.setEnabled(false);
			} else {
				// hide both buttons for requesters that were not accepted
				holder.avaterRemove.setVisibility(View.GONE);
				holder.avaterAccept.setVisibility(View.GONE);
			}
        } else {
        	// Rejected and canceled riders show only a disabled pressed remove icon; any other
        	// status, including null, gets both buttons enabled.
        	if (person.getTripRequestStatus() != null && 
        			(person.getTripRequestStatus().value() == Person.TripRequestStatus.Rejected.value() || 
        			person.getTripRequestStatus().value() == Person.TripRequestStatus.Canceled.value()))
        	{
    			// set driver pressed image
    			holder.avaterRemove.setImageResource(R.drawable.car_pool_remove_pressed);
    			holder.avaterRemove.setEnabled(false);
    			holder.avaterRemove.setVisibility(View.VISIBLE);
    			holder.avaterAccept.setVisibility(View.GONE);
    		} else {
    			// set driver and accept enabled image
    			holder.avaterRemove.setImageResource(R.drawable.car_pool_remove_selector);
    			holder.avaterRemove.setEnabled(true);
    			holder.avaterRemove.setVisibility(View.VISIBLE);
    			
    			holder.avaterAccept.setImageResource(R.drawable.car_pool_accept_selector);
    			holder.avaterAccept.setEnabled(true);
    			holder.avaterAccept.setVisibility(View.VISIBLE);
    		}
        }
		
		// Both buttons log an analytics event keyed by a string resource, then send the new status
		// along with this row's two icons so the reply can update them.
		holder.avaterRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            MobclickAgent.onEvent(_activity, _activity.getResources().getString(R.string.Key_UMEvent_Button28));
				updateTripRequestStatus(person.getId(), TripRequestStatus.Status.Rejected, holder.avaterRemove, holder.avaterAccept);
			}
		});
		holder.avaterAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(_activity, _activity.getResources().getString(R.string.Key_UMEvent_Button27));
				updateTripRequestStatus(person.getId(), TripRequestStatus.Status.Accepted, holder.avaterRemove, holder.avaterAccept);
			}
		});
		return view;
	}

	/**
	 * Sends the current user id, trip id, rider id and numeric status value, with a loading view
	 * shown until the reply.
	 */
	private void updateTripRequestStatus(Guid tripRequestUserId,
			TripRequestStatus.Status tripStatus, final ImageView avaterRemove, final ImageView avaterAccept) {
		LoadingView.show(_activity, _activity,
				R.string.text_submitting_info);
		HttpEngine httpEngine;
		final UpdateTripRequestStatus updateTripRequestStatus = new UpdateTripRequestStatus(
				LoginConfiguration.getCurrentUserId(_activity),
				_currentTrip.getId(),
				tripRequestUserId,
				tripStatus.value());
		
			httpEngine = MainApplication
					.getRideSharingEngineInstance();
			
		
		httpEngine.invokeAsync(updateTripRequestStatus, 3, true,
				new HttpEngineCallback() {
					@Override
					public void handleSuccess(HttpInvokeItem item,
							boolean isCache) {
						LoadingView.dismiss();
						
						
							UpdateTripRequestStatus result = (UpdateTripRequestStatus) item;
							HttpInvokeItem.HttpInvokeItemStandardOutput tripRequestStatusOutput = result
									.getOutput();

							// Codes 0 and 1 are both treated as success; any other code only
							// dismisses the loading view and shows no message.
							if (tripRequestStatusOutput.code == 1 || tripRequestStatusOutput.code == 0) {
								
								// A reject updates just this row's icons in place, then tells the
								// hosting activity; the cast requires a
								// DriverJourneyDetailActivity.
								if(tripStatus == TripRequestStatus.Status.Rejected) {
								    // set driver pressed image
			                        avaterRemove.setImageResource(R.drawable.car_pool_remove_pressed);
			                        avaterRemove.setEnabled(false);
			                        avaterRemove.setVisibility(View.VISIBLE);
			                        
			                        avaterAccept.setVisibility(View.GONE);
			                        ((DriverJourneyDetailActivity)_activity).refreshData(tripStatus);

								} else if(tripStatus == TripRequestStatus.Status.Accepted){
								    // An accept marks the matching rider in the trip's own
								    // requester list and rebinds the adapter from that list, so
								    // every row redraws in decided mode before the activity is
								    // told.
								    isHasPersonAccept = true;
								    for (Person person : _currentTrip.getTripRequesters()) {
                                if (person.getId().equals(tripRequestUserId)) {
                                    person.setTripRequestStatus(Person.TripRequestStatus.Accepted);
                                    break;
                                }
                                }
									
								    setData(_currentTrip.getTripRequesters());
								    notifyDataSetChanged();
								    
								    ((DriverJourneyDetailActivity)_activity).refreshData(tripStatus);
								}
								Toast.makeText(_activity,
										_activity.getResources().getString(R.string.text_request_succeed),
										Toast.LENGTH_SHORT).show();
							}
						
					}

					@Override
					public void handleFailure(HttpInvokeItem item,
							boolean isCache) {
						// Transport failure leaves the row's icons as they were and shows a
						// network message.
						LoadingView.dismiss();
						Toast.makeText(
								_activity,
								_activity
										.getResources()
										.getString(
												R.string.network_disable),
								Toast.LENGTH_SHORT).show();						
					}
				});
	}

    /**
     * Fetches the image token and storage details and saves the bucket, token and base URL in
     * LoginConfiguration, so later rows build avatar addresses directly. It then loads this avatar
     * only if the view's tag still equals the requested id, so a view now showing another image is
     * not overwritten.
     */
    public void getImageToken(final ImageView userAvater, final Guid imageId) {
    	
        GetImageToken getImageToken = new GetImageToken();

        // The ride-sharing engine is given a map holding only the JSON Content-Type header before
        // the call.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
            MainApplication.getRideSharingEngineInstance().setHeaders(headers);
            MainApplication.getRideSharingEngineInstance().invokeAsync(getImageToken, 3,
              true, new HttpEngineCallback() {
            @Override
            public void handleSuccess(HttpInvokeItem item, boolean isCache) {
                GetImageToken.GetImageTokenResult result = ((GetImageToken) item).getOutput();
                // Codes 0 and 1 count as success; on any other code nothing is stored and the
                // avatar is left unchanged.
                if (result.code == 1 || result.code == 0) {
                LoginConfiguration.setBucket(_activity, result.bucket);
                LoginConfiguration.setImageToken(_activity, result.qiniuToken);
                LoginConfiguration.setQiniuBaseUrl(_activity, result.qiniuBaseUrl);
                
                String portraitUrl = UrlUtility.format(
                        "http://{0}/{1}", 
                        LoginConfiguration.getQiniuBaseUrl(_activity), 
                        imageId);
                if (imageId.equals(userAvater.getTag()))
                    BOImageLoader.getInstance().DisplayImage(portraitUrl, userAvater);
                }
            
            }

            @Override
            public void handleFailure(HttpInvokeItem item, boolean isCache) {
                // On failure the avatar falls back to the default picture and a network message is
                // shown.
                LoadingView.dismiss();
                userAvater.setImageResource(R.drawable.default_avatar);
                Toast.makeText(_activity, R.string.network_disable, Toast.LENGTH_SHORT).show();
            }
            });
    }
    
    /**
     * Builds a talk request with the trip creator as driver, the given rider as passenger and the
     * trip id, then looks it up through SendMessage. On success the optional callback runs first,
     * then MessageListActivity opens with the talk id and the rider's name under talkName, started
     * for result with request code 0.
     */
    private void createTalk(final Guid passengerUserId,final String passengerName, final OnNewTalkCompleted onNewTalkCompleted) {
        LoadingView.show(_activity, _activity, R.string.start_chat);
        TalkRequestEntity talkRequestEntity = new TalkRequestEntity();
        talkRequestEntity.setDriverId(_currentTrip.getCreatorUserId());
        talkRequestEntity.setPassengerId(passengerUserId);
        talkRequestEntity.setTripId(_currentTrip.getId());
        SendMessage.queryTalk(_activity, true,
        		talkRequestEntity, _currentTrip.getCreatorUserId(),
        		new OnGettingTalk() {
					@Override
					public void onTalkGot(Guid talkId) { 
            LoadingView.dismiss();
            if (onNewTalkCompleted != null) {
                onNewTalkCompleted.newTalkCompleted(talkId, true);
            }
            
            
          Intent intent = new Intent(_activity, MessageListActivity.class);
          Bundle bundle = new Bundle();
          bundle.putSerializable("talkId", talkId);
          bundle.putString("talkName", passengerName);
          intent.putExtras(bundle);
          _activity.startActivityForResult(intent, 0);
					}

					@Override
					public void onGettingTalkFailed() {
            LoadingView.dismiss();
            Toast.makeText(_activity, R.string.create_talk_failed, Toast.LENGTH_SHORT).show();
					}
        		});
    }
}
