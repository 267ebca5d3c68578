/*
 * Lists exchange offers for passengers; each row shows an image loaded from the item's own URL
 * plus the item's description. setData replaces the public list and rebinds. getView reuses rows
 * through a Holder stored in the view tag.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import collaboration.infrastructure.ui.images.BOImageLoader;

import com.solrorix.tupinche.R;
import com.solrorix.tupinche.exchange.datamodel.CarExchangdate;

import java.util.ArrayList;

public class PassengerCarExchangeAdapter extends BaseAdapter {
    private LayoutInflater _inflater;
    private Context _context;
    /**
     * Public; in this class it is filled only through setData.
     */
    public ArrayList<CarExchangdate> carExchangdates = new ArrayList<CarExchangdate>();


    public PassengerCarExchangeAdapter(Context context) {
        this._inflater = LayoutInflater.from(context);
        this._context = context;
    }

    /**
     * Clearing before adding keeps getCount equal to the size of the latest list passed in, rather
     * than letting items pile up across calls.
     */
    public void setData(ArrayList<CarExchangdate> carExchangdate ){
        carExchangdates.clear();
        carExchangdates.addAll(carExchangdate);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return carExchangdates.size();
    }

    @Override
    public Object getItem(int i) {
        return carExchangdates.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row looks up its two views once and tags itself with the Holder; a recycled row
        // reads that Holder back.
        Holder holder = null;
        if (view == null) {
            holder = new Holder();
            view = this._inflater.inflate(R.layout.passenger_exchange_list_item, null);
            holder.image = (ImageView) view.findViewById(R.id.passenger_exchange_image);
            holder.text = (TextView) view.findViewById(R.id.passenger_exchange_description);
            view.setTag(holder);
        }else{
            holder = (Holder) view.getTag();
        }
        CarExchangdate exchangdate  = carExchangdates.get(i);
        // The URL is used exactly as the item gives it, with no base URL prefix, unlike the
        // Guid-based adapters.
        BOImageLoader.getInstance().DisplayImage(exchangdate.getImageURL(), holder.image);
        holder.text.setText(exchangdate.getDescription());


        return view;
    }

    /**
     * Child views of one row, found once on inflation and reused whenever the row is recycled.
     */
    class Holder {
        ImageView image;
        TextView text;

    }
}
