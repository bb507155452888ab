package com.alrefen.imcreader.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Pans its children vertically inside its own bounds by shifting the canvas in dispatchDraw. The
 * stored offset is never applied to the view's layout position.
 */
public class PannableRelativeLayout extends RelativeLayout {

    /**
     * PositionX of this View.
     */
    private float mPositionX = 0f;

    /**
     * PositionY of this View.
     */
    private float mPositionY = 0f;
    private final int NONE = 0;
    private final int DRAG = 1;
    private final int CLICK = 3;
    int mode = NONE;
    private float mPreviousX;
    private float mPreviousY;
    private float mOldDist;
    private float mNewDist;
    /**
     * Constructor of PannableRelativeLayout.
     *
     * @param context The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    public PannableRelativeLayout(Context context) {
        super(context);
        setOnTouchListener(mTouchListener);

    }

    /**
     * Set new position of this view.
     *
     * @param aPositionX The PositionX
     * @param aPositionY The PositionY
     */
    public void setPosition(float aPositionX, float aPositionY) {
        this.mPositionX = aPositionX;
        this.mPositionY = aPositionY;
    }

    /**
     * Set new postion of this view while moving.
     *
     * @param aDeltaX The DeltaX
     * @param aDeltaY The DeltaY
     */
    public void setMovingPosition(float aDeltaX, float aDeltaY) {
        Log.e("IMCReader", this.mPositionX + "XPOS");
        Log.e("IMCReader", this.mPositionY + "YPOS");
        // Upward drags apply only while the bottom edge (offset plus measured height) is still
        // below the top. One step may pass that bound, and later upward deltas are then ignored.
        // For example, a height of 500 and an offset of -480 with a delta of -50 gives -530.
        if ((aDeltaY < 0 && this.mPositionY + this.getMeasuredHeight() > 0)) {
            this.mPositionY += aDeltaY;
        }
        // Downward drags are clamped at 0, so content never moves below its original top. For
        // example, an offset of -100 with a delta of +150 gives 0, not 50.
        if ((aDeltaY > 0 && this.mPositionY < 0)) {
            this.mPositionY += aDeltaY;
            if (this.mPositionY > 0) {
                this.mPositionY = 0;
            }
        }

    }


    @Override
    protected void dispatchDraw(Canvas aCanvas) {
        // The save must pair with the restore below, so the pan translation does not carry into
        // drawing after the children.
        aCanvas.save();

        /*
         * Translate the canvas by the current pan offset.
         */

        aCanvas.translate(0, 0);
        aCanvas.translate(mPositionX, mPositionY);
        super.dispatchDraw(aCanvas);

        aCanvas.restore();
    }

    public View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        //******************** Instance Methods: Public ******************//
        @SuppressWarnings("deprecation")
        public boolean onTouch(View v, MotionEvent event) {
            float curX = event.getX();
            float curY = event.getY();

            // A DOWN arms panning with CLICK, and the first MOVE switches to DRAG. A second
            // pointer lifting ends panning until the next DOWN.
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    mode = CLICK;
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_2_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == CLICK || mode == DRAG) {

                        float deltaX = curX - mPreviousX;
                        float deltaY = curY - mPreviousY;

                        setMovingPosition(deltaX, deltaY);
                        invalidate();
                        mode = DRAG;
                    }
                    break;
            }
            /*
             * Remember these touch position values. Later on, we'll get the difference between
             * the old and the new position.
             */
            mPreviousX = curX;
            // The previous point is updated on every event, including DOWN. The first MOVE delta
            // is therefore measured from the touch-down point.
            mPreviousY = curY;

            /*
             * Tell the system that we have already consumed this event.
             */
            return true;
        }

    };

    /**
     * Distance between the first two pointers. The event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
