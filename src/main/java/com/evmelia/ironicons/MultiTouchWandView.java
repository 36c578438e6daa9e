/*
 * A fill view fixed to transparent that ignores any later color changes.
 */
package com.evmelia.ironicons;

import android.graphics.Color;

class MultiTouchWandView extends MultiTouchFillView {

	MultiTouchWandView(MultiTouchView parent) {
		super(parent);
		super.setColor(Color.TRANSPARENT);
	}
	
	@Override
	void setColor(int color) {
		return;
	}

}
