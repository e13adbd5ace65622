/*
 * Writes the labels 0 to 10 along the bottom of the view, one every tenth of the width. This
 * matches the ten-column spacing of ScaleLineViewGear, so the labels line up under the view edges
 * and its dividers. The first label starts at the left edge, the last ends at its mark, and the
 * others are centred.
 */
package com.dj.djmhome.ui.mrq1h.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleValueViewGear extends View {

    private Paint paint = new Paint();

    public ScaleValueViewGear(Context context) {
        super(context);
    }

    public ScaleValueViewGear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#666666")); // 设置颜色
        paint.setStrokeWidth(dpToPx(getContext(), 5)); // 设置画笔粗细
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT); // 绘制起始点在左边
        paint.setTextSize(spToPx(getContext(),9)); // 设置字体大小
    }

    // dp转px
    private int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // sp转px
    public static int spToPx(Context context, float sp) {
        // Uses scaledDensity, which follows the user's font-size setting. The + 0.5 rounds 9 sp ×
        // 2.75 = 24.75 up to 25 px.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With width 1005 this is 100, so "10" is anchored at x = 1000 rather than at the real
        // right edge.
        int offset = getWidth() / 10;

        // 基线到字体下边沿的距离
        float bottom = paint.getFontMetrics().bottom;

        // Eleven labels for ten gaps, indexed from 0 so label i sits at i × offset. The baseline
        // getHeight() − bottom keeps descenders inside the view.
        for (int i = 0; i <= 10; i++) {
            String value = i + "";

            // 计算文字宽度
            float textWidth = paint.measureText(value);

            // "10" is two digits wide. At 14 px wide and offset 100 it starts at 986, while a
            // middle label like "5", 7 px wide, starts at 496.5.
            if (i == 0) {
                // 绘制第一个刻度
                canvas.drawText(value, i * offset, getHeight() - bottom, paint);
            } else if (i == 10) {
                // 绘制最后一个刻度
                canvas.drawText(value, i * offset - textWidth, getHeight() - bottom, paint);
            } else {
                // 绘制中间刻度
                canvas.drawText(value, i * offset - textWidth / 2, getHeight() - bottom, paint);
            }
        }
    }

}
