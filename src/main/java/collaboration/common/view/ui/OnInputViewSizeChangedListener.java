package collaboration.common.view.ui;

/**
 * Hears the input view's height after a layout pass, with its panel open or closed.
 */
public interface OnInputViewSizeChangedListener {
	void onChanged(boolean opened, int height);
}
