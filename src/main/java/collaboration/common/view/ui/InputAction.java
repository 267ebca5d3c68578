/*
 * Describes one entry of the input action panel: a string resource for its label, a drawable
 * resource for its icon, and its type. generateActions builds the list of entries shown for a
 * given pair of flags.
 */
package collaboration.common.view.ui;

import collaboration.common.R;

import java.util.ArrayList;

public class InputAction {
	public int name;
	public int resourceId;
	public InputActionType type;
	public boolean isVisible;	
	
	public InputAction(int name, int resourceId, InputActionType type, boolean isVisible)
	{
		this.name = name;
		this.resourceId = resourceId;
		this.type = type;
		this.isVisible = isVisible;
	}
	
	/**
	 * Each flag adds a location, photo and image trio in that order, the second flag with the _bg
	 * drawables. With both flags false the list is empty; with both true it holds six entries, two
	 * of each type. Every entry is marked visible.
	 */
	public static ArrayList<InputAction> generateActions(boolean isShowPickFileAction, boolean isShowLocation) {
		ArrayList<InputAction> actions = new ArrayList<InputAction>();

		int resource_id = R.drawable.action_take_photo_selector;
		int album_id = R.drawable.action_pick_image_selector;
		if(isShowLocation){
			// location action
			actions.add(new InputAction(R.string.location, R.drawable.action_location_selector, InputActionType.LOCATION, true));
			actions.add(new InputAction(R.string.take_photo, resource_id, InputActionType.TAKE_PHOTO, true));
			actions.add(new InputAction(R.string.pick_image, album_id, InputActionType.PICK_IMAGE, true));
		}
		
		if(isShowPickFileAction){
			resource_id = R.drawable.action_take_photo_selector_bg;
			album_id = R.drawable.action_pick_image_selector_bg;
			actions.add(new InputAction(R.string.location, R.drawable.action_itask_laction_bg, InputActionType.LOCATION, true));
			actions.add(new InputAction(R.string.take_photo, resource_id, InputActionType.TAKE_PHOTO, true));
			actions.add(new InputAction(R.string.pick_image, album_id, InputActionType.PICK_IMAGE, true));
		}
		return actions;
	}
}
