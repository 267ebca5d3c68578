/*
 * Restyles the RadioButton children of this RadioGroup so they look like one segmented bar.
 * changeButtonsImages picks a colour from the PickFriendsType, then gives each button a checked
 * and an unchecked background built by segment. It also hides the radio dot, centres and pads the
 * text, and sets the text colours. It styles only the children present when it is called.
 */
package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.andbase.PickFriendsType;

/**
 * A row of radio buttons drawn as one segmented control in the colour of a module.
 */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the buttons in the module's colour: the checked one filled, the others outlined.
     */
    public void changeButtonsImages(PickFriendsType type) {
        // iChat and iTask have their own colours; any other type, null included, takes the
        // default.
        int colorRes = type == PickFriendsType.iChat ? R.color.segment_ichat
                : type == PickFriendsType.iTask ? R.color.segment_itask : R.color.segment_default;
        int color = getResources().getColor(colorRes);
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            float left = i == 0 ? radius : 0;
            float right = i == count - 1 ? radius : 0;
            // Corner radii go in x/y pairs clockwise from top-left, so the first child rounds its
            // left corners, the last its right ones, a lone child all four and middle ones none.
            float[] corners = {left, left, right, right, right, right, left, left};
            StateListDrawable background = new StateListDrawable();
            // The checked state is added first because a StateListDrawable uses the first matching
            // state, and the empty set matches everything.
            background.addState(new int[]{android.R.attr.state_checked}, segment(color, color, corners));
            background.addState(new int[]{}, segment(Color.WHITE, color, corners));
            RadioButton button = (RadioButton) child;
            button.setBackgroundDrawable(background);
            button.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            button.setGravity(Gravity.CENTER);
            button.setPadding((int) (radius * 3), (int) radius, (int) (radius * 3), (int) radius);
            button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, color}));
        }
    }

    private GradientDrawable segment(int fill, int stroke, float[] corners) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The stroke width is 2 raw pixels, not dp.
        drawable.setStroke(2, stroke);
        drawable.setCornerRadii(corners);
        return drawable;
    }
}
