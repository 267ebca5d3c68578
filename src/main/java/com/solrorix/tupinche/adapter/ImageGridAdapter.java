/*
 * Feeds an image picker grid of the stored images. While fewer than three images are set, an
 * add-picture cell follows them. setData records whether the grid is full and replaces the image
 * list, and both getCount and getView read isFull, so it changes only through setData. Images load
 * from the base URL stored in LoginConfiguration, over a placeholder background.
 */
package com.solrorix.tupinche.adapter;

import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.R;

import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter {
    private LayoutInflater _inflater;
    private Context _context;
    private ArrayList<Guid> _imagesList = new ArrayList<Guid>();
    /**
     * True when setData received three or more images, in which case no add cell is offered.
     */
    public boolean isFull = false;

    public ImageGridAdapter(Context context, int length) {
        this._inflater = LayoutInflater.from(context);
        this._context = context;
    }

    public void setData(ArrayList<Guid> imagesList) {
        if (imagesList.size() >= 3) {
            isFull = true;
        } else {
            isFull = false;
        }
        _imagesList.clear();
        _imagesList.addAll(imagesList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // one extra cell for the "add picture" button unless the grid is full
        return _imagesList.size() + (isFull ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // The position just past the last image is the add cell, which has no Guid, so an empty
        // string is returned for it.
        return position == _imagesList.size() ? "" : _imagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Each call inflates a fresh view and ignores convertView, so nothing from an earlier cell
        // carries over.
        convertView = this._inflater.inflate(R.layout.adapter_image_grid_item, null);
        imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);


        // Position 2 is the third cell. With three images it shows the third one. Otherwise the
        // list holds exactly two images, the count is 3, and this is the add cell.
        if (position == 2) {
            if (isFull) {
                imageView.setImageResource(R.drawable.car_image_bg);
                String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), _imagesList.get(position));
                BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);
            } else {
                imageView.setImageResource(R.drawable.add_pic_bg);
            }

        } else if (position < 2) {
            // With one image the count is 2, and position 1 equals the list size, so it shows the
            // add background. Positions below the size load their image.
            if (position == _imagesList.size() && !isFull) {
                imageView.setImageResource(R.drawable.add_pic_bg);
            } else {
                imageView.setImageResource(R.drawable.car_image_bg);
                String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), _imagesList.get(position));
                BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);
            }
        }

        // Positions above 2 occur only with four or more images, and they are returned as
        // inflated, with no image loaded.
        return convertView;
    }
}
