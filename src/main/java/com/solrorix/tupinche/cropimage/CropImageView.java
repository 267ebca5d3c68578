/*
 * Keeps two rectangles in view coordinates: image, where the bitmap is drawn after fitting, and
 * frame, the crop area. layoutFrame sets both whenever the image or the view size changes.
 * onTouchEvent then moves or resizes frame inside image, and onDraw shades everything outside
 * frame. getCroppedImage maps frame back through the fit scale to bitmap pixels.
 */
package com.solrorix.tupinche.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image fitted into the view with a crop frame of a fixed aspect ratio on top. Dragging
 * inside the frame moves it; dragging its lower right corner resizes it. The frame never leaves the
 * image.
 */
public class CropImageView extends View {
	private Bitmap bitmap;
	private int aspectX = 1, aspectY = 1;
	private final RectF image = new RectF();
	private final RectF frame = new RectF();
	private final Paint shade = new Paint();
	private final Paint line = new Paint();
	/**
	 * Pointer position from the previous event; moves use the difference from it.
	 */
	private float lastX, lastY;
	/**
	 * Chosen on ACTION_DOWN: true when the touch starts within the grip distance of the frame's
	 * lower right corner.
	 */
	private boolean resizing;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(0x99000000);
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setImage(Bitmap bitmap, int aspectX, int aspectY) {
		this.bitmap = bitmap;
		// A ratio part of zero or less becomes 1, which also keeps the later divisions by aspectX
		// and aspectY away from zero.
		this.aspectX = aspectX > 0 ? aspectX : 1;
		this.aspectY = aspectY > 0 ? aspectY : 1;
		layoutFrame(getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutFrame(w, h);
	}

	/** Fits the image into w x h and puts the largest frame of the ratio, at 80 %, in its middle. */
	private void layoutFrame(int w, int h) {
		if (bitmap == null || w == 0 || h == 0) {
			return;
		}
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		float iw = bitmap.getWidth() * scale, ih = bitmap.getHeight() * scale;
		image.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
		// The frame width is the largest that fits the ratio inside the fitted image, times 0.8: a
		// 400x300 fitted image with ratio 1:1 gives min(400, 300) * 0.8 = 240, and so a frame 240
		// high.
		float fw = Math.min(iw, ih * aspectX / aspectY) * 0.8f;
		float fh = fw * aspectY / aspectX;
		frame.set(image.centerX() - fw / 2, image.centerY() - fh / 2, image.centerX() + fw / 2, image.centerY() + fh / 2);
	}

	/** The part of the image inside the frame, in the image's own pixels. */
	public Bitmap getCroppedImage() {
		if (bitmap == null) {
			return null;
		}
		if (frame.isEmpty()) {
			// Before the view has been measured, the frame is laid out against a size at least as
			// large as the bitmap, so a crop can still be computed.
			layoutFrame(Math.max(getWidth(), bitmap.getWidth()), Math.max(getHeight(), bitmap.getHeight()));
		}
		// One factor serves both axes because the fit keeps the aspect ratio: a 2000 px wide
		// bitmap fitted to 500 gives 4, so a frame 100 px right of image.left starts at bitmap x
		// 400.
		float scale = bitmap.getWidth() / image.width();
		Rect crop = new Rect(Math.round((frame.left - image.left) * scale), Math.round((frame.top - image.top) * scale),
				Math.round((frame.right - image.left) * scale), Math.round((frame.bottom - image.top) * scale));
		// Rounding can push an edge one pixel past the bitmap, so the crop is clamped to it; the
		// minimum of 1x1 keeps createBitmap from getting a zero size.
		crop.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, crop.left, crop.top, Math.max(1, crop.width()), Math.max(1, crop.height()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null) {
			return;
		}
		canvas.drawBitmap(bitmap, null, image, null);
		canvas.drawRect(0, 0, getWidth(), frame.top, shade);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
		canvas.drawRect(frame, line);
		float corner = 12 * getResources().getDisplayMetrics().density;
		canvas.drawRect(frame.right - corner, frame.bottom - corner, frame.right, frame.bottom, line);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float grip = 32 * getResources().getDisplayMetrics().density;
			resizing = Math.abs(x - frame.right) < grip && Math.abs(y - frame.bottom) < grip;
			break;
		case MotionEvent.ACTION_MOVE:
			if (resizing) {
				// The width follows whichever of the finger's x or y pulls further, at least 48
				// px, and is then capped so neither the right nor the bottom edge passes the
				// image.
				float w = Math.max(48, Math.max(x - frame.left, (y - frame.top) * aspectX / aspectY));
				frame.right = frame.left + Math.min(w, Math.min(image.right - frame.left, (image.bottom - frame.top) * aspectX / aspectY));
				frame.bottom = frame.top + (frame.right - frame.left) * aspectY / aspectX;
			} else {
				// The step is clamped so the frame stops at the image's edges instead of leaving
				// it.
				float dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, x - lastX));
				float dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, y - lastY));
				frame.offset(dx, dy);
			}
			invalidate();
			break;
		}
		// Stored on every event, ACTION_DOWN included, so the first move is measured from where
		// the touch began.
		lastX = x;
		lastY = y;
		return true;
	}
}
