package com.valtelin.jp.gum.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the maker's shared library view GumFontTextView: a TextView in the library's font,
 * assets/fonts/GumFont.ttf (the stand-in's copy is the machine's DejaVu Sans Bold, in stubs/assets).
 */
public class GumFontTextView extends TextView {

    private static Typeface sTypeface;

    public GumFontTextView(Context context) {
        super(context);
        init(context);
    }

    public GumFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GumFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GumFont.ttf");
        }
        setTypeface(sTypeface);
    }
}
