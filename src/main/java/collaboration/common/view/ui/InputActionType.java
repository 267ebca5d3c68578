/*
 * Lists the input action kinds and converts them to and from the fixed integers 0 to 4, in
 * declaration order.
 */
package collaboration.common.view.ui;

import android.common.exception.ApplicationException;

public enum InputActionType 
{
	TAKE_PHOTO,
	PICK_IMAGE,
	EMOJI,
	LOCATION,
	PICK_FILE;
		
	/**
	 * Gives TAKE_PHOTO 0 through PICK_FILE 4; these numbers must stay in step with valueOf(int).
	 */
	public static int toInt(InputActionType inputActionType)
	{
		int value = 0;
		switch(inputActionType)
		{
			case TAKE_PHOTO:
				value = 0;
				break;
			case PICK_IMAGE:
				value = 1;
				break;
			case EMOJI:
				value = 2;
				break;
			case LOCATION:
				value = 3;
				break;
			case PICK_FILE:
				value = 4;
				break;
			default:
				throw new ApplicationException("InputActionType.toInt", "Failed to parse to integer. " + inputActionType.toString());
		}
		return value;
	}
	
	/**
	 * Reverses toInt, so 3 gives LOCATION. Any value outside 0 to 4 throws ApplicationException
	 * rather than returning null. Overloads the enum's built-in valueOf(String).
	 */
	public static InputActionType valueOf(int value)
	{
		InputActionType actionType = null;
		switch(value)
		{
			case 0:
				actionType = InputActionType.TAKE_PHOTO; 
				break;
			case 1:
				actionType = InputActionType.PICK_IMAGE; 
				break;
			case 2:
				actionType = InputActionType.EMOJI; 
				break;
			case 3:
				actionType = InputActionType.LOCATION; 
				break;
			case 4:
				actionType = InputActionType.PICK_FILE; 
				break;
			default:
				throw new ApplicationException("InputActionType.valueOf", "Failed to parse integer to InputActionType. " + String.valueOf(value));
		}
		return actionType;
	}
}
