/*
 * A TextView that shows its hover colors while a touch is down, keeps them during moves, and
 * restores its normal colors on any other action, such as lift or cancel; every touch is still
 * passed on to TextView.
 */
package com.zalvavo.sloume;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class OptionView extends TextView
{
	private int bgHover, bgNormal, textHover, textNormal;
	
	public OptionView(Context context)
	{
		super(context);
		initColors();
	}

	public OptionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initColors();
	}

	public OptionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initColors();
	}

	/**
	 * Every constructor calls this, so a new view starts as light gray text on black, with dark
	 * gray on white as its hover colors.
	 */
	public void initColors()
	{
		setNormalBackground(Color.BLACK);
		setHoverBackground(Color.WHITE);
		setNormalText(Color.LTGRAY);
		setHoverText(Color.DKGRAY);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(bgHover);
			setTextColor(textHover);
			break;
			
		case MotionEvent.ACTION_MOVE:
			break;
			
		default:
			setBackgroundColor(bgNormal);
			setTextColor(textNormal);
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Hover colors are only stored, and they first show on the next ACTION_DOWN.
	 */
	public void setHoverBackground(int hoverBackground)
	{
		this.bgHover = hoverBackground;
	}
	
	public void setHoverText(int hoverText)
	{
		this.textHover = hoverText;
	}
	
	public void setNormalBackground(int normalBackground)
	{
		this.bgNormal = normalBackground;
		setBackgroundColor(normalBackground);
	}
	
	public void setNormalText(int normalText)
	{
		this.textNormal = normalText;
		setTextColor(normalText);
	}
}
