/*
 * Animates a view's layout height from fromHeight to toHeight by writing the interpolated value
 * into its layout params on every frame, so the parent lays out again and the views after it move
 * along.
 */
package collaboration.infrastructure.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height from one value to another, pushing the views below it.
 */
public class PushAnimation extends Animation {
    private final View target;
    private final float fromHeight;
    private final float toHeight;

    public PushAnimation(View target, float fromHeight, float toHeight) {
        this.target = target;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // Truncated to whole pixels: from 0 to 200 at time 0.25 gives 50.
        params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        target.setLayoutParams(params);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
