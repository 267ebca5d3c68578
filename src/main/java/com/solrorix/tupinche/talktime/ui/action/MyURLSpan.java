/*
 * Clickable text span that opens its URL in InsideWebActivity, styled with this module's back
 * icon, action bar background, bottom navigation bar and main color.
 */
package com.solrorix.tupinche.talktime.ui.action;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import collaboration.infrastructure.ui.InsideWebActivity;

import com.solrorix.tupinche.talktime.ui.R;

public class MyURLSpan extends ClickableSpan {

    private String mUrl;
    private Context _context;

    public MyURLSpan(String url, Context context) {
        mUrl = url;
        _context = context;
    }
    @Override
    public void onClick(View widget) {
	    // Launched from the context given at construction, not from the clicked widget.
	    Intent intent = new Intent(_context, InsideWebActivity.class);
        intent.putExtra("IconRes", R.drawable.back_btn_ichat_selector);
        intent.putExtra("BackgroundRes", R.drawable.actionbar_ichat_backg);
        intent.putExtra("WithNavigationBottomBar", true);
        intent.putExtra("Url", mUrl);
        intent.putExtra("MainColorResId", R.color.ichat);
        _context.startActivity(intent);
    }

}
