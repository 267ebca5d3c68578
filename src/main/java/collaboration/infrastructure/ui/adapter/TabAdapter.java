/*
 * Serves a fixed list of ready-made views to a ViewPager. The position is the index in that list,
 * and the page view itself is the key object, so isViewFromObject compares by identity.
 */
package collaboration.infrastructure.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager over a fixed list of page views, one page per view.
 */
public class TabAdapter extends PagerAdapter {
    private final ArrayList<View> _pages;

    public TabAdapter(ArrayList<View> pages) {
        _pages = pages;
    }

    @Override
    public int getCount() {
        return _pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = _pages.get(position);
        // A page that is still attached is not added again, because adding a view that already has
        // a parent throws.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
