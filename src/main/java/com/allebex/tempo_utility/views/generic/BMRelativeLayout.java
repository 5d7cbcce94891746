/*
 * A RelativeLayout subclass that adds no behaviour and inflates from XML through its
 * context-and-attributes constructor.
 */
package com.allebex.tempo_utility.views.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BMRelativeLayout extends RelativeLayout {

    public BMRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
