/*
 * Draws the labels 0 to 10 along the bottom of the view at the same width/10 steps that
 * ScaleLineViewGear uses for its lines, keeping the end labels inside the edges.
 */
package com.dj.djmhome.ui.cspw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleValueViewGear extends View {

    // 画笔
    private Paint textPaint = new Paint();

    public ScaleValueViewGear(Context context) {
        super(context);
    }


    public ScaleValueViewGear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 初始化画笔
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setStrokeWidth(dp2px(getContext(), 5));
        textPaint.setAntiAlias(true);
        // Left alignment makes the x passed to drawText the start of the text, which the centering
        // and right-edge offsets below rely on.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(sp2px(getContext(), 9));
    }

    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp转px
     *
     * @param context 上下文
     * @param spValue sp数值
     * @return px数值
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font-size setting, so the label size follows it;
        // adding 0.5 rounds to the nearest pixel.
        return (int) (spValue * fontScale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 获取当前控件分10份
        int offset = getWidth() / 10;
        // 绘制刻度值（首尾两个贴边，其余居中）
        String text;
        // The baseline sits fontMetrics.bottom above the view's bottom edge, so the lowest part of
        // each glyph touches the edge without clipping.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        for (int i = 0; i <= 10; i++) {
            text = "" + i;
            // 计算文字宽度
            float textWidth = textPaint.measureText(text);
            if (i == 0) {
                // "0" starts at x 0 so it does not spill past the left edge.
                canvas.drawText(text, offset * i, getHeight() - fontMetrics.bottom, textPaint);
            } else if (i == 10) {
                // "10" is right-aligned so it ends at offset*10, never past the width (1000 for
                // width 1005).
                canvas.drawText(text, offset * i - textWidth, getHeight() - fontMetrics.bottom, textPaint);
            } else {
                // Middle labels are centred on their tick, e.g. offset 30 and a 6px-wide "5" start
                // at 150 − 3 = 147.
                canvas.drawText(text, offset * i - textWidth / 2, getHeight() - fontMetrics.bottom, textPaint);
            }
        }
    }
}
