/*
 * Pages through images loaded from URLs, each page showing a zoomable image, an optional caption
 * and a save button. instantiateItem inflates a fresh page for each position, starts BOImageLoader
 * on it and adds it to the container. destroyItem removes the page, and isViewFromObject relies on
 * the page object being that view. A single tap finishes the hosting activity. Once
 * setClickedFinish(false) is called and a listener is set, the tap calls the listener instead.
 */
package collaboration.infrastructure.ui.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.IOException;
import java.util.ArrayList;

public class ImageLoadingPagerAdapter extends PagerAdapter {
	/**
	 * Defaults to true, so taps close the activity unless changed.
	 */
	private boolean isClickedFinish = true;
	private ArrayList<String> imageUrls;
	private ArrayList<String> textList;
	private LayoutInflater inflater;
	private ViewGroup viewGroup;
	

	private OnPagerClickedListener onPagerClickedListener;
	
	public boolean isClickedFinish() {
		return isClickedFinish;
	}

	public void setClickedFinish(boolean isClickedFinish) {
		this.isClickedFinish = isClickedFinish;
	}
	private Activity mActivity;

	public ImageLoadingPagerAdapter(Activity activity,
			ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
		mActivity = activity;
		inflater = LayoutInflater.from(activity);
	}
	public void setOnPagerClickedListener(OnPagerClickedListener OnPagerClickedListener){
		onPagerClickedListener = OnPagerClickedListener;
	}
	public interface OnPagerClickedListener{
		public void onPagerClick();
	};
	public void setTextList(ArrayList<String> textlist){
		this.textList = textlist;
	}
	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.image_pager_items, null);
		viewGroup = container;
		final String path = imageUrls.get(position);
		ImageViewTouch imageView = (ImageViewTouch) itemView
				.findViewById(R.id.image_view_touch);
		ImageView item_images_down = (ImageView) itemView
				.findViewById(R.id.item_images_down);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
		imageView.setTag(position);
		BOImageLoader.getInstance().DisplayLargeImage(path, imageView);
		imageView
				.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {

					@Override
					public void onSingleTapConfirmed() {
						// With isClickedFinish false but no listener, the tap still finishes the
						// activity.
						if(!isClickedFinish&&onPagerClickedListener!=null){
							onPagerClickedListener.onPagerClick();
						}else{
							mActivity.finish();
						}
					}
				});
		TextView textView = (TextView) itemView.findViewById(R.id.pager_item_text);
		textView.setTag(position);
		// A caption is set only for a non-empty entry; when textList is set it must have an entry
		// for every position, or get(position) throws.
		if(textList!=null&&textList.get(position)!=null&&textList.get(position).length()>0)textView.setText(textList.get(position));
		  
			// Tagging the button with its image view lets the click handler pass that exact view
			// to ImageUtils.downImageToLocation.
			item_images_down.setTag(imageView);
			item_images_down.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						ImageUtils.downImageToLocation(mActivity,  path,  (ImageViewTouch) v.getTag());
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
					}
				}
			});
		// The page fills the container in both directions.
		container.addView(itemView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		return itemView;
	}
}
