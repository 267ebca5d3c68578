package collaboration.infrastructure.ui;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * ImagePagerActivity with a caption under each image ("textList", read by the image's position).
 */
public class ImagePagerExtendActivity extends ImagePagerActivity
{
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ArrayList<String> textList = (ArrayList<String>) getIntent().getSerializableExtra("textList");
        if (loadingPagerAdapter != null && textList != null)
        {
            // The adapter reads a caption for every image, so a shorter list gets empty ones.
            ArrayList<String> captions = new ArrayList<String>(textList);
            while (captions.size() < imageUrls.size())
            {
                captions.add(null);
            }
            loadingPagerAdapter.setTextList(captions);
            loadingPagerAdapter.notifyDataSetChanged();
        }
    }
}
