package com.dj.djmhome.pickerview.WheelView;

import android.content.Context;
import android.util.AttributeSet;

import com.dj.djmhome.pickerview.datePicker.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text items (the mode choice popups of LS02, MS01 and D3): the same scrolling wheel
 * as the birthday pickers, fed with a list of names. The middle row is the selected item.
 */
public class WheelPicker extends WheelView {

    private List<String> data = new ArrayList<String>();

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(List<String> data) {
        this.data = data;
        requestLayout();
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        setVisibleItems(count);
    }

    public void setIndicator(boolean shown) {
        setIndicatorShown(shown);
    }

    public void setSelectedItemPosition(int position) {
        setCurrentItem(position);
    }

    public int getCurrentItemPosition() {
        return getCurrentItem();
    }

    @Override
    protected int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    protected String getItemText(int index) {
        return data.get(index);
    }
}
