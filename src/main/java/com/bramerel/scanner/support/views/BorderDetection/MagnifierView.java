/*
 * Draws a circular close-up of a bitmap around the corner point being dragged, fed by a
 * BorderDetectionImageView selection listener. A corner move stores the point and forces a redraw.
 * A release clears it, and the view then draws nothing. When a point is set, onDraw paints a
 * shadow disc, a circular crop of the bitmap centred on that point, a crosshair built in
 * onSizeChanged and a white ring. The point is read as fractions of the bitmap size, so setBitmap
 * must be called before the first corner move is drawn.
 */
package com.bramerel.scanner.support.views.BorderDetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class MagnifierView extends View implements
        BorderDetectionImageView.SelectionListener {

	/**
	 * PADDING is 3 + 5 = 8 units, scaled by density at use, leaving room for the ring stroke and
	 * shadow inside the view.
	 */
	private static int STROKE_WIDTH = 3;
	private static int SHADOW_RADIUS = STROKE_WIDTH + 2;
	private static int PADDING = STROKE_WIDTH + SHADOW_RADIUS;

	private Paint bitmapPaint, crosshairPaint, ringPaint, shadowPaint;
	private Bitmap bitmap;

	private FocusPoint focus;
	private Path crosshair;

	public MagnifierView(Context c, AttributeSet attrs) {
		super(c, attrs);
		initPaints();
	}

	// Cuts a circle centred on (x, y) out of the bitmap; its diameter is the
	// smaller of width and height.
	private Bitmap createCircleCrop(Bitmap bitmap, int x, int y, int width,
			int height) {
		Bitmap output = null;
		// The output is a square whose side is the smaller dimension, which is the circle's
		// diameter.
		if (width < height) {
			output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		} else {
			output = Bitmap.createBitmap(height, height,
					Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The canvas is cleared to fully transparent so the corners outside the circle stay empty.
		canvas.drawARGB(0, 0, 0, 0);
		if (width < height) {
			canvas.drawCircle(width / 2, width / 2, width / 2, paint);
		} else {
			canvas.drawCircle(height / 2, height / 2, height / 2, paint);
		}
		// SRC_IN keeps bitmap pixels only where the circle was already painted, which cuts the
		// bitmap to a disc.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		if (width < height) {
			// The offset puts bitmap pixel (x, y) at the centre, e.g. width 100 and x 400 draw
			// from -350, so pixel 400 lands at 50.
			canvas.drawBitmap(bitmap, -x + (width / 2),
					-y + (width / 2), paint);
		} else {
			canvas.drawBitmap(bitmap, -x + (height / 2),
					-y + (height / 2), paint);
		}
		return output;
	}

	private void initPaints() {
		float density = getResources().getDisplayMetrics().density;

		bitmapPaint = new Paint();

		crosshairPaint = new Paint();
		crosshairPaint.setColor(0xFFff0000);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(1 * density);

		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setColor(0xFFFFFFFF);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(STROKE_WIDTH * density);

		shadowPaint = new Paint();
		// The whole view is switched to a software layer so the shadow layer on shadowPaint is
		// rendered.
		setLayerType(LAYER_TYPE_SOFTWARE, shadowPaint);
		shadowPaint.setShadowLayer(SHADOW_RADIUS * density, 0, 1 * density, 0xFF000000);
	}

	@Override
	public void onCornerMoved(float x, float y) {
		// invalidate schedules onDraw, which reads this focus.
		focus = new FocusPoint(this, x, y);
		invalidate();
	}

	@Override
	public void onCornerReleased() {
		// A null focus makes the next onDraw skip all drawing.
		focus = null;
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (focus != null) {
			int width = getWidth();
			int height = getHeight();
			float density = getResources().getDisplayMetrics().density;

			// The shadow disc is drawn first so the crop and ring cover all but its blurred edge.
			canvas.drawCircle(width / 2, height / 2, (width / 2f)
					- PADDING * density, shadowPaint);

			// Focus coordinates are fractions, e.g. 0.5 on a 1000-pixel-wide bitmap gives column
			// 500.
			int cropX = (int) (focus.getX() * bitmap.getWidth());
			int cropY = (int) (focus.getY() * bitmap.getHeight());

			// draw cropped bitmap
			canvas.drawBitmap(createCircleCrop(bitmap, cropX, cropY, width
					- (int) (PADDING * density * 2), height
					- (int) (PADDING * density * 2)), PADDING * density, PADDING
					* density, bitmapPaint);
			// draw crosshair
			canvas.drawPath(crosshair, crosshairPaint);
			// draw ring

			canvas.drawCircle(width / 2, height / 2, (width / 2f)
					- PADDING * density, ringPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each arm is 30 density-scaled units, centred, e.g. w=200 and dim=60 give a horizontal
		// line from x=70 to 130.
		int dim = (int) (30 * getResources().getDisplayMetrics().density);
		// The path is rebuilt on every size change so it stays centred, and onDraw relies on it
		// existing.
		crosshair = new Path();
		crosshair.moveTo((w - dim) / 2, h / 2);
		crosshair.lineTo((w + dim) / 2, h / 2);
		crosshair.moveTo(w / 2, (h - dim) / 2);
		crosshair.lineTo(w / 2, (h + dim) / 2);
	}

	public void setBitmap(Bitmap b) {
		// No invalidate here; the new bitmap appears at the next redraw.
		bitmap = b;
	}

	/**
	 * Holds the latest reported corner position until release.
	 */
	private class FocusPoint {
		final MagnifierView owner;
		float x, y;

		public FocusPoint(MagnifierView owner, float x, float y) {
			super();
			this.owner = owner;
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}
}
