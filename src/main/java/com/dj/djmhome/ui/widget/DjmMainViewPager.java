package com.dj.djmhome.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The home screen's pager. It does not swipe: the pages change only through the tab boxes,
 * which call setCurrentItem.
 */
public class DjmMainViewPager extends ViewPager {

    public DjmMainViewPager(Context context) {
        super(context);
    }

    public DjmMainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
