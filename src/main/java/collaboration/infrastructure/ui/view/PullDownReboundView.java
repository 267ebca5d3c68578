/*
 * Moves a view by changing its top margin while a finger drags it. When the finger lifts with the
 * margin at or above zero, the margin animates back to zero. init must run first: it stores the
 * screen height used for damping and registers this view as its own touch listener.
 * setAlignedChildView and the first onMeasure supply the sizes that bound upward drags. An
 * OnPullListener receives every new margin, plus one callback each time the margin crosses zero.
 */
package collaboration.infrastructure.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/**
 * Lets the touched view be pulled down; on release it springs back to its
 * original position.
 */
public class PullDownReboundView extends FrameLayout implements View.OnTouchListener {
	/**
	 * Captured from the first measure pass only, then kept.
	 */
	private int height;

	private float lastY;

	private float screenHeight;

	private int alignedChildMarginTop;

	private int childHeight;

	private OnPullListener listener;

	/**
	 * True while the margin was last at or above zero after viewGone fired. It starts false, so
	 * the first downward move reports viewGone.
	 */
	private boolean isVisiable;

	public PullDownReboundView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PullDownReboundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullDownReboundView(Context context) {
		super(context);
	}

	public void init(float screenHeight) {
		this.screenHeight = screenHeight;
		setOnTouchListener(this);
	}

	public void setAlignedChildView(View view) {
		// The fixed dp2px(348) offset plus the child's natural height decide whether upward drags
		// are bounded.
		alignedChildMarginTop = DensityUtils.dp2px(348);
		// Measuring with UNSPECIFIED gives the child's natural height even before it has been laid
		// out.
		view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		childHeight = view.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (height == 0){
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	public void setOnPullListener(OnPullListener listener){
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The cast requires the touched view's parent to use FrameLayout.LayoutParams.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v
				.getLayoutParams();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement is damped the further the view is already pulled down
			final int tmpY = (int) (event.getRawY() - lastY);
			// With screenHeight 2000, topMargin 500 and a 40 px move, the margin gains 40 × 0.75 =
			// 30 and becomes 530. The compound assignment truncates the float result back to int.
			params.topMargin += tmpY * (1 - (params.topMargin / screenHeight));
			// The zero-crossing flag only changes when a listener is set.
			if (params.topMargin >= 0){
				if (listener != null){
					listener.onPull(params.topMargin);
					if (!isVisiable){
						listener.viewGone();
						isVisiable = true;
					}
				}
			} else {
				if (listener != null){
					if (isVisiable){
						isVisiable = false;
						listener.viewVisiable();
					}
				}
				// If the offset plus the child's height exceeds this view's height, the margin may
				// drop to height − childHeight − offset. For example, 1600 − 1100 − 700 gives
				// −200. Otherwise a negative margin snaps back to 0.
				if ((alignedChildMarginTop + childHeight) > height){
					int marginTop = height - childHeight - alignedChildMarginTop;
					if (params.topMargin < marginTop){
						params.topMargin = marginTop;
					}
				}else{
					params.topMargin = 0;
				}
			}
			v.setLayoutParams(params);
			// Resetting lastY makes each move use only the distance since the previous event.
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Only a margin at or above zero springs back. A negative margin is left where the
			// drag ended.
			if (params.topMargin >= 0){
				v.startAnimation(new BackAnimation(v,listener));
			}
			break;
		}
		// Consuming every event keeps MOVE and UP events arriving at this listener.
		return true;
	}

	/**
	 * Scales the margin captured at construction down to zero over 300 ms and reports each step.
	 * For example, a start margin of 300 at interpolated time 0.5 gives 150.
	 */
	private static class BackAnimation extends Animation{
		public BackAnimation(View view,OnPullListener listener) {
			this.params = (LayoutParams) view.getLayoutParams();
			this.view = view;
			this.listener = listener;
			topMargin = params.topMargin;
			setDuration(300);
		}
		private FrameLayout.LayoutParams params;
		private View view;
		private OnPullListener listener;
		private int topMargin;

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			interpolatedTime = 1 - interpolatedTime;
			params.topMargin = (int)(topMargin * interpolatedTime);
			if (listener != null){
				listener.onPull(params.topMargin);
			}
			view.setLayoutParams(params);
		}
	}

	/**
	 * onPull gets every margin. viewGone fires when the margin reaches zero or more, and
	 * viewVisiable fires when it drops below zero again.
	 */
	public static abstract class OnPullListener{
		public abstract void onPull(int topMargin);
		public abstract void viewGone();
		public abstract void viewVisiable();
	}
}
