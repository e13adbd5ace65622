/*
 * Draws nine evenly spaced vertical grey divider lines across the full height of the view,
 * splitting its width into ten equal parts and leaving the outer edges undrawn.
 */
package com.dj.djmhome.ui.cspw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleLineViewGear extends View {

    // 画笔
    private Paint linePaint = new Paint();

    public ScaleLineViewGear(Context context) {
        super(context);
    }


    public ScaleLineViewGear(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 初始化画笔
        linePaint.setColor(Color.parseColor("#cecece"));
        // 设置线的宽度
        linePaint.setStrokeWidth(dp2px(getContext(), 1));
        // 开启抗锯齿
        linePaint.setAntiAlias(true);
    }

    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 1dp at density 2.75
        // gives 3.25, then 3.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 获取当前控件分10份
        int offset = getWidth() / 10;
        // 绘制线（由于第一条线是放在最左端，所以从1开始）
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(offset * i, 0, offset * i, getHeight(), linePaint);
        }
    }
}
