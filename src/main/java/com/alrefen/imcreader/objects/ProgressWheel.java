/*
 * Draws a full rim circle and, over it, one of two bars. While spinning, a fixed-length bar
 * advances by spinSpeed degrees each frame; otherwise a static arc of progress degrees starts from
 * the top. The label is centred both ways. The colour, width and size setters do not invalidate,
 * so their changes appear on the next redraw, while setText, spin and setProgress redraw at once.
 * setProgress is the only call that ends spinning.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress view: a rim with a bar on it and a text in the middle. spin() turns a bar of
 * fixed length round the rim until setProgress shows progress as an arc from the top, in degrees
 * (0 to 360). Sizes are in pixels.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    private String text = "";
    private int barLength = 60;
    private int spinSpeed = 2;
    private boolean spinning = false;
    private int progress = 0;
    /**
     * Start angle of the spinning bar, kept between 0 and 359. spin does not reset it, so a new
     * spin continues from where the last one stopped.
     */
    private int spinStart = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
    }

    public void setSpinSpeed(int degreesPerFrame) {
        this.spinSpeed = degreesPerFrame;
    }

    public void setBarLengthOf(int degrees) {
        this.barLength = degrees;
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Insetting by half the thicker stroke keeps the rim and bar from being clipped at the
        // edges. For example, strokes of 10 and 6 give an inset of 5, so a 200 x 300 view gets a
        // circle 190 across at left 5 and top 55.
        float inset = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth()) / 2f;
        float diameter = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - diameter) / 2f;
        float top = (getHeight() - diameter) / 2f;
        circleBounds.set(left, top, left + diameter, top + diameter);

        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        if (spinning) {
            // Subtracting 90 moves angle 0 from three o'clock to the top.
            // postInvalidateOnAnimation then schedules another frame every frame until setProgress
            // clears spinning.
            canvas.drawArc(circleBounds, spinStart - 90, barLength, false, barPaint);
            spinStart = (spinStart + spinSpeed) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(circleBounds, -90, progress, false, barPaint);
        }

        // Offsetting by half of descent plus ascent centres the glyphs vertically instead of the
        // baseline.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
