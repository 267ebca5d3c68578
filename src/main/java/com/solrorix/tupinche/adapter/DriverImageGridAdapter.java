/*
 * Shows a grid of stored images named by Guid, loads each one from the image base URL kept in
 * LoginConfiguration, and opens a full-screen pager when an image is tapped. setData replaces both
 * the Guid list and a parallel list of full URLs built with the same format, so index i means the
 * same image in both. The click handler depends on this, because it hands the pager the URL list
 * together with the tapped position.
 */
package com.solrorix.tupinche.adapter;

import android.common.Guid;
import android.common.UrlUtility;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import collaboration.infrastructure.ui.CollaborationIntentCenter;
import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.R;

import java.util.ArrayList;

public class DriverImageGridAdapter extends BaseAdapter {
    private LayoutInflater _inflater;
    private Context _context;
    private ArrayList<Guid> _imagesList = new ArrayList<Guid>();
    public boolean isFull = false;
    /**
     * Holds the same entries as _imagesList, in the same order, as complete http URLs, and is
     * rebuilt on every setData.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    public DriverImageGridAdapter(Context context) {
        this._inflater = LayoutInflater.from(context);
        this._context = context;
    }

    /**
     * Both lists are cleared first, so repeated calls replace the images rather than append to
     * them.
     */
    public void setData(ArrayList<Guid> imagesList) {
        _imagesList.clear();
        imageUrls.clear();
        _imagesList.addAll(imagesList);
        for (int i = 0; i < imagesList.size(); i++) {
            String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), imagesList.get(i));
            imageUrls.add(portraitUrl);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _imagesList.size();
    }

    @Override
    public Object getItem(int position) {
        return position == _imagesList.size() ? "" : _imagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ImageView imageView;
        // The tag stores the ImageView itself rather than a holder object, and the else branch
        // reads it back the same way.
        if (view == null) {
            view = this._inflater.inflate(R.layout.adapter_image_grid_item, null);
            imageView = (ImageView) view.findViewById(R.id.grid_item_image);
            view.setTag(imageView);
        } else {
            imageView = (ImageView) view.getTag();
        }


            String portraitUrl = UrlUtility.format("http://{0}/{1}", LoginConfiguration.getQiniuBaseUrl(_context), _imagesList.get(position));
            BOImageLoader.getInstance().DisplayImage(portraitUrl, imageView);
            // A new listener is attached on every bind, so a recycled view opens the pager at its
            // current position, which is captured as final.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent openCameraIntent = CollaborationIntentCenter.createImagePagerIntentViaUrls(_context, imageUrls, position);
                    _context.startActivity(openCameraIntent);
                }
            });

        return view;
    }
}
