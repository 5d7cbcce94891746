package com.allebex.tempo_utility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies a font from the app's assets/fonts folder to a TextView, or to every TextView under a
 * ViewGroup.
 */
public final class StyleOverride {

    private StyleOverride() {
    }

    public static void setDefaultFont(View view, Context context, String fontName) {
        setTypeface(view, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName));
    }

    private static void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeface(group.getChildAt(i), typeface);
            }
        }
    }
}
