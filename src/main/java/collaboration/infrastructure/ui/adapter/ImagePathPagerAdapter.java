/*
 * Pages through local image files, each shown in a zoomable view and loaded with the screen size
 * read at construction. instantiateItem inflates a page per position, loads the file through
 * BOImageLoader and adds the page to the container. That container is remembered for
 * clearMemoryCache. getItemPosition returning POSITION_NONE makes the pager rebuild all pages
 * whenever notifyDataSetChanged is called. Edits to the list returned by getData therefore show
 * up.
 */
package collaboration.infrastructure.ui.adapter;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import collaboration.infrastructure.ui.ImagePagerActivity;
import collaboration.infrastructure.ui.R;
import collaboration.infrastructure.ui.images.BOImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

public class ImagePathPagerAdapter extends PagerAdapter {
	
	private ArrayList<String> imagePaths;
	private int screenWidth;
	private int screenHeight;
	private LayoutInflater inflater;
    private ImagePagerActivity activity;
    private ViewGroup viewGroup;
    private Context _context;

    private OnPagerClickedListener onPagerClickedListener;


    public ImagePathPagerAdapter(ImagePagerActivity context, ArrayList<String> imagePaths) {
    	activity = context;
        inflater = LayoutInflater.from(context);
        this.imagePaths=imagePaths;
        // Read once here and passed with every page load.
        screenWidth = DensityUtils.getScreenWidth(context);
        screenHeight = DensityUtils.getScreenHeight(context);
        _context = context;
    }
    
    /**
     * Returns the live list; changing it and then calling notifyDataSetChanged refreshes the
     * pages.
     */
    public ArrayList<String> getData() {
        return imagePaths;
    }
    
    @Override
    public int getCount() {
    	return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	container.removeView((View)object);
	}
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	viewGroup = container;
    	View itemView = inflater.inflate(R.layout.layout_image_path_pager_item, null);
    	String path = imagePaths.get(position);
    	ImageViewTouch imageView = (ImageViewTouch) itemView.findViewById(R.id.imageView); 
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        imageView.setTag(position);
    	BOImageLoader.getInstance().DisplayLocalLargeFile(path,imageView,screenWidth,screenHeight);
    	
    	
    	// Black shows around any image that does not fill the page.
    	imageView.setBackgroundColor(Color.BLACK);
        imageView.setSingleTapListener(
	        new ImageViewTouch.OnImageViewTouchSingleTapListener() {
	            @Override
	            public void onSingleTapConfirmed() {
	            	// Taps do nothing when no listener is set.
	            	if(onPagerClickedListener!=null){
	            	onPagerClickedListener.onPagerClick();
	            	}
	            }
	        }
        );
    	
    	container.addView(itemView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		return itemView;
	}

    public void setOnPagerClickedListener(OnPagerClickedListener OnPagerClickedListener){
    	onPagerClickedListener = OnPagerClickedListener;
    }

    public interface OnPagerClickedListener{
    	public void onPagerClick();
    }

    @Override
    public int getItemPosition(Object object) {
        // Costs a full rebuild of every live page on each data change.
        return POSITION_NONE;
    }
    
    /**
	 * 清空缓存图片，释放内存
	 */
	public void clearMemoryCache(){
		// viewGroup is only set by instantiateItem, so this must run after at least one page was
		// created; only direct ImageView children of the container are handled.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if(view!=null&&view instanceof ImageView){
				((ImageView) view).setDrawingCacheEnabled(true);  
				Bitmap bmp = ((ImageView) view).getDrawingCache();  
				if(bmp!=null){
					bmp.recycle();  
				}
				((ImageView) view).setDrawingCacheEnabled(false);
			}
		}
		// Only a request; the runtime decides whether to collect.
		System.gc();
	}

}
