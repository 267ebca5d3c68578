/*
 * Builds the title bar in code as one horizontal row: the first logo, its separator line, the
 * second logo, the title layout, and then the right-hand layout. The setters change these child
 * views in place rather than rebuilding the row. getTitleTextLayout and clearTitleView let a
 * caller swap the title text for other views and later restore the same text view. The logos and
 * the line take no space until a setter gives them an image.
 */
package collaboration.infrastructure.ui.andbase;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import collaboration.infrastructure.ui.R;

/**
 * Title bar of AbActivity: the logo (back) button with its separator line, an optional second
 * logo, the title text in its own layout, and the views added on the right.
 */
public class AbTitleBar extends LinearLayout {
    private ImageView logoView;
    private ImageView logoLineView;
    private ImageView logoView2;
    private LinearLayout titleTextLayout;
    private TextView titleTextButton;
    private LinearLayout rightLayout;

    public AbTitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height of 48 dp matches the fixed 48 dp height of both logo views, so
        // showing a logo does not change the bar's height.
        setMinimumHeight(dp(48));
        setBackgroundResource(R.color.title_bar_bg);

        logoView = new ImageView(context);
        logoView.setPadding(dp(10), 0, dp(10), 0);
        // The logos and the line start GONE, so they take no width until setLogo, setLogo2 or
        // setLogoLine makes them visible.
        logoView.setVisibility(GONE);
        addView(logoView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        logoLineView = new ImageView(context);
        logoLineView.setVisibility(GONE);
        addView(logoLineView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        logoView2 = new ImageView(context);
        logoView2.setPadding(dp(5), 0, dp(5), 0);
        logoView2.setVisibility(GONE);
        addView(logoView2, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        titleTextLayout = new LinearLayout(context);
        titleTextLayout.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 gives the title layout whatever width the logos and the right
        // layout leave, which pushes the right views to the far end.
        addView(titleTextLayout, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        titleTextButton = new TextView(context);
        titleTextButton.setTextColor(getResources().getColor(R.color.title_bar_text));
        titleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The title stays on one line, so a long title cannot make the bar taller.
        titleTextButton.setSingleLine(true);
        titleTextLayout.addView(titleTextButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rightLayout = new LinearLayout(context);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        addView(rightLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private int dp(float value) {
        // Converts density-independent pixels to pixels and truncates the result; for example, 48
        // dp at a density of 1.5 gives 72 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTitleText(String text) {
        titleTextButton.setText(text);
    }

    public void setTitleText(int resId) {
        titleTextButton.setText(resId);
    }

    public void setTitleTextBold(boolean bold) {
        titleTextButton.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public void setTitleTextSize(int sp) {
        titleTextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setTitleTextMargin(int left, int top, int right, int bottom) {
        // The cast holds because the text view sits in titleTextLayout, a LinearLayout. The
        // margins given here are raw pixels, not dp.
        LayoutParams params = (LayoutParams) titleTextButton.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        titleTextButton.setLayoutParams(params);
    }

    public TextView getTitleTextButton() {
        return titleTextButton;
    }

    /**
     * The title's container; a caller may replace its children (e.g. with a segmented control).
     */
    public LinearLayout getTitleTextLayout() {
        return titleTextLayout;
    }

    public void setTitleBarGravity(int titleGravity, int rightGravity) {
        // Vertical centering is ORed in, so callers pass only the horizontal part, for example
        // Gravity.CENTER to centre the title.
        titleTextLayout.setGravity(titleGravity | Gravity.CENTER_VERTICAL);
        rightLayout.setGravity(rightGravity | Gravity.CENTER_VERTICAL);
    }

    public void setLogo(int resId) {
        logoView.setImageResource(resId);
        logoView.setVisibility(VISIBLE);
    }

    public void setLogo2(int resId) {
        logoView2.setImageResource(resId);
        logoView2.setVisibility(VISIBLE);
    }

    public View getLogoView() {
        return logoView;
    }

    public void setLogoLine(int resId) {
        logoLineView.setImageResource(resId);
        logoLineView.setVisibility(VISIBLE);
    }

    /**
     * A null drawable hides the separator line.
     */
    public void setLogoLine(Drawable drawable) {
        logoLineView.setImageDrawable(drawable);
        logoLineView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setTitleBarBackgroundDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    public void addRightView(View view) {
        // Each call appends another view, so a screen that replaces its buttons calls
        // clearRightView first.
        rightLayout.addView(view);
    }

    public void clearRightView() {
        rightLayout.removeAllViews();
    }

    /**
     * Empties the title and puts back the plain title text where a caller replaced it.
     */
    public void clearTitleView() {
        titleTextLayout.removeAllViews();
        titleTextButton.setText("");
        // The same text view instance is added back, so setTitleText and the other title setters
        // keep working on it afterwards.
        titleTextLayout.addView(titleTextButton);
    }
}
