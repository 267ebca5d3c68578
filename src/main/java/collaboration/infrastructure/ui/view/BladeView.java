/*
 * Draws 27 labels, A to Z then '#', in equal rows down the view and turns the vertical position of
 * a touch into one of them. onTouchEvent stores the row under the finger in choose, tells the
 * listener only when that row changes, and redraws. onDraw reads choose to shade the strip and
 * colour the chosen letter. Lifting or cancelling resets choose to -1, so the next touch reports
 * its letter again even if it is the same one.
 */
package collaboration.infrastructure.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import collaboration.infrastructure.ui.R;

/**
 * The A-Z and '#' strip beside an indexed list. Touching or sliding over it reports each letter
 * under the finger once.
 */
public class BladeView extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnItemClickListener {
        void onItemClick(String letter);
    }

    private OnItemClickListener onItemClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Row of the letter under the finger, or -1 while untouched; it drives both the pressed
     * background and the letter highlight.
     */
    private int choose = -1;

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (choose >= 0) {
            canvas.drawColor(getResources().getColor(R.color.blade_pressed_bg));
        }
        float itemHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(getResources().getColor(i == choose ? R.color.blade_letter_chosen : R.color.blade_letter));
            // The baseline sits at the row's bottom minus half the spare height: with a 540 px
            // view each row is 20 px, so a 16 px text puts row 0's baseline at 18.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - (itemHeight - paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scales y to a row index: y = 110 on a 540 px view gives 110 / 540 * 27 = 5.5, truncated
        // to 5, the letter F.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
