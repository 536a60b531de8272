/*
 * Draws DOT_COUNT dots evenly around a circle centred in the view; setProgress clamps the value
 * and redraws, and onDraw lights the first dots, clockwise from the top, in proportion to it.
 */
package com.cyrovel.kuaifan.gl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyrovel.kuaifan.gl.R;

/**
 * Ring of dots that shows a progress of 0..100: starting at the top and going clockwise, the
 * share of dots that matches the progress is drawn lit, the rest dim.
 */
public class DotProgressView extends View {

    private static final int DOT_COUNT = 40;

    private final Paint paintOn = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintOff = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public DotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintOn.setColor(context.getResources().getColor(R.color.widget_dot_on));
        paintOff.setColor(context.getResources().getColor(R.color.widget_dot_off));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so setProgress(150) stores 100 and setProgress(-5) stores 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dotRadius = Math.min(getWidth(), getHeight()) / 50f;
        // Pulled in by one dot radius so the outer dots touch the shorter edge without crossing
        // it: 100x100 gives dot radius 2 and ring 48.
        float ringRadius = Math.min(cx, cy) - dotRadius;
        // Progress 37 gives 37*40/100 = 14.8, rounded to 15 lit dots; 100 lights all 40.
        int lit = Math.round(progress * DOT_COUNT / 100f);
        for (int i = 0; i < DOT_COUNT; i++) {
            // The quarter turn puts dot 0 at the top; screen y grows downward, so rising angles go
            // clockwise and dot 10 sits at the right.
            double angle = 2 * Math.PI * i / DOT_COUNT - Math.PI / 2;
            float x = cx + (float) (ringRadius * Math.cos(angle));
            float y = cy + (float) (ringRadius * Math.sin(angle));
            canvas.drawCircle(x, y, dotRadius, i < lit ? paintOn : paintOff);
        }
    }
}
