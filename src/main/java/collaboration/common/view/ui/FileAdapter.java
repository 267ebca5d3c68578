/*
 * Holds a case-insensitively sorted copy of the given names and binds each to a one-line text row,
 * checking the file system on every bind to add a separator after folders. A null name array gives
 * an empty list.
 */
package collaboration.common.view.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the names in one folder, sorted; folders show a trailing separator.
 */
public class FileAdapter extends BaseAdapter {
	public String rootPath;
	private String[] fileNames;
	private LayoutInflater inflater;

	public FileAdapter(Context context, String rootPath, String[] fileNames) {
		this.rootPath = rootPath;
		// Copied so sorting does not reorder the caller's array.
		this.fileNames = fileNames == null ? new String[0] : fileNames.clone();
		Arrays.sort(this.fileNames, String.CASE_INSENSITIVE_ORDER);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return fileNames.length;
	}

	@Override
	public String getItem(int position) {
		return fileNames[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, as the names never change after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The cast below relies on this row layout's root being a TextView.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		String name = fileNames[position];
		boolean isDirectory = new File(rootPath, name).isDirectory();
		((TextView) convertView).setText(isDirectory ? name + File.separator : name);
		return convertView;
	}
}
