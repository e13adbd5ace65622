/*
 * Draws a horizontal step indicator: a track line with one circle per step, a check mark in each
 * step before the current one, and a title and subtitle under each circle. Every constructor runs
 * initResources, which loads three title and subtitle sets from string resources (eight, six and
 * five entries), reads sizes from dimension resources and builds the four paints that onDraw
 * relies on. Callers drive the view through updateProgress, which stores the current step, the
 * step count and the mode, picks the matching title set and schedules a redraw. All vertical
 * positions are multiples of circleRadius, so the view's height is never used.
 */
package com.dj.djmhome.ui.ls02.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.dj.djmhome.R;
import com.dj.djmhome.app.BaseApplication;
import com.dj.djmhome.ui.ls02.activity.DjmLs02MainActivity;

import util.Logger;
import util.StrengthConverter;

public class Ls02ModeProgressView extends View {

    /**
     * These defaults are overwritten by dimension resources in initResources before any drawing
     * happens.
     */
    private float lineWidth = 6;
    private float connectorWidth = 5;
    private float circleRadius = 20;
    private float textSize = 20;
    /**
     * The distance between neighbouring step centres, recomputed from the current width on each
     * draw.
     */
    private float stepGap;

    /**
     * progress is the 1-based index of the current step; at 0 or less, no circle, tick or title is
     * highlighted. The defaults show step 4 of 8 until updateProgress is called.
     */
    private int progress = 4;
    private int stepCount = 8;
    private int mode = DjmLs02MainActivity.MODE_TYPE_DEFAULT;

    private Paint linePaint, activePaint, inactivePaint, connectorPaint;

    /**
     * These point at one of the three title and subtitle pairs below, which are swapped by
     * reference and never copied.
     */
    private String[] currentTitles;
    private String[] currentSubtitles;

    private String[] mode01Titles, mode01Subtitles;

    private String[] v5Titles, v5Subtitles;
    private String[] v6Titles, v6Subtitles;

    public Ls02ModeProgressView(Context context) {
        super(context);
        initResources();
    }

    private void initResources() {
        mode01Titles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_step_01),
                getContext().getString(R.string.djm_ls02_mode01_step_02),
                getContext().getString(R.string.djm_ls02_mode01_step_03),
                getContext().getString(R.string.djm_ls02_mode01_step_04),
                getContext().getString(R.string.djm_ls02_mode01_step_05),
                getContext().getString(R.string.djm_ls02_mode01_step_06),
                getContext().getString(R.string.djm_ls02_mode01_step_07),
                getContext().getString(R.string.djm_ls02_mode01_step_08)
        };
        mode01Subtitles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_step_01_02),
                getContext().getString(R.string.djm_ls02_mode01_step_02_02),
                getContext().getString(R.string.djm_ls02_mode01_step_03_02),
                getContext().getString(R.string.djm_ls02_mode01_step_04_02),
                getContext().getString(R.string.djm_ls02_mode01_step_05_02),
                getContext().getString(R.string.djm_ls02_mode01_step_06_02),
                getContext().getString(R.string.djm_ls02_mode01_step_07_02),
                getContext().getString(R.string.djm_ls02_mode01_step_08_02)
        };

        v5Titles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_v5_step_01),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_03),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_04),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_05),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_06)
        };
        v5Subtitles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_v5_step_01_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_02_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_03_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_04_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_05_02),
                getContext().getString(R.string.djm_ls02_mode01_v5_step_06_02)
        };

        v6Titles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_v6_step_01),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_02),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_03),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_04),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_05)
        };
        v6Subtitles = new String[]{
                getContext().getString(R.string.djm_ls02_mode01_v6_step_01_02),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_02_02),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_03_02),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_04_02),
                getContext().getString(R.string.djm_ls02_mode01_v6_step_05_02)
        };

        // When called from a constructor, mode still holds its initializer value, so this choice
        // depends only on how MODE_TYPE_DEFAULT compares with MODE_TYPE_A and MODE_TYPE_B.
        if (mode == DjmLs02MainActivity.MODE_TYPE_A) {
            currentTitles = v5Titles;
            currentSubtitles = v5Subtitles;
        } else if (mode == DjmLs02MainActivity.MODE_TYPE_B) {
            currentTitles = v6Titles;
            currentSubtitles = v6Subtitles;
        } else {
            currentTitles = mode01Titles;
            currentSubtitles = mode01Subtitles;
        }

        // Pixel sizes come from the application's resources rather than from the view's context,
        // and getDimensionPixelSize rounds each one to whole pixels.
        lineWidth = BaseApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ls02_width_01);
        connectorWidth = BaseApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ls02_width_02);
        circleRadius = BaseApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ls02_size_01);
        textSize = BaseApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ls02_size_02);
        Logger.debug("LS02 尺寸 width_01 ============= " + lineWidth);
        Logger.debug("LS02 尺寸 width_02 ============= " + connectorWidth);
        Logger.debug("LS02 尺寸 size_01 ============== " + circleRadius);
        Logger.debug("LS02 尺寸 size_02 ============== " + textSize);

        linePaint = new Paint();
        linePaint.setColor(BaseApplication.getInstance().getResources().getColor(R.color.DJM_C_FF3F2660));
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // inactivePaint and activePaint also carry a text size and centre alignment because they
        // draw the titles, centred on each circle's x position.
        inactivePaint = new Paint();
        inactivePaint.setColor(BaseApplication.getInstance().getResources().getColor(R.color.DJM_C_FFC29BC7));
        inactivePaint.setStrokeWidth(lineWidth);
        inactivePaint.setAntiAlias(true);
        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setTextAlign(Paint.Align.CENTER);
        inactivePaint.setTextSize(textSize);

        // activePaint uses the same colour as linePaint, so the current step's circle matches the
        // track.
        activePaint = new Paint();
        activePaint.setColor(BaseApplication.getInstance().getResources().getColor(R.color.DJM_C_FF3F2660));
        activePaint.setStrokeWidth(lineWidth);
        activePaint.setAntiAlias(true);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setTextAlign(Paint.Align.CENTER);
        activePaint.setTextSize(textSize);

        // connectorPaint draws the check marks in a thinner stroke on top of the filled circles.
        connectorPaint = new Paint();
        connectorPaint.setColor(BaseApplication.getInstance().getResources().getColor(R.color.DJM_C_FFFFFFFF));
        connectorPaint.setStrokeWidth(connectorWidth);
        connectorPaint.setAntiAlias(true);
        connectorPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Here mode is compared with the literals 5 and 6, not the MODE_TYPE constants. modeType is not
     * used. postInvalidate lets this be called off the UI thread.
     */
    public void updateProgress(int step, int steps, int modeType, int mode) {
        this.progress = step;
        this.stepCount = steps;
        this.mode = mode;
        if (mode == 5) {
            currentTitles = v5Titles;
            currentSubtitles = v5Subtitles;
        } else if (mode == 6) {
            currentTitles = v6Titles;
            currentSubtitles = v6Subtitles;
        } else {
            currentTitles = mode01Titles;
            currentSubtitles = mode01Subtitles;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // The height is read and then discarded; the layout uses only the width and circleRadius.
        getHeight();

        // The call receives width and stepCount + 1, and its result is used as the spacing that
        // places circle i at i * stepGap. For example, with a spacing of 100 and eight steps, the
        // circles sit at 100 to 800 and the track runs from 100 to width - 100.
        stepGap = (float) StrengthConverter.divide(width, stepCount + 1, 4);

        // Circles sit three radii down, which leaves room above them; titles follow at six radii
        // and subtitles at 7.2 radii.
        float centerY = circleRadius * 3;
        // The track is drawn first so that the circles painted next cover it.
        canvas.drawLine(stepGap, centerY, width - stepGap, centerY, linePaint);

        for (int i = 1; i <= stepCount; i++) {
            canvas.drawCircle(i * stepGap, circleRadius * 3, circleRadius, inactivePaint);
        }

        // This is drawn after the inactive circles, so the current step's circle covers its
        // inactive copy in the active colour.
        if (progress >= 1) {
            canvas.drawCircle(progress * stepGap, circleRadius * 3, circleRadius, activePaint);
        }

        // Each step before progress gets two connector strokes that meet at (x - 0.05r, y +
        // 0.35r): one runs left to centre height and one runs up to the right, forming a check
        // mark. For progress 3, steps 1 and 2 are ticked.
        if (progress > 1) {
            for (int index = 1; index < progress; index++) {
                canvas.drawLine(index * stepGap - circleRadius * 0.05f, circleRadius * 3 + circleRadius * 0.35f, index * stepGap - circleRadius * 0.5f, circleRadius * 3, connectorPaint);
                canvas.drawLine(index * stepGap - circleRadius * 0.05f, circleRadius * 3 + circleRadius * 0.35f, index * stepGap + circleRadius * 0.5f, circleRadius * 3 - circleRadius * 0.45f, connectorPaint);
            }
        }
        // If stepCount is larger than the selected title array, the loop throws once it passes the
        // last title, for example at index 5 for the five v6 titles with eight steps. The catch
        // keeps the titles already drawn and skips the highlighted title.
        try {
            for (int i = 1; i <= stepCount; i++) {
                canvas.drawText(currentTitles[i - 1], i * stepGap, circleRadius * 6, inactivePaint);
                canvas.drawText(currentSubtitles[i - 1], i * stepGap, circleRadius * 7.2f, inactivePaint);
            }

            if (progress >= 1) {
                // The current title is drawn again in activePaint over its inactive copy, so only
                // its colour changes; subtitles are never highlighted.
                canvas.drawText(currentTitles[progress - 1], progress * stepGap, circleRadius * 6, activePaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each constructor calls initResources, so views inflated from layouts and views created in
     * code get the same paints and titles.
     */
    public Ls02ModeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public Ls02ModeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
    }
}
