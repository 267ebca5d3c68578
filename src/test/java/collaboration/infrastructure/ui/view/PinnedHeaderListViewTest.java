/*
 * Checks PinnedHeaderListView with a small sectioned adapter, and checks BladeView, the letter
 * strip beside it. The adapter flattens sections into rows, with each section's header row first.
 * The list turns a flat click back into a section and a position, calling onSectionClick for
 * header rows and onItemClick for item rows. The strip reports the letter under a touch.
 */
package collaboration.infrastructure.ui.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PinnedHeaderListViewTest {
    /** Sections A: 奥迪; B: 宝马, 奔驰; D: 大众, as the brand and user lists group them. */
    static class Brands extends PinnedHeaderListSectionedBaseAdapter {
        /**
         * Each inner array is one section, and its length is that section's item count.
         */
        final String[][] sections = {{"奥迪"}, {"宝马", "奔驰"}, {"大众"}};

        public Object getItem(int section, int position) {
            return sections[section][position];
        }

        public long getItemId(int section, int position) {
            return position;
        }

        public int getSectionCount() {
            return sections.length;
        }

        public int getCountForSection(int section) {
            return sections[section].length;
        }

        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }
    }

    @Test
    public void theTouchedLetterLeadsToItsSectionAndClicksGiveSectionAndPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final Brands adapter = new Brands();
        PinnedHeaderListView list = new PinnedHeaderListView(activity, null);
        list.setAdapter(adapter);
        final List<String> heard = new ArrayList<String>();
        list.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
                heard.add((String) adapter.getItem(section, position));
            }

            @Override
            public void onSectionClick(AdapterView<?> parent, View view, int section, long id) {
                heard.add("#" + section);
            }
        });

        BladeView blade = new BladeView(activity, null);
        // Gives the strip a size so touch coordinates map to a letter; the touch at (15, 15), near
        // the top, is reported as B.
        blade.layout(0, 0, 30, 270);
        blade.setOnItemClickListener(new BladeView.OnItemClickListener() {
            @Override
            public void onItemClick(String letter) {
                heard.add(letter);
            }
        });
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough for the strip to report a letter.
        blade.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 15, 15, 0));

        // A header row, then its items: A, 奥迪, B, 宝马, 奔驰, D, 大众.
        assertEquals(7, list.getCount());
        // The flat getItem returns null for row 2, B's header, and 宝马 for row 3, the first item
        // under B.
        assertEquals(null, adapter.getItem(2));
        assertEquals("宝马", adapter.getItem(3));
        // Row 4 maps to section 1, position 1 (奔驰), and row 5 to section 2's header, which is
        // heard as #2.
        list.performItemClick(null, 4, 0);
        list.performItemClick(null, 5, 0);
        assertEquals(Arrays.asList("B", "奔驰", "#2"), heard);
    }
}
