/*
 * Draws an adjustable four-corner selection over the bitmap and lets one finger drag whichever
 * corner is nearest. A Quad holds the corners as fractions of the bitmap width and height, with
 * x,y pairs for corners 0 to 3. onDraw maps these fractions to view pixels by adding only the
 * translation of the image matrix, not its scale. It then paints a dimmed area outside the
 * selection, a dashed grid and the outline. onTouch picks a corner on down, passes pixel deltas to
 * moveCorner and reports to the SelectionListener. Until setImageBitmap, setQuad and one draw have
 * run, sizes and offsets are still zero.
 */
package com.bramerel.scanner.support.views.BorderDetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Arrays;

public class BorderDetectionImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Scratch buffer for the 3×3 image matrix, cleared and refilled on each draw.
     */
    private final float[] matrixValues = new float[9];
    /**
     * View-pixel x,y of corners 0 to 3, rebuilt on each draw; the same array is handed out by
     * getSelectionCoordinates, so callers see later draws overwrite it.
     */
    private final float[] cornerPoints = new float[8];

    private final Path outlinePath = new Path();
    private Path shadowPath = new Path(outlinePath);
    private Path gridPath = new Path();

    private Paint shadowPaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Paint gridPaint = new Paint();

    /**
     * Dashes 7 px on and 7 px off, shared by every grid line.
     */
    private DashPathEffect gridDashPathEffect = new DashPathEffect(new float[]{7, 7}, 0);

    /**
     * Last finger position in view pixels; each move event measures its delta from here.
     */
    private float touchX = -1f;
    private float touchY = -1f;
    /**
     * Index 0 to 3 of the dragged corner, chosen on down; -1 before any touch.
     */
    private int selectedCorner = -1;
    /**
     * Image translation truncated to whole pixels in onDraw; touch mapping and clamping read it,
     * so they depend on a prior draw.
     */
    private float offsetX;
    private float offsetY;

    private int imageWidth;
    private int imageHeight;

    private SelectionListener listener;

    private float[] selectionCoordinates;

    private Quad quad;
    /**
     * Action index of the pointer that owns the drag, or -1 when no drag is active.
     */
    private int activePointer = -1;


    public BorderDetectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Shrinks the pixel delta so the corner stops 0.03 (in fraction units along the move) short of
     * each line through two of the other corners, clamps it to the bitmap rectangle and then
     * applies it to the quad. The line checks always use the original normalised delta nx,ny, even
     * after dx,dy have been scaled.
     */
    public void moveCorner(int corner, float dx, float dy) {
        float nx = dx / imageWidth;
        float ny = dy / imageHeight;

        float[] co = quad.getCoords();
        // Values 0 to 3 of c run the line checks; the first c of 4 or more, skipping the moved
        // corner, does the clamp and returns.
        for (int c = 0; c <= 5; c++) {
            if (c == corner) {
                continue;
            }
            // once all sides are checked, keep the corner inside the image bounds and apply the move
            if (c >= 4) {
                float minx = offsetX;
                float maxx = offsetX + imageWidth;
                float miny = offsetY;
                float maxy = offsetY + imageHeight;
                // Clamp example: width 1000, offsetX 0, corner at 0.98 (980 px), dx 50 gives x
                // 1030 > 1000, so dx becomes 1000 - 980 = 20, a 0.02 move.
                float x = quad.getCoords()[corner * 2] * imageWidth + offsetX + dx;
                float y = quad.getCoords()[corner * 2 + 1] * imageHeight + offsetY + dy;
                if (x < minx) {
                    dx = minx - (x - dx);
                } else if (x > maxx) {
                    dx = maxx - (x - dx);
                }
                if (y < miny) {
                    dy = miny - (y - dy);
                } else if (y > maxy) {
                    dy = maxy - (y - dy);
                }
                quad.translateCorner(corner, dx / imageWidth, dy / imageHeight);
                invalidate();
                return;
            }

            for (int s = c + 1; s < 4; s++) {
                // if this is the corner we're moving
                // or the side starts or ends on the corner we're moving, skip the check
                if (c == corner || s == corner) {
                    continue;
                }
                // Cross product of the move with the line direction s→c; zero means the move is
                // parallel to that line and can never cross it.
                float uz = (co[c * 2 + 1] - co[s * 2 + 1]) * nx - (co[c * 2] - co[s * 2]) * ny;
                if (uz != 0) {
                    // r is the multiple of the move at which the corner would reach the line
                    // through s and c. A negative r means the line lies behind the move direction.
                    float r = -((co[corner * 2] - co[s * 2]) * (co[c * 2 + 1] - co[s * 2 + 1]) - (co[corner * 2 + 1] - co[s * 2 + 1]) * (co[c * 2] - co[s * 2])) / uz;
                    if (r >= 0) {
                        float nl = (float) Math.sqrt(nx * nx + ny * ny);
                        float mind = (r - 1f) * nl;
                        float md = 0.03f;
                        if (mind < md) {
                            float f = r - md / nl;
                            dx = dx * f;
                            dy = dy * f;
                        }
                    }
                }
            }
        }
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public Quad getQuad() {
        return quad;
    }

    public float[] getSelectionCoordinates() {
        // Empty until a draw has run with a quad set; after that it holds the live pixel array.
        return ((selectionCoordinates == null) ? new float[0] : selectionCoordinates);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Arrays.fill(matrixValues, 0);
        getImageMatrix().getValues(matrixValues);
        Arrays.fill(cornerPoints, 0);
        // Only translation is read, so the mapping assumes the bitmap is drawn at its own pixel
        // size.
        offsetX = (int) matrixValues[Matrix.MTRANS_X];
        offsetY = (int) matrixValues[Matrix.MTRANS_Y];

        if (quad != null) {

            float[] co = quad.getCoords();
            cornerPoints[0] = co[0] * imageWidth + offsetX; //xA
            cornerPoints[2] = co[2] * imageWidth + offsetX; //xB
            cornerPoints[4] = co[4] * imageWidth + offsetX; //xC
            cornerPoints[6] = co[6] * imageWidth + offsetX; //xD
            cornerPoints[1] = co[1] * imageHeight + offsetY; //yA
            cornerPoints[3] = co[3] * imageHeight + offsetY; //yB
            cornerPoints[5] = co[5] * imageHeight + offsetY; //yC
            cornerPoints[7] = co[7] * imageHeight + offsetY; //yD

            // get the selection outline path and paint ready
            outlinePaint.setARGB(255, 244, 67, 54);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(5);
            outlinePaint.setAntiAlias(true);
            outlinePath.reset();

            // The outline visits corners 0, 1, 3, 2, so these are the adjacent pairs around the
            // quad.
            outlinePath.moveTo(cornerPoints[0] - 1, cornerPoints[1]);
            outlinePath.lineTo(cornerPoints[2], cornerPoints[3]);
            outlinePath.lineTo(cornerPoints[6], cornerPoints[7]);
            outlinePath.lineTo(cornerPoints[4], cornerPoints[5]);
            outlinePath.lineTo(cornerPoints[0], cornerPoints[1] - 1);

            // let outside know of corner positions
            this.selectionCoordinates = cornerPoints;

            // get the shadow outline path and paint ready
            shadowPaint.setARGB(70, 0, 0, 0);
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setAntiAlias(true);
            shadowPath.reset();

            shadowPath.setFillType(Path.FillType.EVEN_ODD);
            shadowPath.moveTo(offsetX, offsetY);
            shadowPath.lineTo(offsetX + imageWidth, offsetY);
            shadowPath.lineTo(offsetX + imageWidth, offsetY + imageHeight);
            shadowPath.lineTo(offsetX, offsetY + imageHeight);
            shadowPath.lineTo(offsetX, offsetY);
            // With even-odd filling, the selection inside the image rectangle stays unshaded.
            shadowPath.addPath(outlinePath);

            // get the grid path and paint ready
            gridPaint.setARGB(255, 244, 67, 54);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setPathEffect(gridDashPathEffect);
            gridPaint.setStrokeWidth(3);
            gridPaint.setAntiAlias(true);
            // Each grid line joins points at the same fraction (1/4, 1/2 or 3/4) along two
            // opposite sides. Horizontal lines run between sides 0–2 and 1–3, vertical lines
            // between sides 0–1 and 2–3. With x0 = 100 and x2 = 500, the first line starts at
            // (3·100 + 500)/4 = 200.
            gridPath.reset();

            // horizontal major lines
            //A.
            gridPath.moveTo((3 * cornerPoints[0] + 1 * cornerPoints[4]) / 4, (3 * cornerPoints[1] + 1 * cornerPoints[5]) / 4);
            //B.
            gridPath.lineTo((3 * cornerPoints[2] + 1 * cornerPoints[6]) / 4, (3 * cornerPoints[3] + 1 * cornerPoints[7]) / 4);

            // center line
            //A.
            gridPath.moveTo((2 * cornerPoints[0] + 2 * cornerPoints[4]) / 4, (2 * cornerPoints[1] + 2 * cornerPoints[5]) / 4);
            //B.
            gridPath.lineTo((2 * cornerPoints[2] + 2 * cornerPoints[6]) / 4, (2 * cornerPoints[3] + 2 * cornerPoints[7]) / 4);

            // horizontal major lines
            //A.
            gridPath.moveTo((1 * cornerPoints[0] + 3 * cornerPoints[4]) / 4, (1 * cornerPoints[1] + 3 * cornerPoints[5]) / 4);
            //B.
            gridPath.lineTo((1 * cornerPoints[2] + 3 * cornerPoints[6]) / 4, (1 * cornerPoints[3] + 3 * cornerPoints[7]) / 4);

            // vertical major lines
            //A.
            gridPath.moveTo((3 * cornerPoints[0] + 1 * cornerPoints[2]) / 4, (3 * cornerPoints[1] + 1 * cornerPoints[3]) / 4);
            //B.
            gridPath.lineTo((3 * cornerPoints[4] + 1 * cornerPoints[6]) / 4, (3 * cornerPoints[5] + 1 * cornerPoints[7]) / 4);

            // center line
            //A.
            gridPath.moveTo((2 * cornerPoints[0] + 2 * cornerPoints[2]) / 4, (2 * cornerPoints[1] + 2 * cornerPoints[3]) / 4);
            //B.
            gridPath.lineTo((2 * cornerPoints[4] + 2 * cornerPoints[6]) / 4, (2 * cornerPoints[5] + 2 * cornerPoints[7]) / 4);

            // vertical major lines
            //A.
            gridPath.moveTo((1 * cornerPoints[0] + 3 * cornerPoints[2]) / 4, (1 * cornerPoints[1] + 3 * cornerPoints[3]) / 4);
            //B.
            gridPath.lineTo((1 * cornerPoints[4] + 3 * cornerPoints[6]) / 4, (1 * cornerPoints[5] + 3 * cornerPoints[7]) / 4);

            // paint them
            canvas.drawPath(shadowPath, shadowPaint);
            // The outline is drawn last so it sits on top of the shadow and the dashed grid.
            canvas.drawPath(gridPath, gridPaint);
            canvas.drawPath(outlinePath, outlinePaint);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (quad == null) {
            return false;
        }
        // getAction is compared unmasked, so secondary-pointer down and up events match no case
        // and are only consumed.
        final int actionIndex = motionEvent.getActionIndex();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (activePointer == -1) {
                    activePointer = actionIndex;
                    touchX = motionEvent.getX(actionIndex);
                    touchY = motionEvent.getY(actionIndex);
                    // The touch point is converted to bitmap fractions, the same space as the
                    // quad, before the nearest corner is picked.
                    selectedCorner = quad.nearestCorner((touchX - offsetX) / imageWidth, (touchY - offsetY) / imageHeight);
                    if (listener != null) {
                        // Reports the selected corner's position as fractions of the bitmap size,
                        // not pixels.
                        listener.onCornerMoved(quad.getCoords()[selectedCorner * 2], quad.getCoords()[selectedCorner * 2 + 1]);
                    }
                    break;
                }
                // a pointer is already active: handle like a release
            case MotionEvent.ACTION_UP:
                // Ownership is released only for the owning index, but the listener hears a
                // release in every case.
                if (activePointer == actionIndex) {
                    activePointer = -1;
                }
                if (listener != null) {
                    listener.onCornerReleased();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activePointer == actionIndex) {
                    float x = motionEvent.getX(actionIndex);
                    float y = motionEvent.getY(actionIndex);
                    // touchX/Y take the raw finger position afterwards, not the clamped corner
                    // position, so the next delta starts from the finger.
                    moveCorner(selectedCorner, x - touchX, y - touchY);
                    touchX = x;
                    touchY = y;
                    if (listener != null) {
                        listener.onCornerMoved(quad.getCoords()[selectedCorner * 2], quad.getCoords()[selectedCorner * 2 + 1]);
                    }
                }
                break;
        }
        // Every event is consumed once a quad exists.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap's pixel size becomes the scale between quad fractions and view pixels; a null
        // bitmap throws here.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        super.setImageBitmap(bitmap);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setQuad(Quad quad) {
        // Does not invalidate, so the new quad shows on the next draw.
        this.quad = quad;
    }



    /**
     * Coordinates passed to onCornerMoved are fractions of the bitmap width and height.
     */
    public interface SelectionListener {
        void onCornerMoved(float x, float y);
        void onCornerReleased();
    }
}
