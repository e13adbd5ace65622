/*
 * Draws a horizontal step indicator. A line joins stepCount evenly spaced circles, each with a
 * centred text label below it. The selected step's circle and label are redrawn in a highlight
 * paint, and a white check mark is stroked over every step before it. initialize, which every
 * constructor calls, loads the sizes, colours and default labels from resources. setProgress
 * replaces the selected step and count and schedules a redraw, and onDraw recomputes the spacing
 * from the current width on each pass.
 */
package com.dj.djmhome.ui.ms01.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.dj.djmhome.R;

import util.StrengthConverter;
import util.Logger;

public class Ms01ModeProgressView extends View {

    private Context context;

    private Paint linePaint;
    private Paint stepPaint;
    private Paint selectedPaint;

    private Paint tickPaint;

    /**
     * The values here are placeholders: initialize overwrites strokeWidth, tickStrokeWidth, radius
     * and textSize with resource dimensions before any drawing.
     */
    private float strokeWidth = 6;

    private float tickStrokeWidth = 5;
    /**
     * All vertical placement derives from radius. Line and circle centres sit at y = 3r and label
     * baselines at y = 6r, so r = 20 puts labels at 120 px.
     */
    private float radius = 20;

    private float textSize = 20;

    /**
     * One-based. A value of 0 or less draws no highlighted circle, label or check mark.
     */
    private int selectedStep = 4;

    private int stepCount = 8;
    /**
     * Spacing between circle centres, rewritten at the start of every onDraw.
     */
    private float stepWidth;

    /**
     * Indexed as stepLabels[i − 1] for steps 1 to stepCount, so it needs at least stepCount
     * entries.
     */
    private String[] stepLabels;

    /**
     * Exactly eight entries, so a stepCount or selectedStep above 8 runs past the end when labels
     * are drawn.
     */
    private String[] defaultStepLabels;

    public Ms01ModeProgressView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public Ms01ModeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public Ms01ModeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    private void initialize() {
        defaultStepLabels = new String[]{
                getContext().getString(R.string.djm_ms01_mode01_step_01),
                getContext().getString(R.string.djm_ms01_mode01_step_02),
                getContext().getString(R.string.djm_ms01_mode01_step_03),
                getContext().getString(R.string.djm_ms01_mode01_step_04),
                getContext().getString(R.string.djm_ms01_mode01_step_05),
                getContext().getString(R.string.djm_ms01_mode01_step_06),
                getContext().getString(R.string.djm_ms01_mode01_step_07),
                getContext().getString(R.string.djm_ms01_mode01_step_08)
        };
        // The same array is shared, not copied.
        stepLabels = defaultStepLabels;

        /** MS01 尺寸 **/
        strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.ms01_width_01);
        tickStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.ms01_width_02);
        radius = context.getResources().getDimensionPixelSize(R.dimen.ms01_size_01);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.ms01_size_02);
        Logger.debug("MS01 尺寸 width_01 ============= " + strokeWidth);
        Logger.debug("MS01 尺寸 width_02 ============= " + tickStrokeWidth);
        Logger.debug("MS01 尺寸 size_01 ============== " + radius);
        Logger.debug("MS01 尺寸 size_02 ============== " + textSize);


        // Same colour as selectedPaint, so the connecting line matches the highlighted circle.
        linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.DJM_C_FFEF8616)); // 设置绘制线条颜色
        linePaint.setStrokeWidth(strokeWidth); // 设置绘制线条宽度
        linePaint.setAntiAlias(true); // 设置抗锯齿
        linePaint.setStrokeCap(Paint.Cap.ROUND); // 设置画笔样式

        // Used both for the unselected circles and for every label. CENTER alignment puts each
        // label's middle on its circle's x.
        stepPaint = new Paint();
        stepPaint.setColor(context.getResources().getColor(R.color.DJM_C_FFF0B789));
        stepPaint.setStrokeWidth(strokeWidth);
        stepPaint.setAntiAlias(true);
        stepPaint.setStrokeCap(Paint.Cap.ROUND);
        stepPaint.setTextAlign(Paint.Align.CENTER);
        stepPaint.setTextSize(textSize);

        selectedPaint = new Paint();
        selectedPaint.setColor(context.getResources().getColor(R.color.DJM_C_FFEF8616));
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setTextSize(textSize);

        // Thinner stroke drawn after the circles, so the white check shows on top of the filled
        // circle.
        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.DJM_C_FFFFFFFF));
        tickPaint.setStrokeWidth(tickStrokeWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * step is the one-based selected step and steps the step count; labels are reset to the
     * eight defaults. postInvalidate lets this be called off the UI thread.
     */
    public void setProgress(int step, int steps, int mode) {
        selectedStep = step;
        stepCount = steps;
        stepLabels = defaultStepLabels;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();

        // The width is split into stepCount + 1 gaps, so the first and last circles sit one gap in
        // from each side. Width 900 with 8 steps gives 100, circles at 100 … 800 and a line from
        // 100 to 800.
        stepWidth = (float) StrengthConverter.divide(width, (stepCount + 1), 4);
        // 画底部直线
        canvas.drawLine(stepWidth, radius * 3, width - stepWidth, radius * 3, linePaint);

        // Circles come after the line so they cover it at each centre.
        for (int i = 1; i <= stepCount; i++) {
            canvas.drawCircle(stepWidth * i, radius * 3, radius, stepPaint);
        }
        // Redrawn at the same spot in the highlight colour over the circle stepPaint just drew.
        if (selectedStep >= 1) {
            canvas.drawCircle(stepWidth * selectedStep, radius * 3, radius, selectedPaint);
        }

        // Each check is two strokes from a corner at (x − 0.05r, 3.35r): a short one to (x − 0.5r,
        // 3r) and a longer one to (x + 0.5r, 2.55r). With r = 20 and x = 100 that is corner (99,
        // 67), ends (90, 60) and (110, 51).
        if (selectedStep > 1) {
            for (int i = 1; i < selectedStep; i++) {
                canvas.drawLine(stepWidth * i - radius * 0.05f, radius * 3 + radius * 0.35f, stepWidth * i - radius * 0.5f, radius * 3, tickPaint);
                canvas.drawLine(stepWidth * i - radius * 0.05f, radius * 3 + radius * 0.35f, stepWidth * i + radius * 0.5f, radius * 3 - radius * 0.45f, tickPaint);
            }
        }
        // A label index past the array's end throws here. The catch prints it and the remaining
        // labels, including the highlighted one, are skipped for this frame, while circles and
        // checks are already drawn.
        try {
            for (int i = 1; i <= stepCount; i++) {
                canvas.drawText(stepLabels[i - 1], stepWidth * i, radius * 6, stepPaint);
            }
            if (selectedStep >= 1) {
                // Overwrites the grey label at the same position in the highlight colour.
                canvas.drawText(stepLabels[selectedStep - 1], stepWidth * selectedStep, radius * 6, selectedPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
