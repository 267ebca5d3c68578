/*
 * Supplies the cells of one emoji page to a GridView. Each emoji is drawn from its preview or
 * source file as a bitmap sized to the cell, and the delete key from a drawable resource. The
 * view-holder tag lets recycled views skip looking up their image view.
 */
package collaboration.common.emoji;

import android.common.ImageUtility;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import collaboration.common.R;

public class EmojiGridAdapter extends BaseAdapter {
    private LayoutInflater _inflater;

    private Emoji[] emojis;

    private int _height;
    private int _width;


    public EmojiGridAdapter(Context context, Emoji[] emojis, int width, int height) {
        this.emojis = emojis;
        _inflater = LayoutInflater.from(context);

        _width = width;
        _height = height;
    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Emoji getItem(int i) {
        return emojis[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Counts consecutive getView calls for position 0; any other position resets it to 0.
     */
    private int mCount;

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (i == 0) {
            ++mCount;
        } else {
            mCount = 0;
        }

        // A repeated request for position 0 that comes with an existing view returns it unchanged,
        // skipping another bitmap decode; a first request or a missing view always binds.
        if (mCount <= 1 || view == null) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = _inflater.inflate(R.layout.emoji_item_view, null);
                holder.imageView = (ImageView) view.findViewById(R.id.emoji_item);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Emoji emoji = emojis[i];
            if (emoji.type == Emoji.EmojiType.DELETE) {
                // A previewId of 0 means no separate preview was given, so the source resource is
                // shown.
                holder.imageView.setImageResource(emoji.previewId == 0 ? emoji.sourceId : emoji.previewId);
            } else {
                // Show the preview file, falling back to the source file
                Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(TextUtils.isEmpty(emoji.previewPath) ? emoji.sourcePath : emoji.previewPath, _width, _height);
                // When no bitmap comes back, for example for blank cells, the image is cleared.
                if (bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap);
                } else {
                    holder.imageView.setImageDrawable(null);
                }
            }
            // A fixed layout size keeps every cell at the size EmojiAdapter computed, and
            // CENTER_INSIDE scales a larger image down to fit.
            holder.imageView.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        return view;
    }

    class ViewHolder {
        ImageView imageView;
    }

}
