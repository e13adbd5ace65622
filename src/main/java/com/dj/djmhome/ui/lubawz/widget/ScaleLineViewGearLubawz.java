/*
 * Draws four evenly spaced vertical divider lines over the full height of the view, cutting its
 * width into five columns. Colour, one-dp stroke and anti-aliasing are set only in the
 * AttributeSet constructor, so the one-argument constructor draws with a default Paint.
 */
package com.dj.djmhome.ui.lubawz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleLineViewGearLubawz extends View {

    private Paint paint = new Paint();

    public ScaleLineViewGearLubawz(Context context) {
        super(context);
    }

    public ScaleLineViewGearLubawz(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#cecece"));
        // 设置画笔粗细
        paint.setStrokeWidth(dpToPx(getContext(), 1));
        paint.setAntiAlias(true);
    }

    // dp转px
    private int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 1 dp at density 2.75 gives 3.25,
        // stored as 3 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division truncates. A 503 px width gives offset 100, so lines fall at x = 100,
        // 200, 300 and 400, and the last column takes the extra 3 px.
        int offset = getWidth() / 5;
        // Starting at 1 and stopping before 5 leaves both outer edges without a line.
        for (int i = 1; i < 5; i++) {
            canvas.drawLine(i * offset, 0, i * offset, getHeight(), paint);
        }
    }

}
