/*
 * Drives a ZoomImageView with hand-built touch events and reads back its image matrix. The setup
 * fits a 1000x500 image into a 400x400 view, and the tests cover the fitted start, double tap
 * toggling twice the fit scale, pinch zoom stopping at five times the fit scale, panning with the
 * finger left after a pinch, and drags clamped at the image edges. A shared clock spaces the
 * events so separate gestures are not merged.
 */
package com.welvavex.mutualaid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {
    private ZoomImageView view;
    /**
     * Event timestamp in milliseconds: each single touch advances it by 60 and each pinch event by
     * 20.
     */
    private long time = 1000;

    /** A 1000x500 image in a 400x400 view, fitted at 0.4 and centred: 400x200 at y 100. */
    @Before
    public void showImage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new ZoomImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(1000);
        image.setIntrinsicHeight(500);
        view.setImageDrawable(image);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scale is compared within 0.001 and translation within 0.01 pixels.
     */
    private void assertMatrix(float scale, float transX, float transY) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(scale, values[Matrix.MSCALE_X], 1e-3f);
        assertEquals(scale, values[Matrix.MSCALE_Y], 1e-3f);
        assertEquals(transX, values[Matrix.MTRANS_X], 1e-2f);
        assertEquals(transY, values[Matrix.MTRANS_Y], 1e-2f);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
        time += 60;
    }

    private void doubleTap(float x, float y) {
        // The extra second separates this double tap from any earlier taps.
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers on the horizontal centre line, each halfSpan from x 200. */
    private void pinch(int action, float halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at 200 minus halfSpan and pointer 1 at 200 plus halfSpan, so the span
            // is twice halfSpan and the focus stays at (200, 200).
            coords[i].x = 200 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.onTouchEvent(event);
        event.recycle();
        time += 20;
    }

    @Test
    public void imageFitsCentred() {
        assertMatrix(0.4f, 0, 100);
    }

    @Test
    public void doubleTapZoomsToTwiceAndBackToFit() {
        doubleTap(200, 200);
        // At 0.8 the image point under the tap, (500, 250), stays at (200, 200): 200 − 500×0.8 =
        // −200 and 200 − 250×0.8 = 0.
        assertMatrix(0.8f, -200, 0);
        doubleTap(200, 200);
        assertMatrix(0.4f, 0, 100);
    }

    @Test
    public void pinchStopsAtFiveTimes() {
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        // Pointer index 1 goes down, starting a pinch with a span of 100.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50);
        for (float halfSpan : new float[] {100, 200, 400, 800, 1600, 3200}) pinch(MotionEvent.ACTION_MOVE, halfSpan);
        // The spans grow far past any cap; at 2.0, which is five times the fit scale 0.4, the
        // centre point (500, 250) stays at 200: 200 − 1000 = −800 and 200 − 500 = −300.
        assertMatrix(2.0f, -800, -300);
    }

    @Test
    public void dragAfterLiftingOneFingerOfAPinchPansFromTheRemainingFinger() {
        doubleTap(200, 200);
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 150, 200);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50);
        pinch(MotionEvent.ACTION_MOVE, 100);
        pinch(MotionEvent.ACTION_MOVE, 200);
        // The image point under the pinch centre, (500, 250), stays at (200, 200): 200 − 500×1.6 =
        // −600 and 200 − 250×1.6 = −200.
        assertMatrix(1.6f, -600, -200);
        // Pointer index 0 lifts, leaving pointer 1 at x 400.
        pinch(MotionEvent.ACTION_POINTER_UP, 200);
        touch(MotionEvent.ACTION_MOVE, 390, 200);
        // Moving from the remaining finger's 400 to 390 pans by −10, giving −610; the vertical
        // offset is unchanged.
        assertMatrix(1.6f, -610, -200);
    }

    @Test
    public void dragStopsAtTheImageEdges() {
        doubleTap(200, 200);
        time += 1000;
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 600, 300);
        // At 0.8 the image is 800x400, so x may range from −400 to 0 and y is fixed at 0; the drag
        // of +500, +100 clamps to (0, 0).
        assertMatrix(0.8f, 0, 0);
        touch(MotionEvent.ACTION_MOVE, -900, 100);
        // The move of −1500 from x 600 clamps at the left limit of −400.
        assertMatrix(0.8f, -400, 0);
        touch(MotionEvent.ACTION_UP, -900, 100);
    }
}
