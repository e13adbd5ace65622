/*
 * Draws a scan overlay over the camera preview. Each draw places a centred square frame whose side
 * is two-thirds of the view's shorter side. It masks the area around the frame, draws corner marks
 * and a scan line, and writes the tip text below. The line moves down a step on each draw and
 * wraps back to the top. Every onDraw schedules the next redraw of the frame area, so the
 * animation keeps itself going, while setTipText redraws the whole view.
 */
package com.dj.djmhome.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dj.djmhome.R;

/**
 * The overlay of the scan screen: it darkens the preview around a square scan frame, draws the
 * frame's corners and a moving scan line, and shows a tip text below the frame.
 */
public class AutoScannerView extends View {

    /**
     * Milliseconds between redraws of the frame area, which is about 50 steps of the scan line per
     * second.
     */
    private static final long ANIMATION_DELAY = 20L;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset on every draw, so onDraw allocates no Rect.
     */
    private final Rect frame = new Rect();
    private String tipText;
    /**
     * Distance of the scan line below frame.top, kept from 0 to side minus 1 by the modulo and
     * carried from one draw to the next.
     */
    private int lineOffset = 0;

    public AutoScannerView(Context context) {
        this(context, null);
    }

    public AutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        maskPaint.setColor(Color.parseColor("#80000000"));
        cornerPaint.setColor(Color.parseColor("#FFEF8616"));
        cornerPaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.parseColor("#FFEF8616"));
        tipPaint.setColor(Color.WHITE);
        tipPaint.setTextAlign(Paint.Align.CENTER);
        // Uses scaledDensity, so the 14-unit size follows the user's font scale.
        tipPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        linePaint.setStrokeWidth(2 * density);
        tipText = context.getString(R.string.please_scan_the_QR_code);
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Before layout the size is zero; returning here also skips the redraw scheduling, so no
        // animation runs until the next draw.
        if (width == 0 || height == 0) {
            return;
        }
        // Example: a 1080×1920 view gives side 720, left 180, top 600.
        int side = Math.min(width, height) * 2 / 3;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // Dark mask around the frame.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        // The four strips tile everything outside the frame without overlap: full-width bands
        // above and below, and side bands only as tall as the frame.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);

        // Corners.
        float density = getResources().getDisplayMetrics().density;
        int length = (int) (20 * density);
        int thick = (int) (4 * density);
        // Each corner is two bars inside the frame, one length wide by thick high and one thick
        // wide by length high. At density 3 they are 60 by 12 px.
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, cornerPaint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, cornerPaint);

        // Scan line moving down the frame.
        lineOffset = (lineOffset + (int) (3 * density)) % side;
        float lineY = frame.top + lineOffset;
        // Inset by the corner thickness so the line starts and ends inside the vertical corner
        // bars.
        canvas.drawLine(frame.left + thick, lineY, frame.right - thick, lineY, linePaint);

        // Tip below the frame.
        if (tipText != null) {
            // Centred on the view by Align.CENTER; the y value is the text baseline, 32 density
            // units below the frame.
            canvas.drawText(tipText, width / 2f, frame.bottom + 32 * density, tipPaint);
        }

        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
