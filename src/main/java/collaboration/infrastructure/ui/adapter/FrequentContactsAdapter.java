/*
 * Shows a list of frequent contacts whose names are fetched per row from the shared
 * DirectoryRepository. setData swaps in the list. getView binds a row with a blank name and
 * default avatar, then asks the repository for the user. When the answer arrives it fills in the
 * name, provided the row still shows that user.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.common.Guid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import java.util.ArrayList;

public class FrequentContactsAdapter extends BaseAdapter {

	private LayoutInflater _inflater;
	private ArrayList<FrequentUser> users = new ArrayList<FrequentUser>();
	/**
	 * Taken from CollaborationHeart when the adapter is created.
	 */
	private DirectoryRepository dir = CollaborationHeart.directoryRepository;
    private Activity mActivity;
	public FrequentContactsAdapter(Activity a) {
		mActivity=a;
		_inflater = LayoutInflater.from(a);
	}

	/**
	 * A null list is treated as empty; a non-null list is kept by reference.
	 */
	public void setData(ArrayList<FrequentUser> frequentUsers) {
		if (frequentUsers != null) {
			this.users = frequentUsers;
		} else {
			this.users = new ArrayList<FrequentUser>();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.user_item, null);
			holder.name = ((TextView) convertView.findViewById(R.id.user_name));
			holder.email = ((TextView) convertView
					.findViewById(R.id.user_email));
			holder.avatar = (BitmapMemoryImageView) convertView
					.findViewById(R.id.user_icon_image_view);
			holder.department = (TextView) convertView.findViewById(R.id.user_department);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FrequentUser userInfo = users.get(position);
		holder.userId = userInfo.id;
		// Clearing first keeps a recycled row from showing the previous contact's name while the
		// lookup is pending.
		holder.name.setText("");
		holder.avatar.setImageResource(R.drawable.default_avatar);
		final ViewHolder boundHolder = holder;
		dir.getUser(userInfo.id, new DirectoryRepository.OnUserData() {
			
			@Override
			public void onSuccess(DirectoryUser user, boolean isOnline) {
				// userId is rewritten on each bind, so if the view has been recycled for another
				// contact before this callback runs, the ids differ and the stale result is
				// dropped.
				if (boundHolder.userId.equals(user.id)) {
				boundHolder.name.setText(user.name);
				boundHolder.avatar.setImageResource(R.drawable.default_avatar);
			}
			}
			
			// On failure the row keeps the cleared name and default avatar set at binding.
			@Override
			public void onFailure() {
			}

		});
		
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView email;
		TextView department;
		BitmapMemoryImageView avatar;
		Guid portraitId;
		Guid userId;
	}
	
}
