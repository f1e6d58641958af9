package com.torlano.tatouvu.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left with the given share (0 to 100) of its width, over a grey
 * background. Used for the share of votes per star on the show detail.
 */
public class RateBar extends View {

    private final Paint paint = new Paint();
    private int percent = 0;

    public RateBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFAB2900);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFFDDDDDD);
        canvas.drawRect(0, 0, getWidth() * percent / 100f, getHeight(), paint);
    }
}
