/*
 * Draws a crop overlay: semi-transparent black over the whole view except a centered window of
 * imageWidth by imageHeight, which is outlined in white. The window size comes from layout
 * attributes. onDraw stores the window's top-left corner in fields that getCropRect later reads,
 * so the crop rectangle only holds real values after the view has been drawn at least once.
 */
package collaboration.infrastructure.ui.crop;

import android.common.DensityUtils;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import collaboration.infrastructure.ui.R;

public class ClipView extends View {
    private int imageX, imageY;
    private float imageWidth, imageHeight;
    public static final int SX = 5;
    public static final int EX = 5;

    public ClipView(Context context) {
        super(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ClipView);

        // These defaults apply only when the attribute is absent: the screen width minus 200 px,
        // and 200 dp converted to pixels.
        imageWidth = array.getDimension(R.styleable.ClipView_imageWidth, DensityUtils.getScreenWidth(context) - 200);
        imageHeight = array.getDimension(R.styleable.ClipView_imageHeight, DensityUtils.dp2px(200));
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The window is re-centered from the view's current size on every draw, and Math.abs keeps
        // both offsets non-negative. Example: a 1080x1920 view with an 880x600 window gives imageX
        // 100 and imageY 660.
        final int selfWidth = getWidth();
        final int selfHeight = getHeight();

        Paint paint = new Paint();
        paint.setColor(0xaa000000);

        // 上边框
        imageX = (int) (Math.abs(selfWidth - imageWidth) / 2);
        imageY = (int) (Math.abs(selfHeight - imageHeight) / 2);

        // The four mask rectangles meet at the window's edges, so the window itself stays
        // unshaded.
        canvas.drawRect(0, 0, selfWidth, imageY, paint);
        // 左边框
        canvas.drawRect(0, imageY, imageX, imageY + imageHeight, paint);
        // 右边框
        canvas.drawRect(imageX + imageWidth, imageY, selfWidth, imageY + imageHeight, paint);
        // 底部边框
        canvas.drawRect(0, imageY + imageHeight, selfWidth, selfHeight, paint);

        Paint paintLine = new Paint();
        paintLine.setColor(0xffffffff);
        canvas.drawLine(imageX, imageY, imageX + imageWidth, imageY, paintLine);
        canvas.drawLine(imageX + imageWidth, imageY, imageX + imageWidth, imageY + imageHeight, paintLine);
        canvas.drawLine(imageX + imageWidth, imageY + imageHeight, imageX, imageY + imageHeight, paintLine);
        canvas.drawLine(imageX, imageY + imageHeight, imageX, imageY, paintLine);

    }

    /**
     * Uses the corner saved by the last onDraw. With imageX 100, imageY 660 and an 880x600 window
     * it returns (105, 670, 980, 1260), which is inset 5 px on the left and 10 px on top.
     */
    public Rect getCropRect() {
        return new Rect(imageX + SX, imageY + 10, (int) (imageX + imageWidth), (int) (imageY + imageHeight));
    }
}
