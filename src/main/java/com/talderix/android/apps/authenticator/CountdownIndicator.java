/*
 * Draws a filled wedge whose angle is the stored phase times 360 degrees; each setPhase call
 * stores a new phase and requests a redraw, and onDraw fills the view's full bounds with the
 * wedge.
 */
package com.talderix.android.apps.authenticator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie that shows the part of the current time step still left (phase 1.0: all of it).
 */
public class CountdownIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private double mPhase;

    public CountdownIndicator(Context context) {
        this(context, null);
    }

    public CountdownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
    }

    public void setPhase(double phase) {
        mPhase = phase;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        // Phase 0.25 gives 90 degrees, drawn clockwise from 180 to 270, so the wedge always ends
        // at twelve o'clock and shrinks toward it as the phase falls.
        float sweep = (float) (360 * mPhase);
        canvas.drawArc(mBounds, 270 - sweep, sweep, true, mPaint);
    }
}
