package com.solrorix.tupinche.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the height of all its rows, for use inside a ScrollView; every cell is
 * laid out, so getChildAt reaches each item.
 */
public class myselfGridView extends GridView {

	public myselfGridView(Context context) {
		super(context);
	}

	public myselfGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public myselfGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
