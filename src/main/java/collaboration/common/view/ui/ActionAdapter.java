/*
 * Feeds a list view with input actions, each shown as an icon and a label inflated from the
 * action_item layout. setActions rebuilds the whole list from two flags through
 * InputAction.generateActions and notifies observers so the list redraws. Until it is first called
 * the list is empty and getCount returns zero.
 */
package collaboration.common.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.common.R;

import java.util.ArrayList;

public class ActionAdapter extends BaseAdapter {
	private Context context;
	ArrayList<InputAction> _actions = new ArrayList<InputAction>();
	private LayoutInflater _inflater;

	public ActionAdapter(Context context) {
		this.context = context;
		_inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the list rather than merging into it, so calling it twice with the same flags does
	 * not duplicate entries.
	 */
	public void setActions(boolean isShowPickFileAction, boolean isShowLocation) {
		_actions = InputAction.generateActions(isShowPickFileAction, isShowLocation);
	
		this.notifyDataSetChanged();
		
	}

	@Override
	public int getCount() {
		return _actions.size();
	}

	@Override
	public InputAction getItem(int position) {
		return _actions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Inflates the row and looks up its two child views only when no view is passed in to
		// reuse; a recycled row gets the holder stored in its tag.
		if (view == null) {
			holder = new ViewHolder();
			view = _inflater.inflate(R.layout.action_item, null);
			holder.image = (ImageView) view.findViewById(R.id.action_image);
			holder.text = (TextView) view.findViewById(R.id.action_text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.text.setText(context.getResources().getString(_actions.get(i).name));
		holder.image.setImageResource(_actions.get(i).resourceId);
		return view;
	}

	class ViewHolder {
		ImageView image;
		TextView text;
	}
}
