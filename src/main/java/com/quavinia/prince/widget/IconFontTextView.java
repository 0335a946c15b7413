/*
 * Text view that draws icon glyphs by using an icon font in place of the default typeface.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Rendering icons with iconfont ttf.
 */
public class IconFontTextView extends AppCompatTextView {

    public IconFontTextView(Context context) {
        this(context, null);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the font from TypefaceCache is set however the view is
     * created.
     */
    public IconFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Set typeface
        setTypeface(TypefaceCache.loadTypeface(context, "icomoon.ttf"));
    }

}
