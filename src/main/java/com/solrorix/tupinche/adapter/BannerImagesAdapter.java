/*
 * Pages through banner images identified by ids, loading each from the stored image base URL and
 * opening an image pager over all banner URLs at the tapped position.
 */
package com.solrorix.tupinche.adapter;

import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.ui.view.BitmapMemoryImageView;

import com.solrorix.tupinche.R;

import java.util.ArrayList;

public class BannerImagesAdapter extends PagerAdapter {

  private Context context;
  private LayoutInflater inflater;
  private ArrayList<Guid> imagesList = new ArrayList<Guid>();
  private ArrayList<String> imageUrls = new ArrayList<String>();

  public BannerImagesAdapter(Context context, int screenWidth) {
    this.context = context;
    this.inflater = LayoutInflater.from(this.context);
  }

  /**
   * Keeps the given list itself rather than a copy, and rebuilds the URL list in the same order so
   * a page index maps to the same image in both.
   */
  public void setData(ArrayList<Guid> list) {
    this.imagesList = list;

    imageUrls.clear();
    for (int i = 0; i < list.size(); i++) {
		String url = UrlUtility.format(
				"http://{0}/{1}", 
				LoginConfiguration.getQiniuBaseUrl(context),
      list.get(i));
      imageUrls.add(url);
    }
    notifyDataSetChanged();
  }

  /**
   * Returning POSITION_NONE makes the pager discard and recreate every page after
   * notifyDataSetChanged, so new data always replaces old pages.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  @Override
  public int getCount() {
    return imagesList.size();
  }

  @Override
  public boolean isViewFromObject(View arg0, Object arg1) {
    return arg0 == arg1;
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {
    // Each page inflates its own layout, which is also the object handed back to the pager, so
    // isViewFromObject compares by identity.
    View layout = inflater.inflate(R.layout.banner_images_list_item, null);

    BitmapMemoryImageView image = (BitmapMemoryImageView) layout.findViewById(R.id.background);
    
	String url = UrlUtility.format(
			"http://{0}/{1}", 
			LoginConfiguration.getQiniuBaseUrl(context),
			imagesList.get(position));
	BOImageLoader.getInstance().DisplayImage(url, image);

    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tap passes the whole URL list with this page's position so the viewer starts on the
        // tapped image.
        Intent intent = CollaborationIntentCenter.createImagePagerIntentViaUrls(context, imageUrls, position);
        context.startActivity(intent);
      }
    });

    container.addView(layout);
    return layout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

}
