/*
 * Draws nine evenly spaced vertical divider lines over the full height of the view, cutting its
 * width into ten columns. Paint colour, one-dp stroke and anti-aliasing are applied only by the
 * AttributeSet constructor.
 */
package com.dj.djmhome.ui.mrq1h.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleLineViewGear extends View {

    private Paint paint = new Paint();

    public ScaleLineViewGear(Context context) {
        super(context);
    }

    public ScaleLineViewGear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#cecece"));
        // 设置画笔粗细
        paint.setStrokeWidth(dpToPx(getContext(), 1));
        paint.setAntiAlias(true);
    }

    // dp转px
    private int dpToPx(Context context, float dp) {
        // Rounds dp × density to the nearest pixel: 1 dp at density 2.75 is 3.25, cast to 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Truncating division. A 1005 px width gives offset 100, so lines sit at 100 … 900 and the
        // last column absorbs the spare 5 px.
        int offset = getWidth() / 10;
        // i runs 1 to 9, so neither outer edge gets a line.
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(i * offset, 0, i * offset, getHeight(), paint);
        }
    }

}
