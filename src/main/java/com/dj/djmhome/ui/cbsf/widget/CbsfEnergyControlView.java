/*
 * Draws a circular power dial and lets the user set a percentage by dragging around it.
 * onSizeChanged fixes a square of the view's smaller side, and calcAngle and distanceToCenter
 * measure touches from that square's centre. onTouchEvent turns angle changes into angle and power
 * through updateAngle, and onDraw paints the layers rotated to angle with the number in the
 * middle. angle (0 to 360) and power are shared state kept in step by updateAngle, setPower and
 * touch release. The listener hears the power when a touch ends, while setPower redraws without
 * notifying it.
 */
package com.dj.djmhome.ui.cbsf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dj.djmhome.R;

import util.Logger;

/**
 * 功率控制圆形拖动条.
 */
public class CbsfEnergyControlView extends View{

    /**
     * Set by every constructor and used by getScreenDiagonal to reach the window manager.
     */
    private Context context;

    /**
     * Percent shown in the centre; derived from angle by updateAngle, but setPower writes it
     * directly without a range check.
     */
    private int power = 0; //Ui显示功率

    /**
     * Both hold the smaller of the view's width and height, set in onSizeChanged and 0 before it,
     * so layout and hit-testing use a square anchored at the view's top-left corner.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Read from the bitmaps on each draw; norBgWidth also bounds the touch ring, so before the
     * first onDraw it is 0 and no touch lands inside the ring.
     */
    private float disBgWidth;
    private float disBgHeight;
    private float norBgWidth;
    private float norBgHeight;

    private int minPower = 0; //最小功率
    private int maxPower = 100; //最大功率
    /**
     * Divides the percent in updateAngle and multiplies it back in the power-to-angle conversions;
     * with 1, a full 360-degree turn maps to 100.
     */
    private int scale = 1;

    private Paint disBgPaint; //不可点击背景图片p
    private Paint progressPaint; //图片p
    private Paint powerTextPaint; //功率数字p
    private Paint unitTextPaint; //单位p

    /**
     * Decoded in instance initialisers, which run after the View superclass constructor, so
     * getResources() already has a context here.
     */
    private Bitmap disBgBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.djm_xdy_pallet_bg_dis); // 不可点击背景
    private Bitmap norBgBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.djm_xdy_pallet_nor); // 正常背景（按下前）
    private Bitmap preScrollBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.djm_xdy_pallet_pre_scroll); // 拖动时背景
    private Bitmap slideButtonBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.djm_xdy_btn_pallet_slide); //滑动按钮


    /**
     * While set on a canvas, adds anti-aliasing and bitmap filtering to each paint, which smooths
     * the rotated bitmaps; every draw method installs it first.
     */
    private PaintFlagsDrawFilter drawFilter;  //抗锯齿.

    /**
     * Dial position in degrees, clamped to 0..360 by updateAngle; the pressed background and slide
     * button rotate by it.
     */
    private float angle;
    private float lastAngle;
    /**
     * Makes onDraw use the pressed background; set on a valid press or any move, cleared on
     * release.
     */
    private boolean isTouching;
    private boolean isMoved;

    private OnPowerChangeListener listener;


    public CbsfEnergyControlView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CbsfEnergyControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CbsfEnergyControlView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
    }

    /**
     * Adds a signed step, clamps it to one full turn and recomputes power. Example with minPower 0
     * and scale 1: angle 80 plus 12 gives 92, 92 / 3.6 = 25.5, truncated to 25; a drag past 360
     * stays at 360, giving 100.
     */
    private void updateAngle(float angleDelta) {
        angle += angleDelta;

        if (angle < 0){
            angle = 0;
        }else if (angle > 360){
            angle = 360;
        }

        power = ( ((int)(angle / 3.6F)) / scale) + minPower;
    }

    /**
     * Measured from the center of the square that the dial is drawn in, as calcAngle does.
     */
    private double distanceToCenter(float x, float y) {
        // find the distance to the center
        return Math.sqrt((x - viewWidth / 2) * (x - viewWidth / 2) + (y - viewHeight / 2) * (y - viewHeight / 2));
    }

    /**
     * the angle is like that:
     * 270
     * 180    0/360
     * 90
     */
    private float calcAngle(float x, float y) {
        // Shifts the touch into coordinates around the square's centre; because screen y points
        // down, angles grow clockwise from the right.
        x = x - (viewWidth / 2);
        y = y - (viewHeight / 2);
        double result = 0.0;
        // Takes the arctangent of |y/x| and picks the quadrant from the signs. Example: x = -50, y
        // = 50 gives 45 degrees, and the lower-left case returns 180 - 45 = 135.
        if (x != 0) {
            float tan = Math.abs(y / x);
            if (x > 0) {
                if (y >= 0) {
                    result = Math.atan(tan); //0~90
                } else {
                    result = Math.PI * 2 - Math.atan(tan); //270~360
                }
            } else {
                if (y >= 0) {
                    result = Math.PI - Math.atan(tan); //90~180
                } else {
                    result = Math.PI + Math.atan(tan); //180~270
                }
            }
        } else {
            // On the vertical axis below the centre gives 90, but above it gives -90 rather than
            // 270; the wrap correction in ACTION_MOVE turns a jump from 265 to -90 (delta -355)
            // into +5.
            result = y > 0 ? Math.PI / 2 : -Math.PI / 2;
        }
        return (float) (result * 180 / Math.PI);
    }


    /**
     * 画不可点击背景
     */
    private void drawDisabledBg(Canvas canvas) {
        // The bitmap is centred in the square; on tablets it is first scaled by a factor picked
        // from the screen diagonal (1.2 under 8 inches, 1.4 under 9, 1.6 under 10), and the offset
        // uses the scaled size.
        disBgWidth = disBgBitmap.getWidth();
        disBgHeight = disBgBitmap.getHeight();

        Matrix matrix = new Matrix();
            if(isTablet(context)){
                if(getScreenDiagonal() < 8){
                    matrix.postScale(1.2f, 1.2f);
                    matrix.postTranslate(
                            (viewWidth - disBgWidth * 1.2f) / 2,
                            (viewHeight - disBgHeight * 1.2f) / 2);
                }else if(getScreenDiagonal() < 9){
                    matrix.postScale(1.4f, 1.4f);
                    matrix.postTranslate(
                            (viewWidth - disBgWidth * 1.4f) / 2,
                            (viewHeight - disBgHeight * 1.4f) / 2);
                }else if(getScreenDiagonal() < 10){
                    matrix.postScale(1.6f, 1.6f);
                    matrix.postTranslate(
                            (viewWidth - disBgWidth * 1.6f) / 2,
                            (viewHeight - disBgHeight * 1.6f) / 2);
                }
            }else{
                matrix.postTranslate(
                        (viewWidth - disBgWidth) / 2,
                        (viewHeight - disBgHeight) / 2);
            }

        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(disBgBitmap, matrix, disBgPaint);
    }

    /**
     * 画正常背景
     */
    private void drawNormalBg(Canvas canvas) {
        norBgWidth = norBgBitmap.getWidth();
        norBgHeight = norBgBitmap.getHeight();

        Matrix matrix = new Matrix();
        if(isTablet(context)){
            if(getScreenDiagonal() < 8){
                matrix.postScale(1.2f, 1.2f);
                matrix.postTranslate(
                        (viewWidth - norBgWidth * 1.2f) / 2,
                        (viewHeight - norBgHeight * 1.2f) / 2);
            }else if(getScreenDiagonal() < 9){
                matrix.postScale(1.4f, 1.4f);
                matrix.postTranslate(
                        (viewWidth - norBgWidth * 1.4f) / 2,
                        (viewHeight - norBgHeight * 1.4f) / 2);
            }else if(getScreenDiagonal() < 10){
                matrix.postScale(1.6f, 1.6f);
                matrix.postTranslate(
                        (viewWidth - norBgWidth * 1.6f) / 2,
                        (viewHeight - norBgHeight * 1.6f) / 2);
            }
        }else{
            matrix.postTranslate(
                    (viewWidth - norBgWidth) / 2,
                    (viewHeight - norBgHeight) / 2);
        }

        Logger.log("test",getWidth()+"-----------------getWidth-----------");
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(norBgBitmap, matrix, progressPaint);
    }

    /**
     * 画上面可滑动按钮
     */
    private void drawSlideButton(Canvas canvas) {
        int width = slideButtonBitmap.getWidth();
        int height = slideButtonBitmap.getHeight();

        Matrix matrix = new Matrix();

        // 把图片中心移到原点，再取矩阵乘积，以控制图片旋转
        matrix.setTranslate(width / 2, height / 2);
        // Rotating about the bitmap's own centre keeps that centre at (width/2, height/2), so the
        // later postTranslate can centre it with the unrotated width and height.
        matrix.preRotate(angle + 0);
        matrix.preTranslate((-width / 2), (-height / 2));

        if(isTablet(context)){
            if(getScreenDiagonal() < 8){
                matrix.postScale(1.2f, 1.2f);
                matrix.postTranslate((viewWidth - width * 1.2f) / 2,
                        (viewHeight - height * 1.2f) / 2);
            }else if(getScreenDiagonal() < 9){
                matrix.postScale(1.4f, 1.4f);
                matrix.postTranslate((viewWidth - width * 1.4f) / 2,
                        (viewHeight - height * 1.4f) / 2);
            }else if(getScreenDiagonal() < 10){
                matrix.postScale(1.6f, 1.6f);
                matrix.postTranslate((viewWidth - disBgWidth * 1.6f) / 2,
                        (viewHeight - disBgHeight * 1.6f) / 2);
            }
        }else{
            matrix.postTranslate((viewWidth - width) / 2,
                    (viewHeight - height) / 2);
        }

        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(slideButtonBitmap, matrix, progressPaint);
    }


    /**
     * 画点击时的背景
     */
    private void drawPreScroll(Canvas canvas) {
        int width = preScrollBitmap.getWidth();
        int height = preScrollBitmap.getHeight();

        Matrix matrix = new Matrix();
        // 把图片中心移到原点，再取矩阵乘积，以控制图片旋转
        matrix.setTranslate(width / 2, height / 2);
        // Turned 2 degrees beyond the slide button; unlike the other layers it also has a 2x
        // tablet step for screens under 11 inches.
        matrix.preRotate(angle + 2);
        matrix.preTranslate(-width / 2, -height / 2);

        if(isTablet(context)){
            if(getScreenDiagonal() < 8){
                matrix.postScale(1.2f, 1.2f);
                matrix.postTranslate((viewWidth - width * 1.2f) / 2,
                        (viewHeight - height * 1.2f) / 2);
            }else if(getScreenDiagonal() < 9){
                matrix.postScale(1.4f, 1.4f);
                matrix.postTranslate((viewWidth - width * 1.4f) / 2,
                        (viewHeight - height * 1.4f) / 2);
            }else if(getScreenDiagonal() < 10){
                matrix.postScale(1.6f, 1.6f);
                matrix.postTranslate((viewWidth - width * 1.6f) / 2,
                        (viewHeight - height * 1.6f) / 2);
            }else if(getScreenDiagonal() < 11){
                matrix.postScale(2, 2);
                matrix.postTranslate((viewWidth - width * 2) / 2,
                        (viewHeight - height * 2) / 2);
            }
        }else{
            matrix.postTranslate((viewWidth - width) / 2,
                    (viewHeight - height) / 2);
        }

        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(preScrollBitmap, matrix, progressPaint);
    }

    /**
     * 画中间的功率文字
     */
    private void drawPowerText(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2); //坐标移到中心

        float powerTextWidth = powerTextPaint.measureText(power + ""); //数字占用空间宽度
        // ascent() is negative, so this is negative and -powerTextOffset / 2 puts the baseline
        // slightly below center.
        float powerTextOffset = (powerTextPaint.ascent() + powerTextPaint.descent()) / 2;//数字一半行距

        float unitWidth = unitTextPaint.measureText("%");
        unitTextPaint.ascent();
        unitTextPaint.descent();

        canvas.drawText(power + "", -powerTextWidth / 2, -powerTextOffset / 2, powerTextPaint);
        // The % sign is centred horizontally with its baseline a fixed 80 px below the centre,
        // regardless of text size or density.
        canvas.drawText("%", -unitWidth / 2, 80.0F, unitTextPaint);

        canvas.restore();
    }


    /**
     * 初始化各种画笔
     */
    private void initPaints() {
        disBgPaint = new Paint();

        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);  //抗锯齿

        progressPaint = new Paint();

        powerTextPaint = new Paint();
        powerTextPaint.setAntiAlias(true);// 抗锯齿
        // Sizes are sp values turned into pixels, so both texts follow the user's font scale.
        powerTextPaint.setTextSize(dpToSp(50));
        powerTextPaint.setColor(Color.parseColor("#eb1313"));

        unitTextPaint = new Paint();
        unitTextPaint.setAntiAlias(true);// 抗锯齿
        unitTextPaint.setTextSize(dpToSp(12));
        unitTextPaint.setColor(Color.parseColor("#eb1313"));
    }

    /**
     * 测量屏幕尺寸的对角线
     */
    private double getScreenDiagonal() {
        // 获取屏幕尺寸
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Queried anew on every call, including from each draw and move event. Example: 1080 x
        // 1920 at 480 dpi gives 2.25 and 4 inches, and sqrt(2.25^2 + 4^2) ≈ 4.59.
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // 获取屏幕尺寸，以英寸为单位
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        double screenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
        return screenSize;
    }


    /**
     * Returns false for every context, so each caller takes its non-tablet branch.
     */
    private boolean isTablet(Context context) {
      return false;
    }

    /**
     * 把 sp 值换算成像素
     */
    private int dpToSp(float dpVal) {
        int fontSp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dpVal, getResources().getDisplayMetrics());
        return fontSp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are painted back to front: pressed or normal background, then the disabled
        // background, slide button and number, each covering the one before.
        if(isTouching){
            drawPreScroll(canvas);
        }else{
            drawNormalBg(canvas);
        }
        drawDisabledBg(canvas);
        drawSlideButton(canvas);
        drawPowerText(canvas);
    }

    /**
     * 当宽高发生改变
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A 1080 x 1400 view gives a 1080 square, so every centre computed from viewWidth and
        // viewHeight is (540, 540).
        this.viewHeight = Math.min(h, w);
        viewWidth = viewHeight;
    }


    /**
     * 触摸事件
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float downX = event.getX();
                float downY = event.getY();

                // Recorded even when the press misses the ring, so the first move measures its
                // delta from here.
                lastAngle = calcAngle(downX, downY); //量角器开始角

                //判断是否点中有效区域.
                if (distanceToCenter(downX, downY) > 70) {
                    // A press counts only between 70 px from the centre and 25 px inside the
                    // normal background's radius; outside that band nothing redraws, though a move
                    // still sets isTouching.
                    double minRadius = norBgWidth / 2 - 25;
                    if (distanceToCenter(downX, downY) < minRadius) {
                        isTouching = true;
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                isMoved = true;
                isTouching = true;
                float moveX = event.getX();
                float moveY = event.getY();

                // On every screen under 8 inches, the test below resets the outer limit to the
                // unscaled radius less 5 px.
                double minRadius = 0;
                if(isTablet(context)){
                    if(getScreenDiagonal() < 8){
                        minRadius = norBgWidth * 1.5f / 2 - 5;
                    }else if(getScreenDiagonal() < 9){
                        minRadius = norBgWidth * 2 / 2 - 5;
                    }else if(getScreenDiagonal() < 10){
                        minRadius = norBgWidth * 2 / 2 - 5;
                    }
                }else{
                    minRadius = norBgWidth / 2 - 5;
                }

                if(getScreenDiagonal() < 8){
                    minRadius = norBgWidth / 2 - 5;
                }

                // Example: a 600 px background gives a band of 90 to 295 px; moves outside it
                // leave angle and lastAngle alone, so re-entering applies the whole difference
                // since the last recorded point.
                if (distanceToCenter(moveX, moveY) > 90 && distanceToCenter(moveX, moveY) < minRadius) {

                    float moveAngle = calcAngle(moveX, moveY);
                    float delta = moveAngle - lastAngle;
                    // 跨过 0/360 度时修正角度差
                    if (delta < -270) {
                        // Example: moving from 355 to 5 gives -350, corrected to +10, so the dial
                        // keeps turning clockwise instead of jumping back.
                        delta += 360;
                    } else if (delta > 270) {
                        delta -= 360;
                    }

                    // Below the maximum every step is applied; updateAngle's clamp stops angle at
                    // 360, which gives maxPower when scale is 1 and minPower 0.
                    if (power < maxPower) {
                        updateAngle(delta);
                        lastAngle = moveAngle;
                        invalidate();
                        return true;
                    }

                    // 已到最大功率时只允许往回拖; a drag on past the maximum moves the start
                    // point along, so only turning back lowers the power.
                    if (delta < 0) {
                        updateAngle(delta);
                        if (power < maxPower) {
                            lastAngle = moveAngle;
                            invalidate();
                        }
                        return true;
                    }
                    lastAngle = moveAngle;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // Snaps angle onto the whole-percent position: releasing at 91 gives power 25 and
                // resets angle to 90, so the button settles on the shown value.
                angle = (power - minPower) * scale * 3.6F; //功率转角度
                // Runs on every release or cancel, even without a move; listener has no null
                // check, so setOnPowerChangeListener must be called before the first touch ends.
                listener.onPowerChange(power);
                isTouching = false;
                isMoved = false;
                invalidate();
                break;
            default:
                break;
        }
        // Returning true for every action keeps the following moves and the release coming to this
        // view.
        return true;
    }

    /**
     * 设置功率变化监听接口
     */
    public void setOnPowerChangeListener(OnPowerChangeListener onPowerChangeListener) {
        this.listener = onPowerChangeListener;
    }

    /**
     * 功率监听接口
     */
    public interface OnPowerChangeListener {
        void onPowerChange(int power);
    }

    /**
     * Uses the inverse of updateAngle's mapping and redraws without calling the listener. Example:
     * 40 gives angle 144.
     */
    public void setPower(int power){
        this.power = power;
        angle = (power - minPower) * scale * 3.6F;
        invalidate();
    }

}
