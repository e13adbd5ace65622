/*
 * Draws a small window of rows around currentItem. scrollOffset holds the pixels the wheel is
 * dragged away from rest, and scrollBy turns it into whole-item steps through setCurrentItem,
 * which notifies the listeners. Touch moves call scrollBy directly; a fast release starts a
 * Scroller fling that computeScroll replays through scrollBy, and a short tap jumps to the tapped
 * row. Items come from a NumericWheelAdapter unless a subclass overrides getItemCount and
 * getItemText. Row height is the view height shared by the visible rows.
 */
package com.dj.djmhome.pickerview.datePicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import wheel.NumericWheelAdapter;
import wheel.OnWheelChangedListener;

/**
 * A vertical wheel of items (the birthday year, month and day pickers). The middle row is the
 * current item, between two indicator lines; dragging or flinging moves it item by item, and each
 * change is reported to the changing listeners. A cyclic wheel wraps around at both ends.
 */
public class WheelView extends View {

    /** Text size of the items in pixels. */
    public int textSize = 50;

    private NumericWheelAdapter adapter;
    private int currentItem = 0;
    /**
     * onMeasure asks for this many rows of 1.8 text sizes each.
     */
    private int visibleItems = 3;
    private boolean cyclic = false;
    private boolean indicator = true;
    /**
     * Called on every change of currentItem, whether it comes from code, a drag, a fling or a tap.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    /** How far the rows are moved off their rest place while dragging, in pixels. */
    private float scrollOffset = 0;
    /**
     * lastTouchY is the y of the previous move event. downY is the y at the press and tells a tap
     * from a drag. lastScrollerY is the scroller position at the previous step, so only the
     * difference is applied.
     */
    private float lastTouchY;
    private float downY;
    private int lastScrollerY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.parseColor("#FFC29BC7"));
        linePaint.setStrokeWidth(2);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // currentItem is left as it is when the adapter changes.
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Makes index the current item and tells the listeners. Out of range it wraps on a cyclic
     * wheel and is ignored otherwise; with no items it is ignored.
     */
    public void setCurrentItem(int index) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (cyclic) {
                // With 12 items, -1 wraps to 11 and 13 wraps to 1.
                while (index < 0) {
                    index += count;
                }
                index %= count;
            } else {
                return;
            }
        }
        // Setting the same item again calls no listener.
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** Number of items; subclasses with other item sources override it with getItemText. */
    protected int getItemCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    protected String getItemText(int index) {
        return adapter == null ? null : adapter.getItem(index);
    }

    protected void setIndicatorShown(boolean shown) {
        indicator = shown;
        invalidate();
    }

    /** Row height: the view's height shared by the visible rows, or 1.8 text sizes before layout. */
    private int getItemHeight() {
        if (getHeight() > 0 && visibleItems > 0) {
            // A 300 px view with 3 visible rows gives 100 px rows. The minimum of 1 keeps the
            // height nonzero when the view is shorter than the row count.
            return Math.max(1, getHeight() / visibleItems);
        }
        return (int) (textSize * 1.8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = textSize * 4;
        }
        // With textSize 50 and 3 rows this wants 90 × 3 = 270 px plus padding.
        int wanted = (int) (textSize * 1.8f) * visibleItems + getPaddingTop() + getPaddingBottom();
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
        } else {
            height = wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemCount();
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        if (indicator) {
            canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
            canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
        }
        if (count == 0) {
            return;
        }
        // Text is capped at 70% of the row height, so it fits rows smaller than the asked-for
        // size.
        textPaint.setTextSize(Math.min(textSize, itemHeight * 0.7f));
        // One extra row is drawn past each edge, so rows sliding in during a drag are already
        // drawn. With 3 visible rows, half is 2 and rows -2 to 2 are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                // The double modulo keeps negative indexes in range: -1 with 12 items gives 11.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = getItemText(index);
            if (text == null) {
                continue;
            }
            float rowCenter = centerY + i * itemHeight + scrollOffset;
            // distance is 0 at the middle and 1 at the edge. Alpha therefore falls from 255 to 76.
            float distance = Math.min(1f, Math.abs(rowCenter - centerY) / (itemHeight * (half + 0.5f)));
            // The middle row is black only while it is less than half a row from rest.
            boolean selected = i == 0 && Math.abs(scrollOffset) < itemHeight / 2f;
            textPaint.setColor(selected ? Color.BLACK : Color.GRAY);
            textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            // ascent is negative, so this puts the text's visual center on rowCenter.
            float baseline = rowCenter - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, centerX, baseline, textPaint);
        }
    }

    /** Moves the rows by dy pixels, stepping the current item each time a row passes the middle. */
    private void scrollBy(float dy) {
        int itemHeight = getItemHeight();
        int count = getItemCount();
        scrollOffset += dy;
        // A positive offset means a drag downward, which brings the item above to the middle. With
        // 100 px rows, an offset of 60 becomes -40 and currentItem drops by one.
        while (scrollOffset > itemHeight / 2f) {
            // At the first item a non-cyclic wheel stops; the offset is held at half a row.
            if (!cyclic && currentItem <= 0) {
                scrollOffset = Math.min(scrollOffset, itemHeight / 2f);
                break;
            }
            scrollOffset -= itemHeight;
            setCurrentItem(cyclic ? (currentItem - 1 + count) % count : currentItem - 1);
        }
        while (scrollOffset < -itemHeight / 2f) {
            if (!cyclic && currentItem >= count - 1) {
                scrollOffset = Math.max(scrollOffset, -itemHeight / 2f);
                break;
            }
            scrollOffset += itemHeight;
            setCurrentItem(cyclic ? (currentItem + 1) % count : currentItem + 1);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items the touch is not consumed, so the parent can handle it.
        if (getItemCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                downY = lastTouchY;
                if (getParent() != null) {
                    // This keeps parent scroll views from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy(event.getY() - lastTouchY);
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                int itemHeight = getItemHeight();
                // A move under a quarter row counts as a tap. With a 300 px view and 100 px rows,
                // a tap at y = 260 gives round(1.1) = 1, the next item. A non-cyclic index out of
                // range is ignored by setCurrentItem.
                if (Math.abs(event.getY() - downY) < itemHeight / 4f) {
                    // A tap on a row above or below the middle selects it.
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    scrollOffset = 0;
                    if (rows != 0) {
                        setCurrentItem(currentItem + rows);
                    }
                    invalidate();
                } else if (Math.abs(velocity) > 500) {
                    lastScrollerY = 0;
                    // The fling is tracked from 0 and may run up to 200 rows either way.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -itemHeight * 200, itemHeight * 200);
                    invalidate();
                } else {
                    // A slow release snaps back to the current item.
                    scrollOffset = 0;
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Returning when idle stops the endless invalidate requests.
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // The scroller gives absolute positions, so only the change since the last step is
            // applied.
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
        }
        if (scroller.isFinished()) {
            // When the fling ends, the leftover part of a row is dropped, so the wheel rests on
            // the current item.
            scrollOffset = 0;
        }
        invalidate();
    }
}
