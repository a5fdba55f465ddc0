package com.burhanrashid52.imageeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the PhotoEditor library's EditImageActivity, which no registry here serves: it
 * shows the bitmap left in {@link #bitmap}, lets the user draw on a copy of it with a finger, and
 * on done leaves the drawn copy in {@link #bitmap}, sets RESULT_OK and finishes.
 */
public class EditImageActivity extends Activity {

    /** The bitmap handed over by the caller, and the edited one handed back. */
    public static Bitmap bitmap;

    private DrawingView drawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawingView = new DrawingView(this, bitmap.copy(Bitmap.Config.ARGB_8888, true));
        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(v -> {
            bitmap = drawingView.image;
            setResult(RESULT_OK);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(drawingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(doneButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Shows the image fitted to the view and draws the finger's strokes onto it.
     */
    static class DrawingView extends View {

        final Bitmap image;
        private final Canvas imageCanvas;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix imageToView = new Matrix();
        private final Matrix viewToImage = new Matrix();
        private final float[] point = new float[2];
        private float lastX, lastY;

        DrawingView(Context context, Bitmap image) {
            super(context);
            this.image = image;
            imageCanvas = new Canvas(image);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Math.max(image.getWidth(), image.getHeight()) / 150f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            imageToView.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            imageToView.invert(viewToImage);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(image, imageToView, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            point[0] = event.getX();
            point[1] = event.getY();
            viewToImage.mapPoints(point);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                imageCanvas.drawLine(lastX, lastY, point[0], point[1], paint);
                invalidate();
            }
            lastX = point[0];
            lastY = point[1];
            return true;
        }
    }
}
