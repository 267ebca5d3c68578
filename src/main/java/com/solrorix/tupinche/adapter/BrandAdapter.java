/*
 * Groups brand names into alphabetical sections for a pinned-header list. setData sorts the names
 * with BrandSortRule, buckets them by the upper-cased first character of
 * DirectoryUser.getIndexString, and records the section keys in indexs in the order they are first
 * seen. The other methods then turn each (section, position) pair into a key through indexs and a
 * brand through _groupedBrands. The two structures must stay in step, because a section number is
 * an index into indexs and its key selects the bucket.
 */
package com.solrorix.tupinche.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.BrandSortRule;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.view.PinnedHeaderListSectionedBaseAdapter;

import com.solrorix.tupinche.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BrandAdapter extends PinnedHeaderListSectionedBaseAdapter {
    private LayoutInflater _inflater;
    /**
     * Section keys in display order; the list position of a key is its section number.
     */
    public ArrayList<Character> indexs = new ArrayList<Character>();
    /**
     * Maps each section key to its brands, which stay in sorted order because they are added in
     * the order of the sorted input.
     */
    private HashMap<Character,ArrayList<String>> _groupedBrands = new HashMap<Character, ArrayList<String>>();

    public BrandAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds both structures from scratch, so no section from an earlier call survives. The
     * brands list is sorted in place, which reorders the caller's list.
     */
    public void setData(List<String> brands){
        _groupedBrands = new HashMap<Character, ArrayList<String>>();
        indexs = new ArrayList<Character>();
        Collections.sort(brands,  new BrandSortRule());
        boolean isHaveSharp = false;
        ArrayList<String> blankNameUser = new ArrayList<String>();
        for(String brand : brands)
        {
        	// Brands with an empty index string are held aside. If '#' was not yet a section when
        	// the first of them was seen, they are appended as a final '#' section after all the
        	// lettered ones.
        	if(TextUtils.isEmpty(DirectoryUser.getIndexString(brand))) {
                if (!indexs.contains('#')){
                    isHaveSharp = true;
                }
                blankNameUser.add(brand);
                continue;
            }
        	Character character = DirectoryUser.getIndexString(brand).toUpperCase().charAt(0);
            if (!indexs.contains(character)){
                indexs.add(character);
                ArrayList<String> arrayList = new ArrayList<String>();
                _groupedBrands.put(character,arrayList);
            }
            _groupedBrands.get(character).add(brand);
        }
        if (isHaveSharp){
        	indexs.add('#');
        	_groupedBrands.put('#', blankNameUser);
        }
        notifyDataSetChanged();
    }
    /**
     * Converts a letter to a flat list position by counting one header row per section plus every
     * item before it. For example, with indexs [A, B, C] where A holds 3 brands and B holds 2, "C"
     * gives (3+1)+(2+1)=7. Returns -1 when no section matches. Only the first character of select
     * is compared, so select must be non-empty and indexs must hold at least one key.
     */
    public int getSelection(String select){
    	if (select.charAt(0)== indexs.get(0)){
            return 0;
        }else {
            int selection = 0;
            for (Character index : indexs){
            	if (select.charAt(0) == index){
                    return selection;
                }
                selection += _groupedBrands.get(index).size()+1;
            }
            return -1;
        }
  
    }

    public Object getItem(int section, int position) {
        return _groupedBrands.get(indexs.get(section)).get(position);
    }

    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return _groupedBrands.size();
    }


    @Override
    public int getCountForSection(int section) {
        return _groupedBrands.get(indexs.get(section)).size();
    }


    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.brand_item, null);
            holder.name = (TextView)convertView.findViewById(R.id.item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        String name =_groupedBrands.get(indexs.get(section)).get(position);
        holder.name.setText(name);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        LinearLayout layout;
        if (convertView != null && convertView instanceof LinearLayout) {
            layout = (LinearLayout) convertView;
        }else {
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout =(LinearLayout) inflater.inflate(R.layout.header_item, null);
        }
        ((TextView) layout.findViewById(R.id.textItem)).setText(String.valueOf(indexs.get(section)));
        return layout;
    }


    class ViewHolder {
        TextView name;

    }

    class Holder {

        TextView name;
    }

}
