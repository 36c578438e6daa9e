/*
 * A drawer layout that catches any Throwable raised while deciding whether to intercept a touch
 * and returns false, so the event goes on to the child views and does not crash.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class DrawerLayoutOverride extends DrawerLayout {

	public DrawerLayoutOverride(Context context) {
		super(context);
	}

	public DrawerLayoutOverride(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawerLayoutOverride(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Throwable e) {
			return false;
		}
	}
}
