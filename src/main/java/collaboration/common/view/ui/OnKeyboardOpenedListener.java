package collaboration.common.view.ui;

/**
 * Hears the input panel open and close, with the height left to the screen above it.
 */
public interface OnKeyboardOpenedListener {
	void open(int height);

	void close(int height);
}
