/*
 * Shows a three-step position indicator: three images, of which one uses the active drawable and
 * the other two the normal one. The layout and its images are set up only when the view is built
 * from XML attributes. setPosition then swaps the drawables to mark the current step.
 */
package collaboration.common.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import collaboration.common.R;

public class BadgeNumberView extends LinearLayout {
	private View view;
	private ImageView img1;private ImageView img2;private ImageView img3;
	private LayoutInflater miInflater;
	private Button button ;
	public BadgeNumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	/**
	 * Only this constructor inflates badge_number_view and binds the three images that setPosition
	 * reads; the other two constructors leave them unset.
	 */
	public BadgeNumberView(Context context, AttributeSet attrs){
		super(context, attrs);
		miInflater = LayoutInflater.from(context);
		view = miInflater.inflate(R.layout.badge_number_view, null);
		img1 = (ImageView)view.findViewById(R.id.introduction_round_1);
		img2 = (ImageView)view.findViewById(R.id.introduction_round_2);
		img3 = (ImageView)view.findViewById(R.id.introduction_round_3);
		// Adds the inflated layout as the first child, sized to fill this view.
		this.addViewInLayout(view, 0, new AbsListView.LayoutParams(
        		AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT), false);

	
	}
	
	
	public Button getButton() {
	return button;
}
	public BadgeNumberView(Context context) {
		super(context);
	
	}
	
	/**
	 * Accepts 0, 1 or 2: for example n = 1 makes only the middle image active. Any other value
	 * leaves the images as they were.
	 */
	public void setPosition(int n){
		if(n==0){
			img1.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_active));
			img2.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
			img3.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
		}else if(n==1){
			img1.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
			img2.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_active));
			img3.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
		}else if(n==2){
			img1.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
			img2.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_normal));
			img3.setImageDrawable(this.getResources().getDrawable(
					R.drawable.icon_badge_number_active));
		}
	}
	

}
