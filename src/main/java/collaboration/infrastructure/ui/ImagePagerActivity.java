/*
 * Pages through several images, by URL or by local path, with an optional header that holds a back
 * button, a delete button and a one-based current/total counter. The intent extras pick the mode:
 * a URL list wins over a path list, and a page indicator is attached only when there is more than
 * one image. Tapping a page toggles the header and starting a drag hides it. Deleting removes the
 * current path and refreshes the pager, and leaving through onBack returns the possibly shortened
 * path list as the activity result.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.common.DensityUtils;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.ui.adapter.ImageLoadingPagerAdapter;
import collaboration.infrastructure.ui.adapter.ImagePathPagerAdapter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.DialogUtility;
import collaboration.infrastructure.ui.view.CirclePageIndicator;
import collaboration.infrastructure.ui.view.PushAnimation;

import it.sephiroth.android.library.imagezoom.ImageViewTouchViewPager;

import java.util.ArrayList;

/**
 * The Class ImagePagerActivity.
 */
public class ImagePagerActivity extends Activity implements View.OnClickListener
{
    /**
     * Header height, 60 dp converted to pixels, used as the animation distance by showHeader and
     * hideHeader.
     */
    private static final int HEADER_HIGHT = DensityUtils.dp2px(60);
    
    /** isHeaderShow. */
    private boolean isHeaderShow = true;
    
    /** pager. */
    private ImageViewTouchViewPager pager;
    
    /** indicator. */
    private CirclePageIndicator indicator;
    
    /** imagePathList. */
    private ArrayList<String> imagePathList = null;
    
    /** imageUrls. */
    protected ArrayList<String> imageUrls = null;
    
    /** currentPosition. */
    protected int currentPosition = 0;
    
    /** imageHeader. */
    private View imageHeader;
    
    /** backView. */
    private ImageView backView;
    
    /** delView. */
    private ImageView delView;
    
    /** currentView. */
    private TextView currentView;
    
    /** total image number. */
    private TextView totalView;
    
    /** loadingPagerAdapter. */
    protected ImageLoadingPagerAdapter loadingPagerAdapter;
    
    /** pathAdapter. */
    private ImagePathPagerAdapter pathAdapter;
    
    /** isDeleteButtonVisibility. */
    private boolean isDeleteButtonVisibility;
    
    /** Whether opened from the attachment list. */
    private boolean isFromAttachmentList = false;
    
    /** (non-Javadoc).
     *
     * @param savedInstanceState the saved instance state
     * @see android.app.Activity#onCreate(android.os.Bundle) */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Called after super.onCreate but still before setContentView, which is the point at which
        // window features must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_imagepager_activity);
        
        pager = (ImageViewTouchViewPager) findViewById(R.id.image_container);
        
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        
        imageHeader = findViewById(R.id.image_header);
        
        backView = (ImageView) findViewById(R.id.image_header_back);
        backView.setOnClickListener(this);
        delView = (ImageView) findViewById(R.id.image_header_delete);
        delView.setOnClickListener(this);
        
        currentView = (TextView) findViewById(R.id.image_header_current);
        totalView = (TextView) findViewById(R.id.image_header_total);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // Either list may be absent; with no extras at all both stay null and no adapter is
            // set.
            imageUrls = (ArrayList<String>) bundle.get("imageUrlList");
            imagePathList = (ArrayList<String>) bundle.get("imagePathList");
            currentPosition = bundle.getInt("displayPosition", 0);
            // Defaults to visible when the key is missing, and attachment-list mode overrides it
            // below; with no extras at all the field stays false.
            isDeleteButtonVisibility = bundle.getBoolean("isDeleteButtonVisibility", true);
            isFromAttachmentList = bundle.getBoolean("FromAttachmentList", false);
        }
        
        if (imageUrls != null)
        {
            loadingPagerAdapter = new ImageLoadingPagerAdapter(this, imageUrls);
            pager.setAdapter(loadingPagerAdapter);
            pager.setCurrentItem(currentPosition);
            // With a single image no indicator is attached.
            if (imageUrls.size() > 1)
            {
                indicator.setViewPager(pager);
            }
            
            // Only URL viewers opened from the attachment list keep the header, counter and
            // tap-to-toggle behaviour.
            if (isFromAttachmentList)
            {
                isDeleteButtonVisibility = false;
                indicator.setVisibility(View.GONE);
                setTotalNum(imageUrls.size());
                setCurrentNum(currentPosition + 1);
                
                loadingPagerAdapter.setClickedFinish(false);
                loadingPagerAdapter.setOnPagerClickedListener(new ImageLoadingPagerAdapter.OnPagerClickedListener()
                {
                    @Override
                    public void onPagerClick()
                    {
                        if (isHeaderShow)
                        {
                            hideHeader();
                        }
                        else
                        {
                            showHeader();
                        }
                    }
                });
                
                indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    
                    @Override
                    public void onPageSelected(int arg0)
                    {
                        
                    }
                    
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                        currentPosition = position;
                        // The counter is one-based, so page index 0 reads 1; it updates on every
                        // scroll callback and follows the page under the scroll as it moves.
                        setCurrentNum(position + 1);
                    }
                    
                    // 当ViewPager现在的状态改变的时候调用
                    @Override
                    public void onPageScrollStateChanged(int arg0)
                    {
                        // State的状态有三个，分别为0，1，2，正式页面切换的时候状态依次是 1->2->0
                        if (1 == arg0)
                        {
                            // The header hides as soon as a drag starts (state 1 is
                            // SCROLL_STATE_DRAGGING) and only comes back on a tap.
                            if (isHeaderShow)
                            {
                                hideHeader();
                            }
                            
                        }
                    }
                });
            }
            else
            {
                
                // URL mode without the attachment-list flag shows no header, so the counter and
                // buttons stay hidden.
                imageHeader.setVisibility(View.GONE);
            }
            
        }
        else if (imagePathList != null)
        {
            pathAdapter = new ImagePathPagerAdapter(this, imagePathList);
            pager.setAdapter(pathAdapter);
            pager.setCurrentItem(currentPosition);
            if (imagePathList.size() > 1)
            {
                indicator.setViewPager(pager);
            }
            // Path mode always shows the counter; for example 4 paths opened at position 2 reads 3
            // of 4.
            setTotalNum(imagePathList.size());
            setCurrentNum(currentPosition + 1);
            
            pathAdapter.setOnPagerClickedListener(new ImagePathPagerAdapter.OnPagerClickedListener()
            {
                @Override
                public void onPagerClick()
                {
                    if (isHeaderShow)
                    {
                        hideHeader();
                    }
                    else
                    {
                        showHeader();
                    }
                }
            });
            
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                
                @Override
                public void onPageSelected(int arg0)
                {
                    
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    currentPosition = position;
                    setCurrentNum(position + 1);
                }
                
                // 当ViewPager现在的状态改变的时候调用
                @Override
                public void onPageScrollStateChanged(int arg0)
                {
                    // State的状态有三个，分别为0，1，2，正式页面切换的时候状态依次是 1->2->0
                    if (1 == arg0)
                    {
                        if (isHeaderShow)
                        {
                            hideHeader();
                        }
                        
                    }
                }
            });
            
        }
        
        // Applied after both branches so the attachment-list override of isDeleteButtonVisibility
        // is already in place.
        setDeleteButtonVisibility(isDeleteButtonVisibility);
    }
    
    @Override
    protected void onDestroy()
    {
        pager = null;
        indicator = null;
        imageHeader = null;
        backView = null;
        delView = null;
        currentView = null;
        totalView = null;
        loadingPagerAdapter = null;
        pathAdapter = null;
        
        // Swapping in an empty layout detaches the pager and header views before the activity is
        // torn down.
        setContentView(R.layout.view_null);
        
        super.onDestroy();
        
        // Ends the viewer's own process (":image" in the manifest), not the app's.
        System.exit(0);
    }
    
    /** Refresh image path list.
     * 
     * @param imagePathList
     * @param position */
    public void refreshImagePathList(ArrayList<String> imagePathList, int position)
    {
        // Refreshes the path adapter and moves to position; the parameter supplies only the size
        // shown in the counter, so it must be the list the adapter displays. The header is shown
        // again afterwards.
        pathAdapter.notifyDataSetChanged();
        pager.setCurrentItem(position);
        setTotalNum(imagePathList.size());
        setCurrentNum(position + 1);
        showHeader();
    }
    
    /** Show header. */
    private void showHeader()
    {
        // isHeaderShow flips when the animation starts, not when it ends, so a quick second tap
        // reverses direction from the new state.
        PushAnimation animation = new PushAnimation(imageHeader, 0, HEADER_HIGHT);
        imageHeader.startAnimation(animation);
        isHeaderShow = true;
    }
    
    /** Hide header. */
    private void hideHeader()
    {
        PushAnimation animation = new PushAnimation(imageHeader, HEADER_HIGHT, 0);
        imageHeader.startAnimation(animation);
        isHeaderShow = false;
    }
    
    /** Sets the current num.
     * 
     * @param num the new current num */
    private void setCurrentNum(int num)
    {
        currentView.setText(String.valueOf(num));
    }
    
    /** Sets the total num.
     * 
     * @param num the new total num */
    private void setTotalNum(int num)
    {
        totalView.setText(String.valueOf(num));
    }
    
    /** (non-Javadoc).
     * 
     * @see android.app.Activity#onBackPressed() */
    @Override
    public void onBackPressed()
    {
        onBack();
    }
    
    /** (non-Javadoc).
     * 
     * @param v
     * @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(View v)
    {
        if (v == backView)
        {
            onBack();
        }
        else if (v == delView)
        {
            DialogUtility.showAlertDialog(this, R.string.confirm_delete_image, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    
                    // Removes by the index the scroll listener last wrote into currentPosition.
                    imagePathList.remove(currentPosition);
                    
                    int pathSize = imagePathList.size();
                    // Deleting the only remaining image leaves the screen, returning the now empty
                    // list.
                    if (pathSize <= 0)
                    {
                        onBack();
                    }
                    else
                    {
                        // Keeps the index in range when the last page was deleted: with 3 paths at
                        // position 2, removal leaves 2, and since 3 > 2 the position becomes 1 and
                        // the counter reads 2 of 2.
                        if ((currentPosition + 1) > pathSize)
                        {
                            currentPosition = pathSize - 1;
                        }
                        refreshImagePathList(imagePathList, currentPosition);
                    }
                    
                }
            });
        }
    }
    
    /** On back. */
    public void onBack()
    {
        // Stops pending loads in the shared loader before the screen closes.
        BOImageLoader.getInstance().stop();
        
        Intent intent = new Intent();
        // The result is always RESULT_OK, including for the hardware back key; when no path list
        // was passed the extra carries null.
        intent.putExtra("imagePathList", imagePathList);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    /** Sets the delete button visibility.
     * 
     * @param isVisible the new delete button visibility */
    private void setDeleteButtonVisibility(boolean isVisible)
    {
        // GONE also removes the delete button from the header's layout, not just from view.
        if (isVisible)
        {
            delView.setVisibility(View.VISIBLE);
        }
        else
        {
            delView.setVisibility(View.GONE);
        }
    }
}
