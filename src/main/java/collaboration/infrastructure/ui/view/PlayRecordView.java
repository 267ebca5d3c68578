/*
 * Draws a voice-record bubble made of an icon and a duration label at the right edge. The icon
 * shows either a still background or a frame animation. init adds both children. startPlay,
 * stopPlay, startCustomAnimation and endCustomAnimation each replace the icon's layout params and
 * background, and setDuration rewrites the label. Callers pass drawable resource ids, and the two
 * start methods need an animation-list drawable because they cast the background to
 * AnimationDrawable.
 */
package collaboration.infrastructure.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlayRecordView extends RelativeLayout{
	ImageView imageView;
	TextView textView;
	public PlayRecordView(Context context) {
		super(context);
		init(context);
	}
	
	public PlayRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PlayRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		// Padding is horizontal only, so the icon and label keep dp2px(20) away from the side
		// edges.
		int padding = DensityUtils.dp2px(20);
		setPadding(padding, 0, padding, 0);
	    imageView = new ImageView(context);
		LayoutParams lp = new LayoutParams(
		           LayoutParams.WRAP_CONTENT,
		           LayoutParams.WRAP_CONTENT);
		// The icon starts centred. Every later call swaps in new params, which drops this rule.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(lp);
		addView(imageView);

        LayoutParams lp1 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp1.addRule(CENTER_VERTICAL);
        textView = new TextView(getContext());
        textView.setLayoutParams(lp1);
		addView(textView);
	}
	
	public void stopPlay(boolean isSend,int sendRecordImageId,int receiveRecordImageId){
		LayoutParams lp = new LayoutParams(
		           LayoutParams.WRAP_CONTENT,
		           LayoutParams.WRAP_CONTENT);
		// Sent records go to the right edge. Received records get the ALIGN_LEFT rule instead.
		lp.addRule(isSend?ALIGN_PARENT_RIGHT:ALIGN_LEFT);
		imageView.setLayoutParams(lp);
		// The drawable is set as the background, not the image source, because the start methods
		// read it back through getBackground.
		imageView.setBackgroundResource(isSend ? sendRecordImageId :receiveRecordImageId);
	}
	
	public void startPlay(boolean isSend,int sendRecordAnimationId,int receiveRecordAnimationId){
		LayoutParams lp = new LayoutParams(
		           LayoutParams.WRAP_CONTENT,
		           LayoutParams.WRAP_CONTENT);
		lp.addRule(isSend ? ALIGN_PARENT_RIGHT :ALIGN_LEFT);
		imageView.setLayoutParams(lp);
		imageView.setBackgroundResource(isSend ? sendRecordAnimationId :receiveRecordAnimationId);
		// The cast throws ClassCastException unless the chosen resource is an animation-list.
		AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
		anim.start(); 
	}
	
	public void startCustomAnimation(int resourceId){
		LayoutParams lp = new LayoutParams(
		           LayoutParams.WRAP_CONTENT,
		           LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
        lp.addRule(CENTER_VERTICAL);
		imageView.setLayoutParams(lp);
		imageView.setBackgroundResource(resourceId);
		// Same cast as in startPlay, so resourceId must also be an animation-list.
		AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
		anim.start(); 
	}
	
	public void endCustomAnimation(int resourceId){
		LayoutParams lp = new LayoutParams(
		           LayoutParams.WRAP_CONTENT,
		           LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
        lp.addRule(CENTER_VERTICAL);
		imageView.setLayoutParams(lp);
		imageView.setBackgroundResource(resourceId);
	}
	
	public void setDuration(long duration){
		// Integer division truncates, so 2500 becomes "2''" and 999 becomes "0''".
		textView.setText(String.valueOf(duration/1000) + "''" );
	}
}
