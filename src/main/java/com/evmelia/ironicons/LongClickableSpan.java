/*
 * A clickable text span whose subclasses must also handle a long click.
 */
package com.evmelia.ironicons;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
    public abstract void onLongClick(View view);
}
