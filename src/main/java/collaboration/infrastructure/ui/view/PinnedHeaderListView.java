/*
 * Adds a copy of the current section's header, drawn at the top of the list after the normal child
 * drawing. dispatchDraw finds the section of the first visible adapter row and asks the sectioned
 * adapter for that section's header view. It then lays the header out at the list's width and
 * draws it, shifted up when the next header row comes within its height. The nested
 * OnItemClickListener turns the list's flat click positions into a section and an in-section
 * position through the same adapter.
 */
package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a PinnedHeaderListSectionedBaseAdapter that keeps the header of the section at
 * the top pinned there, pushed up by the next section's header as it arrives.
 */
public class PinnedHeaderListView extends ListView {
    /**
     * Header view drawn on the last frame and the section it belongs to; the view is handed back
     * to the adapter as convertView only while the section stays the same.
     */
    private View pinnedHeader;
    private int pinnedSection = -1;

    /**
     * Click listener that gets a section and a position inside it instead of a flat position.
     */
    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            // Positions passed in count the list's own header views, so those are subtracted and
            // the sectioned adapter unwrapped before mapping.
            ListAdapter adapter = (ListAdapter) parent.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                rawPosition -= ((HeaderViewListAdapter) adapter).getHeadersCount();
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (!(adapter instanceof PinnedHeaderListSectionedBaseAdapter) || rawPosition < 0 || rawPosition >= adapter.getCount()) {
                return;
            }
            PinnedHeaderListSectionedBaseAdapter sectioned = (PinnedHeaderListSectionedBaseAdapter) adapter;
            int section = sectioned.getSectionForPosition(rawPosition);
            int position = sectioned.getPositionInSectionForPosition(rawPosition);
            // A negative in-section position marks a section header row.
            if (position < 0) {
                onSectionClick(parent, view, section, id);
            } else {
                onItemClick(parent, view, section, position, id);
            }
        }
    }

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PinnedHeaderListSectionedBaseAdapter adapter = sectionedAdapter();
        // Adapter position of the top child; it is negative while a list header view is at the
        // top, and then nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (adapter == null || first < 0 || first >= adapter.getCount() || getChildCount() == 0) {
            return;
        }
        int section = adapter.getSectionForPosition(first);
        View header = adapter.getSectionHeaderView(section, section == pinnedSection ? pinnedHeader : null, this);
        pinnedHeader = header;
        pinnedSection = section;
        measureHeader(header);

        // The next section's header row pushes the pinned one up as it reaches it.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            int position = first + i;
            if (position < adapter.getCount() && adapter.isSectionHeader(position)) {
                int top = getChildAt(i).getTop();
                // Only a header whose top lies inside the pinned header's height pushes it: a 40
                // px header and a next header at top 25 give an offset of -15.
                if (top < header.getMeasuredHeight()) {
                    offset = top - header.getMeasuredHeight();
                }
                break;
            }
        }
        int save = canvas.save();
        canvas.translate(0, offset);
        // Clipping to the header's measured height keeps anything it draws outside its bounds off
        // the rows below.
        canvas.clipRect(0, 0, getWidth(), header.getMeasuredHeight());
        header.draw(canvas);
        canvas.restoreToCount(save);
    }

    private void measureHeader(View header) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // A fixed layout height is used exactly; otherwise the header is measured at its natural
        // height. The width is always the list's width.
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), heightSpec);
        // The header gets its bounds here because it is drawn by hand rather than laid out by the
        // list.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    /**
     * Finds the sectioned adapter behind getAdapter(), unwrapping the HeaderViewListAdapter a
     * ListView uses when it has header or footer views; returns null for any other adapter.
     */
    private PinnedHeaderListSectionedBaseAdapter sectionedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedHeaderListSectionedBaseAdapter ? (PinnedHeaderListSectionedBaseAdapter) adapter : null;
    }
}
