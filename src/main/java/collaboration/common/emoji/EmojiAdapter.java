/*
 * Spreads one emoji group over the pages of a ViewPager, each page being a GridView backed by
 * EmojiGridAdapter. initialize must run before the pager asks for items. It works out cell size,
 * columns and page capacity from the screen width and the group's config, then pads the emoji list
 * so every page is full, with an optional delete key in each page's last cell. Taps on that last
 * cell go to onEmojiDeleted, all others to onEmojiSelected.
 */
package collaboration.common.emoji;

import android.common.DensityUtils;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import collaboration.common.R;

import java.util.ArrayList;

public class EmojiAdapter extends PagerAdapter {

    /**
     * Fixed pager height in pixels, shared by all rows of a page.
     */
    private static final int adapterHeight = DensityUtils.dp2px(165.0F);

    private ArrayList<Emoji> _emojis;
    private Context _context;
    private LayoutInflater _inflater;

    // width and height of a single emoji
    private int emojiWidth;
    private int emojiHeight;
    private int _onePageCount;
    private int lines;
    private int columnCount;

    private boolean _withDeleteButton;
    private OnEmojiSelectedListener _onEmojiSelected;

    public EmojiAdapter(Context context, boolean withDeleteButton) {
        this._context = context;
        _inflater = LayoutInflater.from(context);
        this._withDeleteButton = withDeleteButton;
    }

    public void initialize(int screenWidth, Emoji.EmojiGroup emojiGroup, OnEmojiSelectedListener onEmojiSelected) {
        ArrayList<Emoji> emojis = emojiGroup.emojis;
        lines = emojiGroup.lineCount;
        // For example, with a 330 px adapter height, 3 lines and a 40 by 40 group, cells are 100
        // px high and 110 px wide, so a 1080 px screen fits 9 columns and 27 cells per page.
        // lineCount must be non-zero for this division.
        emojiHeight = (adapterHeight / lines) - 10;
        emojiWidth = (int)((double)(emojiHeight + 10) / emojiGroup.height * emojiGroup.width);
        columnCount = screenWidth / emojiWidth;
        _onePageCount = lines * columnCount;

        this._emojis = initializeEmoji(emojis);
        this._onEmojiSelected = onEmojiSelected;
    }

    @Override
    public int getCount() {
        // Ceiling division; since initializeEmoji fills whole pages, this equals its page count,
        // and an empty group gives 0.
        return (_emojis.size() - 1 + _onePageCount) / _onePageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewPager pViewPager = ((ViewPager) collection);
        int maxIndex = Math.min(_onePageCount * (position + 1), _emojis.size());
        // Every page receives exactly _onePageCount cells because the padded list is a multiple of
        // that size.
        Emoji[] grid = new Emoji[maxIndex - _onePageCount * position];
        if(_emojis.size()  >  _onePageCount * position) {
            int index = 0;
            for (int i = _onePageCount * position; i < maxIndex; i++) {
                grid[index] = _emojis.get(i);
                index++;
            }
        }

        View view = _inflater.inflate(R.layout.emoji_grid, null);
        GridView gridView = (GridView)view.findViewById(R.id.emoji_grid);
        gridView.setNumColumns(columnCount);
        gridView.setColumnWidth(emojiWidth);
        pViewPager.addView(view);
        EmojiGridAdapter adapter = new EmojiGridAdapter(_context, grid, emojiWidth, emojiHeight);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                EmojiGridAdapter adapter = (EmojiGridAdapter)adapterView.getAdapter();
                // With the delete key enabled, the last cell of every page is the delete key;
                // blank padding cells still reach onEmojiSelected.
                if(i == adapter.getCount() - 1 && _withDeleteButton){
                    _onEmojiSelected.onEmojiDeleted();
                }
                else {
                    _onEmojiSelected.onEmojiSelected(adapter.getItem(i));
                }
            }
        });

        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    /**
     * With the delete key, each page holds one fewer real emoji. For 30 emojis and 27 cells,
     * perPage is 26 and pageCount is 2. Indexes 26 and 53 get delete keys, and index 27 maps back
     * to emoji 26 by subtracting the delete keys before it. Index 30 holds emoji 29, and 31 to 52
     * are blank.
     */
    private ArrayList<Emoji> initializeEmoji(ArrayList<Emoji> emojis) {
        ArrayList<Emoji> resultEmojis = new ArrayList<Emoji>();
        int perPage = _withDeleteButton ? _onePageCount - 1 : _onePageCount;
        int pageCount = (emojis.size() + perPage - 1) / perPage;

        Emoji emoji = null;
        for (int i = 0; i < _onePageCount * pageCount; i++) {
            if (_withDeleteButton) {
                if ((i + 1) % _onePageCount == 0 && i!=0) {
                    resultEmojis.add(Emoji.getDeleteEmoji());
                } else {
                    if (i < emojis.size() + pageCount - 1) {
                        int index = i - (i + 1) / _onePageCount;
                        emoji = emojis.get(index);
                        resultEmojis.add(emoji);
                    } else {
                        resultEmojis.add(Emoji.getBlankEmoji());
                    }
                }
            } else {
                if(i < emojis.size()) {
                    emoji = emojis.get(i);
                    resultEmojis.add(emoji);
                } else {
                    resultEmojis.add(Emoji.getBlankEmoji());
                }
            }
        }

        return resultEmojis;
    }
}
