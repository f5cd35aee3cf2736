/*
 * Image view that allows pinch zoom between 1x and 5x, double-tap zoom to 2x or back to fit, and
 * one-finger panning while zoomed, all by editing one Matrix applied under ScaleType.MATRIX. The
 * scale field holds zoom relative to the fitted size, while fitImageToView rebuilds the matrix to
 * center-fit the drawable and sets scale back to 1. Every gesture change runs postScale or
 * postTranslate, then constrainTranslation, then applyMatrix. Fitting is posted after a new
 * drawable or a first real size, because width and height are zero before layout.
 */
package com.welvavex.mutualaid;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Working matrix; edits happen here and reach the view only through applyMatrix.
     */
    private final Matrix imageMatrixInternal = new Matrix();
    private final PointF last = new PointF();
    /**
     * Kept in 1..5, so the matrix scale is fit times this value, since every zoom step postScales
     * by next / scale.
     */
    private float scale = 1f;
    private boolean dragging = false;
    /**
     * True once a non-null drawable is set; while false, onSizeChanged refits on any resize.
     */
    private boolean imageReady = false;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix only takes effect with MATRIX scale type; other types would ignore it.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps to 1..5, e.g. scale 4.5 with factor 1.2 gives 5.4, clamped to 5, so the
                // applied factor is 5 / 4.5, about 1.11.
                float next = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                float factor = next / scale;
                // At a limit the factor is about 1, so the matrix edit and redraw are skipped.
                if (Math.abs(factor - 1f) < .001f) return true;
                scale = next;
                imageMatrixInternal.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                constrainTranslation();
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1.05 a double tap resets to fit; otherwise it zooms to 2x around the tap,
                // e.g. from scale 1 the factor is 2, from 1.04 about 1.92.
                if (scale > 1.05f) {
                    resetZoom();
                } else {
                    float target = 2f;
                    float factor = target / scale;
                    scale = target;
                    imageMatrixInternal.postScale(factor, factor, e.getX(), e.getY());
                    constrainTranslation();
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        imageReady = drawable != null;
        // Posted so fitting runs after layout; before the view has a size fitImageToView would
        // return early.
        post(this::fitImageToView);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits when the size first becomes nonzero, or on any resize while no drawable is set; a
        // resize with an image keeps the current zoom.
        if (w > 0 && h > 0 && (oldw == 0 || oldh == 0 || !imageReady)) {
            post(this::fitImageToView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the switch below then handles panning and parent
        // interception.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                dragging = true;
                // While zoomed the parent is asked not to intercept, so drags pan the image; at 1x
                // the parent may take them.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch and at 1x, where constrainTranslation would
                // center the image anyway.
                if (dragging && !scaleDetector.isInProgress() && scale > 1f) {
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    imageMatrixInternal.postTranslate(dx, dy);
                    constrainTranslation();
                    applyMatrix();
                    last.set(event.getX(), event.getY());
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A drag after a pinch continues from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                // If index 0 lifts, index 1 becomes the anchor; any other lifted pointer leaves
                // index 0 as the anchor.
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }

    public void resetZoom() {
        fitImageToView();
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Does nothing until the view has a drawable and a positive content area.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) return;
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as plain colors, report -1 and cannot be fitted.
        if (drawableWidth <= 0 || drawableHeight <= 0) return;

        // Example: content 1000x500 and image 2000x2000 give fit = min(0.5, 0.25) = 0.25, shown
        // size 500x500, dx = left padding + 250, dy = top padding + 0.
        float fit = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float displayedWidth = drawableWidth * fit;
        float displayedHeight = drawableHeight * fit;
        float dx = getPaddingLeft() + (viewWidth - displayedWidth) / 2f;
        float dy = getPaddingTop() + (viewHeight - displayedHeight) / 2f;

        imageMatrixInternal.reset();
        imageMatrixInternal.postScale(fit, fit);
        imageMatrixInternal.postTranslate(dx, dy);
        scale = 1f;
        applyMatrix();
    }

    /**
     * An axis smaller than the content area is centered; a larger axis is clamped so its edges
     * never move inside the content edges, leaving no gap.
     */
    private void constrainTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() <= 0 || getHeight() <= 0) return;
        float[] values = new float[9];
        imageMatrixInternal.getValues(values);
        float matrixScaleX = values[Matrix.MSCALE_X];
        float matrixScaleY = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float imageWidth = drawable.getIntrinsicWidth() * matrixScaleX;
        float imageHeight = drawable.getIntrinsicHeight() * matrixScaleY;
        float contentLeft = getPaddingLeft();
        float contentTop = getPaddingTop();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float correctedX;
        if (imageWidth <= contentWidth) {
            correctedX = contentLeft + (contentWidth - imageWidth) / 2f;
        } else {
            // Example: content from 0 to 1000 and image 2000 wide clamp transX to -1000..0, so 200
            // becomes 0 and -1500 becomes -1000.
            correctedX = Math.max(contentLeft + contentWidth - imageWidth, Math.min(contentLeft, transX));
        }
        float correctedY;
        if (imageHeight <= contentHeight) {
            correctedY = contentTop + (contentHeight - imageHeight) / 2f;
        } else {
            correctedY = Math.max(contentTop + contentHeight - imageHeight, Math.min(contentTop, transY));
        }
        // Applied as a post-translation, so the scale already in the matrix is kept.
        imageMatrixInternal.postTranslate(correctedX - transX, correctedY - transY);
    }

    private void applyMatrix() {
        setImageMatrix(imageMatrixInternal);
        invalidate();
    }
}
