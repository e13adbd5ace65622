/*
 * Writes the labels 1 to 6 along the bottom edge at x = 0, w/5, 2w/5 … 5w/5. This is the same
 * width/5 spacing that ScaleLineViewGearLubawz uses for its dividers, so the labels sit under the
 * edges and divider lines. Each label's left edge is shifted by its measured width, so the first
 * and last stay inside the view and the inner ones are centred on their position.
 */
package com.dj.djmhome.ui.lubawz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ScaleValueViewGearLubawz extends View {

    private Paint paint = new Paint();

    public ScaleValueViewGearLubawz(Context context) {
        super(context);
    }

    public ScaleValueViewGearLubawz(Context context, @Nullable AttributeSet attrs) {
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
        // scaledDensity includes the user's font-size setting, so 9 sp grows with accessibility
        // scaling. The 0.5 gives round-to-nearest before truncation.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Truncated like the line view's offset, so with width 503 the last label is anchored at x
        // = 500, not at the true right edge.
        int offset = getWidth() / 5;

        // 基线到字体下边沿的距离
        float bottom = paint.getFontMetrics().bottom;

        // Six labels share five gaps: label i sits at (i − 1) × offset. The baseline getHeight() −
        // bottom lifts the text so its lowest descender touches the bottom of the view.
        for (int i = 1; i <= 6; i++) {
            String value = i + "";

            // 计算文字宽度
            float textWidth = paint.measureText(value);

            // With offset 100 and a 12 px wide "6", the last label starts at 500 − 12 = 488 and
            // ends on its mark. A middle label such as "3" starts at 200 − 6 = 194.
            if (i == 1) {
                // 绘制第1个刻度
                canvas.drawText(value, (i - 1) * offset, getHeight() - bottom, paint);
            } else if (i == 6) {
                // 绘制最后一个刻度
                canvas.drawText(value, (i - 1) * offset - textWidth, getHeight() - bottom, paint);
            } else {
                // 绘制中间刻度
                canvas.drawText(value, (i - 1) * offset - textWidth / 2, getHeight() - bottom, paint);
            }
        }
    }

}
