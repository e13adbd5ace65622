/*
 * Measures itself from the parent's constraints, falling back to 100 pixels per side, and never
 * positions its children because onLayout does nothing; super.onMeasure here does not measure the
 * children either.
 */
package com.dj.djmhome.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * 自定义容器(TextMoveLayout)
 */
public class TextMoveLayout extends ViewGroup {
 
	public TextMoveLayout(Context context, AttributeSet attrs, int defStyleAttr) {		
		super(context, attrs, defStyleAttr);		
	}
    
	public TextMoveLayout(Context context, AttributeSet attrs) {		
		super(context, attrs);		
	}
 
	public TextMoveLayout(Context context) {		
		super(context);		
	}
 
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
//不对子View进行布局
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	//参数是父容器给出的宽高与模式
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
 
		// Each axis follows the same rule: EXACTLY keeps the given size, AT_MOST caps it at 100 (a
		// limit of 250 gives 100, a limit of 60 gives 60), and UNSPECIFIED always yields 100.
		if (widthMode == MeasureSpec.EXACTLY) {
//如果明确告知宽度大小，使用此值
		} else if (widthMode == MeasureSpec.AT_MOST) {
//如果该模式下的宽度大小为上限值，使用此值与100中较小的一个
			widthSize = Math.min(100, widthSize);			
		} else {
		    widthSize = 100;			
		}
		if (heightMode == MeasureSpec.EXACTLY) {
//如果明确告知高度大小，使用此值
		} else if (heightMode == MeasureSpec.AT_MOST) {
			heightSize = Math.min(100, heightSize);			
		} else {
		    heightSize = 100;
		}
		// Replaces the size that super.onMeasure already recorded; the last setMeasuredDimension
		// call is the one kept.
		setMeasuredDimension(widthSize, heightSize ); //设置容器的宽高大小
	}
}
