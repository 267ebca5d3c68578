/*
 * Shows a location attachment as a stretched background image with an address caption pinned to
 * its bottom edge on a translucent dark strip. The two children are built once in init, and
 * setAddress later resizes both so that the image and the caption share one width taken from the
 * measured caption text.
 */
package collaboration.infrastructure.ui.view;

import android.common.DensityUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

public class LocationView extends RelativeLayout {
    ImageView image;

    TextView address;

    public LocationView(Context context) {
        super(context);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        image = new ImageView(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(params);
        image.setImageResource(R.drawable.default_location_attachment_bg);
        image.setScaleType(ImageView.ScaleType.FIT_XY);

        address = new TextView(context);
        LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        address.setLayoutParams(textParams);
        address.setGravity(Gravity.CENTER);
        // ARGB 0x88000000 is half-transparent black, so the image stays visible behind the
        // caption.
        address.setBackgroundColor(0x88000000);
        address.setTextColor(Color.WHITE);
        address.setPadding(10, 10, 10, 10);
        addView(image);
        addView(address);
    }

    public void setAddress(String location){
        // INVISIBLE rather than GONE keeps the caption's layout slot, so the sizing below still
        // runs on an empty label.
        if(TextUtils.isEmpty(location)) {
            this.address.setVisibility(INVISIBLE);
        }else {
            this.address.setVisibility(VISIBLE);
        }
        // Null becomes "" so that setText, length() and getTextBounds below never see null.
        if (location == null) location = "";
        this.address.setText(location);
        Rect rect = new Rect();
        Paint paint = this.address.getPaint();
        paint.getTextBounds(location, 0, location.length(), rect);
        int width = rect.width();
        // The text width has a floor of dp2px(100). For example, text 150 px wide with dp2px(100)
        // returning 200 gives width 200, and both views become 220 px wide.
        if (width < DensityUtils.dp2px(100)) width = DensityUtils.dp2px(100);
        // The extra 20 px covers the caption's 10 px left and right padding. The image height is
        // fixed at dp2px(100).
        LayoutParams params = new LayoutParams(
                width + 20,
                DensityUtils.dp2px(100));
        image.setLayoutParams(params);
        // A fresh LayoutParams carries no rules, so ALIGN_PARENT_BOTTOM has to be added again.
        LayoutParams textParams = new LayoutParams(
                width + 20,
                LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        address.setLayoutParams(textParams);
    }
}
