/*
 * Gives every image in Html-rendered text one shared transparent ColorDrawable, so images draw
 * nothing and, with unset bounds, take no space.
 */
package vlib;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class EmptyImageGetter implements Html.ImageGetter {
    private static final Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(Color.TRANSPARENT);

    @Override
    public Drawable getDrawable(final String source) {
        return TRANSPARENT_DRAWABLE;
    }
}
